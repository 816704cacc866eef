// Stand-in for Cauly's native ad view: no ad can be fetched here, so every request answers "failed to receive" (no fill) later on the main thread and the view stays empty.
package com.fsn.cauly;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class CaulyNativeAdView extends FrameLayout {
    private static final int NO_FILL = 200;

    private CaulyNativeAdViewListener listener;
    private boolean destroyed;

    public CaulyNativeAdView(Context context) {
        super(context);
    }

    public void setAdInfo(CaulyAdInfo adInfo) {
    }

    public void setAdViewListener(CaulyNativeAdViewListener listener) {
        this.listener = listener;
    }

    public void request() {
        final CaulyNativeAdViewListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null && !destroyed) {
                    target.onFailedToReceiveNativeAd(CaulyNativeAdView.this, NO_FILL, "No fill");
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
