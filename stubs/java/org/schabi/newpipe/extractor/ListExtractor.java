// Replacement for the extractor library's ListExtractor: fetches a paged list of items from the site.
package org.schabi.newpipe.extractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ListExtractor<R extends InfoItem> {
    private final String url;
    private InfoItemsPage<R> initialPage;

    protected ListExtractor(String url) {
        this.url = url;
    }

    public void fetchPage() throws IOException {
        initialPage = getPage(new Page(url));
    }

    /**
     * This gives null until fetchPage has run, while the library's extractors throw
     * IllegalStateException when the page was not fetched.
     */
    public InfoItemsPage<R> getInitialPage() {
        return initialPage;
    }

    /** The answer is {"items": [...], "next": "N"}, "next" only while a further page exists. */
    @SuppressWarnings("unchecked")
    public InfoItemsPage<R> getPage(Page page) throws IOException {
        JSONObject answer = NewPipe.fetchJson(page.getUrl());
        try {
            JSONArray array = answer.getJSONArray("items");
            List<R> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add((R) toItem(array.getJSONObject(i)));
            }
            Page next = null;
            if (answer.has("next")) {
                next = new Page(url + (url.indexOf('?') < 0 ? "?" : "&") + "page=" + answer.getString("next"));
            }
            return new InfoItemsPage<>(items, next);
        } catch (JSONException e) {
            throw new IOException("Bad answer from " + page.getUrl(), e);
        }
    }

    private static InfoItem toItem(JSONObject o) throws JSONException {
        String type = o.getString("type");
        if (type.equals("stream")) {
            return new StreamInfoItem(o);
        } else if (type.equals("channel")) {
            return new ChannelInfoItem(o);
        } else if (type.equals("playlist")) {
            return new PlaylistInfoItem(o);
        }
        throw new JSONException("Unknown item type " + type);
    }

    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;

        InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public boolean hasNextPage() {
            return nextPage != null;
        }

        public Page getNextPage() {
            return nextPage;
        }

        public List<T> getItems() {
            return items;
        }
    }
}
