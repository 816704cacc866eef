/*
 * Shows a draggable always-on-top window that plays video files from a FastTube folder on external
 * storage with ExoPlayer, and on Android O and later runs in the foreground with a notification.
 * onCreate adds the overlay, wires its close and back buttons and creates the player once. Each
 * start command rebuilds the file list from the folder, stores index, offset and play-mode flags,
 * and loads the chosen file. The player's state listener reads the same fields to pick the next
 * file when one ends. onDestroy clears the running flag, removes the overlay and releases the
 * player.
 */
package com.selvetec.krtube.ui.floating;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.RecordData;
import com.selvetec.krtube.support.CLog;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.ExoPlayerActivity;
import com.selvetec.krtube.ui.IntroActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The service is its own touch listener; xpos and ypos carry the last raw touch point between drag
 * events.
 */
public class FloatingViewService2 extends Service implements View.OnTouchListener {
    private WindowManager manager;
    private View onTopView;
    float xpos = 0;
    float ypos = 0;

    /**
     * One entry per name in the folder, in listFiles order; getLocalData clears and refills it on
     * every start command.
     */
    private ArrayList<RecordData> mData = new ArrayList<>();
    /**
     * Created once in initExoPlayer and set back to null in onDestroy after release.
     */
    private SimpleExoPlayer player = null;
    /**
     * Autoplay and repeat flags from the latest start command; together they decide in STATE_ENDED
     * which file, if any, plays next.
     */
    private boolean mAutoPlay;
    private boolean mRepeatPlay;
    private int mPosition;
    /**
     * Start offset in milliseconds, passed unchanged to seekTo; STATE_ENDED resets it to 0 so
     * later files start at their beginning.
     */
    private long mStartPosition;
    private PlayerView mPlayerView;

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Hands each non-null intent to processCommond, then returns the base class result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent and nothing to play.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        processCommond(intent);
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * The list comes from the folder rather than the intent, so position indexes into the freshly
     * read file names; a position past the end stops the service, e.g. position 3 with 3 files.
     */
    private void processCommond(Intent intent) {
        mAutoPlay = intent.getBooleanExtra("autoplay", false);
        mRepeatPlay = intent.getBooleanExtra("repeatplay", false);
        mPosition = intent.getIntExtra("position",0);
        boolean isMainAct = intent.getBooleanExtra("isMainAct", false);
        // Kept in milliseconds, the unit seekTo takes.
        mStartPosition = intent.getLongExtra("duration", 0);
        getLocalData();
        // With the list left empty, the position names no file and there is nothing to play.
        if (mPosition >= mData.size()) {
            stopSelf();
            return;
        }
        CLog.d("duration : "+ mStartPosition+ " , title : "+ mData.get(mPosition).getTitle());
        // Relies on the player created in onCreate, which runs before the first start command.
        loadVideo();
    }

