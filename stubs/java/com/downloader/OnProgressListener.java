// Replacement for PRDownloader's OnProgressListener: bytes received so far, after each chunk written.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
