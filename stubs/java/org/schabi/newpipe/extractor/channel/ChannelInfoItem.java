// Replacement for the extractor library's ChannelInfoItem: a channel row.
package org.schabi.newpipe.extractor.channel;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class ChannelInfoItem extends InfoItem {
    private final String description;
    private final long subscriberCount;

    /**
     * The url is built from the JSON id here, while the library's constructor takes service id,
     * url and name.
     */
    public ChannelInfoItem(JSONObject o) throws JSONException {
        super("https://www.youtube.com/channel/" + o.getString("id"), o);
        description = o.getString("description");
        subscriberCount = o.getLong("subscribers");
    }

    public String getDescription() {
        return description;
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }
}
