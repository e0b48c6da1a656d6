/*
 * Shows recommended restaurant cards, each with a name, a location line built from city or state
 * and category, a cover photo, and good and bad recommendation counts. The isHome flag only
 * selects which item layout is inflated; binding and clicks behave the same for both layouts. The
 * photo source is chosen from the URL text. Links containing an image extension load as given and
 * show fourSquareIcon; other values are treated as paths on the app server. A tap reads the
 * position that binding stored in the card's tag and opens that card's detail screen.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DiscoveryRestaurantRecommendedRecyclerViewAdapter extends RecyclerView.Adapter<DiscoveryRestaurantRecommendedRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {

    private ArrayList<Card> cardList;
    private final LayoutInflater mLayoutInflater;
    private final Activity mContext;
    private OnFragmentInteractionListener mListener;
    // Indicate whether the list is shown on the home page
    private boolean isHome;

    public DiscoveryRestaurantRecommendedRecyclerViewAdapter(Activity context, ArrayList<Card> cards, OnFragmentInteractionListener listener, boolean atHome) {
        mContext = context;
        cardList = cards;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        isHome = atHome;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder;
        // Home lists inflate the layout named for fixed width; every other list uses the regular
        // item layout.
        if (isHome) {
            customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_discovery_restaurant_recommended_fixed_width, parent, false));
        } else {
            customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_discovery_restaurant_recommended, parent, false));
        }

        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Card card = cardList.get(position);

        // Set RestaurantName
        holder.cardName.setText(card.getName(mContext));

        // Set Address
        holder.address.setText(card.getAddress(mContext));

        // With a category, the line reads "city · category". It falls back to "state · category"
        // when city is empty, or to the bare category with no icon when both are empty. For
        // example, city "", state "CA" and category "Thai" give "CA · Thai". Each branch sets both
        // visibilities because a recycled holder may still carry GONE from an earlier card.
        if (card.getRestaurantCategory() != null && !card.getRestaurantCategory().equals("")) {
            if ((card.getCity(mContext) != null && !card.getCity(mContext).equals("")) || (card.getState(mContext) != null && !card.getState(mContext).equals(""))) {
                // Set address icon and text to VISIBLE
                holder.addressIcon.setVisibility(View.VISIBLE);
                holder.address.setVisibility(View.VISIBLE);
                // Set text as city
                if (card.getCity(mContext) != null && !card.getCity(mContext).equals("")) {
                    holder.address.setText(card.getCity(mContext) + " · " + card.getRestaurantCategory());
                } else {
                    // City is empty, set text as state
                    holder.address.setText(card.getState(mContext) + " · " + card.getRestaurantCategory());
                }
            } else {
                // Only the category is shown
                holder.addressIcon.setVisibility(View.GONE);
                holder.address.setVisibility(View.VISIBLE);
                holder.address.setText(card.getRestaurantCategory());
            }
        } else {
            // Without a category the line is just the city, or the state when city is empty. The
            // line and its icon are hidden when both are empty.
            if ((card.getCity(mContext) != null && !card.getCity(mContext).equals("")) || (card.getState(mContext) != null && !card.getState(mContext).equals(""))) {
                holder.addressIcon.setVisibility(View.VISIBLE);
                holder.address.setVisibility(View.VISIBLE);
                if (card.getCity(mContext) != null && !card.getCity(mContext).equals("")) {
                    holder.address.setText(card.getCity(mContext));
                } else {
                    holder.address.setText(card.getState(mContext));
                }
            } else {
                // Set text view invisible
                holder.address.setVisibility(View.GONE);
                holder.addressIcon.setVisibility(View.GONE);
            }
        }

        // 4sq icon is invisible by default
        holder.fourSquareIcon.setVisibility(View.INVISIBLE);
        // Fetch image
        if (card.getCardPhotoUrl() != null && !card.getCardPhotoUrl().equals("")) {
            // Contains either .png or .jpg, meaning the photo is fetched from third party
            if (card.getCardPhotoUrl().contains(".png") || card.getCardPhotoUrl().contains(".jpg")) {
                // Show 4sq icon
                holder.fourSquareIcon.setVisibility(View.VISIBLE);

                // Fetch photo from url
                Picasso.with(mContext).load(card.getCardPhotoUrl()).resize(400, 400).centerCrop().error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.cardBackground);
            } else {
                // 4sq icon invisible by default
                holder.fourSquareIcon.setVisibility(View.INVISIBLE);
                // A server path p becomes the root URL + p + "/2.jpg". Unlike the third-party
                // branch, Picasso is not asked to resize or crop here.
                String url = ApiCenter.getInstance().getRootURL() + card.getCardPhotoUrl() + "/" + 2 + ".jpg";

                // Fetch photo from our server by default
                Picasso.with(mContext).load(url).error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.cardBackground);
            }
        } else {
            // Set placeholder if photo url is empty, after cancelling a load still pending for a
            // previous card
            Picasso.with(mContext).cancelRequest(holder.cardBackground);
            holder.cardBackground.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        }

        // Set Recommendation Number
        holder.goodNumber.setText("" + card.getRestaurantRecommendationGood());
        // Each count is concatenated onto an empty string so setText receives text. An int
        // argument would be read by TextView as a resource id.
        holder.badNumber.setText("" + card.getRestaurantRecommendationBad());

        // Stored on every bind so onClick can map a tap back to the card now at this position.
        holder.mView.setTag(Integer.valueOf(position));
        holder.mView.setOnClickListener(this);

    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    @Override
    public void onClick(View v) {
        // The card is looked up in cardList at tap time, so the list must still match the
        // positions that were last bound.
        int position = (Integer) v.getTag();
        Card card = cardList.get(position);

        // If user clicks user button on Card, open UserProfileFragemnt
        if (v.getId() == R.id.item_nearby_card_user_button) {
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, card.getOwnerId()));
        } else {
            // A tap on the card opens its restaurant detail screen through
            // nextFragmentRegardlessOfBackStack.
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(RestaurantDetailFragment.fromCard(card));
        }
    }

    /**
     * Finds the card's views once so each bind only updates them.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView cardBackground;
        protected ImageView fourSquareIcon;
        protected TextView cardName;
        protected TextView address;
        protected View addressIcon;
        protected TextView goodNumber;
        protected TextView badNumber;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            cardBackground = (ImageView) itemView.findViewById(R.id.item_restaurant_recommended_image_view);
            fourSquareIcon = (ImageView) itemView.findViewById(R.id.item_restaurant_recommended_foursquare_icon);
            cardName = (TextView) itemView.findViewById(R.id.item_restaurant_recommended_restaurant_name);
            address = (TextView) itemView.findViewById(R.id.item_restaurant_recommended_address);
            addressIcon = itemView.findViewById(R.id.item_restaurant_recommended_location_icon);
            goodNumber = (TextView) itemView.findViewById(R.id.item_restaurant_recommended_good_number);
            badNumber = (TextView) itemView.findViewById(R.id.item_restaurant_recommended_bad_number);
        }

    }
}
