// Stand-in for ExoPlayer 2's track groups: only named in a listener method; the stand-in player reports no tracks.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
