// Stand-in for Cauly's interstitial: no ad can be fetched here, so every request answers "failed to receive" (no fill) later on the main thread.
package com.fsn.cauly;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CaulyInterstitialAd {
    private static final int NO_FILL = 200;

    private CaulyInterstitialAdListener listener;
    private boolean destroyed;

    public void setAdInfo(CaulyAdInfo adInfo) {
    }

    public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void requestInterstitialAd(Activity activity) {
        final CaulyInterstitialAdListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null && !destroyed) {
                    target.onFailedToReceiveInterstitialAd(CaulyInterstitialAd.this, NO_FILL, "No fill");
                }
            }
        });
    }

    // No ad is ever received, so nothing is shown.
    public void show() {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
        destroyed = true;
    }
}
