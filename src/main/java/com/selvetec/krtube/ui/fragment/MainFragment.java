/*
 * Shows a scrolling list of video rows, filled either from YouTube's default trending kiosk or
 * from a keyword search run through FirstParsingUtil. loadData picks the source from the stored
 * "keyword" preference. The kiosk path runs the NewPipe extractor on its own thread, while search
 * and next-page loads go through FirstParsingUtil and report back through a listener. Each
 * successful result ends in updateUI, which replaces the contents of mData on the UI thread and
 * notifies the adapter; the progress and toast helpers post their changes the same way.
 * mLockRefresh, mirrored into the adapter, stops the scroll listener from starting a second
 * next-page load until the current one reports back.
 */
package com.selvetec.krtube.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import com.selvetec.krtube.support.FirstParsingUtil;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.support.YTUtils;
import com.selvetec.krtube.ui.adapter.CommonAdapter;

import java.util.ArrayList;
import java.util.Locale;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeTrendingExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class MainFragment extends BaseFragment {

    private Context mContext;
    /**
     * The same list instance is handed to CommonAdapter, so it is only changed in place
     * (clear/addAll) and never reassigned; changes show once notifyDataSetChanged runs.
     */
    private ArrayList<ManageData> mData = new ArrayList<>();

    protected RecyclerView mRecyclerView;

    protected CommonAdapter mAdapter;

    protected RecyclerView.LayoutManager mLayoutManager;

    protected LayoutManagerType mCurrentLayoutManagerType;

    /**
     * True while a next-page request is running; set by the scroll listener and cleared in both
     * branches of the getListMore callback, so after a failure scrolling to the bottom again can
     * retry.
     */
    private boolean mLockRefresh;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Keyword the shown rows were searched with; loadData compares it with the stored preference
     * to decide whether to search again. It stays empty while the rows come from the kiosk.
     */
    private String lastKeyword = "";

    private ProgressBar mProgress = null;

    public MainFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.d("#############MainFragment onCreate call#################");
        // Changes the default locale for the whole process, so locale-dependent formatting
        // anywhere in the app is affected, not only in this fragment.
        Locale.setDefault(Locale.US);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.d("#############MainFragment onCreateView call#################");
        View view = inflater.inflate(R.layout.main_fragment, container, false);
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
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable("layoutManager");
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        mAdapter = new CommonAdapter(getActivity(), mData, 0);
        mRecyclerView.setAdapter(mAdapter);

        // Runs on scroll state changes, so the end-of-list check happens when a drag or fling
        // settles rather than on every scrolled pixel.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The top test is checked first, so a list too short to scroll in either direction
                // is treated as "top" and never triggers a next-page load.
                if (!recyclerView.canScrollVertically(-1)) {
                    CLog.d("JEH", "Top of list");
                } else if (!recyclerView.canScrollVertically(1)) {

                    CLog.d("JEH", "End of list");

                    // Load the next page once the bottom is reached
                    if (FirstParsingUtil.INSTANCE.hasNextUrl() && !mLockRefresh) {
                        mLockRefresh = true;
                        mAdapter.setLock(mLockRefresh);

                        getListMore();
                    }

                } else {
                    CLog.d("JEH", "idle");
                }
            }
        });

        // Seeds lastKeyword from the stored preference so a later loadData with an unchanged
        // keyword does not search again.
        lastKeyword = PrefUtil.getStringSharedPreference(getActivity(), "keyword");

        // Rows FirstParsingUtil already holds are shown at once; if it holds none, mData stays
        // empty and loadData fetches.
        mData.addAll(FirstParsingUtil.INSTANCE.getData());

        mAdapter.notifyDataSetChanged();

        return view;
    }

    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            // The cast holds for both managers this class installs, since GridLayoutManager
            // extends LinearLayoutManager.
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
        // the fixed label below. position must be a valid index into the chosen array.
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
     * With an empty list it fetches: the trending kiosk when no keyword is stored, otherwise a
     * search. With rows present it searches again only when the stored keyword differs from
     * lastKeyword.
     */
    @Override
    public void loadData(Context context, int position) {
        CLog.d("####################loadData "+position+"####################");
        mContext = context;
        if (mData.size() == 0) {
            String searchQuery = PrefUtil.getStringSharedPreference(mContext, "keyword");
            if (TextUtils.isEmpty(searchQuery)) {
                getKioskList();
            } else {
                searchQueryVideo(PrefUtil.getStringSharedPreference(mContext, "keyword"));
            }
            return;
        }

        String s = PrefUtil.getStringSharedPreference(mContext, "keyword");
        // Example: lastKeyword "cats" and stored "dogs" runs searchQueryVideo("dogs"). If
        // lastKeyword is empty because the rows came from the kiosk, a newly stored keyword does
        // not start a search here.
        if (!TextUtils.isEmpty(lastKeyword) && !lastKeyword.equals(s)) {
            searchQueryVideo(s);
        }

    }

    /**
     * Replaces the shown rows on the UI thread, so the adapter's list never changes unnotified.
     */
    private void updateUI(final ArrayList<ManageData> rows) {
        // When the fragment is detached, getActivity() is null and the rows are dropped without
        // being shown.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mData.clear();
                    mData.addAll(rows);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Starts an asynchronous search and returns null; results reach the screen through updateUI,
     * not through the return value.
     */
    @Override
    public ArrayList<ManageData> getSearchData(String keyword) {
        searchQueryVideo(keyword);

        return null;
    }


    private void showProgress() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideProgress() {
        if(getActivity() != null) {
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
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),"Try again",Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void searchQueryVideo(String searchQuery) {
        showProgress();
        // Recorded before the request finishes, so even a failed search becomes the keyword later
        // loadData calls compare against.
        lastKeyword = searchQuery;
        FirstParsingUtil.INSTANCE.searchQueryVideo(searchQuery, new FirstParsingUtil.ParsingListener() {
            @Override
            public void onResultData(ArrayList<ManageData> data) {
                // A null list is the failure signal from FirstParsingUtil; the rows already shown
                // are left unchanged.
                if(data == null) {
                    showErroToast();
                    hideProgress();
                } else {
                    hideProgress();
                    updateUI(data);
                }
            }
        });
    }


    private void getListMore() {
        showProgress();

        FirstParsingUtil.INSTANCE.getListMore(new FirstParsingUtil.ParsingListener() {
            @Override
            public void onResultData(ArrayList<ManageData> data) {
                // Both branches release the lock, so the list can page again whether or not this
                // page loaded.
                if(data == null) {
                    showErroToast();
                    mLockRefresh = false;
                    mAdapter.setLock(mLockRefresh);
                    hideProgress();
                } else {
                    mLockRefresh = false;
                    mAdapter.setLock(mLockRefresh);
                    hideProgress();
                    // updateUI replaces mData with whatever list the listener delivers.
                    updateUI(data);
                }
            }
        });

    }

    private void getKioskList() {
        showProgress();

        // Extractor calls block on the network, so they run on a plain background thread; every UI
        // change goes through the runOnUiThread helpers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cast expects the default YouTube kiosk to be the trending extractor; any
                    // other type throws ClassCastException, which the catch below turns into the
                    // error toast.
                    YoutubeTrendingExtractor extractor = (YoutubeTrendingExtractor) ServiceList.YouTube.getKioskList().getDefaultKioskExtractor();

                    extractor.fetchPage();

                    ListExtractor.InfoItemsPage<StreamInfoItem> infoItemPage = extractor.getInitialPage();

                    final ArrayList<ManageData> rows = new ArrayList<>();
                    int size = infoItemPage.getItems().size();

                    for (int i = 0; i < size; i++) {
                        StreamInfoItem streamInfoItem = infoItemPage.getItems().get(i);
                        String thumbUrl = streamInfoItem.getThumbnailUrl();
                        String playUrl = streamInfoItem.getUrl();
                        // The id is the text after "watch?v=", whose length is 8: a URL ending in
                        // "watch?v=abc123" gives "abc123". Without the marker indexOf returns -1
                        // and the cut starts at index 7.
                        String videoId = playUrl.substring(playUrl.indexOf("watch?v=") + 8);
                        String title = streamInfoItem.getName();
                        String textualDate = streamInfoItem.getTextualUploadDate();
                        if(textualDate == null) {
                            textualDate = "";
                        }
                        String viewCnt = "";
                        String duration = "";
                        
                        // Live streams report a duration of -1
                        if(streamInfoItem.getDuration() != -1) {
                             viewCnt = YTUtils.getViewCnt(streamInfoItem.getViewCount());
                             duration = DateUtils.formatElapsedTime(streamInfoItem.getDuration());
                        } else {
                            viewCnt = YTUtils.getLiveViewCnt(streamInfoItem.getViewCount());
                        }

                        String author = streamInfoItem.getUploaderName();

                        rows.add(new ManageData(thumbUrl, videoId, title, textualDate, viewCnt, duration, author, "N", "N"));
                    }

                    // hideProgress and updateUI each post their own Runnable to the UI thread, and
                    // they run in this order.
                    hideProgress();
                    updateUI(rows);

                } catch (Exception e) {
                    e.printStackTrace();
                    showErroToast();
                    hideProgress();
                }

            }
        }).start();

    }
}
