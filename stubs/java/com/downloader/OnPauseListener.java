// Replacement for PRDownloader's OnPauseListener: a pause (this replacement never pauses: the app has no pause).
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
