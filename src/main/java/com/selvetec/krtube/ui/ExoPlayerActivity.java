/*
 * Plays a list of videos received in the starting intent, resolving each chosen entry's YouTube
 * page to stream URLs on a worker thread and handing the first URL to an ExoPlayer on the UI
 * thread. A RecyclerView shows the same list, highlights the row at mPosition and switches videos
 * through loadVideo, the entry point that the end-of-playback listener also uses for auto-advance
 * and repeat. mPosition and mVideoId are the shared state: the first picks the row and the next
 * video, the second lets a late extraction be dropped. Once a global counter in Common reaches
 * three openings, a Facebook interstitial (or Cauly as fallback) is preloaded and shown on back
 * press, and the ad's close callback finishes the activity. Leaving with Home hands the list and
 * position to a floating or background service.
 */
package com.selvetec.krtube.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.selvetec.krtube.Common;
import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.CLog;
import com.selvetec.krtube.support.ListHelper;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.floating.BackgroundViewService;
import com.selvetec.krtube.ui.floating.FloatingViewService;

import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class ExoPlayerActivity extends Activity
{
    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;
    /**
     * Built over mData itself, so changing mPosition and calling notifyDataSetChanged is enough to
     * move the highlight.
     */
    protected LoadVideoAdapter mAdapter;

    /**
     * Null until initExoPlayer runs and again after onDestroy releases it; setUrlExoPlayer and
     * onUserLeaveHint check for null.
     */
    private SimpleExoPlayer player = null;
    private PlayerView playerView = null;

    private LinearLayout llLoading = null;
    private ToggleButton tbRepeatSet;
    private ToggleButton tbAutoSet;

    /**
     * True while in landscape full screen; setLandScapeMode and setPotrateMode are the only places
     * that change it.
     */
    boolean fullscreen = false;
    private ImageView fullscreenButton;
    /**
     * Portrait player height computed once in onCreate and restored by setPotrateMode.
     */
    private int measHeight = 0;

    /**
     * Index into mData of the row being played; the adapter reads it to choose the highlighted
     * row.
     */
    private int mPosition;
    private ArrayList<ManageData> mData = new ArrayList<>();
    /**
     * Id of the video most recently requested; the extraction thread compares against it before
     * playing its result.
     */
    private String mVideoId;

    private InterstitialAd interstitialAd = null;
    private CaulyInterstitialAd interstial = null;
    /**
     * Set by the ad listeners only when an ad is ready; onBackPressed uses them to decide whether
     * to show an ad or finish at once.
     */
    private boolean isFBLoad = false;
    private boolean isCaulyLoad = false;
    /**
     * Overlay shown for half a second before an interstitial appears.
     */
    private LinearLayout llAdLoading = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as this window is showing, so playback is not
        // interrupted by screen timeout.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.exo_player_activity);
        // The playback services read this to know whether the app must be reopened.
        PrefUtil.setStringSharedPreference(getApplicationContext(), "caller_act_destory", "N");

        llAdLoading = findViewById(R.id.llAdLoading);

        playerView = findViewById(R.id.playerView);
        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
        setFullScreenBtn();

        // Portrait player height is a fixed fraction of the screen: for a 1920 px tall display,
        // 1920 / 3.3 = 581.8, truncated to 581 px.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playerView.getLayoutParams();
        params.width =  RelativeLayout.LayoutParams.MATCH_PARENT;

        Context context = getApplicationContext();
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        double heightPixels = metrics.heightPixels;
        double newScreenHeight = heightPixels / 3.3;
        params.height = measHeight = (int) newScreenHeight;

        playerView.setLayoutParams(params);

        llLoading = findViewById(R.id.llLoding);

        tbRepeatSet = findViewById(R.id.tbRepeatSet);

        tbAutoSet = findViewById(R.id.tbAutoSet);
        // Auto-advance starts on, so by default a finished video moves on to the next row.
        tbAutoSet.setChecked(true); // default


        Intent intent = getIntent();
        // Position defaults to 0; the intent must carry a non-empty list and a position inside it,
        // or mData.get(mPosition) throws.
        mPosition = intent.getIntExtra("position", 0);
        ArrayList<ManageData> videoList = intent.getParcelableArrayListExtra("list");

        mData.addAll(videoList);

        mVideoId = mData.get(mPosition).getVideoId();

        mRecyclerView = findViewById(R.id.recyclerView);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new LoadVideoAdapter(this, mData);
        mRecyclerView.setAdapter(mAdapter);
        // Brings the starting row into view, since it may lie below the first screen of rows.
        mRecyclerView.scrollToPosition(mPosition);

        // Creates the player and starts extraction for mVideoId.
        initExoPlayer();

        // The counter lives in Common, so it counts openings across instances. On the third
        // opening (and later, until a back press resets it) an ad is preloaded: the Facebook one
        // if its id is non-empty, otherwise Cauly if its id is non-empty, otherwise none.
        ++Common.SHOW_VIDEO_CNT;
        if(Common.SHOW_VIDEO_CNT >= 3)
        {
            if(!TextUtils.isEmpty(Common.FB_FULL_AD_ID2))
                setFacebookAd();
            else if(!TextUtils.isEmpty(Common.CAULY_AD_ID))
                setCaulyAd();
        }
    }

    @Override
    public void onBackPressed()
    {
        // In full screen, back only returns to portrait and keeps the activity open.
        if(fullscreen)
            setPotrateMode();
        else
        {
            if(Common.SHOW_VIDEO_CNT >= 3)
            {
                // Reset to 0 so the next ad needs three more openings.
                Common.SHOW_VIDEO_CNT = 0;
                // With an ad ready, the activity is not finished here; the ad's dismiss or close
                // callback calls finish. Without one, the activity closes directly.
                if(isFBLoad || isCaulyLoad)
                {
                    llAdLoading.setVisibility(View.VISIBLE);
                    new Handler(getMainLooper()).postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            llAdLoading.setVisibility(View.GONE);
                            // Facebook takes precedence when both flags are set.
                            if(isFBLoad)
                                interstitialAd.show();
                            else
                                interstial.show();
                        }
                    }, 500);
                }
                else
                    finish();
            }
            else
                finish();
        }
    }

    private void initExoPlayer()
    {
        // Guards against building a second player for the same view.
        if(player == null)
        {
            // 1. Create a default TrackSelector
            TrackSelector trackSelector = new DefaultTrackSelector();
            // 2. Create the player
            player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
            playerView.setPlayer(player);
            // Most callbacks only log; onPlayerStateChanged drives the loading overlay and what
            // plays after a video ends.
            player.addListener(new Player.EventListener()
            {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
                {
                    CLog.d("JEH", "onTimelineChanged called");
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
                {
                    CLog.d("JEH", "onTracksChanged called");
                }

                @Override
                public void onLoadingChanged(boolean isLoading)
                {
                    CLog.d("JEH", "onLoadingChanged called isLoading : " + isLoading);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
                {
                    CLog.d("JEH",
                           "onPlayerStateChanged playWhenReady : " + playWhenReady + " , playbackState : " +
                           playbackState);

                    if (playbackState == Player.STATE_IDLE)
                        CLog.d("JEH", "IDEL 재상할 미디어가 없음");
                    else if (playbackState == Player.STATE_BUFFERING)
                        CLog.d("JEH", "BUFFERING");
                    else if (playbackState == Player.STATE_READY)
                    {
                        CLog.d("JEH", "READY");
                        // Clears the overlay that setPlay showed before extraction.
                        hideLoading();
                    }
                    else if (playbackState == Player.STATE_ENDED)
                    {
                        CLog.d("JEH", "END");

                        // End-of-video rules: auto on and not last row plays the next row; auto on
                        // at the last row wraps to row 0 only if repeat is on; auto off replays
                        // the same row only if repeat is on. Example: 5 rows, mPosition 4, auto
                        // and repeat on, so mPosition becomes 0.
                        if (tbAutoSet.isChecked())
                        {
                            CLog.d("tbAutoSet true");
                            if (mPosition < mData.size() - 1)
                            {
                                mPosition++;
                                loadVideo(mData.get(mPosition).getVideoId());
                                // Rebinds rows so the highlight follows the new mPosition.
                                mAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                if (tbRepeatSet.isChecked())
                                {
                                    CLog.d("tbRepeatSet true");
                                    mPosition = 0;
                                    loadVideo(mData.get(mPosition).getVideoId());
                                    mAdapter.notifyDataSetChanged();
                                }
                                else
                                    CLog.d("tbRepeatSet false");
                            }
                        }
                        else
                        {
                            CLog.d("tbAutoSet false");
                            if (tbRepeatSet.isChecked())
                            {
                                CLog.d("tbRepeatSet true");
                                // This id equals mVideoId, so loadVideo only restarts it because
                                // repeat is checked.
                                loadVideo(mData.get(mPosition).getVideoId());
                            }
                            else
                                CLog.d("tbRepeatSet false");
                        }
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode)
                {
                    CLog.d("JEH", "onRepeatModeChanged repeatMode : " + repeatMode);
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
                {
                    CLog.d("JEH", "onShuffleModeEnabledChanged shuffleModeEnabled : " + shuffleModeEnabled);
                }

                @Override
                public void onPlayerError(ExoPlaybackException error)
                {
                    CLog.d("JEH", "onPlayerError :" + error.getMessage());
                    error.printStackTrace();
                    // A playback error clears the overlay but does not retry or advance.
                    hideLoading();
                }

                @Override
                public void onPositionDiscontinuity(int reason)
                {
                    CLog.d("JEH", "onPositionDiscontinuity :" + reason);
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
                {
                    CLog.d("JEH", "onPlaybackParametersChanged :");
                }

                @Override
                public void onSeekProcessed()
                {
                    CLog.d("JEH", "onSeekProcessed :");
                }
            });

            // Starts extraction for the video chosen in onCreate.
            setPlay(mVideoId);
        }
    }

    private void showLoading()
    {
        // Posted to the UI thread because these are also called from the extraction thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                llLoading.setVisibility(View.VISIBLE);
            }
        });
    }
    private void hideLoading()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                llLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A different non-null id always starts playback; the same id (or null) is replayed only when
     * repeat is checked, so tapping the playing row with repeat off does nothing.
     */
    public void loadVideo(String videoId)
    {
        if(videoId != null && !videoId.equals(mVideoId))
        {
            mVideoId = videoId;
            setPlay(mVideoId);
        }
        else
        {
            if(tbRepeatSet.isChecked())
            {
                mVideoId = videoId;
                setPlay(mVideoId);
            }
        }
    }

    private void setPlay(String videoCode)
    {
        // Shown before the network work; cleared by STATE_READY, a player error or an extraction
        // failure.
        showLoading();

        final String extractorUrl = "https://www.youtube.com/watch?v=" + videoCode;
        CLog.d("extractorUrl => " + extractorUrl);

        // fetchPage does network I/O, so extraction runs on its own thread rather than the UI
        // thread.
        new Thread(new Runnable()
        {
            @Override public void run()
            {
                try {
                    YoutubeStreamExtractor extractor =
                            (YoutubeStreamExtractor) ServiceList.YouTube
                                    .getStreamExtractor(extractorUrl);
                    extractor.fetchPage();

                    // The first stream after ListHelper.sortStreamList is the one played; an empty
                    // list makes get(0) throw, which lands in the catch below.
                    List<VideoStream> videoStreams = extractor.getVideoStreams();
                    ListHelper.sortStreamList(videoStreams, false);

                    CLog.d("JEH", "videoStreams Resolution => " + videoStreams.get(0).getResolution());
                    // A slower extraction of a row chosen earlier must not replace the video
                    // chosen since.
                    if(videoCode.equals(mVideoId))
                        setUrlExoPlayer(videoStreams.get(0).getUrl(), true);
                }
                catch (Exception e)
                {
                    // Any extraction failure clears the overlay and shows a dialog whose button
                    // closes the activity.
                    e.printStackTrace();
                    hideLoading();
                    showErrorPopup();
                }
            }
        }).start();
    }

    /**
     * Called from the extraction thread, so the player is touched only inside a UI-thread
     * runnable.
     */
    private void setUrlExoPlayer(String url, boolean isStart)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The activity may have been destroyed while extraction ran, leaving player
                    // null.
                    if(player != null)
                    {
                        MediaSource videoSource = buildMediaSource(Uri.parse(url));
                        // Both flags reset position and state, so the new video starts from its
                        // beginning rather than the previous video's offset.
                        player.prepare(videoSource, true, true);
                        player.setPlayWhenReady(isStart);
                    }
                }
                catch (Exception e)
                {
                    // Failures building or preparing the source only clear the overlay.
                    hideLoading();
                }
            }
        });
    }

    private void showErrorPopup()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Not cancelable, so the only way out is the button, which finishes the activity.
                new AlertDialog.Builder(ExoPlayerActivity.this)
                        .setMessage("영상 로딩에 실패하였습니다. 다시 시도해주세요.")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Cauly's interstitial is given the activity lifecycle events only once setCaulyAd has
        // created it.
        if(interstial != null)
            interstial.onActivityResumed(ExoPlayerActivity.this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(interstial != null)
            interstial.onActivityPaused(ExoPlayerActivity.this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Leaving with Home hands the list on to pop-up playback, or to background playback
        // when home floating is off, and pauses this player.
        if("Y".equals(PrefUtil.getStringSharedPreference(getApplicationContext(), "floatingon")))
        {
            boolean isHomeFloating = "Y".equals(PrefUtil.getStringSharedPreference(getApplicationContext(), "sethomefloating"));
            Intent intent = new Intent(this, isHomeFloating ? FloatingViewService.class : BackgroundViewService.class);
            intent.putParcelableArrayListExtra("list", mData);
            intent.putExtra("position", mPosition);
            // Current playback offset in milliseconds, 0 when there is no player, so the service
            // can continue from the same point.
            intent.putExtra("duration", player != null ? player.getCurrentPosition() : 0L);
            intent.putExtra("autoplay", tbAutoSet.isChecked());
            intent.putExtra("repeatplay", tbRepeatSet.isChecked());
            // Stores the current title under bgplaytxt for the service to read.
            PrefUtil.setStringSharedPreference(getApplicationContext(), "bgplaytxt", mData.get(mPosition).getTitle());
            startService(intent);
            // Pauses here so the activity and the service do not play together.
            if(player != null)
                player.setPlayWhenReady(false);
        }
    }

    /**
     * Builds a progressive-stream source for the resolved URL, with a fresh data source factory
     * using the user agent built from "androidwave" on each call.
     */
    private MediaSource buildMediaSource(Uri uri)
    {
        String userAgent = Util.getUserAgent(this, "androidwave");
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, userAgent, new DefaultBandwidthMeter());

        // Create MediaSource
        ExtractorMediaSource.Factory mediaSourceFactory =
                new ExtractorMediaSource.Factory(dataSourceFactory);
        return mediaSourceFactory.createMediaSource(uri);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Set after the earlier "N" from onCreate, so the services can tell the activity is gone.
        PrefUtil.setStringSharedPreference(getApplicationContext(), "caller_act_destory", "Y");
        if(player != null)
        {
            // Detaches the view before release so it no longer references the released player.
            playerView.setPlayer(null);
            player.release();
            // Nulling the field makes any pending setUrlExoPlayer runnable skip playback.
            player = null;
        }

        // Frees whichever interstitial was created; either or both may be null.
        if(interstitialAd != null)
            interstitialAd.destroy();

        if(interstial != null)
            interstial.onActivityDestroyed(ExoPlayerActivity.this);
    }

    private void setFullScreenBtn()
    {
        // The same button toggles both ways, reading fullscreen to choose the direction.
        fullscreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(fullscreen)
                    setPotrateMode();
                else
                    setLandScapeMode();
            }
        });
    }

    private void setLandScapeMode()
    {
        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_fullscreen_close));
        // Sticky immersive mode hides the status and navigation bars until the user swipes.
        // setPotrateMode clears it with SYSTEM_UI_FLAG_VISIBLE.
        getWindow().getDecorView().setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Forcing landscape plus MATCH_PARENT height makes the player fill the screen.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playerView.getLayoutParams();
        params.width =  RelativeLayout.LayoutParams.MATCH_PARENT;
        // Height switches from measHeight to the full parent.
        params.height =  RelativeLayout.LayoutParams.MATCH_PARENT;
        playerView.setLayoutParams(params);
        fullscreen = true;
    }

    private void setPotrateMode()
    {
        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_fullscreen_open));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // Returns to portrait and restores the height saved in onCreate, undoing every change made
        // by setLandScapeMode.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playerView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = measHeight;
        CLog.d("JEH", "params.height => " + params.height);
        playerView.setLayoutParams(params);
        fullscreen = false;
    }

    /**
     * Binds each ManageData entry to a row and highlights the row at the activity's mPosition.
     */
    private class LoadVideoAdapter extends RecyclerView.Adapter<LoadVideoAdapter.ViewHolder>
    {
        private ArrayList<ManageData> mDataSet;
        private Context mContext;

        /**
         * Keeps the list passed in, which is the activity's mData, so both see the same entries.
         */
        public LoadVideoAdapter(Context context, ArrayList dataSet)
        {
            mContext = context;
            mDataSet = dataSet;
        }

        @Override
        public LoadVideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.videoview_row_item, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(LoadVideoAdapter.ViewHolder holder, int position)
        {
            CLog.d("Element " + position + " set.");
            ManageData data = mDataSet.get(position);
            holder.getTvTitle().setText(data.getTitle());
            holder.getTvDate().setText(data.getDate());
            holder.getTvHits().setText(data.getHits());
            holder.getTvPlayTime().setText(data.getPlayTime());
            holder.getTvAuthor().setText(data.getAuthor());
            // Glide loads the thumbnail asynchronously into the recycled ImageView.
            Glide.with(mContext).load(data.getThumbUrl()).into(holder.getIvThumb());

            // Both branches are needed because recycled views would otherwise keep a previous
            // row's gray background.
            if(mPosition == position)
                holder.getllList().setBackgroundColor(Color.LTGRAY);
            else
                holder.getllList().setBackgroundColor(Color.WHITE);


        }

        @Override
        public int getItemCount()
        {
            return mDataSet.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;
            private final TextView tvDate;
            private final ImageView ivThumb;
            private final TextView tvHits;
            private final TextView tvPlayTime;
            private final TextView tvAuthor;
            private final LinearLayout llList;

            public ViewHolder(final View view)
            {
                super(view);

                // A tap sets mPosition first so the rebind highlights the tapped row, then asks
                // loadVideo to play it.
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mPosition = getAdapterPosition();
                        loadVideo(mDataSet.get(getAdapterPosition()).getVideoId());
                        // Rebinds every row so the previous highlight is cleared.
                        notifyDataSetChanged();
                    }
                });

                tvTitle = view.findViewById(R.id.title);
                tvDate = view.findViewById(R.id.date);
                ivThumb = view.findViewById(R.id.thumb);
                tvHits = view.findViewById(R.id.tvHits);
                tvPlayTime = view.findViewById(R.id.tvPlayTime);
                tvAuthor = view.findViewById(R.id.tvAuthor);
                llList = view.findViewById(R.id.ll_list);
            }

            public TextView getTvTitle()
            {
                return tvTitle;
            }

            public TextView getTvDate()
            {
                return tvDate;
            }

            public ImageView getIvThumb()
            {
                return ivThumb;
            }

            public TextView getTvHits() { return tvHits; }

            public TextView getTvPlayTime() { return tvPlayTime; }

            public TextView getTvAuthor() { return tvAuthor; }

            public LinearLayout getllList() { return llList; }
        }
    }

    /**
     * Loads a Facebook interstitial. A successful load marks it ready; an error or an invalidated
     * ad falls back to loading Cauly instead.
     */
    private void setFacebookAd()
    {
        CLog.d("JEH", "setFacebookAd call!!");

        interstitialAd = new InterstitialAd(ExoPlayerActivity.this, Common.FB_FULL_AD_ID2);

        // 광고 로드 config 설정
        InterstitialAd.InterstitialLoadAdConfig interstitialLoadAdConfig =
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(new InterstitialAdListener()
                        {
                            @Override
                            public void onInterstitialDisplayed(Ad ad)
                            {
                                CLog.d("JEH", "FB onInterstitialDisplayed");
                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad)
                            {
                                // Interstitial dismissed callback
                                CLog.d("JEH", "FB onInterstitialDismissed");
                                // Closing the ad completes the back press that showed it.
                                finish();
                            }

                            @Override
                            public void onError(Ad ad, AdError adError)
                            {
                                // Ad error callback
                                CLog.d("JEH", "FB onError : " + adError.getErrorCode() + " , " +
                                               adError.getErrorMessage());
                                setCaulyAd();
                            }

                            @Override
                            public void onAdLoaded(Ad ad)
                            {
                                // Interstitial ad is loaded and ready to be displayed(전면광고 로드)
                                CLog.d("JEH", "FB onAdLoaded");
                                // An ad that loads but is already invalidated cannot be shown, so
                                // Cauly is tried instead of setting isFBLoad.
                                if(interstitialAd.isAdInvalidated())
                                {
                                    CLog.d("JEH", "FB isAdInvalidated true");
                                    setCaulyAd();
                                }
                                else
                                {
                                    isFBLoad = true;
                                }
                            }

                            @Override
                            public void onAdClicked(Ad ad)
                            {
                                // Ad clicked callback(광고 클릭)
                                CLog.d("JEH", "FB onAdClicked");
                            }

                            @Override
                            public void onLoggingImpression(Ad ad)
                            {
                                // Ad impression logged callback(광고 보여줌)
                                CLog.d("JEH", "FB onLoggingImpression");
                            }
                        })
                        .build();

        interstitialAd.loadAd(interstitialLoadAdConfig);
    }

    /**
     * Creates and requests a Cauly interstitial. Only a received ad sets isCaulyLoad, and closing
     * it finishes the activity; on failure the flag stays false, so a back press finishes at once.
     */
    private void setCaulyAd()
    {
        // [2] CaulyAdInfo 생성 및 전면형 광고 설정
        CaulyAdInfo adInfo = new CaulyAdInfoBuilder(Common.CAULY_AD_ID).build();

        // [3] 전면형 광고 생성
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(new CaulyInterstitialAdListener()
        {
            @Override
            public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd)
            {
                // 전면형 광고 수신 성공
                CLog.d("JEH", "Cauly onReceiveInterstitialAd");
                // Checked by onBackPressed to decide whether to show this ad.
                isCaulyLoad = true;
            }

            @Override
            public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errCode, String errMsg)
            {
                // 전면형 광고 수신 실패
                CLog.d("JEH", "Cauly onFailedToReceiveInterstitialAd");
            }

            @Override
            public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd)
            {
                // 전면형 광고가 닫힘
                CLog.d("JEH", "Cauly onClosedInterstitialAd");
                // Closing the ad completes the pending back press.
                finish();
            }

            @Override
            public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd)
            {
                // 전면형 광고를 통해 유저가 앱을 벗어남
                CLog.d("JEH", "Cauly onLeaveInterstitialAd");
            }
        });

        // [4] 광고 요청
        interstial.requestInterstitialAd(this);
    }
}
