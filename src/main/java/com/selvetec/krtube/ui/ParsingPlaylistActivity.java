/*
 * Shows the videos of one YouTube playlist as a scrolling list, loaded page by page with the
 * NewPipe extractor. onCreate takes the playlist id from the "channel" intent extra and the title
 * from "title", builds the list and calls getPlaylistVideo. That method creates the extractor,
 * reads the first page and keeps the next-page token in mNextUrl. A scroll that stops at the
 * bottom calls getListMore while a token exists and no load-more is running. Both loaders run on
 * worker threads, log and convert each item, and pass the rows to updateUI to be appended on the
 * UI thread.
 */
package com.selvetec.krtube.ui;

import android.app.Activity;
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
import com.selvetec.krtube.ui.adapter.CommonAdapter;

import java.util.ArrayList;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubePlaylistExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class ParsingPlaylistActivity extends Activity {


    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected CommonAdapter mAdapter;

    /**
     * Backing list shared with the adapter. Rows are only appended, one page at a time, on the UI
     * thread.
     */
    private ArrayList<ManageData> mData = new ArrayList<ManageData>();

    private ProgressBar mProgress = null;
    /**
     * Set before a load-more starts and cleared once it has loaded a page or given up, so only one
     * getListMore runs at a time.
     */
    private boolean mLockRefresh = false;
    /**
     * Shared by both loaders: a failure is retried while the count is below 3, so one request gets
     * four attempts at most, and the count returns to 0 after a success or after giving up.
     */
    private int mRetry = 0;

    /**
     * Next-page token. It is null until the first page loads and again after the last page, and
     * while it is null the scroll listener stops load-more.
     */
    private Page mNextUrl = null;
    /**
     * Set by the first load and reused by getListMore to follow the page tokens returned by
     * earlier pages.
     */
    private YoutubePlaylistExtractor mExtractor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The playlist id arrives under the "channel" key.
        String playlistNo = getIntent().getStringExtra("channel");

        setContentView(R.layout.parsing_playlist_activity);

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
        Drawable drawable = getResources().getDrawable(R.drawable.recyclerview_divider);
        ((DividerItemDecoration) itemDecoration).setDrawable(drawable);
        mRecyclerView.addItemDecoration(itemDecoration);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new CommonAdapter(this, mData, 0);
        mRecyclerView.setAdapter(mAdapter);
        // Checked on scroll-state changes, so the edge tests run when a scroll starts or comes to
        // rest.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


                // The top branch is tested first, so a list short enough to fit on screen counts
                // as the top and never triggers load-more.
                if (!recyclerView.canScrollVertically(-1)) {
                    // can't scroll up, so we know we're at the top
                    CLog.d("JEH", "Top of list");
                } else if (!recyclerView.canScrollVertically(1)) {
                    // can't scroll down, so we're likely at the bottom
                    CLog.d("JEH", "End of list");

                    // The flag is checked and set on the UI thread before the worker is started,
                    // so extra bottom events are dropped until that worker clears it.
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

        // get the list of the playlist
        getPlaylistVideo(playlistNo);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Passing zero for both animations closes the screen with no transition.
        overridePendingTransition(0,0);
    }

    /**
     * Posts the appending of a page's rows and the refresh to the UI thread because the loaders run
     * on worker threads.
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
     * Posted because retries call it from worker threads.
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

    /**
     * Runs off the main thread because it does network access. The playlist id is appended after
     * "list=".
     */
    private void getPlaylistVideo(String playlistId){
        // Shown again on every retry, since a retry re-enters this method.
        showProgress();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mExtractor = (YoutubePlaylistExtractor)ServiceList.YouTube.getPlaylistExtractor("https://www.youtube.com/playlist?list=" + playlistId);
                    mExtractor.fetchPage();

                    ListExtractor.InfoItemsPage<StreamInfoItem> playlistPage = mExtractor.getInitialPage();
                    if(playlistPage.hasNextPage() == true){
                        mNextUrl = playlistPage.getNextPage();
                    }else{
                        mNextUrl = null;
                    }

                    final ArrayList<ManageData> rows = new ArrayList<>();
                    int count = playlistPage.getItems().size();
                    for(int i = 0 ; i < count ; i ++){
                        StreamInfoItem e = playlistPage.getItems().get(i);

                        String thumbImg = e.getThumbnailUrl();
                        String videoUrl = e.getUrl();
                        String videoId = videoUrl.substring(videoUrl.indexOf("watch?v=") + 8);
                        String title = e.getName();
                        // Turns a duration in seconds into clock text, e.g. 125 becomes 02:05.
                        String playTime = DateUtils.formatElapsedTime(e.getDuration());
                        String author = e.getUploaderName();

                        CLog.d("videoId = " + videoId + " , title = " + title + " , playTime = " + playTime + " , author = " + author);
                        // The two positions that the channel screen fills with upload date and
                        // view count are empty strings here.
                        rows.add(new ManageData(thumbImg, videoId, title, "", "", playTime, author, "N", "N"));
                    }

                    mRetry = 0;

                    // Posted in this order, so the spinner disappears before the rows are
                    // appended.
                    hideProgress();
                    updateUI(rows);
                }catch(Exception ex){
                    ex.printStackTrace();
                    // Retries by calling itself again on a new thread. With the count at 0, 1 or 2
                    // another attempt is made; at 3 a toast is shown and the count is cleared.
                    if(mRetry < 3){
                        mRetry ++;
                        getPlaylistVideo(playlistId);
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
                    // Uses the token kept by the previous load. The lock keeps any other
                    // getListMore from running at the same time.
                    ListExtractor.InfoItemsPage<StreamInfoItem> page = mExtractor.getPage(mNextUrl);

                    if(page.hasNextPage() == true){
                        // When no further page exists the token becomes null, which stops the
                        // scroll listener from calling this method again.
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
                        String playTime = DateUtils.formatElapsedTime(e.getDuration());
                        String author = e.getUploaderName();

                        CLog.d("videoId = " + videoId + " , title = " + title + " , playTime = " + playTime + " , author = " + author);
                        rows.add(new ManageData(thumbImg, videoId, title, "", "", playTime, author, "N", "N"));
                    }

                    mRetry = 0;

                    // Released on success, and after the last retry fails, so the next bottom
                    // scroll can load the following page.
                    mLockRefresh = false;
                    mAdapter.setLock(mLockRefresh);

                    hideProgress();
                    updateUI(rows);
                }catch(Exception e){
                    e.printStackTrace();
                    // After the third retry fails it gives up. If getPage threw, mNextUrl is
                    // unchanged, so the next bottom scroll asks for the same page.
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

    /**
     * Posted to the UI thread because it is called from a worker's catch block.
     */
    private void showErroToast(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ParsingPlaylistActivity.this, "Try again", Toast.LENGTH_LONG).show();
            }
        });
    }

}
