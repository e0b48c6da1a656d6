/*
 * Lists nearby cards with a photo, card name, owner name and owner avatar. Tapping a card opens
 * its restaurant detail, and tapping the owner area opens the owner's profile. isHome picks a
 * compact or a large row layout once, when each holder is created. The row and its owner area both
 * carry the bound position as their tag and share one click handler, which branches on the view
 * id.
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
import com.ralrivio.food.view.CircleTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DiscoveryHomeNearbyCardsRecyclerViewAdapter extends RecyclerView.Adapter<DiscoveryHomeNearbyCardsRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {

    private final Activity mContext;
    private ArrayList<Card> cardList;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    private boolean isHome;

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView cardBackground;
        protected ImageView fourSquareIcon;
        protected ImageView userPic;
        protected TextView cardName;
        protected TextView userName;
        protected View ownerButton;
        protected TextView bookmarkNumber;
        protected TextView likeNUmber;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            cardBackground = (ImageView) itemView.findViewById(R.id.item_nearby_card_image_view);
            fourSquareIcon = (ImageView) itemView.findViewById(R.id.item_nearby_card_foursquare_icon);
            userPic = (ImageView) itemView.findViewById(R.id.item_nearby_card_user_icon);
            cardName = (TextView) itemView.findViewById(R.id.item_nearby_card_card_name);
            userName = (TextView) itemView.findViewById(R.id.item_nearby_card_user_name);
            ownerButton = itemView.findViewById(R.id.item_nearby_card_user_button);
            bookmarkNumber = (TextView) itemView.findViewById(R.id.item_nearby_card_bookmark_number);
            likeNUmber = (TextView) itemView.findViewById(R.id.item_nearby_card_like_number);
        }
    }

    /**
     * atHome selects the compact layout; false selects the large one. The card list is kept by
     * reference.
     */
    public DiscoveryHomeNearbyCardsRecyclerViewAdapter(Activity context,
                                                       ArrayList<Card> cards,
                                                       OnFragmentInteractionListener listener,
                                                       boolean atHome) {
        mContext = context;
        cardList = cards;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        isHome = atHome;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder;
        // Both layouts must contain every id the holder looks up, since one holder class serves
        // both.
        if (isHome) {
            customViewHolder = new CustomViewHolder(mLayoutInflater
                    .inflate(R.layout.item_discovery_home_nearby_card, parent, false));
        } else {
            customViewHolder = new CustomViewHolder(mLayoutInflater
                    .inflate(R.layout.item_discovery_home_nearby_card_large, parent, false));
        }

        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Card card = cardList.get(position);

        holder.cardName.setText(card.getName(mContext));
        holder.userName.setText(card.getOwnerName());

        // The icon starts hidden and is shown only for direct ".png"/".jpg" URLs. A null or empty
        // URL makes no image request: the row drops its last card's request and photo for the
        // layout's placeholder.
        holder.fourSquareIcon.setVisibility(View.INVISIBLE);
        if (card.getCardPhotoUrl() == null || card.getCardPhotoUrl().equals("")) {
            Picasso.with(mContext).cancelRequest(holder.cardBackground);
            holder.cardBackground.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        } else if (card.getCardPhotoUrl().contains(".png") ||
                card.getCardPhotoUrl().contains(".jpg")) {
            holder.fourSquareIcon.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(card.getCardPhotoUrl()).resize(400,400).centerCrop().error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.cardBackground);
        } else {
            holder.fourSquareIcon.setVisibility(View.INVISIBLE);
            // Server path form: root + path + "/2.jpg", so "c/8" becomes root + "c/8/2.jpg".
            String url = ApiCenter.getInstance().getRootURL() + card.getCardPhotoUrl() + "/2.jpg";
            Picasso.with(mContext).load(url).error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.cardBackground);
        }

        // Avatar path: root + "uploads/image/profile/basic/" + ownerId + "/2.jpg". For owner 42
        // this gives root + "uploads/image/profile/basic/42/2.jpg".
        String userUrl = ApiCenter.getInstance().getRootURL() + "uploads/image/profile/basic/" + card.getOwnerId() + "/2.jpg";
        // NO_CACHE skips Picasso's memory cache, so each bind requests the avatar again instead of
        // reusing a decoded copy.
        Picasso.with(mContext).load(userUrl).transform(new CircleTransformation()).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.bg_placeholder_avatar).error(R.drawable.bg_placeholder_avatar).into(holder.userPic);

        // Both views store the position at bind time; the click handler reads it back to pick the
        // card.
        holder.mView.setTag(position);
        holder.mView.setOnClickListener(this);

        holder.ownerButton.setTag(position);
        holder.ownerButton.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    @Override
    public void onClick(View v) {
        // The position from the tag indexes the current card list for either view.
        int position = (int)v.getTag();
        Card card = cardList.get(position);
        // The owner area opens the owner's profile; a tap anywhere else on the row opens the
        // restaurant detail for the card's id.
        if (v.getId() == R.id.item_nearby_card_user_button) {
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, card.getOwnerId()));
        } else {
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(RestaurantDetailFragment.fromCardId(card.getCardId()));
        }
    }
}
