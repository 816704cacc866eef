/*
 * Plays recorded files from the FastTube folder on external storage in a draggable overlay window
 * holding an ExoPlayer view, with a custom notification as the remote control. onCreate registers
 * the broadcast receiver, posts the notification, adds the overlay and builds the player, so it
 * must run before any command reaches loadVideo. Each start intent passes autoplay, repeat, list
 * index and start offset through processCommond, which rebuilds the file list and calls loadVideo
 * to prepare the player and refresh the notification. Notification buttons come back as broadcasts
 * that seek, toggle play, open an activity or stop the service. The player listener, the receiver
 * and loadVideo share mData, mPosition, isPlaying and the single player, and the "startFloating"
 * preference reads "Y" from onCreate until onDestroy.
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
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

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

public class BackgroundViewService2 extends Service implements View.OnTouchListener {
    /**
     * Holds the five broadcast actions the notification buttons send; built in onCreate before the
     * receiver is registered with it.
     */
    private IntentFilter intentFilter;
    private PlayerBroadcastRecevier mPlayerBR;
    /**
     * File names in the FastTube folder, in the order listFiles gave them; mPosition indexes this
     * list and is checked against its size before each first load.
     */
    private ArrayList<RecordData> mData = new ArrayList<>();
    /**
     * Root of the overlay window; non-null from onCreate until onDestroy, which uses that to run
     * its cleanup only once.
     */
    private View onTopView;
    private PlayerView mPlayerView;
    private WindowManager manager;
    private SimpleExoPlayer player = null;
    /**
     * Both come from the start intent and together decide in the STATE_ENDED branch whether
     * playback moves to the next file, wraps to the first, replays the same one or stops.
     */
    private boolean mAutoPlay, mRepeatPlay;
    private int mPosition;
    /**
     * Offset in milliseconds for the next loadVideo to seek to; taken from the "duration" extra
     * and reset to 0 when a file ends, so later files start at their beginning.
     */
    private long mStartPosition;
    /**
     * Last raw screen coordinates of the dragging finger; onTouch moves the window by the
     * difference from them.
     */
    float xpos = 0, ypos = 0;

    /**
     * Chooses whether the notification shows the pause or the play icon; it only reaches the
     * notification when getDefaultView runs again through updateUI.
     */
    private boolean isPlaying = true;


    /**
     * Returning null means clients can't bind; the service is driven only by start commands and
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command re-reads the extras and restarts playback, even if a file is already
        // playing. A sticky restart after the process was killed brings no intent and nothing to
        // play.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        processCommond(intent);
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * 커맨드로 넘어온 intent를 처리한다.
     *
     * @param intent
     */
    private void processCommond(Intent intent) {
        mAutoPlay = intent.getBooleanExtra("autoplay", false);
        mRepeatPlay = intent.getBooleanExtra("repeatplay", false);
        mPosition = intent.getIntExtra("position", 0);

        // Despite the extra's name, the value is used as a start offset in milliseconds by seekTo
        // in loadVideo.
        mStartPosition = intent.getLongExtra("duration", 0);
        // The list is rebuilt before the index check so files added or removed since the last
        // command are reflected; for example position 3 with only 2 files present stops the
        // service.
        getLocalData();
        // With storage unmounted, or the folder missing or unreadable, the position names no file.
        if (mPosition >= mData.size()) {
            stopSelf();
            return;
        }
        CLog.d("duration : " + mStartPosition + " , title : " + mData.get(mPosition).getTitle());
        loadVideo();
    }

    /**
     * Clearing first keeps repeated commands from piling up duplicate entries; every entry
     * listFiles returns is added, directories included, in no guaranteed order.
     */
    private void getLocalData() {
        mData.clear();
        // 녹화된 리스트를 불러온다.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Same folder path that loadVideo uses to rebuild each file's full path from its name.
            File file = new File(Environment.getExternalStorageDirectory() + "/FastTube/");
//			if 경로에 파일이 존재한다면
            if (file.exists()) {
                File[] files = file.listFiles();
                // listFiles gives null when the folder can't be read.
                for (int i = 0; files != null && i < files.length; i++) {
//					파일 한개씩 arraylist에 리스트로 담아둠
                    mData.add(new RecordData(files[i].getName(), false));
                }
            }
        }
    }

    /**
     * Order matters: the receiver is registered before the notification whose buttons target it,
     * and the overlay view must be inflated before initExoPlayer binds the player to its
     * PlayerView.
     */
    @Override
    public void onCreate() {
        int sdkVersion = Build.VERSION.SDK_INT;
        super.onCreate();
        // Lets other parts of the app see that the floating player is up; onDestroy sets it back
        // to "N".
        PrefUtil.setStringSharedPreference(getApplicationContext(), "startFloating", "Y");
        mPlayerBR = new PlayerBroadcastRecevier();
        intentFilter = new IntentFilter();
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.CLOSE");
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.ACTION_FAST_FORWARD");
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.ACTION_FAST_REWIND");
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.ACTION_MOVE_APP");
        intentFilter.addAction("org.guwal.player.BackgroundPlayer.PLAY_PAUSE");
        resgiterBR();

        if (sdkVersion >=  Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is only created when absent, so repeat calls reuse the existing one and
            // keep any user changes to it.
            NotificationChannel mChannel = notificationManager.getNotificationChannel("selvetec.krtube");
            if (mChannel == null) {
                mChannel = new NotificationChannel("selvetec.krtube", this.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "selvetec.krtube");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            // At this point the title comes from whatever "bgplaytxt" held before, since loadVideo
            // hasn't stored the current title yet.
            notificationBuilder.setCustomContentView(getDefaultView());
            notificationBuilder.setAutoCancel(true);
            Notification notification = notificationBuilder.build();
            // From Android O the service is made foreground with notification id 1; below O a
            // plain notification with id 6622 is posted and the service is not made foreground.
            startForeground(1, notification);
        }else {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "selvetec.krtube");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setCustomContentView(getDefaultView());
            notificationBuilder.setAutoCancel(true);
            Notification notification = notificationBuilder.build();
            // Ongoing and no-clear flags keep the user from swiping the notification away below O.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            try {
                // A failure to post is swallowed, so playback still starts without a notification.
                notificationManager.notify(6622, notification);
            } catch (Exception ignored) {
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the window manager adds it as its own top-level window.
        onTopView = inflater.inflate(R.layout.background_layout2, null);
        onTopView.setOnTouchListener(this);

        int LAYOUT_FLAG;
        // TYPE_APPLICATION_OVERLAY is the overlay type required from Android O; older versions use
        // TYPE_PHONE, and addView needs the draw-over-other-apps permission in both cases.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Not focusable so key input stays with the app underneath; not touch-modal so touches
        // outside the small window reach the windows behind it.
        WindowManager.LayoutParams params1;
        //noinspection deprecation
        params1 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        //Specify the view position
        params1.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner

        //Add the view to the window
        manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // params1 starts with x and y at 0, so the window appears at the top-left corner until
        // dragged.
        manager.addView(onTopView, params1);

        // Looked up only after inflation; initExoPlayer relies on this view being set.
        mPlayerView = onTopView.findViewById(R.id.ytView);
        initExoPlayer();
    }


    /**
     * The player is created once per service instance; later commands reuse it, and loadVideo
     * replaces its media source.
     */
    private void initExoPlayer() {
        if (player == null) {
            //Creating Player
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(), new DefaultLoadControl());
            mPlayerView.setPlayer(player);
            player.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                    CLog.d("JEH", "onTimelineChanged called");
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    CLog.d("JEH", "onTracksChanged called");
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    CLog.d("JEH", "onLoadingChanged called isLoading : " + isLoading);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    CLog.d("JEH", "onPlayerStateChanged playWhenReady : " + playWhenReady + " , playbackState : " + playbackState);
                    // Only STATE_READY and STATE_ENDED change state; the other states are just
                    // logged.
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            CLog.d("JEH", "IDEL 재상할 미디어가 없음");
                            break;
                        case Player.STATE_BUFFERING:
                            CLog.d("JEH", "BUFFERING");
                            break;
                        // isPlaying follows playWhenReady so a pause made elsewhere shows as
                        // paused next time the notification is rebuilt.
                        case Player.STATE_READY:
                            CLog.d("JEH", "READY");
                            if (playWhenReady) {
                                CLog.d("JEH", "즉시 재생가능");
                                isPlaying = true;
                            } else {
                                CLog.d("JEH", "재생가능 하지만 일시중지");
                                isPlaying = false;
                            }
                            break;
                        case Player.STATE_ENDED:
                            CLog.d("JEH", "END");
                            // Reset before any reload so the next file, or a replay, starts at 0
                            // instead of the original offset.
                            mStartPosition = 0;
                            if (mAutoPlay) {
                                // Example with 3 files: at mPosition 1 autoplay moves to 2; at 2
                                // it wraps to 0 only when repeat is also on, otherwise playback
                                // stays ended.
                                if (mPosition < mData.size() - 1) {
                                    // 자동재생이고 마직막 파일이 아닌 경우 (다음 파일 재생)
                                    mPosition++;
                                    loadVideo();
                                } else {
                                    // 자동재생이고 마직막 파일인 경우
                                    if (mRepeatPlay) {
                                        // 반복재생인 경우
                                        CLog.d("mRepeatPlay true");
                                        mPosition = 0;
                                        loadVideo();
                                    } else {
                                        // 반복 재생이 아닌 경우 종료된 상태로 멈춤
                                        CLog.d("mRepeatPlay false");
                                    }
                                }
                            } else {
                                // 자동재생 이 아닌 경우
                                CLog.d("tbAutoSet false");
                                // Without autoplay, repeat reloads the current index, so the same
                                // file plays again from 0.
                                if (mRepeatPlay) {
                                    // 반복 재생이면 현재 파일을 반복 재생
                                    CLog.d("mRepeatPlay true");
                                    loadVideo();
                                } else {
                                    // 반복 재생이 아닌 경우 종료된 상태로 멈춤
                                    CLog.d("mRepeatPlay false");

                                }
                            }
                            break;
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    CLog.d("JEH", "onRepeatModeChanged repeatMode : " + repeatMode);
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    CLog.d("JEH", "onShuffleModeEnabledChanged shuffleModeEnabled : " + shuffleModeEnabled);
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Errors are only logged; the player is left as it is with no retry or move to
                    // another file.
                    CLog.d("JEH", "onPlayerError :" + error.getMessage());
                    error.printStackTrace();
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    CLog.d("JEH", "onPositionDiscontinuity :" + reason);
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
     * Needs the player and overlay from onCreate and a valid mPosition; processCommond and the
     * STATE_ENDED handler check the index before calling it.
     */
    private void loadVideo() {
        // Stored first because getDefaultView reads the title from preferences, so updateUI on the
        // next line shows the new file's name.
        PrefUtil.setStringSharedPreference(getApplicationContext(),"bgplaytxt", mData.get(mPosition).getTitle());
        updateUI();
        File urlFile = new File(Environment.getExternalStorageDirectory() + "/FastTube/" + mData.get(mPosition).getTitle());

        // Opening the source is what gives fileDataSource a Uri for the media source below; the
        // Uri is read before close, after which the player opens the file itself.
        DataSpec dataSpec = new DataSpec(Uri.fromFile(urlFile));
        final FileDataSource fileDataSource = new FileDataSource();

        try {
            fileDataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        // This factory hands out the one FileDataSource made above rather than creating a new
        // one, and the player opens it again.
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };

        // Null handler and listener mean the media source reports no load events;
        // DefaultExtractorsFactory picks the container format by sniffing the file.
        ExtractorMediaSource audioSource = new ExtractorMediaSource(fileDataSource.getUri(),
                factory, new DefaultExtractorsFactory(), null, null);
        try {
            // Its Uri is taken, so the file opened above is closed before the player reopens it.
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        // seekTo comes after prepare and takes milliseconds, so mStartPosition = 30000 starts
        // playback 30 s into the file.
        player.prepare(audioSource);
        player.seekTo(mStartPosition);
        CLog.d("JEH", "starting mStartPosition => " + mStartPosition);
        // Playback always starts once the player is ready, even if the previous file had been
        // paused.
        player.setPlayWhenReady(true);
    }

    /**
     * Reverses onCreate: the preference goes back to "N", the notification is removed by the same
     * route it was posted on, then the overlay, player and receiver are torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.d("Floating onDestroy Call!!");
        PrefUtil.setStringSharedPreference(getApplicationContext(), "startFloating", "N");
        // stopForeground(true) removes the id 1 notification on O and above; below O the id 6622
        // notification is cancelled directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        else
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(6622);
        // The null check skips a second teardown; the receiver is only unregistered inside this
        // branch.
        if (onTopView != null) {
            manager.removeView(onTopView);
            onTopView = null;

            if (player != null){
                // The view is detached before release so it doesn't keep a released player.
                mPlayerView.setPlayer(null);
                player.release();
                player = null;
            }
            unRegisterBR();
        }

    }

    /**
     * Drags the overlay by moving its window position with the finger; worked example: down at
     * (100, 200), move to (130, 190) gives dx = -30 and dy = 10, so params.x grows by 30 and
     * params.y shrinks by 10.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Point screenSize = new Point();//width, height;
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(screenSize);

        final int action = event.getAction();
        final int pointCount = event.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only single-finger touches start a drag; multi-touch gestures are ignored.
                if (pointCount == 1) {
                    xpos = event.getRawX();
                    ypos = event.getRawY();
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                if (pointCount == 1) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
                    float dx = xpos - event.getRawX();
                    float dy = ypos - event.getRawY();

                    xpos = event.getRawX();
                    ypos = event.getRawY();


                    // With TOP|LEFT gravity, x and y are offsets from the top-left corner;
                    // subtracting the float deltas from the int fields drops any fraction.
                    params.x -= dx;
                    params.y -= dy;
                    manager.updateViewLayout(v, params);
                    // The move is consumed only while dragging; every other event returns false.
                    return true;
                }

                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_POINTER_UP:

                break;
        }
        return false;
    }


    /**
     * Rebuilds the whole notification from the current title and isPlaying; reposting with the
     * same id (1 via startForeground, 6622 via notify) replaces the shown one.
     */
    private void updateUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = notificationManager.getNotificationChannel("selvetec.krtube");
            if (mChannel == null) {
                mChannel = new NotificationChannel("selvetec.krtube", this.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "selvetec.krtube");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setCustomContentView(getDefaultView());
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            startForeground(1, notification);
        }else {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "selvetec.krtube");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setCustomContentView(getDefaultView());
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            try {
                notificationManager.notify(6622, notification);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each button gets a broadcast PendingIntent with request code 1; they stay distinct because
     * their actions differ, and FLAG_UPDATE_CURRENT reuses an existing one for the same action.
     */
    private RemoteViews getDefaultView() {
        RemoteViews mContentView = new RemoteViews(this.getPackageName(), R.layout.notification_service_default);
        mContentView.setTextViewText(R.id.tvTitle, PrefUtil.getStringSharedPreference(getApplicationContext(), "bgplaytxt"));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, new Intent("org.guwal.player.BackgroundPlayer.CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT);
        mContentView.setOnClickPendingIntent(R.id.ivClose, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 1, new Intent("org.guwal.player.BackgroundPlayer.ACTION_MOVE_APP"), PendingIntent.FLAG_UPDATE_CURRENT);
        mContentView.setOnClickPendingIntent(R.id.ivThumb, pendingIntent);
        pendingIntent = PendingIntent.getBroadcast(this, 1, new Intent("org.guwal.player.BackgroundPlayer.ACTION_FAST_REWIND"), PendingIntent.FLAG_UPDATE_CURRENT);
        mContentView.setOnClickPendingIntent(R.id.ivRewind, pendingIntent);
        pendingIntent = PendingIntent.getBroadcast(this, 1, new Intent("org.guwal.player.BackgroundPlayer.ACTION_FAST_FORWARD"), PendingIntent.FLAG_UPDATE_CURRENT);
        mContentView.setOnClickPendingIntent(R.id.ivForward, pendingIntent);
        // Pause and play send the same PLAY_PAUSE action; only one of the two is visible at a
        // time.
        pendingIntent = PendingIntent.getBroadcast(this, 1, new Intent("org.guwal.player.BackgroundPlayer.PLAY_PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT);
        mContentView.setOnClickPendingIntent(R.id.ivPause, pendingIntent);
        pendingIntent = PendingIntent.getBroadcast(this, 1, new Intent("org.guwal.player.BackgroundPlayer.PLAY_PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT);
        mContentView.setOnClickPendingIntent(R.id.ivPlay, pendingIntent);


        // While playing, the pause button is shown so a tap pauses; while paused, the play button
        // is shown.
        if (isPlaying) {
            mContentView.setViewVisibility(R.id.ivPause, View.VISIBLE);
            mContentView.setViewVisibility(R.id.ivPlay, View.GONE);

        } else {
            mContentView.setViewVisibility(R.id.ivPause, View.GONE);
            mContentView.setViewVisibility(R.id.ivPlay, View.VISIBLE);
        }
        return mContentView;
    }

    //BC
    private void resgiterBR() {
        if (mPlayerBR != null) {
            unRegisterBR();
            registerReceiver(mPlayerBR, intentFilter);
        }
    }

    /**
     * unregisterReceiver throws when the receiver isn't registered; that exception is swallowed
     * here, which lets resgiterBR call it unconditionally.
     */
    private void unRegisterBR() {
        try {
            unregisterReceiver(mPlayerBR);
        } catch (Exception ie) {
        }
    }

    /**
     * Maps each of the five actions to one handler; broadcasts with no action, or an action not
     * listed, are ignored.
     */
    protected class PlayerBroadcastRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            CLog.d("PlayerBroadcastRecevier::onReceive =>" + intent.getAction());
            switch (intent.getAction()) {
                case "org.guwal.player.BackgroundPlayer.CLOSE":
                    onClose();
                    break;
                case "org.guwal.player.BackgroundPlayer.ACTION_FAST_REWIND":
                    onFastRewind();
                    break;
                case "org.guwal.player.BackgroundPlayer.ACTION_FAST_FORWARD":
                    onFastForward();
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

    /**
     * Opens IntroActivity when the "caller_act_destory" preference is "Y", otherwise
     * ExoPlayerActivity; FLAG_ACTIVITY_NEW_TASK is needed because a service context has no task.
     * The service stops after the launch, but not if startActivity throws, since that exception is
     * swallowed.
     */
    private void onMoveApp() {
        try {
            if ("Y".equals(PrefUtil.getStringSharedPreference(getApplicationContext(), "caller_act_destory"))){
                Intent intent = new Intent(this, IntroActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ExoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            stopSelf();
        } catch (Exception ex) {

        }
    }


    /**
     * stopSelf leads to onDestroy, which removes the overlay and notification.
     */
    private void onClose() {
        stopSelf();
    }
    //like press forward button.
    private void onFastForward() {
        if (player != null) {
            CLog.d("JEH", "onFastForward mDuration => " + player.getCurrentPosition());
            player.seekTo(player.getCurrentPosition() + (1000 * 15));
        }
    }

    //like press rewind button.
    private void onFastRewind() {
        if (player != null) {
            CLog.d("JEH", "onFastRewind mDuration => " + player.getCurrentPosition());
            player.seekTo(player.getCurrentPosition() - (1000 * 5));
        }
    }

    /**
     * Flips isPlaying first, passes it to the player, then rebuilds the notification so the play
     * and pause icons swap.
     */
    private void onPlayPause() {
        if (player != null){
            isPlaying = !isPlaying;
            if(isPlaying) player.setPlayWhenReady(true);
            else player.setPlayWhenReady(false);
            updateUI();
        }
    }

}
