// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: http(s) Uris through HttpURLConnection, anything else as a local file.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    /**
     * In this stub the context and bandwidthMeter are ignored, while ExoPlayer's factory passes
     * the meter on as a transfer listener for the bytes read.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(userAgent);
    }

    private static class DefaultDataSource implements DataSource {
        private final String userAgent;
        private final FileDataSource fileSource = new FileDataSource();
        private HttpURLConnection connection;
        private InputStream in;

        DefaultDataSource(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            String scheme = dataSpec.uri.getScheme();
            // Every scheme other than http and https is opened as a file path here, while
            // ExoPlayer's DefaultDataSource also handles asset, content, raw-resource and other
            // schemes.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return fileSource.open(dataSpec);
            }
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + dataSpec.uri);
            }
            in = connection.getInputStream();
            return connection.getContentLength();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return in != null ? in.read(buffer, offset, readLength) : fileSource.read(buffer, offset, readLength);
        }

        @Override
        public void close() throws IOException {
            fileSource.close();
            if (in != null) {
                in.close();
                in = null;
            }
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
