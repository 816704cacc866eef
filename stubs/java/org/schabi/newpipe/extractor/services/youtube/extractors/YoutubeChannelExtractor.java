// Replacement for the extractor library's YoutubeChannelExtractor: a channel's videos, paged.
package org.schabi.newpipe.extractor.services.youtube.extractors;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class YoutubeChannelExtractor extends ListExtractor<StreamInfoItem> {
    public YoutubeChannelExtractor(String url) {
        super(url);
    }
}
