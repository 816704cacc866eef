/*
 * Lists favourite videos, lets the user mark rows, and lets the user remove favourites. A row tap
 * flips the row's add-list flag between "Y" and "N" and rebinds; binding paints marked rows light
 * grey and the others black, so the background shows the current marking. The delete icon clears
 * the row's favour flag and deletes its favourite record from SQLite by video id, and with type 1
 * it also removes the row from the shared list. There is no lock flag, so taps always act.
 */
package com.selvetec.krtube.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.SqliteQuery;

import java.util.ArrayList;

public class FavorAdapter extends RecyclerView.Adapter<FavorAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<ManageData> mDataSet;
    /**
     * Only the value 1 changes behaviour: it makes a delete also remove the row from the list.
     */
    private int mType = 0;

    public FavorAdapter(Context context, ArrayList dataSet, int mType) {
        this.mContext = context;
        this.mDataSet = dataSet;
        this.mType = mType;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.favor_row_item, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        ManageData model = mDataSet.get(position);

        // All text fields are set on every bind so recycled holders do not show the previous row's
        // values.
        viewHolder.getTvTitle().setText(model.getTitle());
        viewHolder.getTvDate().setText(model.getDate());
        viewHolder.getTvHits().setText(model.getHits());
        viewHolder.getTvPlayTime().setText(model.getPlayTime());
        viewHolder.getTvAuthor().setText(model.getAuthor());

        Glide.with(mContext)
                .load(model.getThumbUrl())
                .into(viewHolder.getIvThumb());
        // Only an exact "Y" gets the light grey background; equals is called on the getter's
        // result, so the flag must be non-null at this point.
        if (model.getAddList().equals("Y")) {
            viewHolder.getllList().setBackgroundColor(Color.LTGRAY);
        } else {
            viewHolder.getllList().setBackgroundColor(Color.BLACK);
        }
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
        private final TextView tvPlayTime;
        private final TextView tvAuthor;
        private final LinearLayout llList;
        private final ImageView ivDelete;

        public ViewHolder(View view) {
            super(view);
            // Define click listener for the ViewHolder's View

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comparison starts from the constant, so a null flag counts as unmarked
                    // and becomes "Y"; repeated taps cycle "N" to "Y" to "N".
                    if ("Y".equals(mDataSet.get(getAdapterPosition()).getAddList())) {
                        mDataSet.get(getAdapterPosition()).setAddList("N");
                    } else {
                        mDataSet.get(getAdapterPosition()).setAddList("Y");
                    }
                    // Rebinds every row so the background colour follows the changed flag.
                    notifyDataSetChanged();
                }
            });

            tvTitle = view.findViewById(R.id.title);
            tvDate = view.findViewById(R.id.date);
            ivThumb = view.findViewById(R.id.thumb);
            tvHits = view.findViewById(R.id.tvHits);
            tvPlayTime = view.findViewById(R.id.tvPlayTime);
            tvAuthor = view.findViewById(R.id.tvAuthor);
            llList = view.findViewById(R.id.ll_list);
            ivDelete = view.findViewById(R.id.ivDelete);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new SqliteQuery on the named database file is created for each delete tap.
                    SqliteQuery sqliteQuery = new SqliteQuery(mContext, "ganseok5st.db");
                    // The in-memory flag is cleared alongside the database delete, so the list
                    // matches the stored favourites.
                    mDataSet.get(getAdapterPosition()).setFavor("N");
                    sqliteQuery.favorDelete(mDataSet.get(getAdapterPosition()).getVideoId());
                    // With any other type the row stays in the list and only its favour flag
                    // changes; no rebind is requested on that path.
                    if (mType == 1) {
                        // The position is read before the list shrinks, then a full rebind moves
                        // later rows up. For example, deleting position 2 of 5 leaves 4 rows, with
                        // the old rows 3 and 4 now at 2 and 3.
                        mDataSet.remove(getAdapterPosition());
                        notifyDataSetChanged();
                    }
                }
            });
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

        public TextView getTvPlayTime() {
            return tvPlayTime;
        }

        public TextView getTvAuthor() {
            return tvAuthor;
        }

        public LinearLayout getllList() {
            return llList;
        }
    }
}
