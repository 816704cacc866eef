// Replacement for the extractor library's SearchExtractor: a keyword search on the site, paged.
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;

public class SearchExtractor extends ListExtractor<InfoItem> {
    public SearchExtractor(String url) {
        super(url);
    }
}
