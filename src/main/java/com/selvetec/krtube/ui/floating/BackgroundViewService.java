/*
 * Plays a list of videos in a draggable window that floats above other apps, kept running with a
 * custom notification whose buttons control playback. onCreate sets up the notification, registers
 * a receiver for its button broadcasts and adds the overlay; each start command then reads the
 * list, index and start second from its intent and either initializes the player or loads the item
 * on the running one. The player's state callbacks move through the list as videos end, and the
 * notification buttons come back as broadcasts that seek, toggle play, open the app or stop the
 * service. onDestroy removes the notification, overlay, player and receiver, and sets the
 * "startFloating" preference, which onCreate set to "Y", to "N".
 */
package com.selvetec.krtube.ui.floating;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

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
 * The service is also the touch listener of the overlay root, so dragging anywhere on the root
 * moves the floating window.
 */
public class BackgroundViewService extends Service implements View.OnTouchListener{

    /**
     * Window manager that holds the overlay; onTouch uses it to move the window and onDestroy uses
     * it to remove the window.
     */
    private WindowManager manager;
    /**
     * Overlay root inflated in onCreate; onDestroy sets it to null after teardown, and its null
     * check there guards that teardown.
     */
    private View onTopView;
    /**
     * Null until the player view finishes initializing; every control method checks it, and
     * processCommond uses it to tell the first start command from later ones.
     */
    private YouTubePlayer mPlayer;
    private YouTubePlayerView mPlayerView;
    /**
     * Playlist taken from the latest start intent; mPosition indexes into it and moves forward as
     * videos end.
     */
    private ArrayList<ManageData> mData;
    private boolean mAutoPlay;
    private boolean mRepeatPlay;
    private int mPosition;
    private long mStartPosition;
    /**
     * Last raw touch position in screen pixels, kept between events so each move can be turned
     * into a delta.
     */
    float xpos = 0f, ypos = 0f;
    private IntentFilter intentFilter;
    private PlayerBroadcastRecevier mPlayerBR;
    /**
     * Starts true, follows PLAYING and PAUSED reports from the player and is flipped by
     * onPlayPause; it decides whether the notification shows the pause icon or the play icon.
     */
    private boolean isPlaying = true;
    /**
     * Latest playback second reported by the player, the base for the 10-second seeks of the
     * notification buttons.
     */
    private float curSecond = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on every start request, so each new intent re-reads the playlist extras. The first one
     * initializes the player view, created in onCreate, which always runs before the first start
     * command; later ones load their item on the running player. A sticky restart after the
     * process was killed brings no intent and nothing to play, so the service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        processCommond(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads mData.get(mPosition) at once, so the intent must carry a "list" extra that contains
     * the "position" index. The first call initializes the player; the listener it adds reads
     * mData, mPosition and mStartPosition from the fields when onReady fires, so it plays whatever
     * the latest start command stored.
     */
    private void processCommond(Intent intent) {
        mAutoPlay = intent.getBooleanExtra("autoplay", false);
        mRepeatPlay = intent.getBooleanExtra("repeatplay", false);
        mPosition = intent.getIntExtra("position", 0);
        boolean isMainAct = intent.getBooleanExtra("isMainAct", false);
        // The "duration" extra is read in milliseconds and cut to whole seconds, so 95500 becomes
        // 95. That value is used only as the start second of the item each start command loads.
        mStartPosition = TimeUnit.MILLISECONDS.toSeconds(intent.getLongExtra("duration", 0));
        mData = intent.getParcelableArrayListExtra("list");
        CLog.d("duration : " + mStartPosition + " , " + "title : " + mData.get(mPosition).getTitle());
        // With a ready player the item loads directly at the start second, leaving the saved title
        // and the notification as they were.
        if (mPlayer != null) {
            loadVideoFirst(mData.get(mPosition).getVideoId(), mStartPosition);
            return;
        }
        mPlayerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer youTubePlayer) {
                mPlayer = youTubePlayer;
                mPlayer.addListener(new AbstractYouTubePlayerListener() {

                    @Override
                    public void onReady() {
                        // The first video starts at the second passed in. Later videos of the
                        // list go through loadVideo, which starts at 0 and also refreshes the
                        // title and the notification.
                        loadVideoFirst(mData.get(mPosition).getVideoId(), mStartPosition);
                    }

                    @Override
                    public void onStateChange(PlayerConstants.PlayerState state) {
                        // Only PLAYING and PAUSED change isPlaying; every other state leaves it as
                        // it was.
                        switch (state) {
                            case PLAYING:
                                isPlaying = true;
                                break;
                            case PAUSED:
                                isPlaying = false;
                                break;
                            // For a 3-item list ending at index 2: with autoplay and repeat,
                            // playback wraps to index 0; with autoplay alone it stops; with repeat
                            // alone the same index plays again from 0; with neither, nothing more
                            // is loaded.
                            case ENDED:
                                CLog.d("ENDED");

                                if (mAutoPlay) {
                                    CLog.d("mAutoPlay true");

                                    // With 3 items, position 1 advances to 2; position 2 is the
                                    // last index and goes to the repeat branch.
                                    if (mPosition < mData.size() - 1) {
                                        ++mPosition;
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

                    @Override
                    public void onVideoDuration(float duration) {
                        super.onVideoDuration(duration);
                    }

                    @Override
                    public void onCurrentSecond(float second) {
                        super.onCurrentSecond(second);
                        // Stored on every tick, so forward and rewind seek from the position last
                        // reported.
                        curSecond = second;
                    }
                });
            }
        }, true);
    }

    /**
     * Loads without writing the title preference or rebuilding the notification; it does nothing
     * until the player exists.
     */
    private void loadVideoFirst(String videoId, float second) {
        if(mPlayer != null) {
            mPlayer.loadVideo(videoId, second);
        }

    }

    /**
     * The title is saved under "bgplaytxt" before updateUI, because getDefaultView reads the
     * notification title from that preference.
     */
    private void loadVideo(String videoId, float second) {
        if (mPlayer != null) {
            PrefUtil.setStringSharedPreference(getApplicationContext(), "bgplaytxt", mData.get(mPosition).getTitle());
            updateUI();
            mPlayer.loadVideo(videoId, second);
        }
    }

    @Override
    public void onCreate() {
        int sdkValue = Build.VERSION.SDK_INT;
        super.onCreate();
        // Raised here and lowered in onDestroy, so the preference reads "Y" only while a service
        // instance exists.
        PrefUtil.setStringSharedPreference(getApplicationContext(), "startFloating", "Y");
        mPlayerBR = new PlayerBroadcastRecevier();
        // Each of these five actions matches a case in PlayerBroadcastRecevier and a button
        // PendingIntent built in getDefaultView.
        intentFilter =  new IntentFilter();
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.CLOSE");
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.ACTION_FAST_FORWARD");
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.ACTION_FAST_REWIND");
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.ACTION_MOVE_APP");
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.PLAY_PAUSE");
        // The receiver is registered before the notification is posted, so its buttons are handled
        // as soon as they appear.
        resgiterBR();

        //스테이터스바 처리
        if(sdkValue >= Build.VERSION_CODES.O) {
            final String channelId    = "selvetec.krtube";
            final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            if(manager.getNotificationChannel(channelId) == null) {
                final NotificationChannel channel = new NotificationChannel(
                        channelId,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                manager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    BackgroundViewService.this, channelId);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setCustomContentView(getDefaultView());
            builder.setAutoCancel(true);
            startForeground(1, builder.build());
        } else {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(BackgroundViewService.this, "selvetec.krtube");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setCustomContentView(getDefaultView());
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            // The added flags keep the pre-O notification from being swiped or cleared away.
            notification.flags = notification.flags | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            try{
                notificationManager.notify(6622, notification);
            } catch (Exception e) {
            }
        }

        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes a window root; its layout params will be the
        // WindowManager.LayoutParams that onTouch casts and edits.
        onTopView = inflater.inflate(R.layout.background_layout, null);
        onTopView.setOnTouchListener(this);

        int overlayType;
        // TYPE_PHONE is used below Android O; from O on, overlays must use
        // TYPE_APPLICATION_OVERLAY.
        if(sdkValue < Build.VERSION_CODES.O) {
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        final WindowManager.LayoutParams parameter =
                new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        overlayType,
                        //BRING THE LAYOUT IN FRONT AND PASS THE  TOUCH TO LAYOUT BELOW
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which is what
        // onTouch adds drag deltas to.
        parameter.gravity = Gravity.TOP | Gravity.LEFT;
        manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        manager.addView(onTopView, parameter);

        // Stopping the service leads to onDestroy, which removes the overlay and the notification.
        ImageView ivClose = onTopView.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSelf();
            }
        });

        // When the "caller_act_destory" preference is "Y", IntroActivity is opened first; NEW_TASK
        // is needed to start an activity from a service context. Then the service stops.
        ImageView ivBack = onTopView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if("Y".equals(PrefUtil.getStringSharedPreference(getApplicationContext(), "caller_act_destory"))){
                        final Intent intent = new Intent(BackgroundViewService.this, IntroActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    stopSelf();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Player init
        mPlayerView = onTopView.findViewById(R.id.ytView);
        mPlayerView.getPlayerUIController().showFullscreenButton(false);
        mPlayerView.getPlayerUIController().showYouTubeButton(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.d("Floating onDestroy Call!!");

        PrefUtil.setStringSharedPreference(getApplicationContext(), "startFloating", "N");

        // Removes the id 1 notification posted through startForeground, or the pre-O one, 6622.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(6622);
        }

        // The null check makes the teardown run once: the overlay is removed, the player is
        // released and the receiver is unregistered.
        if (onTopView != null) {
            manager.removeView(onTopView);
            onTopView = null;
            mPlayerView.release();
            unRegisterBR();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final WindowManager windowManager = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        final int action = motionEvent.getAction();
        final int pointerCount = motionEvent.getPointerCount();

        // A single-finger press records its position as the base for the next move.
        if (action == MotionEvent.ACTION_DOWN) {
            if (pointerCount == 1) {
                xpos = motionEvent.getRawX();
                ypos = motionEvent.getRawY();
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pointerCount == 1) {
                final WindowManager.LayoutParams parameter = (WindowManager.LayoutParams)view.getLayoutParams();
                // The window moves by the finger's travel since the last event: from raw x 300 to
                // 320, difx is -20, so parameter.x grows by 20.
                final float difx = xpos - motionEvent.getRawX();
                final float dify = ypos - motionEvent.getRawY();
                xpos = motionEvent.getRawX();
                ypos = motionEvent.getRawY();
                parameter.x = (int)(parameter.x - difx);
                parameter.y = (int)(parameter.y - dify);
                manager.updateViewLayout(view, parameter);
                return true;
            }
        }

        // Only single-finger moves are consumed; every other event returns false.
        return false;
    }

    /**
     * Rebuilds the notification from the saved title and isPlaying; on O and later, calling
     * startForeground again with id 1 replaces the notification shown.
     */
    private void updateUI() {
        //스테이터스바 처리
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId    = "selvetec.krtube";
            final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            if(manager.getNotificationChannel(channelId) == null) {
                final NotificationChannel channel = new NotificationChannel(
                        channelId,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                manager.createNotificationChannel(channel);
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    BackgroundViewService.this, channelId);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setCustomContentView(getDefaultView());
            builder.setAutoCancel(true);
            startForeground(1, builder.build());
        } else {
            final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(BackgroundViewService.this, "selvetec.krtube");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setCustomContentView(getDefaultView());
            builder.setAutoCancel(true);
            final Notification notification = builder.build();
            notification.flags = notification.flags | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            try{
                notificationManager.notify(6622, notification);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Maps each of the five registered actions to its handler; a null intent, a null action or any
     * other action does nothing.
     */
    protected class PlayerBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    CLog.d("PlayerBroadcastRecevier::onReceive =>" + intent.getAction());

                    String action = intent.getAction();

                    switch (action) {
                        case "org.guwal.player.BackgroundPlayer.CLOSE" :
                            onClose();
                            break;
                        case "org.guwal.player.BackgroundPlayer.ACTION_FAST_FORWARD":
                            onFastForward();
                            break;
                        case "org.guwal.player.BackgroundPlayer.ACTION_FAST_REWIND" :
                            onFastRewind();
                            break;
                        case "org.guwal.player.BackgroundPlayer.ACTION_MOVE_APP":
                            onMoveApp();
                            break;
                        case "org.guwal.player.BackgroundPlayer.PLAY_PAUSE":
                            onPlayPause();
                            break;
                    }
                }
            }
        }
    }


    private void onClose() {
        stopSelf();
    }
    private void onFastForward() {
        if (mPlayer != null) {
            // Seeks from the last reported second, so 42.5 becomes 52.5.
            mPlayer.seekTo(curSecond + 10);
        }
    }
    private void onFastRewind() {
        if (mPlayer != null) {
            // Seeks back from the last reported second, so 42.5 becomes 32.5.
            mPlayer.seekTo(curSecond - 10);
        }
    }
    /**
     * Does the same as the overlay's back button: it opens IntroActivity when "caller_act_destory"
     * is "Y", then stops the service.
     */
    private void onMoveApp() {
        try {
            if ("Y".equals(PrefUtil.getStringSharedPreference(getApplicationContext(), "caller_act_destory"))) {
                final Intent intent = new Intent(BackgroundViewService.this, IntroActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            stopSelf();
        } catch (Exception e) {
        }
    }
    private void onPlayPause() {
        if (mPlayer != null) {
            // The flag is flipped before the call so updateUI can swap the icons right away; the
            // later PLAYING or PAUSED report sets it again from the player's state.
            isPlaying = !isPlaying;
            if (isPlaying) {
                mPlayer.play();
            } else {
                mPlayer.pause();
            }

            updateUI();
        }
    }

    /**
     * Every PendingIntent uses request code 1 with FLAG_UPDATE_CURRENT, but each has its own
     * action, so they stay separate intents. The play and pause buttons both send PLAY_PAUSE, and
     * isPlaying decides which of the two is visible.
     */
    private RemoteViews getDefaultView () {
        RemoteViews contentView     =  new RemoteViews(getPackageName(),R.layout.notification_service_default);
        // The title comes from the "bgplaytxt" preference that loadVideo writes; before any
        // loadVideo call it shows whatever that preference already holds.
        contentView.setTextViewText(R.id.tvTitle, PrefUtil.getStringSharedPreference(getApplicationContext(), "bgplaytxt"));

        Intent intent = new Intent("org.guwal.player.BackgroundPlayer.CLOSE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(BackgroundViewService.this , 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.ivClose, pendingIntent);

        intent = new Intent("org.guwal.player.BackgroundPlayer.ACTION_MOVE_APP");
        pendingIntent = PendingIntent.getBroadcast(BackgroundViewService.this , 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.ivThumb, pendingIntent);

        intent = new Intent("org.guwal.player.BackgroundPlayer.ACTION_FAST_REWIND");
        pendingIntent = PendingIntent.getBroadcast(BackgroundViewService.this , 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.ivRewind, pendingIntent);

        intent = new Intent("org.guwal.player.BackgroundPlayer.ACTION_FAST_FORWARD");
        pendingIntent = PendingIntent.getBroadcast(BackgroundViewService.this , 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.ivForward, pendingIntent);

        intent = new Intent("org.guwal.player.BackgroundPlayer.PLAY_PAUSE");
        pendingIntent = PendingIntent.getBroadcast(BackgroundViewService.this , 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.ivPause, pendingIntent);

        intent = new Intent("org.guwal.player.BackgroundPlayer.PLAY_PAUSE");
        pendingIntent = PendingIntent.getBroadcast(BackgroundViewService.this , 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.ivPlay, pendingIntent);

        if (isPlaying) {
            contentView.setViewVisibility(R.id.ivPause, View.VISIBLE);
            contentView.setViewVisibility(R.id.ivPlay, View.GONE);
        } else {
            contentView.setViewVisibility(R.id.ivPause, View.GONE);
            contentView.setViewVisibility(R.id.ivPlay, View.VISIBLE);
        }
        return contentView;
    }

    /**
     * Unregistering first means a repeated call leaves a single registration; unRegisterBR
     * swallows the exception raised when the receiver is not registered.
     */
    private void resgiterBR() {
        if (mPlayerBR != null) {
            unRegisterBR();
            registerReceiver(mPlayerBR, intentFilter);
        }
    }

    private void unRegisterBR() {
        try{
            unregisterReceiver(mPlayerBR);
        }catch(Exception e){

        }
    }
}
