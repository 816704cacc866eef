// Stand-in for ExoPlayer 2's SimpleExoPlayer: reads the prepared item off the main thread, then keeps a clock over its length (no sound).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * States go IDLE -> BUFFERING (prepare) -> READY (item read) -> ENDED (its length played), or back
 * to IDLE with onPlayerError when the item can't be read. Every listener call is posted to the main
 * looper. Time runs on SystemClock.uptimeMillis() while READY with playWhenReady set.
 */
public class SimpleExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final Runnable endTask = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            state = STATE_ENDED;
            notifyState();
        }
    };
    // Raised by each prepare and by release, so a read that finishes late for an older item is dropped.
    private int generation;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = -1;
    private long positionMs;
    private long clockStart;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int gen = ++generation;
        main.removeCallbacks(endTask);
        positionMs = resetPosition ? 0 : getCurrentPosition();
        durationMs = -1;
        state = STATE_BUFFERING;
        notifyState();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long length = mediaSource.readDurationMs();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen == generation) {
                                onRead(length);
                            }
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen == generation) {
                                onFailed(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void onRead(long length) {
        durationMs = length;
        positionMs = Math.min(positionMs, length);
        state = STATE_READY;
        for (Player.EventListener l : listeners) {
            // Listeners get a fresh Timeline and a null manifest, where ExoPlayer passes the
            // source's own timeline and manifest.
            l.onTimelineChanged(new Timeline(), null, TIMELINE_CHANGE_REASON_PREPARED);
        }
        notifyState();
        runClock();
    }

    private void onFailed(IOException e) {
        state = STATE_IDLE;
        ExoPlaybackException error = new ExoPlaybackException(e);
        for (Player.EventListener l : listeners) {
            l.onPlayerError(error);
        }
        notifyState();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            this.playWhenReady = playWhenReady;
            notifyState();
            runClock();
        }
    }

    public void seekTo(long positionMs) {
        long target = Math.max(0, positionMs);
        this.positionMs = durationMs >= 0 ? Math.min(target, durationMs) : target;
        // A seek out of ENDED goes straight to READY with no BUFFERING step, where ExoPlayer may
        // report BUFFERING while it reloads.
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            state = STATE_READY;
            notifyState();
        }
        runClock();
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener l : listeners) {
                    l.onSeekProcessed();
                }
            }
        });
    }

    public long getCurrentPosition() {
        if (!running()) {
            return positionMs;
        }
        return Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - clockStart);
    }

    public void release() {
        generation++;
        main.removeCallbacks(endTask);
        listeners.clear();
        state = STATE_IDLE;
    }

    private boolean running() {
        return state == STATE_READY && playWhenReady;
    }

    // Restarts the clock from positionMs and schedules ENDED for the remaining length.
    private void runClock() {
        main.removeCallbacks(endTask);
        if (running()) {
            clockStart = SystemClock.uptimeMillis();
            main.postDelayed(endTask, durationMs - positionMs);
        }
    }

    private void notifyState() {
        final boolean ready = playWhenReady;
        final int s = state;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener l : listeners) {
                    l.onPlayerStateChanged(ready, s);
                }
            }
        });
    }
}
