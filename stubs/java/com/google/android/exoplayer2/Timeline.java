// Stand-in for ExoPlayer 2's timeline: handed to onTimelineChanged once an item has been read; the app reads nothing from it.
package com.google.android.exoplayer2;

public class Timeline {
}
