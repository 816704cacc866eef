// Replacement for PRDownloader's OnCancelListener: a cancel (this replacement never cancels: the app has no cancel).
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
