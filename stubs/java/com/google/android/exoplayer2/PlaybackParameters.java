// Stand-in for ExoPlayer 2's playback speed and pitch: only named in a listener method; the stand-in plays at normal speed.
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
