// Replacement for the extractor library's YoutubeStreamExtractor: a video's video and audio streams.
package org.schabi.newpipe.extractor.services.youtube.extractors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.VideoStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YoutubeStreamExtractor {
    private final String url;
    private List<VideoStream> videoStreams;
    private List<AudioStream> audioStreams;

    public YoutubeStreamExtractor(String url) {
        this.url = url;
    }

    /** The answer holds "videoStreams" [{url, resolution}] and "audioStreams" [{url, bitrate}]. */
    public void fetchPage() throws IOException {
        JSONObject answer = NewPipe.fetchJson(url);
        try {
            List<VideoStream> videos = new ArrayList<>();
            JSONArray array = answer.getJSONArray("videoStreams");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                videos.add(new VideoStream(o.getString("url"), o.getString("resolution")));
            }
            List<AudioStream> audios = new ArrayList<>();
            array = answer.getJSONArray("audioStreams");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                audios.add(new AudioStream(o.getString("url"), o.getInt("bitrate")));
            }
            videoStreams = videos;
            audioStreams = audios;
        } catch (JSONException e) {
            throw new IOException("Bad answer from " + url, e);
        }
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
