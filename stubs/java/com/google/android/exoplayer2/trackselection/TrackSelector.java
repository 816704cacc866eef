// Stand-in for ExoPlayer 2's track selector base: the stand-in player plays the one track a source has.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
