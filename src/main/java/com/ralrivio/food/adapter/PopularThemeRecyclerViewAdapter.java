/*
 * Shows themes in popularity order as a grid of square cover images with a tick on the selected
 * theme. Taps and filtering share state. A tap stores the theme's id, redraws, passes the theme to
 * the fragment listener and sends an analytics event whose category depends on the state given to
 * the constructor. updateDataSource narrows the shown list by a search key against the full list
 * kept from construction. It then reports to a callback whether anything is left.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFilterListener;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Theme;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.DimensionHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PopularThemeRecyclerViewAdapter extends
        RecyclerView.Adapter<PopularThemeRecyclerViewAdapter.CustomViewHolder>
                implements View.OnClickListener {
    private final Activity mContext;
    private ArrayList<Theme> mThemes;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    private ArrayList<Theme> mTotalThemes;
    /**
     * Computed once in the constructor and placed into every cover URL between "/square/" and
     * ".jpg".
     */
    private int imageIndex;
    /**
     * Chooses the analytics category onClick reports: 1 gives "Edit Deck", 0 gives "Create Deck"
     * and any other value gives "Discovery".
     */
    private int actionState;
    /**
     * Holds a theme id rather than a position, so the tick stays on the same theme when filtering
     * reorders or shortens the list; it is -1 until updateSelectedId or a tap sets it.
     */
    private int selectedId = -1;

    public PopularThemeRecyclerViewAdapter(Activity context, OnFragmentInteractionListener listener, int state) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        mThemes = LocalDataCenter.getInstance(mContext).getThemeList()
                .getThemesByPopOrder();
        mTotalThemes = LocalDataCenter.getInstance(mContext).getThemeList()
                .getThemesByPopOrder();
        imageIndex = DimensionHelper.getServerImageIndex(mContext);
        actionState = state;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_small_square_theme, parent, false));
        return customViewHolder;
    }


    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Theme theme = mThemes.get(position);
        holder.name.setText(theme.getName(mContext));

        // For example, a theme with id 12 and an imageIndex of 2 gives root URL + THEME_PIC_PATH +
        // "12/square/2.jpg".
        String themeUrl =  ApiCenter.getInstance().getRootURL() + ApiCenter.THEME_PIC_PATH
                + theme.getId() + "/square/" + imageIndex + ".jpg";
        Picasso.with(mContext).load(themeUrl).placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                .error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.imageView);

        // Both branches set the visibility, so a recycled cell never keeps the tick of the theme
        // it showed before.
        if (theme.getId() == selectedId)
            holder.tickView.setVisibility(View.VISIBLE);
        else
            holder.tickView.setVisibility(View.GONE);

        // The tag is the position in mThemes at bind time; onClick reads it back to index that
        // same filtered list.
        holder.mView.setTag(position);
        holder.mView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mThemes.size();
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        Theme selectedTheme = mThemes.get(position);
        // The selection is stored and redrawn before the listener hears of it.
        updateSelectedId(selectedTheme.getId());

        if (mListener != null)
            mListener.onFragmentThemeSelect(selectedTheme);

        Tracker mTracker = ((MyApplication)mContext.getApplication()).getDefaultTracker();
        if (actionState == 1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Edit Deck")
                    .setAction("Select Theme")
                    .setLabel("" +  selectedTheme.getId())
                    .build());
        } else if (actionState == 0) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Create Deck")
                    .setAction("Select Theme")
                    .setLabel("" +  selectedTheme.getId())
                    .build());
        } else {
            // Only this branch redraws again, on top of the redraw that updateSelectedId already
            // did.
            notifyDataSetChanged();

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Discovery")
                    .setAction("Select Theme")
                    .setLabel("" +  selectedTheme.getId())
                    .build());
        }
    }

    /**
     * Every cell is redrawn, because any of them may gain or lose the tick.
     */
    public void updateSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected TextView name;
        protected ImageView imageView;
        protected ImageView tickView;

        public CustomViewHolder(View itemView) {
            super(itemView);
            this.mView = itemView;
            this.name = (TextView) itemView.findViewById(R.id.item_small_square_theme_name);
            this.imageView = (ImageView) itemView.findViewById(R.id.item_small_square_theme_image_view);
            this.tickView = (ImageView) itemView.findViewById(R.id.item_small_square_theme_selected_icon);
        }
    }

    /**
     * Matches are case-insensitive substrings of the English, Zh or Sc name; for example, the key
     * "sea" keeps a theme named "Seafood". The callback must not be null. It gets false only when
     * a non-empty key matched nothing.
     */
    public void updateDataSource(String filterKey, OnFilterListener callback) {
        if (filterKey == null || filterKey.equals("")) {
            // A fresh copy is used, so a later filter's clear() and refill act on this copy and
            // the full list stays intact.
            mThemes = new ArrayList<>(mTotalThemes);
            callback.onAdapterFilter(true);
        } else {
            mThemes.clear();
            for (Theme theme : mTotalThemes) {
                if (theme.getNameEn().toLowerCase().contains(filterKey.toLowerCase())
                        || theme.getNameZh().toLowerCase().contains(filterKey.toLowerCase())
                        || theme.getNameSc().toLowerCase().contains(filterKey.toLowerCase())) {
                    mThemes.add(theme);
                }
            }

            if (mThemes.isEmpty())
                callback.onAdapterFilter(false);
            else
                callback.onAdapterFilter(true);
        }
        notifyDataSetChanged();
    }
}
