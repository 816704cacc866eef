/*
 * Shows the list of rows that favorSelect returns from the local SQLite database. Each row is
 * loaded into mData before the layout is set, and again on every restart. A vertical RecyclerView
 * with dividers renders the list through FavorAdapter.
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
import com.selvetec.krtube.support.SqliteQuery;
import com.selvetec.krtube.ui.adapter.FavorAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FavorActivity extends Activity {
    private ArrayList<ManageData> mData = new ArrayList<>();
    protected RecyclerView mRecyclerView;
    protected FavorAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filling mData before the adapter is built means the first layout pass already has every
        // row.
        favorLoad();

        setContentView(R.layout.favor_activity);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mRecyclerView = this.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // mData is handed over here and is later refilled in place by favorLoad, so a restart only
        // needs a change notification.
        mAdapter = new FavorAdapter(this, mData, 1);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rereads the table each time the activity returns from stopped, then tells the adapter
        // the whole data set changed.
        favorLoad();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0);
    }

    private void favorLoad() {
        // Clearing first makes repeated calls replace the rows instead of appending duplicates.
        mData.clear();
        ArrayList<HashMap> result = new SqliteQuery(this, "ganseok5st.db").favorSelect("");
        for (int i=0; i<result.size(); i++) {
            HashMap item = result.get(i);
            // Every row gets the fixed flags "Y" and "E". A map value that is not a String would
            // throw ClassCastException at these casts, while a missing key just gives null.
            mData.add(new ManageData(
                    (String)item.get("thumbUrl"),
                    (String)item.get("videoId"),
                    (String)item.get("title"),
                    (String)item.get("date"),
                    (String)item.get("hits"),
                    (String)item.get("playTime"),
                    (String)item.get("author"),
                    "Y",
                    "E"));
        }
    }
}
