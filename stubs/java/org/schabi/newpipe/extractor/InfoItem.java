// Replacement for the extractor library's InfoItem: what every result row has.
package org.schabi.newpipe.extractor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InfoItem {
    private final String url;
    private final String name;
    private final String thumbnailUrl;

    /**
     * The name and thumbnail are read from JSON here, while the library's InfoItem constructor
     * takes the name directly.
     */
    protected InfoItem(String url, JSONObject o) throws JSONException {
        this.url = url;
        this.name = o.getString("name");
        this.thumbnailUrl = o.getString("thumbnail");
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
