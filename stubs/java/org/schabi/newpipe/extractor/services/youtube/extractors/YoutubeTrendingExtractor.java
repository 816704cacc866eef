// Replacement for the extractor library's YoutubeTrendingExtractor: the trending videos, paged.
package org.schabi.newpipe.extractor.services.youtube.extractors;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class YoutubeTrendingExtractor extends ListExtractor<StreamInfoItem> {
    public YoutubeTrendingExtractor(String url) {
        super(url);
    }
}
