/*
 * Shows a list of video rows that the launching screen has already prepared. The list arrives as a
 * parcelable ArrayList under the "list" intent extra and goes straight to a FavorAdapter. No
 * loading, paging or threads are involved.
 */
package com.selvetec.krtube.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.ui.adapter.FavorAdapter;

import java.util.ArrayList;

public class SearchResultActivity extends Activity {


    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected FavorAdapter mAdapter;

    private ArrayList<ManageData> mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set. The adapter receives this exact list object, so it holds
        // whatever the intent carried.
        mData = getIntent().getParcelableArrayListExtra("list");
        setContentView(R.layout.search_result_activity);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mRecyclerView = findViewById(R.id.recyclerView);
        // Uses the default vertical divider, unlike the parsing screens, which supply their own
        // drawable.
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new FavorAdapter(this, mData, 0);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Zero animations close the screen with no transition.
        overridePendingTransition(0,0);
    }
}
