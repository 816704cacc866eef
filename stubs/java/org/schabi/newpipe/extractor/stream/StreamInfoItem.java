// Replacement for the extractor library's StreamInfoItem: a video row; duration -1 means live.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final String textualUploadDate;
    private final long viewCount;
    private final long duration;

    public StreamInfoItem(JSONObject o) throws JSONException {
        super("https://www.youtube.com/watch?v=" + o.getString("id"), o);
        uploaderName = o.getString("uploader");
        textualUploadDate = o.getString("uploadDate");
        viewCount = o.getLong("views");
        duration = o.getLong("duration");
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public String getTextualUploadDate() {
        return textualUploadDate;
    }

    public long getViewCount() {
        return viewCount;
    }

    /** Seconds, or -1 for a live video. */
    public long getDuration() {
        return duration;
    }
}
