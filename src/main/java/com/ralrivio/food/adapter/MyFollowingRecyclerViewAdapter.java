/*
 * Fills a list with 100 placeholder rows that all use the left-side following layout. Each row
 * shows "Testing Left" followed by its position, for example "Testing Left7" at position 7. Every
 * row has view type 1, so one layout serves all rows, and the holder looks up only the text view.
 */
package com.ralrivio.food.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.util.Debug;

public class MyFollowingRecyclerViewAdapter
        extends RecyclerView.Adapter<MyFollowingRecyclerViewAdapter.MyFollowingRecyclerViewHolder>
        implements View.OnClickListener {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public MyFollowingRecyclerViewAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public MyFollowingRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Debug.log("onCreateViewHolder left");
        return new MyFollowingRecyclerViewHolder(mLayoutInflater.inflate(R.layout.item_my_following_list_left, parent, false), 1);
    }

    @Override
    public void onBindViewHolder(MyFollowingRecyclerViewHolder viewHolder, int position){
        // Logs every bind, so scrolling produces one log line per row shown.
        Debug.log("onBindViewHolder"+position);
        viewHolder.mTextView.setText("Testing Left"+position);
        viewHolder.mTextView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // This is a fixed count that is not tied to any data.
        return 100;
    }

    @Override
    public int getItemViewType(int position){
        Debug.log("getItemViewType"+position);
        return 1;
    }

    @Override
    public void onClick(View v) {

    }

    public static class MyFollowingRecyclerViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private TextView mTextView;

        /**
         * Stored from the constructor argument. initViews looks up the same text view whatever its
         * value.
         */
        int type = 1;

        MyFollowingRecyclerViewHolder(View view, int type){
            super(view);
            this.type = type;
            initViews(view);
        }

        private void initViews(View view) {
            mTextView = (TextView)view.findViewById(R.id.item_my_following_list_left_1_text_view);
        }
    }
}
