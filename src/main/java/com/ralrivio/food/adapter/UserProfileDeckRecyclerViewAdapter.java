/*
 * Shows a user's decks as a list of cards, each with up to three cover photos, a card count and
 * optional theme, location and food labels. When the profile is the viewer's own and holds three
 * decks or fewer, the first row is an extra "add" cell and every deck row moves down by one.
 * getItemCount, getItemViewType, onBindViewHolder and onClick each apply that same shift to map
 * between row position and deck index. Tapping a deck opens its overview, while tapping the add
 * cell opens deck creation, both through AppFlowController.
 */
package com.ralrivio.food.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.fragment.CreatingDeckFragment;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is its own click listener for every row, so a single onClick handles both the add
 * cell and deck cells.
 */
public class UserProfileDeckRecyclerViewAdapter extends RecyclerView.Adapter<UserProfileDeckRecyclerViewAdapter.CustomDeckViewHolder> implements View.OnClickListener {

    /**
     * Used for resources, string lookups and Picasso loads, and reached by the inner view holder
     * when it sets button icons.
     */
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Holds the caller's list itself, not a copy, and is replaced only through updateDataSource.
     * Its size decides whether the add cell exists, so it is read again on every count, type, bind
     * and click.
     */
    private ArrayList<Deck> restArrayList;
    /**
     * Besides showing the add cell, this flag turns on the one-row shift between adapter position
     * and deck index.
     */
    private boolean isMe;    //this is used to show the add button or not.

    /**
     * Serves both the deck layout and the add-cell layout. It is an inner class rather than a
     * static one, so it can reach mContext to load the button icons.
     */
    public class CustomDeckViewHolder extends RecyclerView.ViewHolder {
        protected View view;
        protected TextView restName;
        protected TextView descName;
        protected ImageView imageViewTop;
        protected ImageView imageViewLeft;
        protected ImageView imageViewRight;
        protected ImageView imageViewMain;
        protected Button themeButton;
        protected Button locationButton;
        protected Button foodButton;
        protected TextView moreText;

        public CustomDeckViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            restName = (TextView) itemView.findViewById(R.id.deck_cell_deck_name);
            descName = (TextView) itemView.findViewById(R.id.deck_cell_deck_desc);
            imageViewTop = (ImageView) (itemView.findViewById(R.id.deck_cell_deck_top_img));
            imageViewLeft = (ImageView) (itemView.findViewById(R.id.deck_cell_deck_left_img));
            imageViewRight = (ImageView) (itemView.findViewById(R.id.deck_cell_deck_right_img));
            imageViewMain = (ImageView) (itemView.findViewById(R.id.deck_cell_deck_main_img));

