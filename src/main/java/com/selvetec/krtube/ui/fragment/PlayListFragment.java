/*
 * Lists YouTube playlists matching the stored search keyword, fetched with a NewPipe search
 * extractor restricted to the "playlists" content filter. loadData starts searchQueryPlaylist on a
 * new thread, which keeps the extractor in mExtractor and the next-page token in mNextUrl. When
 * the list reaches its bottom, the scroll listener calls getListMore, which reads the following
 * page from that same extractor and token. Both fetches turn items into ManageData rows and append
 * them to mData on the UI thread through updateUI. After a failure, each fetch retries up to three
 * more times using the shared mRetry counter.
 */
package com.selvetec.krtube.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvetec.krtube.Common;
import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.CLog;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.support.YTUtils;
import com.selvetec.krtube.ui.adapter.PlaylistAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.search.SearchExtractor;

public class PlayListFragment extends BaseFragment {

    private Context mContext;

    protected RecyclerView mRecyclerView;
    protected PlaylistAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected LayoutManagerType mCurrentLayoutManagerType;

    /**
     * Same list instance as the adapter's, changed only in place; updateUI appends to it, so
     * callers that begin a new search clear it first.
     */
    private ArrayList<ManageData> mData = new ArrayList<>();
    /**
     * While true, the scroll listener starts no further getListMore; it is cleared only when a
     * page succeeds or retries run out.
     */
    private boolean mLockRefresh;

    private ProgressBar mProgress = null;

    private String lastKeyword = "";

