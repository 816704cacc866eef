// Replacement for the extractor library's AudioStream: one bitrate of a video's sound.
package org.schabi.newpipe.extractor.stream;

public class AudioStream {
    private final String url;
    private final int averageBitrate;

    public AudioStream(String url, int averageBitrate) {
        this.url = url;
        this.averageBitrate = averageBitrate;
    }

    public String getUrl() {
        return url;
    }

    /** In kbit/s, e.g. 128. */
    public int getAverageBitrate() {
        return averageBitrate;
    }
}
