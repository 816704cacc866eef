/*
 * Shows a draggable always-on-top window that plays an ordered list of videos in an embedded
 * YouTube player, and on Android O and later runs in the foreground with a notification. onCreate
 * adds the overlay, wires its close and back buttons and finds the player view. Each start command
 * stores the list, index, start offset and play-mode flags in fields. The first command
 * initializes the player, whose ready and state listeners read those shared fields; later commands
 * reuse the player and load their item at once. onDestroy clears the running flag in shared
 * preferences, removes the overlay and releases the player.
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
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.CLog;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.IntroActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The service is its own touch listener, so dragging the overlay is handled in onTouch.
 */
public class FloatingViewService extends Service implements View.OnTouchListener {
    private WindowManager manager;
    private View onTopView;
    /**
     * Last raw screen coordinates seen by onTouch; each move shifts the window by the change from
     * these and then overwrites them.
     */
    float xpos = 0;
    float ypos = 0;

    /**
     * Null until the player view's initialization succeeds; processCommond uses its being non-null
     * to tell a later start command from the first.
     */
    private YouTubePlayer mPlayer;
    private YouTubePlayerView mPlayerView;
    private boolean mAutoPlay;
    private boolean mRepeatPlay;
    private ArrayList<ManageData> mData;
    /**
     * Index into mData of the item playing; the ENDED handler advances it or resets it to 0.
     */
    private int mPosition;
    /**
     * Start offset in seconds for the first load of an item from a start command.
     */
    private long mStartPosition;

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
     * The list extra must be present and position must be a valid index into it, since
     * mData.get(mPosition) is read straight away.
     */
    private void processCommond(Intent intent) {
        mAutoPlay = intent.getBooleanExtra("autoplay", false);
        mRepeatPlay = intent.getBooleanExtra("repeatplay", false);
        mPosition = intent.getIntExtra("position",0);
        boolean isMainAct = intent.getBooleanExtra("isMainAct", false);
        // The duration extra is in milliseconds and is truncated to whole seconds for the player,
        // e.g. 90500 ms becomes 90.
        mStartPosition = TimeUnit.MILLISECONDS.toSeconds(intent.getLongExtra("duration", 0));
        mData = intent.getParcelableArrayListExtra("list");
        CLog.d("duration : "+ mStartPosition+ " , title : "+ mData.get(mPosition).getTitle());
        // A later start command loads its item on the running player, whose listener reads the
        // fields set above.
        if (mPlayer != null) {
            loadVideo(mData.get(mPosition).getVideoId(), mStartPosition);
            return;
        }

        // Initialization is asynchronous: until onInitSuccess sets mPlayer, loadVideo does
        // nothing, so the first item is loaded from onReady.
        mPlayerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(@NonNull final YouTubePlayer youTubePlayer) {
                mPlayer = youTubePlayer;
                mPlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // This first load after the player is ready uses the passed offset, as
                        // does a later start command's. Every load from the ENDED handler starts
                        // at 0.
                        loadVideo(mData.get(mPosition).getVideoId(), mStartPosition);
                    }

                    @Override
                    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
                        // Only ENDED is acted on. With autoplay it moves to the next index, or
                        // wraps to 0 when repeat is on and the last item ended; without autoplay,
                        // repeat replays the same item. With 3 items and autoplay on, ending index
                        // 2 loads index 0 if repeat is on and stops otherwise.
                        switch (state) {
                            case ENDED:
                                CLog.d("ENDED");
                                if (mAutoPlay) {
                                    CLog.d("mAutoPlay true");
                                    if (mPosition < mData.size() - 1) {
                                        mPosition = mPosition + 1;
                                        loadVideo(mData.get(mPosition).getVideoId(), 0);
                                    } else {
                                        if (mRepeatPlay) {
                                            CLog.d("mRepeatPlay true");
                                            mPosition = 0;
                                            loadVideo(mData.get(mPosition).getVideoId(), 0);
                                        } else {
                                            CLog.d("mRepeatPlay false");
                                        }
                                    }
                                } else {
                                    CLog.d("tbAutoSet false");
                                    if (mRepeatPlay) {
                                        CLog.d("mRepeatPlay true");
                                        loadVideo(mData.get(mPosition).getVideoId(), 0);
                                    } else {
                                        CLog.d("mRepeatPlay false");
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        }, true);

    }

    /**
     * Calls made before the player exists are ignored; seektime is in seconds, the unit
     * mStartPosition was converted to.
     */
    private void loadVideo(String videoId, float seektime) {
        if(mPlayer != null) {
            mPlayer.loadVideo(videoId, seektime);
        }
    }

    /**
     * Runs before the first onStartCommand, so mPlayerView is set here by the time processCommond
     * initializes it.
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
        onTopView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.floating_layout, null);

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
                    // IntroActivity is reopened only when the caller_act_destory preference is Y;
                    // the service stops afterwards unless starting the activity throws.
                    if("Y".equals(PrefUtil.getStringSharedPreference(getApplicationContext(), "caller_act_destory"))) {
                        Intent i = new Intent(FloatingViewService.this, IntroActivity.class);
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

        mPlayerView = onTopView.findViewById(R.id.ytView);
        // Fullscreen and YouTube buttons are hidden in the small overlay.
        mPlayerView.getPlayerUIController().showFullscreenButton(false);
        mPlayerView.getPlayerUIController().showYouTubeButton(false);

    }


    @Override
    public void onDestroy() {
        // Sets startFloating back to N, undoing the Y written in onCreate.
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
            // Setting onTopView to null first makes a repeated call skip the removal and release.
            mPlayerView.release();
        }
    }

    /**
     * Down saves the start point, each single-pointer move shifts the window by the finger's
     * travel and consumes the event, and up and extra-pointer events return false without being
     * consumed.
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
                    // Distance is old minus new, so subtracting it adds the movement: a finger
                    // moving from x 100 to 130 gives -30 and the window's x grows by 30.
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
