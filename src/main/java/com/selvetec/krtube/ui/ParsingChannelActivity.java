/*
 * Shows the videos of one YouTube channel as a scrolling list, loaded page by page with the
 * NewPipe extractor. onCreate reads the channel id and title from the launching intent, builds the
 * list and starts getChannelVideo. That method creates the extractor, fetches the first page and
 * stores the next-page token in mNextUrl. When a scroll stops at the bottom and a token exists,
 * getListMore fetches the following page with the same extractor. Both loaders run on worker
 * threads, turn each item into a ManageData row, and pass the rows to updateUI, which appends them
 * on the UI thread.
 */
package com.selvetec.krtube.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.CLog;
import com.selvetec.krtube.support.YTUtils;
import com.selvetec.krtube.ui.adapter.CommonAdapter;

import java.util.ArrayList;
import java.util.Locale;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeChannelExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class ParsingChannelActivity extends Activity {


    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected CommonAdapter mAdapter;

    /**
     * Backing list shared with the adapter. It only grows, by whole pages that updateUI appends on
     * the UI thread.
     */
    private ArrayList<ManageData> mData = new ArrayList<ManageData>();

    private ProgressBar mProgress = null;
    /**
     * Set before a load-more starts and cleared once it has loaded a page or given up, so repeated
     * bottom-scroll events cannot start a second getListMore while one is running.
     */
    private boolean mLockRefresh = false;
    /**
     * Channel id from the "channel" intent extra, used once to build the channel URL.
     */
    private String mChannel = null;

    /**
     * Token for the next page, taken from the last successful load. It is null before the first
     * load finishes and after the final page, and while it is null the scroll listener requests
     * nothing.
     */
    private Page mNextUrl = null;
    /**
     * Retry count shared by both loaders. A failed load is retried while the count is below 3, so
     * one request gets at most four attempts; the count returns to 0 on success or after giving
     * up.
     */
    private int mRetry = 0;

    /**
     * Created by the first load and reused by getListMore, which fetches later pages by the tokens
     * that earlier pages returned.
     */
    private YoutubeChannelExtractor mExtractor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the JVM default locale and this activity's resource configuration to US English
        // before the layout is inflated, so resources loaded afterwards follow that locale.
        Locale locale = Locale.US;
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        mChannel = getIntent().getStringExtra("channel");

        setContentView(R.layout.parsing_channel_activity);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("title"));

        mProgress = findViewById(R.id.pb_loading);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        mRecyclerView = findViewById(R.id.recyclerView);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // Replaces the divider's default drawable with the app's own divider.
        Drawable drawable = getResources().getDrawable(R.drawable.recyclerview_divider);
        ((DividerItemDecoration) itemDecoration).setDrawable(drawable);
        mRecyclerView.addItemDecoration(itemDecoration);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new CommonAdapter(this, mData, 0);
        mRecyclerView.setAdapter(mAdapter);
        // Runs on scroll-state changes rather than on every scrolled pixel, so the edge checks
        // happen when a scroll starts or settles.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


                // The top check comes first. When every row fits on screen, neither direction can
                // scroll, so this branch is taken and no further page is requested.
                if (!recyclerView.canScrollVertically(-1)) {
                    // can't scroll up, so we know we're at the top
                    CLog.d("JEH", "Top of list");
                } else if (!recyclerView.canScrollVertically(1)) {
                    // can't scroll down, so we're likely at the bottom
                    CLog.d("JEH", "End of list");

                    // The token and the flag are read and the flag is set on the UI thread before
                    // the worker starts, so further bottom events are ignored until that worker
                    // releases the flag.
                    if(mNextUrl != null && !mLockRefresh){
                        mLockRefresh = true;
                        mAdapter.setLock(mLockRefresh);
                        getListMore();
                    }
                } else {
                    CLog.d("JEH", "idle");
                }
            }
        });

        // get the list of the channel
        getChannelVideo(mChannel);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Zero animations make the screen close without a transition.
        overridePendingTransition(0,0);
    }

    /**
     * Worker threads must not touch views or the adapter's list, so a page's rows are appended and
     * the adapter refreshed on the UI thread.
     */
    private void updateUI(final ArrayList<ManageData> rows){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mData.addAll(rows);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posted to the UI thread because it is called from a worker's catch block.
     */
    private void showErroToast(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ParsingChannelActivity.this, "Try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called from the UI thread on the first load and from worker threads on retries, so the
     * visibility change is always posted.
     */
    private void showProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs the first load on a new thread, since network access on the main thread is refused by
     * Android. The channel id is appended to the channel URL.
     */
    private void getChannelVideo(String channelId){
        // Shown again on each retry, because a retry calls this method anew.
        showProgress();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mExtractor = (YoutubeChannelExtractor)ServiceList.YouTube.getChannelExtractor("https://www.youtube.com/channel/" + channelId);

                    mExtractor.fetchPage();

                    ListExtractor.InfoItemsPage<StreamInfoItem> channelPage = mExtractor.getInitialPage();
                    if(channelPage.hasNextPage() == true){
                        mNextUrl = channelPage.getNextPage();
                    }else{
                        mNextUrl = null;
                    }

                    final ArrayList<ManageData> rows = new ArrayList<>();
                    int count = channelPage.getItems().size();
                    for(int i = 0 ; i < count ; i ++){
                        StreamInfoItem e = channelPage.getItems().get(i);

                        String thumbImg = e.getThumbnailUrl();
                        String videoUrl = e.getUrl();
                        String videoId = videoUrl.substring(videoUrl.indexOf("watch?v=") + 8);
                        String title = e.getName();
                        // The upload date text can be absent, and the empty string keeps the row's
                        // date field non-null.
                        String pubDate = e.getTextualUploadDate();
                        if (pubDate == null) {
                            pubDate = "";
                        }
                        String viewCnt = YTUtils.getViewCnt(e.getViewCount());
                        // Turns a duration in seconds into clock text: 125 gives 02:05 and 3725
                        // gives 1:02:05.
                        String playTime = DateUtils.formatElapsedTime(e.getDuration());
                        String author = e.getUploaderName();

                        rows.add(new ManageData(thumbImg, videoId, title, pubDate, viewCnt, playTime, author, "N", "N"));
                    }

                    // Resetting the count here lets a later failure have all three retries.
                    mRetry = 0;

                    // Both posts join the UI thread's queue in order, so the spinner is hidden
                    // before the rows are added.
                    hideProgress();
                    updateUI(rows);
                }catch(Exception ex){
                    ex.printStackTrace();
                    // A retry starts a new thread through a recursive call with the same id. A
                    // retry is made while the count is 0, 1 or 2; at 3 the user sees a toast and
                    // the count is cleared.
                    if(mRetry < 3){
                        mRetry ++;
                        getChannelVideo(channelId);
                    }else{
                        mRetry = 0;
                        showErroToast();
                        hideProgress();
                    }
                }
            }
        });
        thread.start();
    }

    private void getListMore(){
        showProgress();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the token stored by the previous load. The lock keeps a second
                    // getListMore from replacing it while this one runs.
                    ListExtractor.InfoItemsPage<StreamInfoItem> page = mExtractor.getPage(mNextUrl);

                    if(page.hasNextPage() == true){
                        // A null token here ends paging, since the scroll listener only calls this
                        // method while a token exists.
                        mNextUrl = page.getNextPage();
                    }else{
                        mNextUrl = null;
                    }

                    final ArrayList<ManageData> rows = new ArrayList<>();
                    int count = page.getItems().size();
                    for(int i = 0 ; i < count ; i ++){
                        StreamInfoItem e = page.getItems().get(i);

                        String thumbImg = e.getThumbnailUrl();
                        String videoUrl = e.getUrl();
                        String videoId = videoUrl.substring(videoUrl.indexOf("watch?v=") + 8);
                        String title = e.getName();
                        String pubDate = e.getTextualUploadDate();
                        if (pubDate == null) {
                            pubDate = "";
                        }
                        String viewCnt = YTUtils.getViewCnt(e.getViewCount());
                        String playTime = DateUtils.formatElapsedTime(e.getDuration());
                        String author = e.getUploaderName();

                        rows.add(new ManageData(thumbImg, videoId, title, pubDate, viewCnt, playTime, author, "N", "N"));
                    }

                    mRetry = 0;

                    // Released on success, and after the last retry fails, so the next bottom
                    // scroll can fetch the following page.
                    mLockRefresh = false;
                    mAdapter.setLock(mLockRefresh);

                    hideProgress();
                    updateUI(rows);
                }catch(Exception e){
                    e.printStackTrace();
                    // At a count of 3 this gives up. If getPage itself threw, mNextUrl still holds
                    // the failed token, so the next bottom scroll requests the same page.
                    if(mRetry < 3){
                        mRetry ++;
                        getListMore();
                    }else{
                        mRetry = 0;
                        mLockRefresh = false;
                        mAdapter.setLock(mLockRefresh);
                        showErroToast();
                        hideProgress();
                    }
                }
            }
        });
        thread.start();
    }
}
