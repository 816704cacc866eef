// Replacement for the extractor library's Page: the token of a further result page (its URL).
package org.schabi.newpipe.extractor;

public class Page {
    private final String url;

    Page(String url) {
        this.url = url;
    }

    String getUrl() {
        return url;
    }
}
