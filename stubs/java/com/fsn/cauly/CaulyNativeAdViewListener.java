// Stand-in for Cauly's native ad listener: the callbacks of a native ad request.
package com.fsn.cauly;

public interface CaulyNativeAdViewListener {
    void onReceiveNativeAd(CaulyNativeAdView view, boolean isChargeableAd);

    void onFailedToReceiveNativeAd(CaulyNativeAdView view, int errorCode, String msg);
}
