// Stand-in for ExoPlayer 2's playback error: wraps the IOException that stopped the source from being read.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
