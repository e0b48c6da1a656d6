/*
 * Drives a home feed list of 20 rows. Row 0 is a search bar, and each later row is a food card
 * filled from three parallel resource arrays of images, titles and addresses. getItemViewType
 * picks a layout code, onCreateViewHolder inflates the matching layout, the holder looks up only
 * the views that layout contains, and onBindViewHolder fills them by position. Taps on the search
 * bar reach onClick, which hands the search fragment to the app's flow controller.
 */
package com.ralrivio.food.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.fragment.SearchRestSearchFragment;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;

public class HomeRecyclerViewAdapter
        extends RecyclerView.Adapter<HomeRecyclerViewAdapter.HomeRecyclerViewHolder>
        implements View.OnClickListener {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Loaded once in the constructor from resource arrays. Positions are mapped into them modulo
     * 8, so each array must hold at least eight entries.
     */
    private TypedArray      imagesResources;
    private String[]        titles;
    private String[]        addresses;

    public HomeRecyclerViewAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        imagesResources = mContext.getResources().obtainTypedArray(R.array.home_feed_dummy_image);
        titles          = mContext.getResources().getStringArray(R.array.home_feed_dummy_title);
        addresses       = mContext.getResources().getStringArray(R.array.home_feed_dummy_address);
    }

    @Override
    public HomeRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        HomeRecyclerViewHolder viewHolder;
        // The view type code also becomes the holder's type, which decides which views initViews
        // looks up. A holder built for one code leaves the other layout's view fields null.
        if (viewType == 1) {
            Debug.log("onCreateViewHolder full");
            viewHolder = new HomeRecyclerViewHolder(mLayoutInflater.inflate(R.layout.item_home_list, parent, false), 1);
        } else if(viewType == 2){
            Debug.log("onCreateViewHolder search");
            viewHolder = new HomeRecyclerViewHolder(mLayoutInflater.inflate(R.layout.item_home_top_search, parent, false), 2);
        } else{
            Debug.log("onCreateViewHolder other");
            viewHolder = new HomeRecyclerViewHolder(mLayoutInflater.inflate(R.layout.item_my_following_list_right, parent, false), 2);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(HomeRecyclerViewHolder viewHolder, int position){

        // Position 0 always gets the search layout (type 2). Its holder only has mTitle and
        // mSearchBg, so only those are touched here.
        if(position == 0){
            viewHolder.mTitle.setOnClickListener(this);
            viewHolder.mSearchBg.setOnClickListener(this);
        }
        else {
            // Rows cycle through the first eight dummy entries: position 9 uses index 1, and
            // position 16 uses index 0. An entry that is not a resource yields the default -1.
            int resId = imagesResources.getResourceId(position % 8, -1);
            viewHolder.mImageView.setImageResource(resId);

            viewHolder.mTitle.setText(titles[position % 8]);

            viewHolder.mAddress.setText(addresses[position % 8]);

            viewHolder.mAddButton.setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        // This is a fixed count of one search row plus 19 feed rows, and it does not depend on the
        // array lengths.
        return 20;
    }

    @Override
    public int getItemViewType(int position){
        return position == 0 ? 2 : 1;
    }
    @Override
    public void onClick(View v) {
        // Both the search text and its background open the same search fragment; any other clicked
        // id is ignored here.
        if(v.getId() == R.id.search_bar_home || v.getId() == R.id.search_bar_home_bg) {
            AppFlowController.getInstance()
                    .nextFragmentRegardlessOfBackStack(SearchRestSearchFragment.newInstance(true));
        }
    }

    public static class HomeRecyclerViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private TextView  mTitle;
        private TextView  mAddress;
        private Button    mAddButton;
        private View      mSearchBg;

        /**
         * Set from the view type passed by onCreateViewHolder. A value of 1 selects the food card
         * views and 2 selects the search bar views.
         */
        int type = 1;

        HomeRecyclerViewHolder(View view, int type){
            super(view);
            this.type = type;
            initViews(view);
        }

        private void initViews(View view) {
            if(type == 1){
                mImageView = (ImageView) view.findViewById(R.id.image_view_food_item_home);
                mTitle = (TextView) view.findViewById(R.id.title_food_item_home);
                mAddress = (TextView) view.findViewById(R.id.address_food_item_home);
                mAddButton = (Button) view.findViewById(R.id.button_add_food_item_home);
            }
            else if(type == 2){
                mTitle = (TextView) view.findViewById(R.id.search_bar_home);
                mSearchBg = view.findViewById(R.id.search_bar_home_bg);
            }
        }
    }
}
