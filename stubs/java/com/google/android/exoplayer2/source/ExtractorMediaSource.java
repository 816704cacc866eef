// Stand-in for ExoPlayer 2's old ExtractorMediaSource and its Factory: one item at a Uri, read through the given DataSource.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final DefaultExtractorsFactory extractorsFactory;

    public interface EventListener {
    }

    /**
     * In this stub the eventHandler and eventListener are ignored, while ExoPlayer's
     * ExtractorMediaSource uses them to deliver load events.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    /**
     * This reads the whole item into memory before measuring it, while ExoPlayer streams the media
     * through extractors as it loads.
     */
    @Override
    public long readDurationMs() throws IOException {
        if (uri == null) {
            throw new IOException("No source to read");
        }
        DataSource source = dataSourceFactory.createDataSource();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            source.open(new DataSpec(uri));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer, 0, buffer.length)) != -1) {
                data.write(buffer, 0, n);
            }
        } finally {
            source.close();
        }
        return extractorsFactory.durationMs(data.toByteArray());
    }

    public static class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
        }
    }
}
