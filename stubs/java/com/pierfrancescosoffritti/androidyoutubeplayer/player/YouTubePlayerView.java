// Stand-in for the YouTube web player view: a FrameLayout with no web page in it; initialize hands out a YouTubePlayer stand-in.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

public class YouTubePlayerView extends FrameLayout {
    private final PlayerUIController uiController = new PlayerUIController();
    private YouTubePlayer player;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier player (it stops), then on the main looper hands the new one to
     * onInitSuccess and reports onReady to the listeners added there.
     */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        release();
        final YouTubePlayer newPlayer = new YouTubePlayer();
        player = newPlayer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (player == newPlayer) {
                    initListener.onInitSuccess(newPlayer);
                    newPlayer.ready();
                }
            }
        });
    }

    public PlayerUIController getPlayerUIController() {
        return uiController;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The stand-in draws no player controls, so there is nothing to show or hide. */
    public static class PlayerUIController {
        public void showFullscreenButton(boolean show) {
        }

        public void showYouTubeButton(boolean show) {
        }
    }
}
