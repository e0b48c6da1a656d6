/*
 * Lists dishes as selectable rows and marks the currently selected food with a tick by comparing
 * ids. A tap stores the food as selected and reports it to the listener through
 * onFragmentDishSelect. It then sends an analytics event whose category depends on actionState.
 * updateDataSource replaces the whole list and redraws it.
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
import com.ralrivio.food.model.Food;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class DishRecyclerViewAdapter extends RecyclerView.Adapter<DishRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {
    private ArrayList<Food> list;

    private final LayoutInflater mLayoutInflater;
    private final Activity mContext;
    private OnFragmentInteractionListener mListener;
    private Food selectedFood;
    /**
     * Besides the analytics category, this value decides whether the adapter redraws itself after
     * a tap; only values other than 0 and 1 do.
     */
    private int actionState;


    public DishRecyclerViewAdapter(Activity context, Food currentFood, ArrayList<Food> dataSource, int state, OnFragmentInteractionListener listener) {
        mContext = context;
        list = dataSource;
        selectedFood = currentFood;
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
        Food food = list.get(position);
        holder.name.setText(food.getName(mContext));

        holder.mClickView.setTag(Integer.valueOf(position));
        holder.mClickView.setOnClickListener(this);

        // Matching is by id, so a different Food object with the same id still gets the tick. With
        // no selection, every tick is hidden.
        if (selectedFood != null && selectedFood.getId() == food.getId()) {
            holder.mTick.setVisibility(View.VISIBLE);
        } else {
            holder.mTick.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can exist before data arrives.
        return list == null ? 0 : list.size();
    }

    public void updateDataSource(ArrayList<Food> dataSource) {
        list = dataSource;
        // A full refresh, since the new list may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View itemView) {
        int position = (Integer) itemView.getTag();

        Food food = list.get(position);
        // Storing the selection here lets the next bind move the tick to the tapped row.
        selectedFood = food;
        mListener.onFragmentDishSelect(food);
        MyApplication app = (MyApplication) mContext.getApplication();
        Tracker mTracker = app.getDefaultTracker();
        // 1: editing a deck, 0: creating a deck, otherwise discovery
        if (actionState == 1) {
            // The event label is the food id as text; for example, id 7 becomes "7".
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Edit Deck")
                    .setAction("Select Dish Type")
                    .setLabel("" + food.getId())
                    .build());
        } else if (actionState == 0) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Create Deck")
                    .setAction("Select Dish Type")
                    .setLabel("" + food.getId())
                    .build());
        } else {
            // Only in this branch does the adapter redraw itself, so the tick moves to the tapped
            // dish at once.
            notifyDataSetChanged();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Discovery")
                    .setAction("Select Dish Type")
                    .setLabel("" + food.getId())
                    .build());
        }

    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected View mClickView;
        protected View mTick;
        protected TextView name;


        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mClickView = itemView.findViewById(R.id.location_click_view);
            mTick = itemView.findViewById(R.id.location_tick);
            name = (TextView) itemView.findViewById(R.id.location_name);
        }
    }
}
