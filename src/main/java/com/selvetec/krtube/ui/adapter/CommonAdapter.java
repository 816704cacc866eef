/*
 * Lists video rows with a title, date, hits, play time, author, thumbnail and a favourite star; a
 * row tap opens the player and a star tap toggles the favourite. The layout manager creates
 * holders from main_row_item and binds each position from the shared list, choosing the star icon
 * from the row's favour flag. A row tap with type 0 starts ExoPlayerActivity with the tapped
 * position and the whole list. A star tap flips the flag in memory, copies the change into the
 * SQLite favourites store through SqliteQuery, then rebinds every row so the icon follows the new
 * flag. Both taps are ignored while setLock(true) is in effect.
 */
package com.selvetec.krtube.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.SqliteQuery;
import com.selvetec.krtube.ui.ExoPlayerActivity;

import java.util.ArrayList;

public class CommonAdapter extends RecyclerView.Adapter<CommonAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<ManageData> mDataSet;
    /**
     * Only 0 has meaning here: it lets row taps open the player.
     */
    private int mType = 0;
    /**
     * Checked at the start of both the row and the star listener, so one flag turns off both
     * actions.
     */
    private boolean isLock = false;

    public CommonAdapter(Context context, ArrayList dataSet, int mType) {
        this.mContext = context;
        this.mDataSet = dataSet;
        this.mType = mType;
    }

    public void setLock(boolean isLock) {
        this.isLock = isLock;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.main_row_item, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        ManageData model = mDataSet.get(position);

        // Every field is set on each bind, because recycled holders still show the previous row's
        // values until they are overwritten.
        viewHolder.getTvTitle().setText(model.getTitle());
        viewHolder.getTvDate().setText(model.getDate());
        viewHolder.getTvHits().setText(model.getHits());
        viewHolder.getTvPlayTime().setText(model.getPlayTime());
        viewHolder.getTvAuthor().setText(model.getAuthor());

        Glide.with(mContext)
                .load(model.getThumbUrl())
                .into(viewHolder.getIvThumb());
        // Only the exact string "Y" counts as favoured, and any other value such as "N" shows the
        // off icon; the flag must be non-null because equals is called on the getter's result.
        if (model.getFavor().equals("Y")) {
            viewHolder.getIvFavor().setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.favo_on));
        } else {
            viewHolder.getIvFavor().setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.favo));
        }
        // The add-to-list icon in this layout is hidden for every row of this adapter.
        viewHolder.getIvAddList().setVisibility(View.GONE);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        private final TextView tvDate;
        private final ImageView ivThumb;
        private final ImageView ivFavor;
        private final TextView tvHits;
        private final TextView tvPlayTime;
        private final TextView tvAuthor;
        private final ImageView ivAddList;

        public ViewHolder(View view) {
            super(view);
            // Define click listener for the ViewHolder's View

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLock) return;
                    // Only type 0 opens the player; with any other type a row tap does nothing.
                    if (mType == 0) {
                        Intent intent = new Intent(mContext, ExoPlayerActivity.class);
                        intent.putExtra("position", getAdapterPosition());
                        // The full list is sent with the tapped index, so the player gets every
                        // row and not only the selected one.
                        intent.putExtra("list", mDataSet);
                        mContext.startActivity(intent);
                    }
                }
            });

            tvTitle = view.findViewById(R.id.title);
            tvDate = view.findViewById(R.id.date);
            ivThumb = view.findViewById(R.id.thumb);
            tvHits = view.findViewById(R.id.tvHits);
            tvPlayTime = view.findViewById(R.id.tvPlayTime);
            tvAuthor = view.findViewById(R.id.tvAuthor);
            ivFavor = view.findViewById(R.id.ivFavor);
            ivFavor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLock) return;
                    // A new SqliteQuery on the named database file is created for each star tap.
                    SqliteQuery sqliteQuery = new SqliteQuery(mContext, "ganseok5st.db");
                    // Toggle: a "Y" row becomes "N" and its record is deleted by video id; any
                    // other value becomes "Y", and a record is inserted from the row's seven
                    // display fields.
                    if (mDataSet.get(getAdapterPosition()).getFavor().equals("Y")) {
                        mDataSet.get(getAdapterPosition()).setFavor("N");
                        sqliteQuery.favorDelete(mDataSet.get(getAdapterPosition()).getVideoId());
                    } else {
                        mDataSet.get(getAdapterPosition()).setFavor("Y");
                        sqliteQuery.favorInsert(
                                mDataSet.get(getAdapterPosition()).getVideoId(),
                                mDataSet.get(getAdapterPosition()).getThumbUrl(),
                                mDataSet.get(getAdapterPosition()).getTitle(),
                                mDataSet.get(getAdapterPosition()).getDate(),
                                mDataSet.get(getAdapterPosition()).getHits(),
                                mDataSet.get(getAdapterPosition()).getPlayTime(),
                                mDataSet.get(getAdapterPosition()).getAuthor()
                        );
                        // The toast appears only when a favourite is added, not when one is
                        // removed.
                        Toast.makeText(mContext, "Stored in a library.", Toast.LENGTH_SHORT).show();
                    }
                    // Rebinding all rows makes onBindViewHolder redraw the star from the updated
                    // flag; without it the icon would keep its old state until the row is rebound
                    // by scrolling.
                    notifyDataSetChanged();
                }
            });
            // Looked up so that bind can hide it.
            ivAddList = view.findViewById(R.id.ivAddList);
        }

        public TextView getTvTitle() {
            return tvTitle;
        }

        public TextView getTvDate() {
            return tvDate;
        }

        public ImageView getIvThumb() {
            return ivThumb;
        }

        public ImageView getIvFavor() {
            return ivFavor;
        }

        public TextView getTvHits() {
            return tvHits;
        }

        public TextView getTvPlayTime() {
            return tvPlayTime;
        }

        public ImageView getIvAddList() {
            return ivAddList;
        }

        public TextView getTvAuthor() {
            return tvAuthor;
        }
    }
}
