// Stand-in for ExoPlayer 2's extractors: takes an item's length from a WAV header, or from its size at 128 kbit/s.
package com.google.android.exoplayer2.extractor;

import java.nio.charset.StandardCharsets;

public class DefaultExtractorsFactory {
    /** Length in milliseconds of the media held in data. */
    public long durationMs(byte[] data) {
        if (data.length >= 12 && ascii(data, 0).equals("RIFF") && ascii(data, 8).equals("WAVE")) {
            long byteRate = 0;
            long next = 12;
            while (next + 8 <= data.length) {
                int pos = (int) next;
                String id = ascii(data, pos);
                long size = le32(data, pos + 4);
                if (id.equals("fmt ") && pos + 20 <= data.length) {
                    byteRate = le32(data, pos + 16);
                } else if (id.equals("data") && byteRate > 0) {
                    return size * 1000 / byteRate;
                }
                next += 8 + size + (size & 1);
            }
        }
        // 128 kbit/s is 16 bytes per millisecond.
        return data.length / 16;
    }

    private static String ascii(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
