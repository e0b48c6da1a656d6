/*
 * Supplies the cells of a roll of discovery combinations plus one extra trailing "view all" cell.
 * The type given at construction decides whether each cell shows a theme, a district or a dish.
 * onBindViewHolder takes the model from each DiscoveryCombination according to mType and loads a
 * picture for themes and dishes. onClick reads the position that binding stored in the cell's tag
 * to choose where to go. Both methods rely on the same rule: position equal to
 * combinationList.size() means the "view all" cell.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.DiscoverResultFragment;
import com.ralrivio.food.fragment.DiscoveryFilterFragment;
import com.ralrivio.food.model.DiscoveryCombination;
import com.ralrivio.food.model.Food;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.model.Theme;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;

import java.util.ArrayList;

public class DiscoveryHomeRollRecyclerViewAdapter extends RecyclerView.Adapter<DiscoveryHomeRollRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {
    private ArrayList<DiscoveryCombination> combinationList;
    private ArrayList<Food> foodList;
    private ArrayList<Theme> themeList;
    private ArrayList<Location> locationList;

    private final LayoutInflater mLayoutInflater;
    private final Activity mContext;
    private OnFragmentInteractionListener mListener;
    /**
     * Picture number used in every theme and dish image URL; the constructor fixes it at 2 and
     * nothing here changes it.
     */
    private int imageIndex;
    /**
     * Chooses the branch in onBindViewHolder: TYPE_THEME, TYPE_DISTRICT, or any other value, which
     * is bound as a dish. The same value is passed to the filter screen opened from the "view all"
     * cell.
     */
    private final int mType;
    private static final int TYPE_THEME = 0;
    private static final int TYPE_DISTRICT = 1;
    private static final int TYPE_DISH = 2;

    public DiscoveryHomeRollRecyclerViewAdapter(Activity context, ArrayList<DiscoveryCombination> combinations, int type, OnFragmentInteractionListener listener) {
        mContext = context;
        mType = type;
        combinationList = combinations;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        imageIndex = 2;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_discovery_home_revamped_roll_recycler_view, parent, false));
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        // A recycled cell drops its last picture load and goes back to the layout's mask alpha.
        Glide.clear(holder.imageView);
        holder.mask.setAlpha(0.4f);
        // The index one past the last combination is the trailing "view all" cell. With 3
        // combinations, positions 0 to 2 bind combinations and position 3 lands here.
        if (position == combinationList.size()) {
            holder.titleView.setText(mContext.getResources().getString(R.string.view_all));
            holder.imageView.setImageDrawable(null);
        } else if (mType == TYPE_THEME) {
            Theme theme = combinationList.get(position).getmTheme();
            holder.titleView.setText(theme.getName(mContext));
            // An id of 0 stands for "no theme", which gets a flat color instead of a download.
            if (theme.getId() == 0) {
                //set to no theme
                holder.imageView.setImageResource(R.color.alpha_white);
            } else {
                // For theme id 15 this concatenates the root URL, THEME_PIC_PATH and
                // "15/land/2.jpg", since imageIndex is 2.
                String url = ApiCenter.getInstance().getRootURL() + ApiCenter.THEME_PIC_PATH + theme.getId() + "/land/" + imageIndex + ".jpg";
                Glide.with(mContext).load(url).placeholder(R.color.alpha_white).centerCrop().dontAnimate().into(holder.imageView);
            }

        } else if (mType == TYPE_DISTRICT) {
            // Districts load no picture, so after the Glide.clear above the cell shows only the
            // title over the mask. A district with a non-zero id gets the lighter 0.2 mask instead
            // of the default 0.4.
            Location location = combinationList.get(position).getmLocation();
            holder.titleView.setText(location.getName(mContext));
            if (location.getId() != 0) {
                holder.mask.setAlpha(0.2f);
            }
          } else {
            // Any mType other than theme or district lands here and is bound as a dish. It uses
            // the same id 0 rule and URL shape as themes, but under FOOD_PIC_PATH.
            Food food = combinationList.get(position).getmFood();
            holder.titleView.setText(food.getName(mContext));
            if (food.getId() == 0) {
                //set to no food
                holder.imageView.setImageResource(R.color.alpha_white);
            } else {
                String url = ApiCenter.getInstance().getRootURL() + ApiCenter.FOOD_PIC_PATH + food.getId() + "/land/" + imageIndex + ".jpg";
                Glide.with(mContext).load(url).placeholder(R.color.alpha_white).centerCrop().dontAnimate().into(holder.imageView);
            }
        }


            // The position is stored on the cell so the shared onClick can tell which item was
            // tapped. It is rewritten on every bind because a recycled cell can move to a new
            // position.
            holder.mView.setTag(Integer.valueOf(position));
        holder.mView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // One more than the list, so the "view all" cell is always present; an empty list still
        // yields a count of 1.
        return combinationList.size() + 1;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (position == combinationList.size()) {
            // The "view all" cell opens the filter screen for the same mType.
            AppFlowController.getInstance().nextFragment(DiscoveryFilterFragment.newInstance(null, 2, mType));
        } else {
            DiscoveryCombination combination = combinationList.get(position);
            // Tapping any other cell opens the results for that combination.
            AppFlowController.getInstance().nextFragment(DiscoverResultFragment.newInstance(combination, null));
        }
    }


    /**
     * Finds the cell's views once so each bind only updates them.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView imageView;
        protected TextView titleView;
        protected View mask;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.item_discovery_home_roll_image_view);
            titleView = (TextView) itemView.findViewById(R.id.item_discovery_home_roll_title);
            mask = itemView.findViewById(R.id.item_discovery_home_roll_mask);
        }

    }
}
