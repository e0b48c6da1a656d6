/*
 * Lists restaurant search results, each with a name, an address and a cropped thumbnail. The
 * adapter keeps its own copy of the results, which updateDataSource replaces. A tap opens the
 * restaurant's detail fragment through AppFlowController. It then records the restaurant in the
 * locally stored recent-restaurant list.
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
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchRestaurantRecyclerViewAdapter extends RecyclerView.Adapter<SearchRestaurantRecyclerViewAdapter.CustomViewHolder>
        implements View.OnClickListener{
    private final Context mContext;
    private ArrayList<Restaurant> restArrayList;
    private final LayoutInflater mLayoutInflater;

    public SearchRestaurantRecyclerViewAdapter(Context context, ArrayList<Restaurant> dataSource) {
        mContext = context;
        // A null source stays null, and getItemCount reports 0 for it. Any other list is copied,
        // so later changes the caller makes to it don't show here.
        restArrayList = dataSource == null ? null : new ArrayList<>(dataSource);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_search_rest_search_cell, parent, false));
        return customViewHolder;
    }


    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Restaurant rest = restArrayList.get(position);
        // The spanned name is preferred whenever the restaurant carries one, so its styling shows.
        // Otherwise the plain name for the current context is shown.
        if (rest.spannedName != null)
            holder.restName.setText(rest.spannedName);
        else
            holder.restName.setText(rest.getName(mContext));

        holder.restAddr.setText(rest.getAddress(mContext));

        // Thumbnails load only for a non-empty URL, cropped to 200 by 200. Without one, a recycled
        // row drops the picture of the restaurant it showed before, and any load still under way.
        if (rest.photoUrl != null && !rest.photoUrl.equals(""))
            Picasso.with(mContext).load(rest.photoUrl).resize(200,200).centerCrop()
                    .into(holder.imageView);
        else
            Picasso.with(mContext).load((String) null).into(holder.imageView);

        // The tag is the position in restArrayList at bind time; onClick reads it back to find the
        // restaurant.
        holder.view.setTag(position);
        holder.view.setOnClickListener(this);
    }


    @Override
    public int getItemCount() {
        return (null == restArrayList ? 0 : restArrayList.size());
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder{
        protected View view;
        protected TextView restName;
        protected TextView restAddr;
        protected ImageView imageView;

        public CustomViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.restName = (TextView) itemView.findViewById(R.id.restName);
            this.restAddr = (TextView) itemView.findViewById(R.id.restAddr);
            this.imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * The list is copied, so a search refilling the caller's list on another thread can't change
     * it under the view, and the view is redrawn at once.
     */
    public void updateDataSource(ArrayList<Restaurant> dataSource) {
        restArrayList = new ArrayList<>(dataSource);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        // every cell in this recycler view is a restaurant
        final Restaurant selectedRestaurant = restArrayList.get(position);
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                RestaurantDetailFragment.fromRestaurant(selectedRestaurant));
        // The recent list is updated after navigation has been requested, with the same restaurant
        // object that was passed to the detail fragment.
        LocalDataCenter.getInstance(mContext).getRecentRestaurantList().addRestaurant(selectedRestaurant);
    }

}