    /**
     * Extractor from the latest searchQueryPlaylist. getListMore reads pages from it; the scroll
     * listener only calls getListMore when mNextUrl is non-null, and mNextUrl is set only after
     * this extractor has fetched its first page.
     */
    private SearchExtractor mExtractor;
    /**
     * Token for the next result page; null means no further pages and keeps the scroll listener
     * from loading more.
     */
    private Page mNextUrl = null;
    /**
     * Counts consecutive failed attempts, shared by both fetch methods; reset to 0 on success and
     * after giving up.
     */
    private int mRetry = 0;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    public PlayListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.d("#############onCreate call#################");
        Locale.setDefault(Locale.US);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.d("#############onCreateView call#################");
        View view = inflater.inflate(R.layout.playlist_fragment, container, false);
        mProgress = view.findViewById(R.id.pb_loading);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.recyclerview_divider));
        mRecyclerView.addItemDecoration(divider);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // On recreation the enum stored by onSaveInstanceState replaces the linear default set
        // just above.
        if (savedInstanceState != null) {
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable("layoutManager");
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        mAdapter = new PlaylistAdapter(getActivity(), mData, 2);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The top test is checked first, so a list too short to scroll never triggers a
                // next-page load.
                if (!recyclerView.canScrollVertically(-1)) {
                    CLog.d("JEH", "Top of list");
                } else if (!recyclerView.canScrollVertically(1)) {
                    CLog.d("JEH", "End of list");

                    // Load the next page once the bottom is reached
                    if(mNextUrl != null && !mLockRefresh) {
                        mLockRefresh = true;
                        mAdapter.setLock(mLockRefresh);
                        getListMore();
                    }
                } else {
                    CLog.d("JEH", "idle");
                }
            }
        });

        // mData is not filled here; rows appear only after loadData or getSearchData start a
        // search.
        return view;
    }


    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        savedInstanceState.putSerializable("layoutManager", mCurrentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
        CLog.d("#############onStart call#################");
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.d("#############onResume call#################");
    }

    @Override
    public CharSequence getTitle(int position) {
        // The name array is chosen by Common.APPTYPE; any value other than 0 to 3 falls back to
        // the fixed label below, and position must index the chosen array.
        switch (Common.APPTYPE) {
            case 0:
                return Common.CHANNEL_NAME1[position];
            case 1:
                return Common.CHANNEL_NAME2[position];
            case 2:
                return Common.CHANNEL_NAME3[position];
            case 3:
                return Common.CHANNEL_NAME4[position];
        }
        return "키즈&토이";
    }

    /**
     * With an empty list and no stored keyword nothing is fetched and the list stays empty. With
     * rows present a new search runs only when the stored keyword differs from lastKeyword.
     */
    @Override
    public void loadData(Context context, int position) {
        CLog.d("####################loadData " + position + "####################");
        mContext = context;
        if (mData.size() == 0) {
            String s = PrefUtil.getStringSharedPreference(mContext, "keyword");
            if (!TextUtils.isEmpty(s)) {
                searchQueryPlaylist(s);
            }
            return;
        }

        String s = PrefUtil.getStringSharedPreference(mContext, "keyword");
        if (!TextUtils.isEmpty(lastKeyword) && !lastKeyword.equals(s)) {
            // Cleared first because updateUI only appends; without this the new results would be
            // added after the old ones.
            mData.clear();
            searchQueryPlaylist(s);
        }
    }

    /**
     * Appends rows rather than replacing them, which lets getListMore add each page to the end of
     * the list.
     */
    private void updateUI(final ArrayList<ManageData> rows) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mData.addAll(rows);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public ArrayList<ManageData> getSearchData(String keyword) {
        // Clears the old rows so the appended search results start a fresh list; returns null
        // because results arrive later through updateUI.
        mData.clear();

        searchQueryPlaylist(keyword);

        return null;
    }

    private void showProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showErroToast() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Try again", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void searchQueryPlaylist(String keyword) {
        showProgress();
        // Set before the request finishes, so a failed search still counts as the current keyword
        // for loadData.
        lastKeyword = keyword;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> contentFilter = new ArrayList<>();
                    contentFilter.add("playlists");
                    // Restricts results to playlists; the empty string is passed as the sort
                    // filter.
                    mExtractor = ServiceList.YouTube.getSearchExtractor(keyword, contentFilter, "");
                    mExtractor.fetchPage();

                    ListExtractor.InfoItemsPage<InfoItem> infoItemPage = mExtractor.getInitialPage();

                    // The token saved here is what the scroll listener checks and what getListMore
                    // passes to getPage.
                    if (infoItemPage.hasNextPage()) {
                        mNextUrl = infoItemPage.getNextPage();
                    } else {
                        mNextUrl = null;
                    }

                    final ArrayList<ManageData> rows = new ArrayList<>();
                    int size = infoItemPage.getItems().size();

                    for (int i = 0; i < size; i++) {
                        // The cast relies on the "playlists" filter; an item of another type
                        // throws ClassCastException, which goes into the retry path below.
                        PlaylistInfoItem playlistItem = (PlaylistInfoItem)infoItemPage.getItems().get(i);
                        String thumbUrl = playlistItem.getThumbnailUrl();
                        String playlistUrl = playlistItem.getUrl();
                        // The id is the text after "?list=", whose length is 6: a URL ending in
                        // "playlist?list=PLabc" gives "PLabc".
                        String playlistId = playlistUrl.substring(playlistUrl.indexOf("?list=") + 6);
                        String title = playlistItem.getName();
                        String author = playlistItem.getUploaderName();
                        String videoCnt = "";
                        long cnt = playlistItem.getStreamCount();
                        // A stream count of -1 leaves videoCnt empty instead of formatting it.
                        if (cnt != -1) {
                            videoCnt = YTUtils.getVideoCnt(cnt);
                        }

                        CLog.d("JEH", "playlistId : " + playlistId + " , title : " + title + " , author " + author + ", videoCnt : " + videoCnt + " , thumbUrl : " + thumbUrl);

                        rows.add(new ManageData(thumbUrl, playlistId, title, "", videoCnt, "", author, "N", "N"));
                    }

                    mRetry = 0;

                    hideProgress();
                    updateUI(rows);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Retry up to three times before giving up
                    if(mRetry < 3){
                        mRetry++;
                        searchQueryPlaylist(keyword);
                    } else {
                        mRetry = 0;
                        showErroToast();
                        hideProgress();
                    }
                }
            }
        }).start();
    }

    private void getListMore() {
        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the extractor and token from the last search; the token is then
                    // replaced with the following page's token or null.
                    ListExtractor.InfoItemsPage<InfoItem> infoItemPage = mExtractor.getPage(mNextUrl);

                    if (infoItemPage.hasNextPage()) {
                        mNextUrl = infoItemPage.getNextPage();
                    } else {
                        mNextUrl = null;
                    }

                    final ArrayList<ManageData> rows = new ArrayList<>();
                    int size = infoItemPage.getItems().size();

                    for (int i = 0; i < size; i++) {
                        PlaylistInfoItem playlistItem = (PlaylistInfoItem)infoItemPage.getItems().get(i);
                        String thumbUrl = playlistItem.getThumbnailUrl();
                        String playlistUrl = playlistItem.getUrl();
                        String playlistId = playlistUrl.substring(playlistUrl.indexOf("?list=") + 6);
                        String title = playlistItem.getName();
                        String author = playlistItem.getUploaderName();
                        String videoCnt = "";
                        long cnt = playlistItem.getStreamCount();
                        if (cnt != -1) {
                            videoCnt = YTUtils.getVideoCnt(cnt);
                        }

                        rows.add(new ManageData(thumbUrl, playlistId, title, "", videoCnt, "", author, "N", "N"));
                    }

                    // The lock is released before the rows are posted, so the next time the bottom
                    // is reached another page can load.
                    mRetry = 0;
                    mLockRefresh = false;
                    mAdapter.setLock(mLockRefresh);

                    hideProgress();
                    updateUI(rows);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Retry up to three times before giving up
                    if(mRetry < 3){
                        mRetry++;
                        getListMore();
                    } else {
                        mRetry = 0;
                        mLockRefresh = false;
                        mAdapter.setLock(mLockRefresh);
                        showErroToast();
                        hideProgress();
                    }
                }
            }
        }).start();
    }
}
