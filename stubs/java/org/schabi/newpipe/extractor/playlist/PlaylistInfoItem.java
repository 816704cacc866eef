// Replacement for the extractor library's PlaylistInfoItem: a playlist row.
package org.schabi.newpipe.extractor.playlist;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class PlaylistInfoItem extends InfoItem {
    private final String uploaderName;
    private final long streamCount;

    public PlaylistInfoItem(JSONObject o) throws JSONException {
        super("https://www.youtube.com/playlist?list=" + o.getString("id"), o);
        uploaderName = o.getString("uploader");
        streamCount = o.getLong("streamCount");
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getStreamCount() {
        return streamCount;
    }
}
