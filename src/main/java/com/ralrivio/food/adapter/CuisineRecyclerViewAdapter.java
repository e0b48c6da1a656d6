/*
 * Lists cuisines as expandable rows, each with a banner, a "select all" toggle and a wrapping grid
 * of food tag buttons, and keeps a single selected food across the whole list. A click on a tag or
 * on "select all" changes selectedFood, sets clickUpdate, calls notifyDataSetChanged and reports
 * the new selection to the listener. Tapping a cuisine header flips that cuisine's expansion flag
 * and shows or hides its grid and arrow directly, without a rebind. Each row's flexbox remembers
 * the cuisine and selection it last drew, so a bind rebuilds tag buttons only when one of them
 * changed or a click forced it.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Cuisine;
import com.ralrivio.food.model.Food;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.DimensionHelper;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CuisineRecyclerViewAdapter extends RecyclerView.Adapter<CuisineRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {

    private final Activity mContext;
    private ArrayList<Cuisine> list;
    /**
     * The one chosen food, or null for none. It may be a cuisine's representing-all food, which
     * marks every tag of that cuisine as chosen.
     */
    private Food selectedFood;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    private int actionState;
    /**
     * Set by a selection click so that binds rebuild their tag buttons, and cleared when the last
     * list position is bound.
     */
    private boolean clickUpdate;

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mCuisineView;
        protected TextView cuisineName;
        protected View mView;
        protected ImageView cuisineImage;
        protected ImageView arrowUp;
        protected View selectAllView;
        protected ImageView selectAllTick;
        protected TextView selectAllText;
        protected FlexboxLayout flexboxLayout;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mCuisineView = itemView.findViewById(R.id.item_cuisine_cuisine_button);
            cuisineName = (TextView) itemView.findViewById(R.id.item_cuisine_name);
            cuisineImage = (ImageView) itemView.findViewById(R.id.item_cuisine_image);
            arrowUp = (ImageView) itemView.findViewById(R.id.item_cuisine_food_flexbox_arrow);
            selectAllView = itemView.findViewById(R.id.item_cuisine_all_frame);
            selectAllTick = (ImageView) itemView.findViewById(R.id.item_cuisine_all_icon);
            selectAllText = (TextView) itemView.findViewById(R.id.item_cuisine_all_text);
            flexboxLayout = (FlexboxLayout) itemView.findViewById(R.id.item_cuisine_food_flexbox);
            // wrap
            flexboxLayout.setFlexWrap(FlexWrap.WRAP);
            // row
            flexboxLayout.setFlexDirection(FlexDirection.ROW);
        }
    }

    /**
     * The cuisine list is kept by reference, so later changes to it appear only after a notify or
     * updateDataSource.
     */
    public CuisineRecyclerViewAdapter(Activity context, Food currentFood, ArrayList<Cuisine> dataSource, int state, OnFragmentInteractionListener listener) {
        mContext = context;
        list = dataSource;
        selectedFood = currentFood;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        actionState = state;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater
                .inflate(R.layout.item_cuisine, parent, false));

        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        final Cuisine cuisine = list.get(position);

        holder.cuisineName.setText(cuisine.getName(mContext));

        // Banner path: root + "uploads/image/cuisine/" + id + "/land/" + index + ".jpg". For
        // cuisine 12 and index 3 this gives root + "uploads/image/cuisine/12/land/3.jpg".
        String urlBanner = ApiCenter.getInstance().getRootURL() +
                "uploads/image/cuisine/" + cuisine.getId() + "/land/" + DimensionHelper.getServerImageIndex(mContext) + ".jpg";
        Picasso.with(mContext).load(urlBanner).into(holder.cuisineImage);

        // The header carries its position plus this row's flexbox and arrow, so onClick can toggle
        // them without looking up the holder.
        holder.mCuisineView.setTag(position);
        holder.mCuisineView.setTag(R.id.item_cuisine_food_flexbox, holder.flexboxLayout);
        holder.mCuisineView.setTag(R.id.item_cuisine_food_flexbox_arrow, holder.arrowUp);
        holder.mCuisineView.setOnClickListener(this);

        holder.selectAllView.setTag(position);
        holder.selectAllView.setOnClickListener(this);

        boolean selectedAll = false;
        // The cuisine counts as fully selected when the selected food's id equals its
        // representing-all food's id. For example, selected id 40 and representing-all id 40 tick
        // the box.
        if (selectedFood != null && selectedFood.getId() == cuisine.getRepresentingAllFood().getId()) {
            holder.selectAllTick.setImageResource(R.drawable.select_all_tick);
            holder.selectAllText.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            selectedAll = true;
        } else {
            holder.selectAllTick.setImageResource(R.drawable.select_all_empty);
            holder.selectAllText.setTextColor(mContext.getResources().getColor(R.color.color_999));
        }

        // Tags are rebuilt after a selection click, or when the holder last drew another cuisine or
        // another selection than now, as after clearFood, updateDataSource or a bind of a cached
        // row. Otherwise the existing buttons are kept.
        if (clickUpdate || holder.flexboxLayout.getTag() != cuisine || holder.flexboxLayout.getTag(R.id.item_food_tag) != selectedFood) {
            holder.flexboxLayout.removeAllViews();
            ArrayList<Food> foods = cuisine.getFoods();
            for (Food food : foods) {
                View locationView = mLayoutInflater.inflate(R.layout.item_food_tag, null);
                Button tagButton = (Button)locationView.findViewById(R.id.item_food_tag);
                tagButton.setText(food.getName(mContext));
                // The food itself rides on the button, so a click hands it straight to the
                // listener.
                tagButton.setTag(food);
                tagButton.setOnClickListener(this);

                // A tag is drawn chosen when the whole cuisine is selected or when its id matches
                // the selected food. With selectedFood id 5, only the tag with id 5 is
                // highlighted.
                if (!selectedAll && (selectedFood == null || selectedFood.getId() != food.getId())) {
                    tagButton.setSelected(false);
                    tagButton.setTextColor(mContext.getResources().getColor(R.color.color_999));
                } else {
                    tagButton.setSelected(true);
                    tagButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                }

                holder.flexboxLayout.addView(locationView);
            }
        }

        // The flag stays set until the row at the last position is bound; until then, every bind
        // rebuilds its tags.
        if (position == list.size() - 1) {
            clickUpdate = false;
        }

        // Records which cuisine and selection the flexbox now shows, for the check above.
        holder.flexboxLayout.setTag(cuisine);
        holder.flexboxLayout.setTag(R.id.item_food_tag, selectedFood);
        // Expansion lives on the Cuisine model, so a recycled holder shows the state of whichever
        // cuisine it now binds.
        if (cuisine.isExpaned) {
            holder.arrowUp.setVisibility(View.VISIBLE);
            holder.flexboxLayout.setVisibility(View.VISIBLE);
        } else {
            holder.arrowUp.setVisibility(View.GONE);
            holder.flexboxLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return (list == null) ? 0 : list.size();
    }

    /**
     * Clears the selection without notifying the listener. Rows rebuild their tags because their
     * stored selection no longer matches null.
     */
    public void clearFood() {
        this.selectedFood = null;
        notifyDataSetChanged();
    }

    /**
     * Swapping the list makes stored cuisine tags mismatch, so affected rows rebuild on the next
     * bind.
     */
    public void updateDataSource(ArrayList<Cuisine> dataSource) {
        this.list = dataSource;
        notifyDataSetChanged();
    }

    /**
     * The header, the "select all" frame and every tag button share this handler, which tells them
     * apart by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.item_cuisine_all_frame:
                int allPosition = (int)v.getTag();
                Cuisine allCuisine = list.get(allPosition);
                // "Select all" toggles: pressing it again on the same cuisine clears the selection
                // to null, while pressing it on another cuisine or with nothing selected picks
                // that cuisine's representing-all food.
                if (selectedFood != null) {
                    if (selectedFood.getId() == allCuisine.getRepresentingAllFood().getId()) {
                        selectedFood = null;
                    } else {
                        selectedFood = allCuisine.getRepresentingAllFood();
                    }
                } else {
                    selectedFood = allCuisine.getRepresentingAllFood();
                }

                // Set before notifying so the rebinds it triggers rebuild their tags. The listener
                // may receive null here.
                clickUpdate = true;
                notifyDataSetChanged();
                mListener.onFragmentDishSelect(selectedFood);
                break;
            case R.id.item_cuisine_cuisine_button:
                int position = (int)v.getTag();
                Cuisine cuisine = list.get(position);
                View flexView = (View) v.getTag(R.id.item_cuisine_food_flexbox);
                View arrowUp = (View)v.getTag(R.id.item_cuisine_food_flexbox_arrow);
                // Visibility changes at once on the cached views, and the flag keeps later binds
                // consistent with it.
                if (cuisine.isExpaned) {
                    flexView.setVisibility(View.GONE);
                    arrowUp.setVisibility(View.GONE);
                    cuisine.isExpaned = false;
                } else {
                    flexView.setVisibility(View.VISIBLE);
                    arrowUp.setVisibility(View.VISIBLE);
                    cuisine.isExpaned = true;
                }
                break;
            case R.id.item_food_tag:
                // A tag click always selects that food; clicking an already chosen tag keeps it
                // chosen rather than clearing it.
                Food food = (Food)v.getTag();
                selectedFood = food;
                clickUpdate = true;
                notifyDataSetChanged();
                mListener.onFragmentDishSelect(selectedFood);
                break;
        }
    }
}
