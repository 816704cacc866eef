// Stand-in for Cauly's banner view: no ad can be fetched here, so the view requests nothing and shows nothing.
package com.fsn.cauly;

import android.content.Context;
import android.widget.FrameLayout;

public class CaulyAdView extends FrameLayout {
    public CaulyAdView(Context context) {
        super(context);
    }

    public void setAdInfo(CaulyAdInfo adInfo) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
