// Stand-in for the YouTube web player: plays no picture or sound, but keeps a clock over the video's length taken from the video site.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * loadVideo fetches the length ("duration" in seconds, -1 for live) from
 * GET http://www.youtube.com/watch?v=<id> off the main thread, then reports onVideoDuration and
 * PLAYING, onCurrentSecond about once a second, and ENDED at the length. When that request fails
 * the video never plays. Every callback runs on the main looper.
 */
public class YouTubePlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AbstractYouTubePlayerListener> listeners = new ArrayList<>();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };
    // Raised by each loadVideo and by release, so a fetch that finishes late is dropped.
    private int generation;
    private boolean loaded;
    private boolean playing;
    private float duration;
    private float second;
    private long clockStart;

    YouTubePlayer() {
    }

    public void addListener(AbstractYouTubePlayerListener listener) {
        listeners.add(listener);
    }

    void ready() {
        for (AbstractYouTubePlayerListener l : listeners) {
            l.onReady();
        }
    }

    public void loadVideo(final String videoId, final float startSeconds) {
        final int gen = ++generation;
        main.removeCallbacks(tick);
        loaded = false;
        playing = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final float length = fetchDuration(videoId);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen == generation) {
                                start(length, startSeconds);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed fetch is only logged and no listener hears of it, while the
                    // library's player reports errors to listeners through onError.
                    Log.w("YouTubePlayer", "Can't load video " + videoId, e);
                }
            }
        }).start();
    }

    public void play() {
        if (loaded && !playing) {
            playing = true;
            clockStart = SystemClock.uptimeMillis();
            report(PlayerConstants.PlayerState.PLAYING);
            main.post(tick);
        }
    }

    public void pause() {
        if (playing) {
            second = current();
            playing = false;
            main.removeCallbacks(tick);
            report(PlayerConstants.PlayerState.PAUSED);
        }
    }

    public void seekTo(float time) {
        second = Math.max(0, duration >= 0 ? Math.min(time, duration) : time);
        if (playing) {
            clockStart = SystemClock.uptimeMillis();
            main.removeCallbacks(tick);
            main.post(tick);
        }
    }

    void release() {
        generation++;
        main.removeCallbacks(tick);
        listeners.clear();
        playing = false;
    }

    private void start(float length, float startSeconds) {
        duration = length;
        loaded = true;
        second = 0;
        seekTo(startSeconds);
        for (AbstractYouTubePlayerListener l : listeners) {
            l.onVideoDuration(length);
        }
        play();
    }

    private float current() {
        float now = second + (SystemClock.uptimeMillis() - clockStart) / 1000f;
        return playing ? (duration >= 0 ? Math.min(now, duration) : now) : second;
    }

    // Reports the current second, and ENDED once the length is reached; else runs again in up to a second.
    private void onTick() {
        float now = current();
        for (AbstractYouTubePlayerListener l : listeners) {
            l.onCurrentSecond(now);
        }
        if (duration >= 0 && now >= duration) {
            second = duration;
            playing = false;
            report(PlayerConstants.PlayerState.ENDED);
            return;
        }
        long delay = 1000;
        if (duration >= 0) {
            delay = Math.min(delay, (long) Math.ceil((duration - now) * 1000));
        }
        main.postDelayed(tick, delay);
    }

    /**
     * This stub only ever reports PLAYING, PAUSED and ENDED, while the library's player also
     * reports states such as UNSTARTED, BUFFERING and VIDEO_CUED.
     */
    private void report(final PlayerConstants.PlayerState state) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (AbstractYouTubePlayerListener l : listeners) {
                    l.onStateChange(state);
                }
            }
        });
    }

    private static float fetchDuration(String videoId) throws Exception {
        URL url = new URL("http://www.youtube.com/watch?v=" + URLEncoder.encode(videoId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return (float) new JSONObject(body.toString("UTF-8")).getDouble("duration");
        } finally {
            connection.disconnect();
        }
    }
}
