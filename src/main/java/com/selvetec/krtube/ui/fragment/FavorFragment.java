/*
 * Shows the bookmarked videos stored in a local SQLite database as a list in which the user can
 * select every item, play the selected items in ExoPlayerActivity, or download them as video or
 * audio files. Downloading works as a queue: the download button copies the items marked "Y" into
 * filter, a dialog picks the format, and extractorUrl resolves a stream URL on a background thread
 * before requestDownload passes it to PRDownloader. Each completion or failure calls
 * hasNextDownload, which drops the head of the queue and starts the next item, so items download
 * one at a time. Byte and item counts are shown in a progress panel until the queue empties.
 */
package com.selvetec.krtube.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.request.DownloadRequest;
import com.selvetec.krtube.Common;
import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.AppPermissionCheck;
import com.selvetec.krtube.support.CLog;
import com.selvetec.krtube.support.SqliteQuery;
import com.selvetec.krtube.ui.ExoPlayerActivity;
import com.selvetec.krtube.ui.adapter.FavorAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class FavorFragment extends BaseFragment {

    protected RecyclerView mRecyclerView;
    protected FavorAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Bookmark rows loaded by favorLoad and given to the adapter; each item's getAddList value "Y"
     * marks it as selected for play and download.
     */
    private ArrayList<ManageData> mData = new ArrayList<ManageData>();
    /**
     * The tab title is the same fixed text for every pos.
     */
    @Override
    public CharSequence getTitle(int pos) {
        return "Bookmark";
    }

    /**
     * Only LINEAR_LAYOUT_MANAGER is requested in the shown code; GRID_LAYOUT_MANAGER is reached
     * only if a saved state holds it.
     */
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }


    /**
     * Saved in onSaveInstanceState and read back in onCreateView, so the chosen layout survives
     * recreation.
     */
    protected LayoutManagerType mCurrentLayoutManagerType;

    private AppPermissionCheck mAppPermissionCheck;

    private LinearLayout mProgress = null;

    private TextView tvProgress = null;

    /**
     * Download queue shared by the button, the format dialog, extractorUrl and hasNextDownload;
     * its first element is always the item being downloaded.
     */
    private ArrayList<ManageData> filter=new ArrayList<ManageData>();
    /**
     * Toggled by the select button; it does not follow changes made to single items in the list.
     */
    private boolean allSelect = false;

    /**
     * Storage permissions checked before a download on API 23 and above.
     */
    private String[] PERMISSION_LIST_APP_MANDATORY = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Order matters: the dialog passes the index of the tapped entry, and index 0 means video.
     */
    private String[] mDownloadType={"Video(mp4)", "Audio(mp3)"};
    private AlertDialog mDownloadDialog;
    /**
     * Chosen once in the format dialog and reused by hasNextDownload for every later item in the
     * same queue.
     */
    private boolean mIsVideo= false;
    /**
     * mTotalCnt is the queue size when the download button was pressed; mDownCnt rises by one in
     * requestDownload, so with three items the first download shows (1/3). Both return to 0 when
     * the queue empties.
     */
    private int mTotalCnt = 0;
    private int mDownCnt = 0;
    /**
     * 다운로드 폴더 정의
     *
     *
     */

    private final String FILE_DIR = Environment.getExternalStorageDirectory().getPath()+"/FastTube/";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        CLog.d("#############MainFragment onCreate call#################");
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.d("#############MainFragment onCreateView call#################");
        // The progress panel and its text view are kept in fields because background callbacks
        // update them later.
        View rootView = inflater.inflate(R.layout.favor_fragment, container, false);
        mProgress = rootView.findViewById(R.id.llProgress);
        tvProgress= rootView.findViewById(R.id.tvProgress);
        // Common.POPUP_VER is parsed as an integer here; a value that is not a number throws
        // NumberFormatException and the view is not created.
        if(Integer.parseInt(Common.POPUP_VER) >= 1){
            rootView.findViewById(R.id.btnDown).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.btnDown).setVisibility(View.GONE);
        }
        mRecyclerView = rootView.findViewById(R.id.recyclerView);

        // The divider drawable from resources replaces the default one used by
        // DividerItemDecoration.
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),   DividerItemDecoration.VERTICAL);
        Drawable horizontalDivider = getResources().getDrawable(R.drawable.recyclerview_divider);
        dividerItemDecoration.setDrawable(horizontalDivider);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mLayoutManager = new LinearLayoutManager(getActivity());

        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // On a fresh start savedInstanceState is null and the linear layout set just above is
        // kept.
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable("layoutManager");
        }
        // Replaces the manager created above with one of the requested type and attaches it to the
        // list.
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        mAdapter = new FavorAdapter(getActivity(), mData, 1);
        mRecyclerView.setAdapter(mAdapter);

        rootView.findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play builds its own list from the items currently marked "Y", so a download
                // in progress keeps its queue in the field filter.
                ArrayList<ManageData> filter = new ArrayList<ManageData>();
                // Selection is read from mData at the moment of the press, so the "Y" flags set by
                // the select button or the adapter decide what plays.
                for(final ManageData manageData : mData){
                    if(manageData.getAddList().equals("Y")) {
                        filter.add(manageData);
                    }
                }

                if(filter.size() >0) {
                    Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
                    // Playback always starts at the first selected item; the list goes into the
                    // intent as a Serializable extra, so ManageData must stay serializable.
                    intent.putExtra("position", 0);
                    intent.putExtra("list", filter);
                    getActivity().startActivity(intent);
                }else{
                    Toast.makeText(getActivity(), "Select videos", Toast.LENGTH_SHORT).show();
                }
            }
        });


        rootView.findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allSelect = !allSelect;
                // The flag flips on every press and sets every item to the same value, whatever
                // each item held before. Items loaded by favorLoad start unselected ("E") while
                // allSelect starts false, so the first press selects them all.
                String isAllSelect = allSelect==true?"Y":"N";
                for(final ManageData manageData : mData){
                    manageData.setAddList(isAllSelect);
                }
                // Only the adapter is redrawn; the flags were already changed in place on the
                // shared items.
                updateUI();
            }
        });

        mAppPermissionCheck = new AppPermissionCheck(getActivity());

        rootView.findViewById(R.id.btnDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If permission is missing, only the request is made and no queue is built; the
                // user must press again after granting.
                if(hasPermission()) {
                    // Clearing first keeps items left from an earlier queue out of this one.
                    filter.clear();
                    for (final ManageData manageData : mData) {
                        if (manageData.getAddList().equals("Y")) {
                            filter.add(manageData);
                        }
                    }
                    // Set before the dialog opens so the first progress update already shows the
                    // right total.
                    mTotalCnt = filter.size();

                    if (filter.size() > 0) {
                        mDownloadDialog.show();
                    } else {
                        Toast.makeText(getActivity(), "Select videos", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // The number passed is the request code for this permission request.
                    mAppPermissionCheck.requestUsePermission(9997);
                }
            }
        });

        // The dialog is built after the listeners above are set, which works because they only use
        // it when a button is pressed later.
        mDownloadDialog = new AlertDialog.Builder(getActivity())
                .setItems(mDownloadType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CLog.d("index => " + which);
                        if(which == 0){
                            mIsVideo = true;
                        }else{
                            mIsVideo = false;
                        }
                        // Only the head of the queue is started here; each later item is started
                        // by hasNextDownload.
                        extractorUrl(filter.get(0), mIsVideo);
                    }
                }).create();
        return rootView;
    }

    /**
     * Advances the download queue. The head of filter is always the item being downloaded, so it
     * is removed only here, after that item completes or fails, and the next head is started. When
     * the queue empties, both counters reset and the progress panel closes.
     */
    private void hasNextDownload(){
        // The size check keeps remove(0) from throwing on an empty list.
        if(filter.size() >0) filter.remove(0);
        // Uses the format picked for the whole queue, since mIsVideo is not changed between items.
        if(!filter.isEmpty()) {
            extractorUrl( filter.get(0), mIsVideo);
        }else{
            mTotalCnt = 0;
            mDownCnt = 0;
            hideProgress();
        }
    }

    /**
     * Set RecyclerView's LayoutManager to the one given.
     *
     * @param layoutManagerType Type of layout manager to switch to.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        // Stays 0 on the first call from onCreateView, because no layout manager is attached yet.
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            // The cast also holds for the grid type, as GridLayoutManager extends
            // LinearLayoutManager; if no item is fully visible the position is
            // RecyclerView.NO_POSITION.
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        // Every branch sets mCurrentLayoutManagerType too, so the saved state matches what is
        // shown.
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
        // The key must match the one read in onCreateView.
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
     * Overrides BaseFragment; the reload also resets every selection, because favorLoad builds new
     * items.
     */
    @Override
    public void loadData(Context context, final int position) {
        // position is only logged. Each call reloads the full bookmark list from the
        // database.
        CLog.d("####################loadData "+position+"####################");
        favorLoad();
    }

    private void favorLoad(){
        // Clearing first stops a reload from adding the same bookmarks twice.
        mData.clear();
        SqliteQuery sqliteQuery = new SqliteQuery(getActivity(), "ganseok5st.db");
        // Each row comes back as a HashMap of column names to values; the values are cast to
        // String below.
        ArrayList<HashMap> list = sqliteQuery.favorSelect("");
        for(int i=0;i<list.size();i++){
            HashMap hmList = list.get(i);
            // The last two constructor arguments are fixed as "Y" and "E" for every loaded row.
            ManageData data = new ManageData((String)hmList.get("thumbUrl"), (String)hmList.get("videoId"), (String)hmList.get("title"),
                    (String)hmList.get("date"), (String)hmList.get("hits"), (String)hmList.get("playTime"), (String)hmList.get("author"),
                    "Y", "E");

            mData.add(data);

        }

        updateUI();
    }

    /**
     * Posts to the UI thread because callers may run on a background thread, and skips the update
     * once the fragment has no activity.
     */
    private void updateUI(){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void showProgress(){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideProgress(){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.GONE);
                    tvProgress.setText("");
                }
            });
        }
    }

    /**
     * Both arguments are already formatted by byteCalculation; the item counts are read from the
     * fields when the runnable runs.
     */
    private void updateProgress(final String currentComma, final String totalComma){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: 512 KB of a 3 MB file while on the first of two items reads "512 /
                    // 3 MB (1/2)".
                    tvProgress.setText(currentComma + " / " + totalComma+ " ("+mDownCnt+"/"+mTotalCnt+")");
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Counts the item as started before the request is built, so the counter includes a download
     * that later fails.
     */
    private void requestDownload(String url, String dirPath, String fileName){
        mDownCnt++;
        DownloadRequest prDownloader= PRDownloader.download(url, dirPath, fileName)
                .build();

        prDownloader.setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                CLog.d("onStartOrResume");
            }
        });

        prDownloader.setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
                CLog.d("onPause");
            }
        });

        prDownloader.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {

            }
        });

        prDownloader.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                CLog.d("onProgress : " + progress.toString());
                // The current size is formatted without a unit and the total with one, so only the
                // total carries it in the text.
                updateProgress(byteCalculation(Long.toString(progress.currentBytes), true),
                        byteCalculation(Long.toString(progress.totalBytes), false));

            }
        });

        // Both outcomes call hasNextDownload, so a failed item never stops the rest of the queue.
        prDownloader.start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                CLog.d("onDownloadComplete");
                hasNextDownload();
            }

            @Override
            public void onError(com.downloader.Error error) {
                CLog.d("onError : " + error.getServerErrorMessage());
                // The failed item is skipped and the queue goes on; once it is empty, the next
                // download counts from 1 again.
                hasNextDownload();
            }

        });
    }
    /**
     * Below API 23 permissions are granted at install time, so no check is needed there.
     */
    private boolean hasPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mAppPermissionCheck.hasPermission(PERMISSION_LIST_APP_MANDATORY);
        }else{
            return true;
        }
    }

    /** YouTube 스트림 주소를 추출한 뒤 영상(mp4) 또는 음성(mp3)으로 다운로드한다.
     */
    private void extractorUrl(final ManageData manageData, final boolean isVideo){
        // The panel is shown before the thread starts, so it appears even when the URL lookup
        // fails.
        showProgress();
        // Page fetching does network work, which Android does not allow on the main thread, so it
        // runs on a new thread and every later UI change goes through runOnUiThread.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String streamingUrl = null;
                    String videoId = manageData.getVideoId();
                    String youtubeUrl = "https://www.youtube.com/watch?v=" + videoId;
                    // Slashes are removed so a title cannot add directory levels under FILE_DIR.
                    String title = manageData.getTitle().replaceAll("/", "");

                    // The YouTube service from the NewPipe extractor builds a stream extractor for
                    // the watch URL; fetchPage must run before any stream list is read.
                    YoutubeStreamExtractor extractor = (YoutubeStreamExtractor) ServiceList.YouTube.getStreamExtractor(youtubeUrl);
                    extractor.fetchPage();

                    if (isVideo) {
                        // Takes the first video stream that has a URL; the resolution is only
                        // logged and plays no part in the choice.
                        for (VideoStream videoStream : extractor.getVideoStreams()) {
                            CLog.d(videoStream.getResolution());
                            if (videoStream.getUrl() != null) {
                                streamingUrl = videoStream.getUrl();
                                break;
                            }
                        }
                        // A missing URL is turned into an exception so it reaches the shared
                        // catch, which shows the error toast and goes on with the queue.
                        if (streamingUrl == null) throw new Exception();
                        requestDownload(streamingUrl, FILE_DIR, title+".mp4");
                    } else {
                        // Prefer a 128 kbps stream, otherwise the last stream with a URL
                        for (AudioStream audioStream : extractor.getAudioStreams()) {
                            if (audioStream.getUrl() != null) {
                                streamingUrl = audioStream.getUrl();
                                if(128 == audioStream.getAverageBitrate()){
                                    break;
                                }
                            }
                        }
                        if (streamingUrl == null) throw new Exception();
                        requestDownload(streamingUrl, FILE_DIR, title+".mp3");
                    }
                } catch ( Exception e) {
                    e.printStackTrace();
                    showErroToast();
                    hasNextDownload();
                }
            }
        });
        th.start();
    }
    /**
     * Called from the background thread, so the toast is posted to the UI thread.
     */
    private void showErroToast(){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "URL load fail.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 용량을 단위에 맞게 쉼표 표시
     *
     */
    public  String byteCalculation(String bytes, boolean isCurrent) {
        // Example: "1572864" gives log(1572864)/log(1024) ≈ 2.06, so idx is 2 and ret is 1572864 /
        // 1024² = 1.5, formatted as "1.5 MB" for a total or "1.5" for a current value.
        Double mByte = Double.parseDouble(bytes);
        String[] s = { "bytes", "KB", "MB", "GB", "TB", "PB" };
        String doubleValue = "0";

        // The string "0" is handled apart because log(0) is negative infinity, which would not
        // give a usable idx.
        if (!"0".equals(bytes)) {
            // idx is the power of 1024 that fits, and picks the unit from s: 0 for bytes, 1 for KB
            // and so on.
            int idx = (int) Math.floor(Math.log(mByte) / Math.log(1024));
            DecimalFormat df = new DecimalFormat("#,###.##");
            // The pattern "#,###.##" groups thousands and keeps at most two decimals, so 1023
            // bytes gives "1,023 bytes".
            double ret = ((mByte / Math.pow(1024, Math.floor(idx))));
            if(isCurrent){
                doubleValue = df.format(ret);
            }else{
                doubleValue = df.format(ret) + " " + s[idx];
            }
        } else {
            if(isCurrent){
                doubleValue = "0";
            }else{
                doubleValue = "0 " + s[0];
            }
        }

        return doubleValue;
    }

    /**
     * Always returns null, so callers get no search results from this fragment.
     */
    @Override
    public ArrayList<ManageData> getSearchData(String query){
        return null;
    }
}
