// Stand-in for Cauly's native ad settings builder: no ad can be fetched here, so the settings are accepted and dropped.
package com.fsn.cauly;

public class CaulyNativeAdInfoBuilder {
    public CaulyNativeAdInfoBuilder(String appCode) {
    }

    public CaulyNativeAdInfoBuilder layoutID(int layoutId) {
        return this;
    }

    public CaulyNativeAdInfoBuilder mainImageID(int mainImageId) {
        return this;
    }

    public CaulyNativeAdInfoBuilder adRatio(String adRatio) {
        return this;
    }

    public CaulyAdInfo build() {
        return new CaulyAdInfo();
    }
}
