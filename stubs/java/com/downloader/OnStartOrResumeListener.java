// Replacement for PRDownloader's OnStartOrResumeListener: a download's start.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
