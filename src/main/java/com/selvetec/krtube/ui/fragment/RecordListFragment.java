/*
 * Lists the names of the entries in one fixed folder on external storage as a pager tab titled
 * "Download". onCreateView builds the RecyclerView and its divider, restores the grid or linear
 * choice saved by onSaveInstanceState, and attaches an adapter built over myList. The parent pager
 * calls loadData, which checks the storage permissions, refills myList and notifies the adapter on
 * the UI thread. Without permission it asks for it and leaves the list unchanged. onCreateView
 * must run before loadData, because loadData uses mAppPermissionCheck and mAdapter.
 */
package com.selvetec.krtube.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.entity.RecordData;
import com.selvetec.krtube.support.AppPermissionCheck;
import com.selvetec.krtube.support.CLog;
import com.selvetec.krtube.ui.adapter.RecordAdapter;

import java.io.File;
import java.util.ArrayList;

public class RecordListFragment extends BaseFragment {

    protected RecyclerView                          mRecyclerView;

    protected RecyclerView.LayoutManager            mLayoutManager;

    /**
     * Holds the layout kind now in use; it is written to the saved state so a recreated view keeps
     * it.
     */
    protected LayoutManagerType                     mCurrentLayoutManagerType;

    private RecordAdapter mAdapter;
    private AppPermissionCheck mAppPermissionCheck;
    /**
     * Passed to the adapter in onCreateView; loadData clears and refills this same instance
     * instead of assigning a new list.
     */
    private ArrayList<RecordData> myList = new ArrayList<RecordData>();

    /**
     * Checked together, and only on API 23 and later; see hasPermission.
     */
    private String[] PERMISSION_LIST_APP_MANDATORY = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Reads the first fully visible position from the current manager, swaps in a new manager,
     * then scrolls back to that position. If item 7 was at the top, the new layout also opens at
     * item 7. The cast also covers the grid case, because GridLayoutManager extends
     * LinearLayoutManager.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerEnumType) {
        int scrollPosition = 0;

        // On the first call from onCreateView no manager is set yet, so the position stays 0.
        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        switch (layoutManagerEnumType) {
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
        // The key must match the one read back in onCreateView.
        savedInstanceState.putSerializable("layoutManager", mCurrentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        CLog.d("#############MainFragment onCreate call#################");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.d("#############MainFragment onCreateView call#################");
        View view = inflater.inflate(R.layout.record_list_fragment, container, false);
        mAppPermissionCheck = new AppPermissionCheck(getActivity());

        mRecyclerView = view.findViewById(R.id.recyclerView);        // Set divider


        int orientation = LinearLayoutManager.VERTICAL;
        // orientation is fixed to vertical, so this always picks the vertical divider.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), (orientation == LinearLayoutManager.VERTICAL) ? DividerItemDecoration.VERTICAL: DividerItemDecoration.HORIZONTAL));


        // Linear is the default when no state was saved.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable("layoutManager");
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);
        mAdapter = new RecordAdapter(getActivity(), myList);
        mRecyclerView.setAdapter(mAdapter);
        return view;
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
        return "Download";
    }


    @Override
    public void loadData(Context context, int position) {
        CLog.d("####################loadData " + position + "####################");

        if(hasPermission()) {
            // The list is cleared before the storage checks, so an unmounted card or a missing
            // folder leaves an empty list.
            myList.clear();
            String sdState = Environment.getExternalStorageState();

            if(Environment.MEDIA_MOUNTED.equals(sdState)) {
                File sd = Environment.getExternalStorageDirectory();
                String filePath = sd + "/FastTube/";
                File file = new File(filePath);

                if(file.exists()) {
                    Log.d("path", file.toString());
                    File[] files = file.listFiles();
                    // listFiles returns null when the path is not a directory or cannot be read.
                    if (files != null) {
                        for(int i = 0; i < files.length; i ++) {
                            // Every entry, folders included, is added by name with the flag false.
                            // The order is whatever listFiles returns.
                            myList.add(new RecordData(files[i].getName(), false));
                        }
                    }
                }
            }
            // Runs even when nothing was found, so stale rows disappear.
            updateUI();
        } else {
            mAppPermissionCheck.requestUsePermission(9997);
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so no check is made.
     */
    private boolean hasPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mAppPermissionCheck.hasPermission(PERMISSION_LIST_APP_MANDATORY);
        }
        return true;
    }

    private void updateUI() {
        // Posting keeps notifyDataSetChanged on the UI thread whatever thread loadData was called
        // from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null if the view was never created.
        if (mAdapter != null) {
            mAdapter.release();
        }
    }

    @Override
    public ArrayList<ManageData> getSearchData(String sText) {
        // Offers no search, and returns null rather than an empty list.
        return null;
    }
}
