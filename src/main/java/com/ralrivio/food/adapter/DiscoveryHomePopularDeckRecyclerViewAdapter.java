/*
 * Binds a list of decks into RecyclerView rows, each showing the deck's name, its owner, up to
 * three card pictures, a count of further cards, the owner's avatar, and optional theme, location
 * and food tags. The isHome flag given to the constructor picks a compact or a large row layout
 * for the whole adapter. updateDataSource swaps the list and may set a user whose name and id then
 * replace each deck's own owner details on every row. The adapter is its own click listener: each
 * bind tags the row and owner views with the row position, and onClick reads that tag back to open
 * either the owner's profile or the deck overview.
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

import com.bumptech.glide.Glide;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.view.CircleTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DiscoveryHomePopularDeckRecyclerViewAdapter extends RecyclerView.Adapter<DiscoveryHomePopularDeckRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {
    private final Activity mContext;
    private ArrayList<Deck> deckList;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    /**
     * Fixed at construction and read only in onCreateViewHolder, so every row of one adapter uses
     * the same layout.
     */
    private boolean isHome;
    /**
     * Stays null until updateDataSource passes a user; once set, it overrides the owner name and
     * avatar id on every row, whoever owns each deck.
     */
    private User user;

    public DiscoveryHomePopularDeckRecyclerViewAdapter(Activity context, ArrayList<Deck> deckList, OnFragmentInteractionListener listener, boolean isHome) {
        mContext = context;
        this.deckList = deckList;
        mLayoutInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.isHome = isHome;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        CustomViewHolder customViewHolder;
        if (isHome) {
            customViewHolder = new CustomViewHolder(mLayoutInflater
                    .inflate(R.layout.item_discovery_home_popular_deck, viewGroup, false));
        } else {
            customViewHolder = new CustomViewHolder(mLayoutInflater
                    .inflate(R.layout.item_discovery_home_popular_deck_large, viewGroup, false));
        }
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int position) {
        // Reads from whatever list updateDataSource last supplied, so positions refer to that
        // list.
        Deck deck = deckList.get(position);
        customViewHolder.deckName.setText(deck.getName());
        customViewHolder.userName.setText(user == null ? deck.getUserName() : user.getName());

        // The size is read directly, so a deck's card list must not be null.
        ArrayList<Card> cardArrayList = deck.getCards();

        Card aCard;
        int cardArrayListSize = cardArrayList.size();
        // Only the first three cards are shown, one per image slot, and each slot is filled only
        // if the deck has that many cards. A recycled row first drops its last deck's pictures, so
        // slots left unfilled show the layout's placeholder.
        Glide.clear(customViewHolder.deckBackground1);
        Glide.clear(customViewHolder.deckBackground2);
        Glide.clear(customViewHolder.deckBackground3);
        customViewHolder.deckBackground1.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        customViewHolder.deckBackground2.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        customViewHolder.deckBackground3.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        if (cardArrayListSize > 0) {
            aCard = cardArrayList.get(0);
            // A URL containing ".png" or ".jpg" is loaded as given; anything else is treated as a
            // path under the API root with "/2.jpg" appended. For example, a path "uploads/card/7"
            // becomes the root URL followed by "uploads/card/7/2.jpg". Both branches decode at
            // 450x300 and center-crop, and dontAnimate stops a fade into a recycled view.
            if (aCard.getCardPhotoUrl() != null && (aCard.getCardPhotoUrl().contains(".png") || aCard.getCardPhotoUrl().contains(".jpg"))) {
                Glide.with(mContext).load(aCard.getCardPhotoUrl())
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(customViewHolder.deckBackground1);
            } else {
                String thumbnailUrl = ApiCenter.getInstance().getRootURL() + aCard.getCardPhotoUrl() + "/2.jpg";
                Glide.with(mContext).load(thumbnailUrl)
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(customViewHolder.deckBackground1);
            }
        }
        if (cardArrayListSize > 1) {
            aCard = cardArrayList.get(1);
            // Same URL rule as the first slot, applied to the second card.
            if (aCard.getCardPhotoUrl() != null && (aCard.getCardPhotoUrl().contains(".png") || aCard.getCardPhotoUrl().contains(".jpg"))) {
                Glide.with(mContext).load(aCard.getCardPhotoUrl())
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(customViewHolder.deckBackground2);
            } else {
                String thumbnailUrl = ApiCenter.getInstance().getRootURL() + aCard.getCardPhotoUrl() + "/2.jpg";
                Glide.with(mContext).load(thumbnailUrl)
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(customViewHolder.deckBackground2);
            }
        }
        if (cardArrayListSize > 2) {
            aCard = cardArrayList.get(2);
            // Same URL rule again, for the third card.
            if (aCard.getCardPhotoUrl() != null && (aCard.getCardPhotoUrl().contains(".png") || aCard.getCardPhotoUrl().contains(".jpg"))) {
                Glide.with(mContext).load(aCard.getCardPhotoUrl())
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(customViewHolder.deckBackground3);
            } else {
                String thumbnailUrl = ApiCenter.getInstance().getRootURL() + aCard.getCardPhotoUrl() + "/2.jpg";
                Glide.with(mContext).load(thumbnailUrl)
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(customViewHolder.deckBackground3);
            }
        }

        // With zero to three cards every card fits in a slot, so the label is hidden. With more
        // cards, the label shows the total minus two: five cards give "3+".
        if (cardArrayListSize <= 3) {
            customViewHolder.moreText.setVisibility(View.GONE);
        } else {
            customViewHolder.moreText.setVisibility(View.VISIBLE);
            customViewHolder.moreText.setText((cardArrayListSize - 2) + "+");
        }

        // The avatar path is built from the overriding user's id when one is set, or from the deck
        // owner's id otherwise. MemoryPolicy.NO_CACHE makes Picasso skip its memory cache for this
        // request. The same avatar drawable is shown while the image loads and if loading fails.
        String userPicUrl = ApiCenter.getInstance().getRootURL() + "uploads/image/profile/basic/" + (user == null? deck.getUserId() : user.getUserId()) + "/2.jpg";
        Picasso.with(mContext).load(userPicUrl).transform(new CircleTransformation()).memoryPolicy(MemoryPolicy.NO_CACHE)
                .placeholder(R.drawable.bg_placeholder_avatar).error(R.drawable.bg_placeholder_avatar)
                .into(customViewHolder.userPic);

        // Each tag button is null when the inflated layout lacks it. An id of 0 hides the button;
        // any other id is resolved to a name through the lists held by LocalDataCenter.
        if (customViewHolder.themeButton != null) {
            if (deck.getThemeId() == 0) {
                customViewHolder.themeButton.setVisibility(View.GONE);
            } else {
                customViewHolder.themeButton.setVisibility(View.VISIBLE);
                customViewHolder.themeButton.setText(LocalDataCenter.getInstance(mContext).getThemeList().getThemeById(deck.getThemeId()).getName(mContext));
            }
        }
        // Same rule as the theme button, using the location list.
        if (customViewHolder.locationButton != null) {
            if (deck.getLocationId() == 0) {
                customViewHolder.locationButton.setVisibility(View.GONE);
            } else {
                customViewHolder.locationButton.setVisibility(View.VISIBLE);
                customViewHolder.locationButton.setText(LocalDataCenter.getInstance(mContext).getLocationList().getLocationById(deck.getLocationId()).getName(mContext));
            }
        }
        // Same rule again, using the food list.
        if (customViewHolder.foodButton != null) {
            if (deck.getFoodId() == 0) {
                customViewHolder.foodButton.setVisibility(View.GONE);
            } else {
                customViewHolder.foodButton.setVisibility(View.VISIBLE);
                customViewHolder.foodButton.setText(LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(deck.getFoodId()).getName(mContext));
            }
        }

        // The tag holds the position at bind time. This stays correct because updateDataSource
        // calls notifyDataSetChanged, which rebinds every visible row.
        customViewHolder.mView.setTag(position);
        customViewHolder.mView.setOnClickListener(this);
        // ownerButton is used without a null check, so both row layouts must contain it.
        customViewHolder.ownerButton.setTag(position);
        customViewHolder.ownerButton.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows rather than an exception.
        return (deckList != null ? deckList.size() : 0);
    }

    /**
     * The adapter keeps the given list itself, without copying it, and then rebinds every row.
     */
    public void updateDataSource(ArrayList<Deck> newList, User user) {
        deckList = newList;
        this.user = user;
        this.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // The cast relies on the Integer tag set in onBindViewHolder, since only views bound there
        // get this listener.
        int position = (Integer) view.getTag();
        Deck deck = deckList.get(position);
        // Only the owner button carries this id, so the owner view opens the profile and any other
        // click (the row itself) opens the deck overview.
        if (view.getId() == R.id.item_popular_deck_user_button) {
            AppFlowController.getInstance()
                    .nextFragmentRegardlessOfBackStack(
                            UserProfileFragment.newInstance(false, deck.getUserId())
                    );
        } else {
            AppFlowController.getInstance()
                    .nextFragmentRegardlessOfBackStack(
                            DeckOverviewFragment.newInstance(deck.getDeckId(), deck.getUserName())
                    );
        }
    }

    /**
     * Kept as an inner class so its constructor can read mContext to load the button icons.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView deckBackground1;
        protected ImageView deckBackground2;
        protected ImageView deckBackground3;
        protected ImageView userPic;
        protected TextView moreText, deckName, userName;
        protected View ownerButton;
        protected TextView followerNumber, likeNUmber;
        protected Button themeButton;
        protected Button locationButton;
        protected Button foodButton;

        public CustomViewHolder(View view) {
            super(view);
            mView = view;
            // The three images fill left to right from the first three cards.
            deckBackground1 = (ImageView) view.findViewById(R.id.item_discovery_home_popular_card_image_1);
            deckBackground2 = (ImageView) view.findViewById(R.id.item_discovery_home_popular_card_image_2);
            deckBackground3 = (ImageView) view.findViewById(R.id.item_discovery_home_popular_card_image_3);
            userPic = (ImageView) view.findViewById(R.id.item_popular_deck_card_user_icon);
            moreText = (TextView) view.findViewById(R.id.item_discovery_home_popular_card_number_text_view);
            deckName = (TextView) view.findViewById(R.id.item_popular_deck_card_name);
            userName = (TextView) view.findViewById(R.id.item_popular_deck_user_name);
            ownerButton = view.findViewById(R.id.item_popular_deck_user_button);
            followerNumber = (TextView) view.findViewById(R.id.item_popular_deck_follower_number);
            likeNUmber = (TextView) view.findViewById(R.id.item_popular_deck_like_number);

            // findViewById returns null when the layout lacks the id, which is why these buttons
            // are checked before use here and in onBindViewHolder.
            themeButton = (Button) view.findViewById(R.id.item_popular_deck_theme_button);
            locationButton = (Button) view.findViewById(R.id.item_popular_deck_location_button);
            foodButton = (Button) view.findViewById(R.id.item_popular_deck_food_button);
            // set images for buttons
            if (themeButton != null) {
                // Each icon sits at the start edge at its own intrinsic size. It is set once per
                // view holder, so rebinding does not reload it.
                themeButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_deck_theme), null, null, null);
            }
            if (locationButton != null) {
                locationButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_deck_location), null, null, null);
            }
            if (foodButton != null) {
                foodButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_deck_dishtype), null, null, null);
            }
        }
    }
}
