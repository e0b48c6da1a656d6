/*
 * Lists every theme held by LocalDataCenter as a selectable row and highlights the row whose id
 * matches the theme passed in. A tapped theme is reported to the listener and sent as an analytics
 * event. The list is loaded once in the constructor. The row position is stored as the view's tag
 * on bind and read back on click to find the theme. actionState only chooses the analytics
 * category.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Theme;
import com.ralrivio.food.util.LocalDataCenter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class ThemeRecyclerViewAdapter extends RecyclerView.Adapter<ThemeRecyclerViewAdapter.CustomViewHolder>
        implements View.OnClickListener{
    private final Activity mContext;
    private ArrayList<Theme> list;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    /**
     * May be null, in which case no row is highlighted. It is set only in the constructor, so
     * tapping another row does not move the highlight.
     */
    private Theme selectedTheme;
    /**
     * A value of 1 logs under "Edit Deck" and 0 under "Create Deck". Any other value sends no
     * event.
     */
    private int actionState;

    public ThemeRecyclerViewAdapter(Activity context, Theme currentTheme, int state,
                                    OnFragmentInteractionListener listener) {
        mContext = context;
        selectedTheme = currentTheme;
        list = LocalDataCenter.getInstance(mContext).getThemeList().getThemes();
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        actionState = state;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_theme, parent,false));
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        final Theme theme = list.get(position);
        holder.name.setText(theme.getName(mContext));
        holder.mView.setTag(position);
        holder.mView.setOnClickListener(this);
        // Compares by id rather than by reference, so a different Theme object with the same id is
        // still highlighted.
        if (selectedTheme != null && selectedTheme.getId() == theme.getId()){
            holder.background.setBackground(mContext.getResources().getDrawable(R.drawable.background_camera_roll_selection_frame));
        }
        else {
            // The getColor overload taking a theme exists from API 23 (M). Older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                holder.background.setBackgroundColor(mContext.getResources().getColor(R.color.white , null));
            }
            else {
                holder.background.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list yields an empty adapter instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public void onClick(View v) {
        int position = (int)v.getTag();
        Theme theme = list.get(position);
        // The selection goes to the listener first. This adapter's own highlight is not updated
        // here.
        mListener.onFragmentThemeSelect(theme);

        Tracker mTracker = ((MyApplication) mContext.getApplication()).getDefaultTracker();
        // 1: editing an existing deck, 0: creating a new deck
        if(this.actionState == 1) {
            // The label is the theme id as a string; for example, id 4 gives "4".
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Edit Deck").setAction("Select Theme").setLabel("" + theme.getId()).build());
        }
        else if(this.actionState == 0) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Create Deck").setAction("Select Theme").setLabel("" + theme.getId()).build());
        }
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder{
        protected View mView;
        protected RelativeLayout background;
        protected TextView name;
        protected ImageView icon;
        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            background = (RelativeLayout) itemView.findViewById(R.id.item_theme_background);
            name = (TextView) itemView.findViewById(R.id.item_theme_name);
            icon = (ImageView) itemView.findViewById(R.id.item_theme_icon);
        }
    }
}
