// Replacement for the extractor library's KioskList: gives the site's trending list.
package org.schabi.newpipe.extractor.kiosk;

import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeTrendingExtractor;

public class KioskList {
    private final String trendingUrl;

    public KioskList(String trendingUrl) {
        this.trendingUrl = trendingUrl;
    }

    public YoutubeTrendingExtractor getDefaultKioskExtractor() {
        return new YoutubeTrendingExtractor(trendingUrl);
    }
}
