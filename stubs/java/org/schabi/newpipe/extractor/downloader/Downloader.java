// Replacement for the extractor library's Downloader: the app's DownloaderImpl implements it.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    /** Returns the body of a GET of siteUrl; throws when the request fails or the status isn't 200. */
    public abstract String download(String siteUrl) throws IOException;
}
