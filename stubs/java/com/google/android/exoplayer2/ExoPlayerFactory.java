// Stand-in for ExoPlayer 2's old player factory (newSimpleInstance with and without a load control).
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector,
            DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
