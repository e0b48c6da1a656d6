/*
 * Shows a grid of themes, sorted alphabetically from the local store, each with a square server
 * image and a tick on the selected theme. A tap marks that theme as selected, redraws the ticks,
 * tells the listener, and sends an analytics event whose category depends on the state passed in
 * at construction. updateDataSource narrows the shown list to themes whose English, Zh or Sc name
 * contains a filter key in any case, and rebuilds it from the unfiltered list.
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

public class AllThemesRecyclerViewAdapter extends RecyclerView.Adapter<AllThemesRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {

    private final Activity mContext;
    /**
     * mThemes is what the grid shows and may be filtered. mTotalThemes is the full list that each
     * filter pass is rebuilt from.
     */
    private ArrayList<Theme> mThemes;
    private ArrayList<Theme> mTotalThemes;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    private Theme currentTheme;
    /**
     * Starts at -1, so no tick is drawn until a click or updateSelectedId sets a theme id.
     */
    private int selectedId = -1;
    private int imageIndex;
    /**
     * 1 tags events as "Edit Deck", 0 as "Create Deck", and any other value as "Discovery". Only
     * the last case refreshes the grid a second time on click.
     */
    private int actionState;

    public AllThemesRecyclerViewAdapter(Activity context, final Theme theme, final OnFragmentInteractionListener listener, int state) {
        mContext = context;
        actionState = state;
        mLayoutInflater = LayoutInflater.from(context);
        currentTheme = theme;
        mListener = listener;
        mThemes = LocalDataCenter.getInstance(mContext).getThemeList().getThemesByAlphabet(mContext);
        mTotalThemes = LocalDataCenter.getInstance(mContext).getThemeList().getThemesByAlphabet(mContext);
        imageIndex = DimensionHelper.getServerImageIndex(mContext);
    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_square_theme, parent, false);
        CustomViewHolder customViewHolder = new CustomViewHolder(view);
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        final Theme theme = mThemes.get(position);
        holder.name.setText(theme.getName(mContext));
        // For example, theme id 12 with image index 2 gives root + THEME_PIC_PATH +
        // "12/square/2.jpg".
        String themeUrl = ApiCenter.getInstance().getRootURL() + ApiCenter.THEME_PIC_PATH + theme.getId() + "/square/" + imageIndex + ".jpg";
        Picasso.with(mContext).load(themeUrl).placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                .error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.imageView);

        // Both branches set the tick because recycled holders keep the visibility from their last
        // bind.
        if (theme.getId() == selectedId) {
            holder.tickView.setVisibility(View.VISIBLE);
        } else {
            holder.tickView.setVisibility(View.GONE);
        }
        // The tag is a position in mThemes as it stood at bind time; after filtering, it refers to
        // the filtered list.
        holder.mView.setTag(position);
        holder.mView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mThemes.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder  {
        protected View mView;
        protected TextView name;
        protected ImageView imageView;
        protected ImageView tickView;


        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            name = (TextView) itemView.findViewById(R.id.item_square_theme_name);
            imageView = (ImageView) itemView.findViewById(R.id.item_square_theme_image_view);
            tickView = (ImageView) itemView.findViewById(R.id.item_square_theme_selected_icon);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        Theme selectedTheme = mThemes.get(position);
        // currentTheme is set before the analytics event so that the label carries the newly
        // chosen id.
        updateSelectedId(selectedTheme.getId());
        currentTheme = selectedTheme;
        if (mListener != null) {
            mListener.onFragmentThemeSelect(selectedTheme);
        }

        Tracker mTracker = ((MyApplication) mContext.getApplication()).getDefaultTracker();
        if (actionState == 1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Edit Deck")
                    .setAction("Select Theme")
                    .setLabel(currentTheme.getId() + "")
                    .build());
        } else if (actionState == 0){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Create Deck")
                    .setAction("Select Theme")
                    .setLabel(currentTheme.getId() + "")
                    .build());
        } else {
            notifyDataSetChanged();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Discovery")
                    .setAction("Select Theme")
                    .setLabel(currentTheme.getId() + "")
                    .build());
        }
    }

    /**
     * Callers can use this to preselect a theme. It redraws the whole grid so the old tick
     * disappears.
     */
    public void updateSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    public void updateDataSource(final String filterKey, final OnFilterListener callback) {
        // A null or empty key restores a copy of the full list and always reports true to the
        // callback.
        if (filterKey == null || filterKey.equals("")) {
            // Set back to total
            mThemes = new ArrayList<>(mTotalThemes);
            callback.onAdapterFilter(true);
        } else {
            // Matching is a case-insensitive substring test on any of the three names, so the key
            // "NOO" keeps a theme whose English name is "Noodles". The callback gets false only
            // when nothing matches.
            mThemes.clear();
            for (Theme theme : mTotalThemes) {
                if (theme.getNameEn().toLowerCase().contains(filterKey.toLowerCase()) ||
                        theme.getNameZh().toLowerCase().contains(filterKey.toLowerCase()) ||
                        theme.getNameSc().toLowerCase().contains(filterKey.toLowerCase())) {
                    mThemes.add(theme);
                }

            }
            if (mThemes.isEmpty()) {
                callback.onAdapterFilter(false);
            } else {
                callback.onAdapterFilter(true);
            }
        }
        // Runs in both branches, so the grid reflects the new list either way.
        notifyDataSetChanged();
    }
}
