// Replacement for the extractor library's StreamingService: makes the extractors for the video site.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeChannelExtractor;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubePlaylistExtractor;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

public class StreamingService {
    private static final String SITE = "https://www.youtube.com";

    /** contentFilter's first entry ("videos", "channels" or "playlists", default "videos") picks the kind. */
    public SearchExtractor getSearchExtractor(String query, List<String> contentFilter, String sortFilter)
            throws IOException {
        // In this stub the sortFilter argument is ignored, while the library uses it when building
        // the search link.
        String kind = contentFilter.isEmpty() ? "videos" : contentFilter.get(0);
        return new SearchExtractor(SITE + "/results?search_query=" + URLEncoder.encode(query, "UTF-8")
                + "&sp=" + kind);
    }

    public YoutubeStreamExtractor getStreamExtractor(String url) {
        return new YoutubeStreamExtractor(url);
    }

    public YoutubeChannelExtractor getChannelExtractor(String url) {
        return new YoutubeChannelExtractor(url);
    }

    public YoutubePlaylistExtractor getPlaylistExtractor(String url) {
        return new YoutubePlaylistExtractor(url);
    }

    public KioskList getKioskList() {
        return new KioskList(SITE + "/feed/trending");
    }
}
