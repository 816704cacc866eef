// Stand-in for ExoPlayer 2's MediaSource: what the stand-in player prepares; it reads the item and gives its length.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Reads the whole item through its data source (blocking; called off the main thread); returns its length in ms. */
    long readDurationMs() throws IOException;
}
