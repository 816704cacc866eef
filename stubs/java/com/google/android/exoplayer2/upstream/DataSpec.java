// Stand-in for ExoPlayer 2's DataSpec: the Uri a DataSource opens.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
