package com.selvetec.krtube.support;

import android.text.format.DateUtils;

import com.selvetec.krtube.entity.ManageData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * Singleton holding one search's extractor, its results and its next-page token. searchQueryVideo
 * starts a new list and getListMore appends to it. Fetches run one at a time on one worker thread,
 * in the order they were asked for.
 */
public enum FirstParsingUtil {
    INSTANCE;

    private SearchExtractor mExtractor;

    public interface ParsingListener {
        void onResultData(ArrayList<ManageData> mData);
    }

    private ArrayList<ManageData> mData = new ArrayList<>();

    private Page mNextUrl = null;

    private int mRetry = 0;

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    /**
     * True while the last fetched page reported a further page.
     */
    public boolean hasNextUrl(){
        if(mNextUrl!=null)
            return true;
        else
            return false;
    }

    //검색 쿼리 기반으로 파싱 처리
    public void searchQueryVideo(final String keyword, final ParsingListener listener) {

        // Fetching runs on the worker thread, and the listener is called on that thread, not on
        // the main thread.
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Results and token are cleared on the worker, after any earlier fetch has ended,
                // so a new search never mixes with pages of the previous one.
                mData.clear();
                mNextUrl = null;
                try {
                    List<String> contentFilter = new ArrayList<>();
                    // Only videos are requested; the loop below casts every item to StreamInfoItem
                    // on that basis.
                    contentFilter.add("videos");
                    mExtractor = ServiceList.YouTube.getSearchExtractor(keyword,
                            contentFilter, "");
                    mExtractor.fetchPage();
                    ListExtractor.InfoItemsPage page = mExtractor.getInitialPage();

                    CLog.d("JEH", "page.hasNextPage() => "+ page.hasNextPage());

                    if(page.hasNextPage()){
                        mNextUrl = page.getNextPage();
                    } else{
                        mNextUrl = null;		// 더보기가 있냐 없나. 있으면 값 없으면 비워두자.
                    }

                    int itemSize =  page.getItems().size();
                    for(int i = 0 ; i < itemSize; i++) {
                        StreamInfoItem item = (StreamInfoItem)page.getItems().get(i);
                        String thumbnailUrl = item.getThumbnailUrl();
                        String videoId = item.getUrl();

                        // Keeps what follows "watch?v=", e.g. ".../watch?v=abc123" gives "abc123".
                        // Without the marker, indexOf gives -1 and the id starts at index 7.
                        videoId = videoId.substring(videoId.indexOf("watch?v=") + 8);

                        String title = item.getName();
                        String date = item.getTextualUploadDate();
                        if(date == null)
                            date = "";

                        String hits = "";
                        String playtime = "";

                        // A duration of -1 is handled as live: it gets a "watching" count and an
                        // empty play time.
                        if(item.getDuration() != -1){
                            hits = YTUtils.getViewCnt(item.getViewCount());
                            // Turns seconds into clock text, e.g. 125 gives "02:05".
                            playtime = DateUtils.formatElapsedTime(item.getDuration());
                        } else{
                            hits = YTUtils.getLiveViewCnt(item.getViewCount());
                        }

                        String author = item.getUploaderName();

                        CLog.d(item.toString());

                        ManageData mdata = new ManageData(thumbnailUrl, videoId, title, date, hits, playtime, author, "N", "N");

                        mData.add(mdata);
                    }

                    // Success resets the retry counter, which both fetch methods share.
                    mRetry = 0;
                    // The listener gets a copy of mData, which later searches clear and
                    // getListMore appends to.
                    listener.onResultData(new ArrayList<>(mData));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Retries up to 3 more times, each as a new fetch on the worker. After that the
                    // listener gets null instead of a list.
                    if(mRetry < 3){
                        mRetry++;
                        searchQueryVideo(keyword, listener);
                    } else {
                        mRetry = 0;
                        listener.onResultData(null);
                    }
                }
            }
        });
    } // searchQueryVideo ()

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<ManageData> getData() {
        return mData;
    } // getData ()

    public void getListMore(final ParsingListener listener) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Needs a prior searchQueryVideo so that mExtractor and mNextUrl are set. New
                    // items are appended to the existing results.
                    ListExtractor.InfoItemsPage page = mExtractor.getPage(mNextUrl);

                    if(page.hasNextPage()){
                        mNextUrl = page.getNextPage();
                    } else{
                        mNextUrl = null;		// 더보기가 있냐 없나. 있으면 값 없으면 비워두자.
                    }

                    int itemSize =  page.getItems().size();

                    for(int i = 0 ; i < itemSize; i++) {
                        StreamInfoItem item = (StreamInfoItem)page.getItems().get(i);
                        String thumbnailUrl = item.getThumbnailUrl();
                        String videoId = item.getUrl();

                        videoId = videoId.substring(videoId.indexOf("watch?v=") + 8);

                        String title = item.getName();
                        String date = item.getTextualUploadDate();
                        if(date == null)
                            date = "";

                        String hits = "";
                        String playtime = "";

                        if(item.getDuration() != -1)
                        {
                            hits = YTUtils.getViewCnt(item.getViewCount());
                            playtime = DateUtils.formatElapsedTime(item.getDuration());
                        }
                        else {
                            hits = YTUtils.getLiveViewCnt(item.getViewCount());
                        }

                        String author = item.getUploaderName();

                        CLog.d(item.toString());

                        ManageData mdata = new ManageData(thumbnailUrl, videoId, title, date, hits, playtime, author, "N", "N");
                        mData.add(mdata);
                    }

                    mRetry = 0;
                    listener.onResultData(new ArrayList<>(mData));
                } catch (Exception e) {
                    e.printStackTrace();
                    if(mRetry < 3){
                        mRetry++;
                        getListMore(listener);
                    } else {
                        mRetry = 0;
                        listener.onResultData(null);
                    }
                }
            }
        });
    }
}
