// Replacement for the extractor library's YoutubePlaylistExtractor: a playlist's videos, paged.
package org.schabi.newpipe.extractor.services.youtube.extractors;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class YoutubePlaylistExtractor extends ListExtractor<StreamInfoItem> {
    public YoutubePlaylistExtractor(String url) {
        super(url);
    }
}
