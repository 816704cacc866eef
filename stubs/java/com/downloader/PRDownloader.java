// Replacement for PRDownloader: downloads a URL into dirPath/fileName (see request.DownloadRequest).
package com.downloader;

import android.content.Context;

import com.downloader.request.DownloadRequest;

public final class PRDownloader {
    private static PRDownloaderConfig config = PRDownloaderConfig.newBuilder().build();

    private PRDownloader() {
    }

    /**
     * The context is unused here; PRDownloader uses it for its optional download database.
     */
    public static void initialize(Context context, PRDownloaderConfig downloaderConfig) {
        config = downloaderConfig;
    }

    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName, config.connectTimeout, config.readTimeout);
    }
}
