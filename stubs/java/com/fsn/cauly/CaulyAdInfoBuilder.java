// Stand-in for Cauly's banner and interstitial settings builder: no ad can be fetched here, so the settings are accepted and dropped.
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
    public CaulyAdInfoBuilder(String appCode) {
    }

    public CaulyAdInfoBuilder bannerHeight(String bannerHeight) {
        return this;
    }

    public CaulyAdInfo build() {
        return new CaulyAdInfo();
    }
}
