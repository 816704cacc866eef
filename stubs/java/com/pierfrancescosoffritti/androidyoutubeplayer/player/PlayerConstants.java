// Stand-in for the YouTube web player view's constants: the player states the stand-in reports.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
    public enum PlayerState {
        PLAYING, PAUSED, ENDED
    }
}
