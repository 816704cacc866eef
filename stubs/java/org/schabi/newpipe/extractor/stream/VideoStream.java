// Replacement for the extractor library's VideoStream: one resolution of a video.
package org.schabi.newpipe.extractor.stream;

public class VideoStream {
    private final String url;
    private final String resolution;

    public VideoStream(String url, String resolution) {
        this.url = url;
        this.resolution = resolution;
    }

    public String getUrl() {
        return url;
    }

    /** E.g. "720p". */
    public String getResolution() {
        return resolution;
    }
}
