/*
 * Shows YouTube channel search results in a list and loads more rows as the user scrolls. loadData
 * or getSearchData starts searchQueryChannel, which builds a NewPipe search extractor limited to
 * channels on a background thread. It turns each ChannelInfoItem into a ManageData row and hands
 * the rows to updateUI, which appends them to mData on the UI thread. The extractor and the
 * next-page token it returns are kept in fields, so getListMore can fetch the following page when
 * the scroll listener sees the list end. Both loaders share mRetry and give up with a toast after
 * repeated failures, while mLockRefresh stops the scroll listener from starting a second next-page
 * load.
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
import com.selvetec.krtube.ui.adapter.ChannelAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.search.SearchExtractor;

public class ChannelFragment extends BaseFragment {
    protected RecyclerView mRecyclerView;
    protected ChannelAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Rows shown by the list; this list is the one handed to ChannelAdapter in onCreateView.
     * updateUI appends to it, and loadData and getSearchData clear it before a new search.
     */
    private ArrayList<ManageData> mData = new ArrayList<>();
    /**
     * Extractor of the latest search; getListMore pages through it with mNextUrl, so a search must
     * have set it before any next-page load.
     */
    private SearchExtractor mExtractor;
    /**
     * Set while a next-page load runs, so repeated end-of-list scroll events start only one load;
     * it is cleared when that load succeeds or its last retry fails.
     */
    private boolean mLockRefresh = false;
    private ProgressBar mProgress = null;
    private Context mContext;
    /**
     * Keyword of the latest search started, set before its fetch; it stays empty until the first
     * search.
     */
    private String lastKeyword = "";
    /**
     * Token for the next page of the latest search, or null when there is none; null also keeps
     * the scroll listener from loading more.
     */
    private Page mNextUrl = null;
    /**
     * Count of failed attempts of the running load, shared by both loaders and reset to 0 on
     * success or when they give up.
     */
    private int mRetry = 0;

    /**
     * Stored in onSaveInstanceState and read back in onCreateView, so a recreated fragment keeps
     * its linear or two-column grid form.
     */
    protected LayoutManagerType mCurrentLayoutManagerType;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    public ChannelFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.d("#############ChannelFragment onCreate call#################");
        // Sets the default locale for the whole process, not just this fragment, each time a
        // ChannelFragment is created.
        Locale.setDefault(Locale.US);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.d("#############ChannelFragment onCreateView call#################");

        View rootView = inflater.inflate(R.layout.channel_fragment, container, false);

        mProgress = rootView.findViewById(R.id.pb_loading);

        mRecyclerView = rootView.findViewById(R.id.recyclerView);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recyclerview_divider));
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mLayoutManager = new LinearLayoutManager(getActivity());

        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // On recreation the saved type overrides the linear default; the key must match the one
        // used in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable("layoutManager");
        }

        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        // specify an adapter
        mAdapter = new ChannelAdapter(getActivity(), mData, 1);

        mRecyclerView.setAdapter(mAdapter);

        // The listener reacts to scroll-state changes, not to each scrolled pixel. A list too
        // short to scroll cannot scroll up either, so it takes the top branch and never loads more
        // by this path.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(-1)) {
                    CLog.d("JEH", "Top of list");
                } else if (!recyclerView.canScrollVertically(1)) {
                    CLog.d("JEH", "End of list");
                    if (mNextUrl != null) {
                        if (mLockRefresh) {
                            return;
                        }
                        // The lock is set on the UI thread before the worker thread starts, so
                        // another end-of-list event in the meantime returns early.
                        mLockRefresh = true;
                        mAdapter.setLock(mLockRefresh);
                        getListMore();
                    }
                } else {
                    CLog.d("JEH", "idle");
                }
            }
        });
        return rootView;
    }

    /**
     * Set RecyclerView's LayoutManager to the one given.
     *
     * @param layoutManagerType Type of layout manager to switch to.
     */

    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        // Stays 0 when no manager is set yet, so a new list starts at the top.
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            // The cast holds for both types because GridLayoutManager extends LinearLayoutManager.
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        // Both the manager and mCurrentLayoutManagerType are set, so onSaveInstanceState stores
        // the form that is on screen; the default branch falls back to linear.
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
        // Scrolls to the item taken from the old manager, so switching layouts keeps that item in
        // view.
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    //when kill activity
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

    /**
     * Picks the title from one of four name arrays chosen by Common.APPTYPE and indexed by
     * position; any other APPTYPE keeps the fixed default name, and position must lie inside the
     * chosen array.
     */
    @Override
    public CharSequence getTitle(int position) {
        String name = "키즈&토이";
        switch (Common.APPTYPE) {
            case 0:
                name = Common.CHANNEL_NAME1[position];
                break;
            case 1:
                name = Common.CHANNEL_NAME2[position];
                break;
            case 2:
                name = Common.CHANNEL_NAME3[position];
                break;
            case 3:
                name = Common.CHANNEL_NAME4[position];
                break;
        }
        return name;
    }

    /**
     * The position only appears in the log. With no rows yet it searches for the keyword stored in
     * preferences, if that is not empty. With rows present it searches again only when an earlier
     * keyword exists and differs from the stored one, dropping the old rows first. Example:
     * lastKeyword "cats" and stored "dogs" clears the rows and searches "dogs"; stored "cats" does
     * nothing.
     */
    @Override
    public void loadData(Context context, int position) {
        CLog.d("####################loadData " + position + "####################");
        mContext = context;

        if (mData.size() == 0) {
            String defaultK = PrefUtil.getStringSharedPreference(mContext, "keyword");
            if (!TextUtils.isEmpty(defaultK)) {
                searchQueryChannel(defaultK);
            }
        } else {
            String currentK = PrefUtil.getStringSharedPreference(mContext, "keyword");
            if (!TextUtils.isEmpty(lastKeyword) && !lastKeyword.equals(currentK)) {
                mData.clear();
                searchQueryChannel(currentK);
            }
        }
    }

    private void updateUI(final ArrayList<ManageData> rows) {
        if (getActivity() != null) {
            // The adapter's list changes and its notifications must run on the UI thread; nothing
            // is posted while the fragment has no activity.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mData.addAll(rows);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public ArrayList<ManageData> getSearchData(String keyword) {
        // Clears the current rows and starts an asynchronous search; results reach the list
        // through updateUI, so this method always returns null.
        mData.clear();
        searchQueryChannel(keyword);
        return null;
    }

    /**
     * Like hideProgress and showErroToast, this posts to the UI thread because the loaders call it
     * from worker threads, and it does nothing while the fragment has no activity.
     */
    private void showProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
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

    /**
     * Shown only after a load has failed four times in a row: the first attempt plus three
     * retries.
     */
    private void showErroToast() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), "Try again", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Runs a channel search on a new thread and has the results appended to mData. lastKeyword is set
     * before the fetch so loadData can detect a changed keyword.
     */
    private void searchQueryChannel(final String keyword) {
        // Each retry calls this method again, so the progress bar is shown again and the keyword
        // set again on every attempt.
        showProgress();
        lastKeyword = keyword;
        // The network fetch runs off the UI thread because Android does not allow network access
        // on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Limits results to channels; the empty third argument is passed as the sort
                    // filter.
                    List<String> contentFilter = new ArrayList<>();
                    contentFilter.add("channels");
                    // The new extractor replaces the field, so later getListMore calls page
                    // through this search's results.
                    mExtractor = ServiceList.YouTube.getSearchExtractor(keyword, contentFilter, "");
                    mExtractor.fetchPage();
                    ListExtractor.InfoItemsPage itemsPage = mExtractor.getInitialPage();
                    if (itemsPage.hasNextPage()) {
                        mNextUrl = itemsPage.getNextPage();
                    } else {
                        mNextUrl = null;
                    }
                    final ArrayList<ManageData> rows = new ArrayList<>();
                    int count = itemsPage.getItems().size();
                    for (int i = 0; i < count; i++) {
                        // The cast expects each item to be a channel; any other item throws
                        // ClassCastException, which the catch counts as a failed attempt.
                        ChannelInfoItem v = (ChannelInfoItem) itemsPage.getItems().get(i);
                        String imgUrl = v.getThumbnailUrl();
                        String url = v.getUrl();
                        // Example: a URL ending in "/channel/UCabc" gives "UCabc", the text after
                        // "channel/".
                        String videoId = url.substring(url.indexOf("channel/") + 8); //+8 is set for return string after "channel/"
                        String subject = v.getName();
                        String description = v.getDescription();

                        long subscriberCount = v.getSubscriberCount();
                        String videoCntText = "";
                        // A count of -1 is not formatted; the text stays empty instead.
                        if (subscriberCount != -1) {
                            videoCntText = YTUtils.getVideoCnt(subscriberCount);
                        }
                        // The two empty strings and two "N" values are filled the same way by both
                        // loaders.
                        rows.add(new ManageData(imgUrl, videoId, subject, description, videoCntText, "", "", "N", "N"));
                    }
                    // Reset on success so a later failure gets its full three retries.
                    mRetry = 0;
                    hideProgress();
                    // The progress bar is hidden before the rows are posted; both go through
                    // runOnUiThread in that order.
                    updateUI(rows);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A retry calls this method again, which starts a new thread and builds a new
                    // extractor, while mRetry counts across those threads. Example: three failures
                    // raise it to 3, and the fourth resets it to 0 and shows the toast.
                    if (mRetry < 3) {
                        mRetry++;
                        searchQueryChannel(keyword);
                    } else {
                        mRetry = 0;
                        showErroToast();
                        hideProgress();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Loads the page for mNextUrl with the extractor of the latest search; the scroll listener
     * calls it only when mNextUrl is not null and after setting mLockRefresh.
     */
    private void getListMore() {
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // mNextUrl is read when this thread runs, then replaced by the token of the
                    // page it fetched.
                    ListExtractor.InfoItemsPage itemsPage = mExtractor.getPage(mNextUrl);
                    if (itemsPage.hasNextPage()) {
                        mNextUrl = itemsPage.getNextPage();
                    } else {
                        mNextUrl = null;
                    }
                    final ArrayList<ManageData> rows = new ArrayList<>();
                    int size = itemsPage.getItems().size();
                    for (int i = 0; i < size; i++) {
                        ChannelInfoItem v = (ChannelInfoItem) itemsPage.getItems().get(i);
                        String imgUrl = v.getThumbnailUrl();
                        String url = v.getUrl();
                        String videoId = url.substring(url.indexOf("channel/") + 8); //+8 is set for return string after "channel/"
                        String subject = v.getName();
                        String description = v.getDescription();

                        long subscriberCount = v.getSubscriberCount();
                        String videoCntText = "";
                        if (subscriberCount != -1) {
                            videoCntText = YTUtils.getVideoCnt(subscriberCount);
                        }

                        // Logs each channel item of every extra page.
                        CLog.d("JEH", v.toString());

                        rows.add(new ManageData(imgUrl, videoId, subject, description, videoCntText, "", "", "N", "N"));
                    }
                    mRetry = 0;
                    // The scroll lock is released after a successful page load, and after the last
                    // retry fails.
                    mLockRefresh = false;
                    mAdapter.setLock(mLockRefresh);
                    hideProgress();
                    updateUI(rows);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mRetry < 3) {
                        mRetry++;
                        // A retry keeps mLockRefresh set, so scrolling cannot start a parallel
                        // load while retries run.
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
        });
        thread.start();
    }
}