    /**
     * Rebuilds mData from the folder's entries each time it is called.
     */
    private void getLocalData() {
        mData.clear();
        // Nothing is read unless external storage is mounted and the folder exists and can be
        // listed; otherwise the list stays empty.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Built from the external storage root; loadVideo rebuilds the same path with the file
            // name appended.
            final File folder = new File(Environment.getExternalStorageDirectory() + "/FastTube/");
            if(folder.exists()) {
                File[] files = folder.listFiles();
                // listFiles can return null when the folder cannot be listed, which the loop
                // condition handles; every entry is added, since names and types are not checked.
                for (int i = 0; files != null && i < files.length; i++) {
                    // Only the name is kept, as the title, and the flag is false for every entry.
                    mData.add(new RecordData(files[i].getName(), false));
                }
            }
        }
    }

    /**
     * Besides the flag, notification, window and buttons, it creates the player, so one exists
     * before the first start command loads a file.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        PrefUtil.setStringSharedPreference(getApplicationContext(), "startFloating", "Y");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only if missing, so later starts reuse it.
            if (manager.getNotificationChannel("selvetec.krtube") == null) {
                manager.createNotificationChannel(new NotificationChannel("selvetec.krtube", getString(R.string.app_name)
                        , NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "selvetec.krtube");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentText("Now Playing....");
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            // Notification id 1 keeps the service in the foreground; onDestroy removes it with
            // stopForeground(true).
            startForeground(1, builder.build());
        }

        //getting the widget layout from xml using layout inflater
        onTopView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.floating_layout2, null);

        // Touches reaching the root view go to onTouch for dragging.
        onTopView.setOnTouchListener(this);

        //setting the layout parameters
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        //getting windows services and adding the floating view to it
        params.gravity = Gravity.TOP | Gravity.LEFT;
        manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        manager.addView(onTopView, params);

        ImageView ivCLose = onTopView.findViewById(R.id.ivClose);
        ivCLose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stopSelf leads to onDestroy, which removes the window and releases the player.
                stopSelf();
            }
        });

        ImageView ivBack = onTopView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Back opens IntroActivity when caller_act_destory is Y and ExoPlayerActivity
                    // otherwise, both with FLAG_ACTIVITY_NEW_TASK because a service has no task of
                    // its own; the service stops afterwards unless starting the activity throws.
                    if("Y".equals(PrefUtil.getStringSharedPreference(getApplicationContext(), "caller_act_destory"))) {
                        Intent i = new Intent(FloatingViewService2.this, IntroActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(FloatingViewService2.this, ExoPlayerActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    stopSelf();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The view must be found before initExoPlayer attaches the player to it.
        mPlayerView = onTopView.findViewById(R.id.ytView);
        initExoPlayer();
    }

    /**
     * Creates the player only when none exists, attaches it to the view and registers a listener
     * in which only onPlayerStateChanged does more than log.
     */
    private void initExoPlayer() {
        if(player == null) {
            // Default track selection and load control are used; nothing plays until loadVideo
            // prepares a source.
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(), new DefaultLoadControl());
            mPlayerView.setPlayer(player);
            player.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
                    CLog.d("JEH", "onTimelineChanged called");
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    CLog.d("JEH", "onTracksChanged called");
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    CLog.d("JEH", "onLoadingChanged called isLoading : "+ isLoading);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    CLog.d("JEH", "onPlayerStateChanged playWhenReady : "+playWhenReady+ " , playbackState : "+ playbackState);
                    // Only STATE_ENDED changes playback; the other states are only logged.
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            CLog.d("JEH", "IDEL 재상할 미디어가 없음");
                            break;
                        case Player.STATE_BUFFERING:
                            CLog.d("JEH", "BUFFERING");
                            break;
                        case Player.STATE_READY:
                            CLog.d("JEH", "READY");
                            if(playWhenReady) {
                                CLog.d("JEH", "즉시 재생가능");
                            } else {
                                CLog.d("JEH", "재생가능 하지만 일시중지");
                            }
                            break;
                        case Player.STATE_ENDED:
                            CLog.d("JEH", "END");
                            // Reset before any reload so that loadVideo's seekTo starts the next
                            // or repeated file at 0 instead of the offset from the start command.
                            mStartPosition = 0;
                            // With 3 files and autoplay on, ending index 1 loads index 2, and
                            // ending index 2 wraps to 0 only if repeat is on; without autoplay,
                            // repeat replays the current index and otherwise playback stops.
                            if (mAutoPlay) {
                                if (mPosition < mData.size() - 1) {
                                    mPosition = mPosition + 1;
                                    loadVideo();
                                } else {
                                    if (mRepeatPlay) {
                                        CLog.d("mRepeatPlay true");
                                        mPosition = 0;
                                        loadVideo();
                                    } else {
                                        CLog.d("mRepeatPlay false");
                                    }
                                }
                            } else {
                                CLog.d("tbAutoSet false");
                                if (mRepeatPlay) {
                                    CLog.d("mRepeatPlay true");
                                    loadVideo();
                                } else {
                                    CLog.d("mRepeatPlay false");
                                }
                            }

                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    CLog.d("JEH", "onRepeatModeChanged repeatMode : "+ repeatMode);
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    CLog.d("JEH", "onShuffleModeEnabledChanged shuffleModeEnabled : "+ shuffleModeEnabled);
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Errors are only logged; no other file is loaded.
                    CLog.d("JEH", "onPlayerError :" + error.getMessage());
                    error.printStackTrace();
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    CLog.d("JEH", "onPositionDiscontinuity :"+ reason);
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    CLog.d("JEH", "onPlaybackParametersChanged :");
                }

                @Override
                public void onSeekProcessed() {
                    CLog.d("JEH", "onSeekProcessed :");
                }
            });
        }
    }

    /**
     * Builds a media source for the file at mPosition and restarts the player on it: prepare
     * replaces whatever was loaded, seekTo applies mStartPosition, and playWhenReady starts
     * playback once the player is ready. mPosition must index mData, which processCommond checks
     * before the first call.
     */
    private void loadVideo() {
        File f = new File(Environment.getExternalStorageDirectory() + "/FastTube/" + mData.get(mPosition).getTitle());
        DataSpec dataSpec = new DataSpec(Uri.fromFile(f));
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            // If opening fails the exception is only printed and the method goes on; getUri below
            // reads the Uri from this source.
            fileDataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        // The factory hands back this one source instead of creating a new one on each call, and
        // the player opens it again.
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };

        // The two nulls are the event handler and listener, so no media source events are
        // reported.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(fileDataSource.getUri(),
                factory, new DefaultExtractorsFactory(), null, null);
        try {
            // Its Uri is taken, so the file opened above is closed before the player reopens it.
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        player.prepare(mediaSource);
        // An offset of 0 plays the file from its start.
        player.seekTo(mStartPosition);
        player.setPlayWhenReady(true);

    }

    /**
     * Overlay is removed first, then the view is detached from the player before the player is
     * released and nulled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.d("Floating onDestroy Call!!");

        PrefUtil.setStringSharedPreference(getApplicationContext(), "startFloating", "N");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        //in case the service is destroyed remove the added view
        if (onTopView != null) {
            manager.removeView(onTopView);
            onTopView = null;
            if(player != null) {
                mPlayerView.setPlayer(null);
                player.release();
                player = null;
            }
        }
    }

    /**
     * Same dragging as the YouTube service: down saves the raw point, each single-pointer move
     * adds the finger's travel to the window's position and consumes the event, and up and
     * extra-pointer events return false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        WindowManager.LayoutParams layoutParams;

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (motionEvent.getPointerCount() == 1) {
                    xpos = motionEvent.getRawX();
                    ypos = motionEvent.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                return false;
            case MotionEvent.ACTION_POINTER_UP:
                return false;
            case MotionEvent.ACTION_MOVE:
                if (motionEvent.getPointerCount() == 1) {
                    layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
                    // Moving from y 400 to 350 gives distanceY 50, so y drops by 50 and the window
                    // rises.
                    float distanceX = xpos - motionEvent.getRawX();
                    float distanceY = ypos - motionEvent.getRawY();

                    xpos = motionEvent.getRawX();
                    ypos = motionEvent.getRawY();

                    layoutParams.x -= distanceX;
                    layoutParams.y -= distanceY;

                    // With TOP|LEFT gravity, x and y are offsets from the screen's top-left
                    // corner.
                    manager.updateViewLayout(view, layoutParams);
                    return true;
                }
                break;
        }

        return false;
    }
}
