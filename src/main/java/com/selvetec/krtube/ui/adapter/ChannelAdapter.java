/*
 * Shows a list of ManageData rows as cards with a title, date, hit count and thumbnail, and opens
 * a follow-up screen when a row is tapped. The layout manager creates holders from
 * channel_row_item, calls onBindViewHolder for each visible position, and getItemCount limits
 * positions to the list size. The type fixed at construction decides where a tap goes: 1 opens
 * ParsingChannelActivity, 2 opens ParsingPlaylistActivity, and any other value does nothing. The
 * listener reads the lock flag on every click, so setLock takes effect at once.
 */
package com.selvetec.krtube.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.ui.ParsingChannelActivity;
import com.selvetec.krtube.ui.ParsingPlaylistActivity;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The caller's list is kept by reference, not copied, so changes the caller makes to it appear
     * here after a notify call.
     */
    private ArrayList<ManageData> mDataSet;
    /**
     * Picks the tap target: 1 is the channel screen, 2 is the playlist screen, and other values
     * leave rows inert.
     */
    private int mType = 0;
    /**
     * While true, row taps return early; the flag is read at click time, so toggling it needs no
     * rebind.
     */
    private boolean isLock = false;

    public ChannelAdapter(Context context, ArrayList dataSet, int mType) {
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
                .inflate(R.layout.channel_row_item, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        ManageData model = mDataSet.get(position);

        viewHolder.getTvTitle().setText(model.getTitle());
        viewHolder.getTvDate().setText(model.getDate());
        viewHolder.getTvHits().setText(model.getHits());

        // Glide loads the thumbnail asynchronously into the recycled ImageView, and a new request
        // on the same view replaces the earlier one, so a reused holder does not keep the previous
        // row's image.
        Glide.with(mContext)
                .load(model.getThumbUrl())
                .into(viewHolder.getIvThumb());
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
        private final TextView tvHits;

        public ViewHolder(View view) {
            super(view);
            // Define click listener for the ViewHolder's View

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLock) return;
                    if (mType == 1) {
                        Intent intent = new Intent(mContext, ParsingChannelActivity.class);
                        // The row's getVideoId value goes under the "channel" key, and the title
                        // goes with it; both read the row at the current adapter position.
                        intent.putExtra("channel", mDataSet.get(getAdapterPosition()).getVideoId());
                        intent.putExtra("title", mDataSet.get(getAdapterPosition()).getTitle());
                        mContext.startActivity(intent);
                    } else if (mType == 2) {
                        // Same extras as the channel branch; only the target activity differs.
                        Intent intent = new Intent(mContext, ParsingPlaylistActivity.class);
                        intent.putExtra("channel", mDataSet.get(getAdapterPosition()).getVideoId());
                        intent.putExtra("title", mDataSet.get(getAdapterPosition()).getTitle());
                        mContext.startActivity(intent);
                    }
                }
            });

            // The ids are looked up once here and kept in final fields, so binding avoids repeated
            // view searches.
            tvTitle = view.findViewById(R.id.title);
            tvDate = view.findViewById(R.id.tvDate);
            ivThumb = view.findViewById(R.id.thumb);
            tvHits = view.findViewById(R.id.tvHits);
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

        public TextView getTvHits() {
            return tvHits;
        }
    }
}
