// Stand-in for ExoPlayer 2's track selections: only named in a listener method; the stand-in player reports none.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