            themeButton = (Button) itemView.findViewById(R.id.deck_cell_deck_theme_button);
            locationButton = (Button) itemView.findViewById(R.id.deck_cell_deck_location_button);
            foodButton = (Button) itemView.findViewById(R.id.deck_cell_deck_food_button);
            // findViewById returns null when a layout lacks the view, so these checks let the
            // holder be built from a layout without the label buttons.
            if (themeButton != null) {
                themeButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_deck_theme), null, null, null);
            }

            if (locationButton != null) {
                locationButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_deck_location), null, null, null);
            }

            if (foodButton != null) {
                foodButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_deck_dishtype), null, null, null);
            }

            moreText = (TextView) (itemView.findViewById(R.id.deck_cell_deck_right_txt));
        }
    }

    /**
     * The deck list may be null, and getItemCount then reports zero rows. The me flag is fixed for
     * the life of the adapter.
     */
    public UserProfileDeckRecyclerViewAdapter(Context context, ArrayList<Deck> dataSource, boolean me) {
        mContext = context;
        restArrayList = dataSource;
        mLayoutInflater = LayoutInflater.from(context);
        isMe = me;
    }

    @Override
    public CustomDeckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 2 comes only from getItemViewType for the leading add cell. Every other type
        // gets the normal deck layout.
        if(viewType == 2){
            // should be "add cell" to "create deck"
            return new CustomDeckViewHolder(mLayoutInflater.inflate(R.layout.item_user_profile_deck_add_cell, parent, false));
        }else{
            return new CustomDeckViewHolder(mLayoutInflater.inflate(R.layout.item_user_profile_deck_cell, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(CustomDeckViewHolder holder, int position) {
        // The holder is stored as the row's tag so onClick can get it back from the clicked view.
        holder.view.setTag(holder);
        holder.view.setOnClickListener(this);
        // This is the offset between row position and deck index. For example, with isMe and two
        // decks there are three rows, and row 2 maps to deck index 1.
        int actualPosition = 0;
        if(isMe){
            if(restArrayList.size() > 3){  // more than 3 decks: no add button cell
                actualPosition = 0;
            }else{
                actualPosition = 1;
                if(position == 0){
                    // this is the "add" button cell. no more stuff needs to be done here
                    return;
                }
            }
        }
        // For other profiles, or when there are more than three decks, the offset stays 0 and the
        // row position is the deck index.
        Deck deck = restArrayList.get(position - actualPosition);
        holder.restName.setText(deck.getName());
        List<Restaurant> restaurants = deck.getRestaurants();
        int restNum = restaurants.size();
        holder.descName.setText(restNum + " " + mContext.getResources().getString(R.string.cards));
        // This is hidden first and shown again only in the branch for more than three cards, so a
        // recycled row does not keep an old count.
        holder.moreText.setVisibility(View.GONE);
        if(restNum <=3){

            // [!] begin cover image displaying.
            // step one: default img.
            if(restNum == 0){
                // Slots that get no photo below are reset to the placeholder, because a recycled
                // row would otherwise keep images from the deck it showed before. With one card,
                // only the top slot is loaded, so left and right are reset.
                holder.imageViewTop.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
                holder.imageViewLeft.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
                holder.imageViewRight.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
            }else if( restNum == 1){
                holder.imageViewLeft.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
                holder.imageViewRight.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);

            }else if(restNum == 2){
                holder.imageViewRight.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
            }

            // step two: load image
            Restaurant r1;
            if (restNum > 0) {
                r1 = restaurants.get(0);
                // A value holding ".png" or ".jpg" is treated as a full image URL and loaded
                // directly. The top slot is cropped to 400x400.
                if(r1.getPhotoUrl()!=null && (r1.getPhotoUrl().contains(".png") || r1.getPhotoUrl().contains(".jpg"))){
                    Picasso.with(mContext).load(r1.getPhotoUrl()).resize(400,400).centerCrop()
                            .placeholder(R.drawable.bg_placeholder_deck_cover_photo).error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewTop);
                }else {
                    // Any other value is treated as a path on the API server, with "/2.jpg" added
                    // to the end. For example, a path "/r/17" becomes the root URL followed by
                    // "/r/17/2.jpg".
                    String url = ApiCenter.getInstance().getRootURL() + r1.getPhotoUrl() + "/2.jpg";
                    Picasso.with(mContext).load(url).placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                            .error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewTop);
                }
            }

            Restaurant r2;
            if (restNum > 1) {
                r2 = restaurants.get(1);
                if(r2.getPhotoUrl()!=null && (r2.getPhotoUrl().contains(".png") || r2.getPhotoUrl().contains(".jpg"))){
                    // The two smaller slots are cropped to 200x200, half the size used for the top
                    // image.
                    Picasso.with(mContext).load(r2.getPhotoUrl()).resize(200,200).centerCrop()
                            .placeholder(R.drawable.bg_placeholder_deck_cover_photo).error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewLeft);
                }else {
                    String url = ApiCenter.getInstance().getRootURL() + r2.getPhotoUrl() + "/2.jpg";
                    Picasso.with(mContext).load(url).placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                            .error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewLeft);
                }
            }
            Restaurant r3;
            if (restNum > 2) {
                r3 = restaurants.get(2);
                if(r3.getPhotoUrl()!=null && (r3.getPhotoUrl().contains(".png") || r3.getPhotoUrl().contains(".jpg"))){
                    Picasso.with(mContext).load(r3.getPhotoUrl()).resize(200,200).centerCrop()
                            .placeholder(R.drawable.bg_placeholder_deck_cover_photo).error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewRight);
                }else {
                    String url = ApiCenter.getInstance().getRootURL() + r3.getPhotoUrl() + "/2.jpg";
                    Picasso.with(mContext).load(url).placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                            .error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewRight);
                }
            }
            // [!] finish cover image displaying stuff.
        }else{
            // With more than three cards, the right-hand text shows how many cards are not in the
            // top or left slot. For example, 5 cards gives "3+".
            holder.moreText.setVisibility(View.VISIBLE);
            holder.moreText.setText((restNum-2)+"+");

            // [!] begin cover image displaying.
            Restaurant r1;
            // In this branch there are at least four cards, so all three slots are always loaded
            // and none needs a placeholder reset.
            if (restNum > 0) {
                r1 = restaurants.get(0);
                if(r1.getPhotoUrl()!=null && (r1.getPhotoUrl().contains(".png") || r1.getPhotoUrl().contains(".jpg"))){
                    Picasso.with(mContext).load(r1.getPhotoUrl()).resize(400,400).centerCrop()
                            .placeholder(R.drawable.bg_placeholder_deck_cover_photo).error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewTop);
                }else {
                    String url = ApiCenter.getInstance().getRootURL() + r1.getPhotoUrl() + "/2.jpg";
                    Picasso.with(mContext).load(url).placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                            .error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewTop);
                }
            }

            Restaurant r2;
            if (restNum > 1) {
                r2 = restaurants.get(1);
                if(r2.getPhotoUrl()!=null && (r2.getPhotoUrl().contains(".png") || r2.getPhotoUrl().contains(".jpg"))){
                    Picasso.with(mContext).load(r2.getPhotoUrl()).resize(200,200).centerCrop()
                            .placeholder(R.drawable.bg_placeholder_deck_cover_photo).error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewLeft);
                }else {
                    String url = ApiCenter.getInstance().getRootURL() + r2.getPhotoUrl() + "/2.jpg";
                    Picasso.with(mContext).load(url).placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                            .error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewLeft);
                }
            }

            Restaurant r3;
            if (restNum > 2) {
                r3 = restaurants.get(2);
                if(r3.getPhotoUrl()!=null && (r3.getPhotoUrl().contains(".png") || r3.getPhotoUrl().contains(".jpg"))){
                    Picasso.with(mContext).load(r3.getPhotoUrl()).resize(200,200).centerCrop()
                            .placeholder(R.drawable.bg_placeholder_deck_cover_photo).error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewRight);
                }else {
                    String url = ApiCenter.getInstance().getRootURL() + r3.getPhotoUrl() + "/2.jpg";
                    Picasso.with(mContext).load(url).placeholder(R.drawable.bg_placeholder_deck_cover_photo)
                            .error(R.drawable.bg_placeholder_deck_cover_photo)
                            .into(holder.imageViewRight);
                }
            }
            // [!] finish cover image displaying stuff.
        }


        if (holder.themeButton !=  null) {
            // An id of 0 means the deck has no value for this label, so the button is hidden.
            // Otherwise the display name is looked up by id in the local theme list.
            if (deck.getThemeId() == 0) {
                holder.themeButton.setVisibility(View.GONE);
            } else {
                holder.themeButton.setVisibility(View.VISIBLE);
                holder.themeButton.setText(LocalDataCenter.getInstance(mContext).getThemeList().getThemeById(deck.getThemeId()).getName(mContext));
            }
        }
        if (holder.locationButton != null) {
            // The rule is the same as for themes: 0 hides the button, and any other id is resolved
            // through the local location list.
            if (deck.getLocationId() == 0) {
                holder.locationButton.setVisibility(View.GONE);
            } else {
                holder.locationButton.setVisibility(View.VISIBLE);
                holder.locationButton.setText(LocalDataCenter.getInstance(mContext).getLocationList().getLocationById(deck.getLocationId()).getName(mContext));
            }
        }
        if (holder.foodButton != null) {
            // Food ids follow the same rule, resolved through the local food list.
            if (deck.getFoodId() == 0) {
                holder.foodButton.setVisibility(View.GONE);
            } else {
                holder.foodButton.setVisibility(View.VISIBLE);
                holder.foodButton.setText(LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(deck.getFoodId()).getName(mContext));
            }
        }
    }

    @Override
    public int getItemCount() {
        // With isMe and up to three decks, one extra row is counted for the add cell. For example,
        // 3 decks give 4 rows and 4 decks give 4 rows. A null list gives 0 rows.
        return restArrayList == null? 0 : isMe ? (restArrayList.size() > 3? restArrayList.size() : restArrayList.size()+1 ) : restArrayList.size();
    }


    @Override
    public int getItemViewType(int position) {
        // the first cell is the "add" cell when it is my profile with 3 or fewer decks
        if(isMe && restArrayList.size() <= 3 && position == 0){
            return 2;
        }else{
            return 1;
        }
    }

    /**
     * Rebinds every row. Because the add cell depends on the list size, a new list can add or
     * remove the leading row.
     */
    public void updateDataSource(ArrayList<Deck> dataSource){
        this.restArrayList = dataSource;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        CustomDeckViewHolder holder = (CustomDeckViewHolder) v.getTag();
        // Uses the current adapter position, not the position at bind time, so rows that moved
        // since binding still map to the right deck. A tap before the next layout, when the
        // position is not known yet, does nothing.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        // This repeats the offset rule from onBindViewHolder. After subtracting one, a result of
        // -1 means the tapped row is the add cell.
        if(isMe){
            if(restArrayList.size() > 3){  // more than 3 decks: no add button cell
                position = position-0;
            }else{
                position = position-1;
                if(position == -1){
                    // this is the "add" button cell. jump to create deck
                    AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(CreatingDeckFragment.newCreateInstance(null));
                    return;
                }
            }
        }
        // Here position is a deck index: the adapter position, less one when the add cell is
        // shown.
        Deck aDeck = restArrayList.get(position);
        DeckOverviewFragment fragment = DeckOverviewFragment.newInstance(aDeck);
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(fragment);
    }
}
