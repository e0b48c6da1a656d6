/*
 * Shows one tappable tag button for each non-zero id on a deck, in the fixed order theme,
 * location, food, and opens a discovery result for the tapped tag. getItemCount counts the
 * non-zero ids. onBindViewHolder maps each position back to the id it stands for by skipping the
 * zero ones, and onClick repeats that same mapping to build a combination with only that one id
 * set. The position travels from bind to click on the button's tag. Each item's shimmer animation
 * is set up and started automatically when its holder is built.
 */
package com.ralrivio.food.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.DiscoverResultFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.DiscoveryCombination;
import com.ralrivio.food.model.Food;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.model.Theme;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;

public class TagsRecyclerViewAdapter extends RecyclerView.Adapter<TagsRecyclerViewAdapter.CustomViewHolder>
        implements View.OnClickListener{
    private final Context mContext;
    /**
     * Supplies the three ids. An id of zero means that tag is absent and takes no position.
     */
    private Deck mDeck;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;

    public TagsRecyclerViewAdapter(Context context, Deck deck, OnFragmentInteractionListener listener) {
        mContext = context;
        mDeck = deck;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_tag, parent,false));
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        // Position 0 is the first non-zero id in theme, location, food order. For example, theme
        // 0, location 5 and food 9 put the location at 0 and the food at 1.
        if (position == 0) {
            if (mDeck.getThemeId() != 0) {
                holder.tagButton.setText(LocalDataCenter.getInstance(mContext).getThemeList().getThemeById(mDeck.getThemeId()).getName(mContext));
                holder.tagButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_tag_theme), null, null, null);
            }
            else if (mDeck.getLocationId() != 0) {
                holder.tagButton.setText(LocalDataCenter.getInstance(mContext).getLocationList().getLocationById(mDeck.getLocationId()).getName(mContext));
                holder.tagButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_tag_district), null, null, null);
            }
            else {
                // Reached only when theme and location are both zero, so food is the single tag.
                // If food were also zero, getItemCount would be 0 and nothing would be bound.
                holder.tagButton.setText(LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(mDeck.getFoodId()).getName(mContext));
                holder.tagButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_tag_dish_type), null, null, null);
            }
        }
        else if (position == 1) {
            if (mDeck.getThemeId() != 0) {
                if (mDeck.getLocationId() != 0) {
                    holder.tagButton.setText(LocalDataCenter.getInstance(mContext).getLocationList().getLocationById(mDeck.getLocationId()).getName(mContext));
                    holder.tagButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_tag_district), null, null, null);
                }
                else {
                    holder.tagButton.setText(LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(mDeck.getFoodId()).getName(mContext));
                    holder.tagButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_tag_dish_type), null, null, null);
                }
            }
            else {
                holder.tagButton.setText(LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(mDeck.getFoodId()).getName(mContext));
                holder.tagButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_tag_dish_type), null, null, null);
            }
        }
        else {
            holder.tagButton.setText(LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(mDeck.getFoodId()).getName(mContext));
            holder.tagButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_tag_dish_type), null, null, null);
        }
        // Stores the position so the single shared click listener can tell which tag was tapped. A
        // reused holder gets its tag overwritten on the next bind.
        holder.tagButton.setTag(position);
        holder.tagButton.setOnClickListener(this);
    }

    @Override
    public int getItemCount()
    {
        // Counts the non-zero ids, giving 0 to 3 items. For example, theme 3, location 0 and food
        // 7 give 2.
        int len = 0;
        if(mDeck.getThemeId() != 0){
            len++;
        }
        if (mDeck.getLocationId() != 0) {
            len++;
        }
        if (mDeck.getFoodId() != 0) {
            len++;
        }
        return len;
    }

    @Override
    public void onClick(View v) {
        // Reads the position stored in onBindViewHolder. The branching below must stay in step
        // with the one there, or the tapped label and the opened result would differ.
        int position = (int) v.getTag();

        // All ids start at zero so only the tapped tag's id and its looked-up object end up set.
        DiscoveryCombination mCombination = new DiscoveryCombination(0 , 0 , 0);


        if (position == 0) {
            if (mDeck.getThemeId() != 0) {
                mCombination.setThemeId(mDeck.getThemeId());
                Theme mTheme = LocalDataCenter.getInstance(mContext).getThemeList().getThemeById(mDeck.getThemeId());
                mCombination.setmTheme(mTheme);
            }
            else if (mDeck.getLocationId() != 0) {
                mCombination.setLocationId(mDeck.getLocationId());
                Location mLocation = LocalDataCenter.getInstance(mContext).getLocationList().getLocationById(mDeck.getLocationId());
                mCombination.setmLocation(mLocation);
            }
            else {
                mCombination.setFoodId(mDeck.getFoodId());
                Food mFood = LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(mDeck.getFoodId());
                mCombination.setmFood(mFood);
            }
        }
        else if (position == 1) {
            if (mDeck.getThemeId() != 0){

                if (mDeck.getLocationId() != 0 ) {
                    mCombination.setLocationId(mDeck.getLocationId());
                    Location mLocation = LocalDataCenter.getInstance(mContext).getLocationList().getLocationById(mDeck.getLocationId());
                    mCombination.setmLocation(mLocation);
                }
                else {
                    mCombination.setFoodId(mDeck.getFoodId());
                    Food mFood = LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(mDeck.getFoodId());
                    mCombination.setmFood(mFood);
                }
            }
            else {
                mCombination.setFoodId(mDeck.getFoodId());
                Food mFood = LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(mDeck.getFoodId());
                mCombination.setmFood(mFood);
            }
        }
        else {
            mCombination.setFoodId(mDeck.getFoodId());
            Food mFood = LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(mDeck.getFoodId());
            mCombination.setmFood(mFood);
        }

        // Passes the one-tag combination with a null second argument to a new
        // DiscoverResultFragment, which AppFlowController shows next.
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(DiscoverResultFragment.newInstance(mCombination , null));
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder{
        protected View mView;
        protected Button tagButton;
        protected ShimmerFrameLayout shimmerFrameLayout;
        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            tagButton = (Button) itemView.findViewById(R.id.item_tag_button);

            shimmerFrameLayout = (ShimmerFrameLayout) itemView.findViewById(R.id.item_tag_shimmer_layout);
            // restart mode, repeat forever
            shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
            shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
            // Each shimmer pass lasts 2500 ms, and a repeat delay of 0 starts the next pass at
            // once.
            shimmerFrameLayout.setDuration(2500);
            shimmerFrameLayout.setRepeatDelay(0);
            shimmerFrameLayout.setBaseAlpha((float)0.9);
            // Auto start means the adapter never has to start the shimmer itself on bind.
            shimmerFrameLayout.setAutoStart(true);
        }
    }
}
