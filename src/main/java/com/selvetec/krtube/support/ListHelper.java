package com.selvetec.krtube.support;

import org.schabi.newpipe.extractor.stream.VideoStream;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders stream lists.
 */
public class ListHelper {

    /**
     * Sorts the streams by resolution ("720p", "1080p60", ...), lowest first when ascending, else
     * highest first. A resolution without a number counts as 0.
     */
    public static void sortStreamList(List<VideoStream> videoStreams, final boolean ascending) {
        Collections.sort(videoStreams, new Comparator<VideoStream>() {
            @Override
            public int compare(VideoStream a, VideoStream b) {
                int diff = Integer.compare(height(a.getResolution()), height(b.getResolution()));
                return ascending ? diff : -diff;
            }
        });
    }

    private static int height(String resolution) {
        String digits = resolution == null ? "" : resolution.replaceAll("p.*$", "").replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
