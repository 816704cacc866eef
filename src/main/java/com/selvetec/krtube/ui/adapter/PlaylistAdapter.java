/*
 * Shows rows as cards with a title, author, hit count and thumbnail, and opens a channel or
 * playlist screen when a row is tapped. The layout manager creates holders from playlist_row_item,
 * binds each position from the shared list, and uses the list size as the item count. The type set
 * at construction selects the target: 1 opens ParsingChannelActivity, 2 opens
 * ParsingPlaylistActivity, and other values leave taps with no effect. The click listener reads
 * the lock flag on each tap, so setLock applies immediately.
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

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Held by reference, not copied, so the caller's later edits show up after a notify call.
     */
    private ArrayList<ManageData> mDataSet;
    /**
     * Tap routing: 1 for the channel screen, 2 for the playlist screen, and anything else does
     * nothing.
     */
    private int mType = 0;
    /**
     * While true, row taps return before any navigation; it is read on each click.
     */
    private boolean isLock = false;

    public PlaylistAdapter(Context context, ArrayList dataSet, int Type) {
        this.mContext = context;
        this.mDataSet = dataSet;
        this.mType = Type;
    }

    public void setLock(boolean isLock) {
        this.isLock = isLock;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.playlist_row_item, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        ManageData model = mDataSet.get(position);

        viewHolder.getTvTitle().setText(model.getTitle());
        // The view kept as tvDate shows the author here, not a date.
        viewHolder.getTvDate().setText(model.getAuthor());
        viewHolder.getTvHits().setText(model.getHits());

        // Glide loads asynchronously, and a new request into the same view replaces any earlier
        // one, so recycled rows get their own thumbnail.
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
                        // The row's getVideoId value is sent under the "channel" key with its
                        // title, for both targets.
                        intent.putExtra("channel", mDataSet.get(getAdapterPosition()).getVideoId());
                        intent.putExtra("title", mDataSet.get(getAdapterPosition()).getTitle());
                        mContext.startActivity(intent);
                    } else if (mType == 2) {
                        Intent intent = new Intent(mContext, ParsingPlaylistActivity.class);
                        intent.putExtra("channel", mDataSet.get(getAdapterPosition()).getVideoId());
                        intent.putExtra("title", mDataSet.get(getAdapterPosition()).getTitle());
                        mContext.startActivity(intent);
                    }
                }
            });

            // The views are found once per holder and reused on every bind.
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
