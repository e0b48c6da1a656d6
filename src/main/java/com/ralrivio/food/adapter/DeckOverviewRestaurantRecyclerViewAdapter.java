/*
 * Shows one deck's restaurants as cards with a photo, name, place and a price-and-category line,
 * and opens a restaurant's detail screen when a card is tapped. Rows are read straight from the
 * deck's restaurant list at bind time and again at click time. The click handler resolves the row
 * from the holder's current adapter position rather than from the position used at bind.
 */
package com.ralrivio.food.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.StringHelper;
import com.squareup.picasso.Picasso;

public class DeckOverviewRestaurantRecyclerViewAdapter extends RecyclerView.Adapter<DeckOverviewRestaurantRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private Deck mDeck;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView cardImage;
        protected ImageView foursquareIcon;
        protected TextView cardName;
        protected TextView cardLocation;
        protected TextView cardPrice;
        protected ImageButton user1;
        protected ImageButton user2;
        protected ImageButton user3;
        protected Button otherUserNumberButton;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            cardImage = (ImageView) itemView.findViewById(R.id.item_card_in_deck_image_view);
            foursquareIcon = (ImageView) itemView.findViewById(R.id.item_card_in_deck_foursquare_icon);
            cardName = (TextView) itemView.findViewById(R.id.item_card_in_deck_card_name);
            cardLocation = (TextView) itemView.findViewById(R.id.item_card_in_deck_card_location);
            cardPrice = (TextView) itemView.findViewById(R.id.item_card_in_deck_card_price);
            user1 = (ImageButton) itemView.findViewById(R.id.item_card_in_deck_card_user_1);
            user2 = (ImageButton) itemView.findViewById(R.id.item_card_in_deck_card_user_2);
            user3 = (ImageButton) itemView.findViewById(R.id.item_card_in_deck_card_user_3);
            otherUserNumberButton = (Button) itemView.findViewById(R.id.item_card_in_deck_card_user_number);
        }
    }

    /**
     * The deck is kept by reference, and its restaurant list is read on every bind, count and
     * click.
     */
    public DeckOverviewRestaurantRecyclerViewAdapter(Context context, Deck deck, OnFragmentInteractionListener listener) {
        mContext = context;
        mDeck = deck;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater
                .inflate(R.layout.item_card_in_deck_overview, parent, false));

        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Debug.log(position + "");

        Restaurant restaurant = mDeck.getRestaurants().get(position);

        // A photo URL containing ".png" or ".jpg" is loaded as given, resized to 400x400 and
        // center-cropped, and the icon is shown. Any other value is treated as a server path: root
        // + path + "/2.jpg", so "r/3" becomes root + "r/3/2.jpg".
        if (restaurant.getPhotoUrl() != null && (restaurant.getPhotoUrl().contains(".png") ||
                restaurant.getPhotoUrl().contains(".jpg"))) {
            holder.foursquareIcon.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(restaurant.getPhotoUrl()).resize(400,400).centerCrop().error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.cardImage);
        } else {
            holder.foursquareIcon.setVisibility(View.GONE);
            String url = ApiCenter.getInstance().getRootURL() + restaurant.getPhotoUrl() + "/2.jpg";
            Picasso.with(mContext).load(url).error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.cardImage);
        }

        holder.cardName.setText(restaurant.getName(mContext));
        // Shows the city, or falls back to the state when the city is null.
        holder.cardLocation.setText(restaurant.getCity(mContext) != null ? restaurant.getCity(mContext) : restaurant.getState(mContext));
        // When the helper returns "-" for the tier, only the category is shown. Otherwise the text
        // is the helper's result and the category joined by "·", as in P·C.
        if (StringHelper.getPriceFromTier(mContext, restaurant.getPriceTier()).equals("-")) {
            holder.cardPrice.setText(restaurant.getRestaurantCategory());
        } else {
            holder.cardPrice.setText(StringHelper.getPriceFromTier(mContext, restaurant.getPriceTier()) + "·" + restaurant.getRestaurantCategory());
        }

        // The holder, rather than the position, is tagged, so a click reads the row's position at
        // click time even after items have moved.
        holder.mView.setTag(holder);
        holder.mView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mDeck.getRestaurants().size();
    }

    @Override
    public void onClick(View v) {
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)v.getTag();
        // The row is resolved against the deck's restaurant list at this moment and handed to the
        // next detail screen.
        int position = holder.getAdapterPosition();
        Restaurant restaurant = mDeck.getRestaurants().get(position);
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(RestaurantDetailFragment.fromRestaurant(restaurant));
    }
}
