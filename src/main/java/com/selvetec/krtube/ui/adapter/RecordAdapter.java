package com.selvetec.krtube.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.RecordData;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.floating.BackgroundViewService2;
import com.selvetec.krtube.ui.floating.FloatingViewService2;

import java.util.ArrayList;

/**
 * Downloaded files, one row a file name. A tap plays the file in the pop-up (video) or in the
 * background (.mp3) when pop-up playback is on.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<RecordData> mDataSet;

    public RecordAdapter(Context context, ArrayList<RecordData> dataSet) {
        this.mContext = context;
        this.mDataSet = dataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.record_row_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.tvTitle.setText(mDataSet.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Drops the context; the adapter is not used afterwards.
     */
    public void release() {
        mContext = null;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;

        public ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!"Y".equals(PrefUtil.getStringSharedPreference(mContext, "floatingon"))) {
                        Toast.makeText(mContext, "You can use it after setting pop-up playback.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Both services list FastTube/ in the same order as RecordListFragment, so the
                    // position names the same file there.
                    boolean isAudio = mDataSet.get(getAdapterPosition()).getTitle().endsWith(".mp3");
                    Intent intent = new Intent(mContext, isAudio ? BackgroundViewService2.class : FloatingViewService2.class);
                    intent.putExtra("position", getAdapterPosition());
                    mContext.startService(intent);
                }
            });
        }
    }
}
