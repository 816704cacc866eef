// Stand-in for ExoPlayer 2's DataSource: open a DataSpec, read until -1, close; its Factory hands sources to a media source.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    /** Opens the source; returns its length in bytes, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns -1 at the end of the source. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
