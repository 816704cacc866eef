// Replacement for PRDownloader's OnDownloadListener: the end of a download: completion, or the error that stopped it.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
