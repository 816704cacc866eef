// Replacement for PRDownloader's DownloadRequest: an HTTP GET written into dirPath/fileName on a worker thread, callbacks on the main thread.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Builder builder;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    private DownloadRequest(Builder builder) {
        this.builder = builder;
    }

    public void setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
    }

    /** Never called back: a request here can't be paused. */
    public void setOnPauseListener(OnPauseListener listener) {
    }

    /** Never called back: a request here can't be cancelled. */
    public void setOnCancelListener(OnCancelListener listener) {
    }

    public void setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
    }

    /** Starts the download on its own thread. */
    public void start(final OnDownloadListener listener) {
        // Each start gets its own new thread and returns nothing, while PRDownloader queues
        // requests on an executor and returns a download id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (onStartOrResumeListener != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                onStartOrResumeListener.onStartOrResume();
                            }
                        });
                    }
                    download();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete();
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // HTTP status and connection failures alike arrive as the exception's
                            // text in the server-message slot; PRDownloader's Error tells server
                            // errors from connection errors.
                            listener.onError(new Error(e.toString()));
                        }
                    });
                }
            }
        }).start();
    }

    private void download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
        connection.setConnectTimeout(builder.connectTimeout);
        connection.setReadTimeout(builder.readTimeout);
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final long total = connection.getContentLength();
            File dir = new File(builder.dirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Can't create " + dir);
            }
            InputStream in = connection.getInputStream();
            // Writes straight into the target file with no resume, whereas PRDownloader can
            // continue a paused download from where it stopped.
            OutputStream out = new FileOutputStream(new File(dir, builder.fileName));
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (onProgressListener != null) {
                        final Progress progress = new Progress(done, total);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                onProgressListener.onProgress(progress);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static class Builder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private final int connectTimeout;
        private final int readTimeout;

        public Builder(String url, String dirPath, String fileName, int connectTimeout, int readTimeout) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
