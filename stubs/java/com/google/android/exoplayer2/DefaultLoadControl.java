// Stand-in for ExoPlayer 2's buffering policy: the stand-in player reads a source whole, so it holds no settings.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
