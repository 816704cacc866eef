// Stand-in for the YouTube web player view's listener adapter: empty bodies, override what you need.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public abstract class AbstractYouTubePlayerListener {
    public void onReady() {
    }

    public void onStateChange(PlayerConstants.PlayerState state) {
    }

    /** The loaded video's length in seconds (-1 for a live video, which never ends). */
    public void onVideoDuration(float duration) {
    }

    public void onCurrentSecond(float second) {
    }
}
