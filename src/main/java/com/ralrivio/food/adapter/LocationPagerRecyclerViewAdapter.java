/*
 * Lists locations as rows, with a tick beside the current one. On a tap it makes the tapped
 * location current, tells the hosting fragment and logs an analytics event. The caller supplies
 * the list and the initially current location; updateDataSource swaps the list later.
 * currentLocation is public, so callers can read or set the selection directly. Each row's click
 * view is tagged with its position so onClick can find the tapped location.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Location;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class LocationPagerRecyclerViewAdapter extends RecyclerView.Adapter<LocationPagerRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {
    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;
    private ArrayList<Location> list;
    private int actionState;
    /**
     * Compared by id, not by reference, when deciding which row shows the tick. A null value means
     * no row is ticked.
     */
    public  Location currentLocation;
    private OnFragmentInteractionListener mListener;

    public LocationPagerRecyclerViewAdapter(Activity context, ArrayList<Location> dataSource, Location location, int state, OnFragmentInteractionListener listener) {
        mContext = context;
        list = dataSource;
        currentLocation = location;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        actionState = state;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_location_pager, parent, false));
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Location location = list.get(position);
        holder.name.setText(location.getName(mContext));
        holder.mClickView.setTag(position);
        holder.mClickView.setOnClickListener(this);

        if (currentLocation != null && currentLocation.getId() == location.getId()) {
            holder.mTick.setVisibility(View.VISIBLE);
        } else {
            holder.mTick.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null data source is treated as an empty list.
        return list == null ? 0 : list.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected View mClickView;
        protected TextView name;
        protected View mTick;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mClickView = itemView.findViewById(R.id.location_click_view);
            mTick = itemView.findViewById(R.id.location_tick);
            name = (TextView) itemView.findViewById(R.id.location_name);
        }
    }

    public void updateDataSource(ArrayList<Location> dataSource) {
        // Stores the caller's list reference itself, so later changes the caller makes to that
        // list appear after the next refresh.
        list = dataSource;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The tag set in onBindViewHolder is the row's position in list at its last bind.
        int position = (int) (v.getTag());
        Location location = list.get(position);
        currentLocation = location;
        // The listener is called without a null check, so this adapter needs a non-null listener
        // whenever rows can be tapped.
        mListener.onFragmentLocationSelect(location);

        Tracker mTracker = ((MyApplication) mContext.getApplication()).getDefaultTracker();
        // 1: editing a deck, 0: creating a deck, otherwise discovery
        if(actionState == 1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Edit Deck")
                    .setAction("Select Location")
                    .setLabel("" + location.getId())
                    .build());
        }else if(actionState == 0){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Create Deck")
                    .setAction("Select Location")
                    .setLabel("" + location.getId())
                    .build());
        }else {
            // Only the discovery state redraws the rows here, which moves the tick to the new
            // current location. In the edit and create states, the tick moves on the next rebind.
            notifyDataSetChanged();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Discovery")
                    .setAction("Select Location")
                    .setLabel("" + currentLocation.getId())
                    .build());
        }
    }
}
