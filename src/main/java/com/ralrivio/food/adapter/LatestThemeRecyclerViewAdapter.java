/*
 * Shows themes as rectangular cards with a server image and a tick on the selected one, and
 * reports taps to the hosting fragment and to analytics. The constructor loads the themes ordered
 * by update from the local data center into both the displayed list and the full list.
 * updateDataSource narrows the displayed list by a search key, and updateSelectedId moves the
 * tick. onBindViewHolder tags each card with its position, so onClick can map a tap back to a
 * theme, select it, notify the listener and log an event whose category depends on the state given
 * at construction.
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

public class LatestThemeRecyclerViewAdapter extends RecyclerView.Adapter<LatestThemeRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {
    /**
     * Id of the theme that shows the tick. It stays -1 until a theme is selected, so no card is
     * ticked unless a theme has that id.
     */
    private int selectedId = -1;
    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    /**
     * mThemes is what the list shows and may be filtered. mTotalThemes is the source that every
     * filter pass reads from.
     */
    private ArrayList<Theme> mThemes;
    private ArrayList<Theme> mTotalThemes;

    private int imageIndex;
    private int actionState;

    public LatestThemeRecyclerViewAdapter(Activity context, OnFragmentInteractionListener listener, int state) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        mThemes =
                LocalDataCenter.getInstance(mContext)
                .getThemeList().getThemesByUpdate();
        mTotalThemes =
                LocalDataCenter.getInstance(mContext)
                        .getThemeList().getThemesByUpdate();
        // Server image index for this device, used as the file name of each theme picture.
        imageIndex = DimensionHelper.getServerImageIndex(mContext);
        actionState = state;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_retangular_theme, parent, false));
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Theme theme = mThemes.get(position);
        holder.name.setText(theme.getName(mContext));
        // For theme id 12 and image index 2, this builds the root URL, then THEME_PIC_PATH, then
        // "12/land/2.jpg". The placeholder shows while loading and stays if the load fails.
        String themeUrl = ApiCenter.getInstance().getRootURL() + ApiCenter.THEME_PIC_PATH +
                theme.getId() + "/land/" + imageIndex + ".jpg";
        Picasso.with(mContext)
                .load(themeUrl)
                .placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                .error(R.drawable.bg_placeholder_deck_cover_photo)
                .into(holder.imageView);
        if (theme.getId() == selectedId) {
            holder.tickView.setVisibility(View.VISIBLE);
        } else {
            holder.tickView.setVisibility(View.GONE);
        }

        // The tag holds the adapter position at bind time and onClick reads it back. It must be
        // reset on every bind because holders are reused for other positions.
        holder.mView.setTag(position);
        holder.mView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mThemes.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected TextView name;
        protected ImageView imageView;
        protected ImageView tickView;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            name = (TextView) itemView.findViewById(R.id.item_rectangular_theme_name);
            imageView = (ImageView) itemView.findViewById(R.id.item_rectangular_theme_image_view);
            tickView = (ImageView) itemView.findViewById(R.id.item_rectangular_theme_name_selected_icon);
        }
    }

    @Override
    public void onClick(View v) {
        // The position refers to mThemes as it was at the last bind. The list only changes
        // together with notifyDataSetChanged, which rebinds and retags the cards.
        int position = (int) (v.getTag());
        Theme selectedTheme = mThemes.get(position);
        // The tick is updated and redrawn before the listener is told. mListener may be null, in
        // which case only the tick and the analytics event happen.
        updateSelectedId(selectedTheme.getId());
        if (mListener != null) {
            mListener.onFragmentThemeSelect(selectedTheme);
        }

        // The tracker comes from the application object, so the activity's application must be a
        // MyApplication.
        Tracker mTracker = ((MyApplication) mContext.getApplication()).getDefaultTracker();
        // 1: editing a deck, 0: creating a deck, otherwise discovery
        if(actionState == 1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Edit Deck")
                    .setAction("Select Theme")
                    .setLabel("" + selectedTheme.getId())
                    .build());
        }else if(actionState == 0){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Create Deck")
                    .setAction("Select Theme")
                    .setLabel("" + selectedTheme.getId())
                    .build());
        }else {
            notifyDataSetChanged();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Discovery")
                    .setAction("Select Theme")
                    .setLabel("" + selectedTheme.getId())
                    .build());
        }
    }

    public void updateSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    /**
     * A null or empty key restores a copy of the full list. Otherwise the displayed list is
     * rebuilt from themes whose getNameEn, getNameZh or getNameSc value contains the key, ignoring
     * case, so key "SEA" matches a name "Seafood". The callback must not be null, and it gets
     * false only when a non-empty key matched nothing.
     */
    public void updateDataSource (String filterKey, OnFilterListener callback){
        if(filterKey == null || filterKey.equals("")){
            mThemes = new ArrayList<Theme>(mTotalThemes);
            callback.onAdapterFilter(true);
        }
        else {
            mThemes.clear();

            for(Theme theme: mTotalThemes){
                if (theme.getNameEn().toLowerCase().contains(filterKey.toLowerCase()) ||
                        theme.getNameZh().toLowerCase().contains(filterKey.toLowerCase()) ||
                        theme.getNameSc().toLowerCase().contains(filterKey.toLowerCase())){
                    mThemes.add(theme);
                }
            }

            if(mThemes.isEmpty()){
                callback.onAdapterFilter(false);
            } else {
                callback.onAdapterFilter(true);
            }
        }
        // Runs on every path so that the cards and ticks redraw after any change.
        notifyDataSetChanged();
    }
}
