/*
 * Binds a list of decks to rows that show the deck name, its card count, up to three card images
 * and a follow control. For each row, onBindViewHolder fills the images from the deck's first
 * cards and tags the row view with its position, so that onClick can look the deck up again and
 * open its overview fragment. displayFollowingRelationship shows an "own" button for the signed-in
 * user's decks. For other decks it shows a follow button styled from the list of followed decks,
 * which the constructor reads once. All follow buttons share one click listener and carry their
 * Deck as the view tag.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.DeckListFollowButtonsOnClickListener;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;

import java.util.ArrayList;

/**
 * The adapter is itself the click listener for every row, so a single instance serves all rows and
 * the position comes from each row's tag.
 */
public class UserStatFollowingDecksRecyclerViewAdapter extends RecyclerView.Adapter<UserStatFollowingDecksRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener {

    private final Activity mContext;
    private ArrayList<Deck> deckList;
    /**
     * Snapshot of the signed-in user's followed decks, taken in the constructor; updateDataSource
     * does not refresh it, so follow styling reflects the list as it was when the adapter was
     * built.
     */
    private ArrayList<Deck> myFollowings;
    private final LayoutInflater mLayoutInflater;

    private OnFragmentInteractionListener mListener;
    /**
     * One listener instance shared by every follow button; it receives the deck through the
     * button's tag set in displayFollowingRelationship.
     */
    private DeckListFollowButtonsOnClickListener followListener;


    /**
     * LocalDataCenter must already hold the current user here, since getMe() is dereferenced right
     * away to read the followed decks.
     */
    public UserStatFollowingDecksRecyclerViewAdapter(
            Activity context,
            ArrayList<Deck> deckList,
            OnFragmentInteractionListener listener) {
        super();

        mContext = context;
        this.deckList = deckList;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mListener = listener;
        myFollowings = LocalDataCenter.getInstance(mContext).getMe().getFollowingDecks();
        followListener = new DeckListFollowButtonsOnClickListener(mContext);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params of the item root are resolved.
        CustomViewHolder customViewHolder =
                new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_user_stat_following_decks, viewGroup, false));

        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder viewholder, int position) {

        Deck deck = deckList.get(position);

        viewholder.deckName.setText(deck.getName());
        ArrayList<Card> cardList = deck.getCards();
        int cardNumber = cardList.size();
        // For a deck with 4 cards this shows "4 " followed by the localized word from
        // R.string.cards.
        viewholder.cardNumber.setText(cardNumber + " " + mContext.getResources().getString(R.string.cards));

        Card card;
        // The first three cards fill the three image slots in order. With fewer cards, the slots
        // beyond the card count show the placeholder, also in a row recycled from a fuller deck.
        if (cardNumber > 0) {
            card = cardList.get(0);
            // A URL containing ".png" or ".jpg" is loaded as given; a null URL or one with neither
            // extension falls to the else branch and is treated as a path under the API root.
            if (card.getCardPhotoUrl() != null &&
                    (card.getCardPhotoUrl().contains(".png") || card.getCardPhotoUrl().contains(".jpg"))) {

                // centerCrop with override(450, 300) decodes at a fixed 450x300 size, and
                // dontAnimate stops a fade from showing over recycled rows.
                Glide
                        .with(mContext)
                        .load(card.getCardPhotoUrl())
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(viewholder.deckBackground1);

            } else {
                // Example: with root R and photo path p, the loaded address is R + p + "/2.jpg".
                String imageURL = ApiCenter.getInstance().getRootURL() +
                        card.getCardPhotoUrl() +
                        "/2.jpg";

                Glide
                        .with(mContext)
                        .load(imageURL)
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(viewholder.deckBackground1);
            }
        } else {
            // Clearing first cancels any Glide load still pending for this recycled view, so a
            // late image from an earlier deck cannot replace the placeholder set next.
            Glide.clear(viewholder.deckBackground1);
            viewholder.deckBackground1.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        }

        if (cardNumber > 1) {
            card = cardList.get(1);
            if (card.getCardPhotoUrl() != null &&
                    (card.getCardPhotoUrl().contains(".png") || card.getCardPhotoUrl().contains(".jpg"))) {

                Glide
                        .with(mContext)
                        .load(card.getCardPhotoUrl())
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(viewholder.deckBackground2);

            } else {
                String imageURL = ApiCenter.getInstance().getRootURL() +
                        card.getCardPhotoUrl() +
                        "/2.jpg";

                Glide
                        .with(mContext)
                        .load(imageURL)
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(viewholder.deckBackground2);
            }
        } else {
            Glide.clear(viewholder.deckBackground2);
            viewholder.deckBackground2.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        }

        if (cardNumber > 2) {
            card = cardList.get(2);
            if (card.getCardPhotoUrl() != null &&
                    (card.getCardPhotoUrl().contains(".png") || card.getCardPhotoUrl().contains(".jpg"))) {

                Glide
                        .with(mContext)
                        .load(card.getCardPhotoUrl())
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(viewholder.deckBackground3);

            } else {
                String imageURL = ApiCenter.getInstance().getRootURL() +
                        card.getCardPhotoUrl() +
                        "/2.jpg";

                Glide
                        .with(mContext)
                        .load(imageURL)
                        .centerCrop()
                        .dontAnimate()
                        .override(450, 300)
                        .into(viewholder.deckBackground3);
            }
        } else {
            Glide.clear(viewholder.deckBackground3);
            viewholder.deckBackground3.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        }

        // With more than three cards the overlay shows cardNumber - 2 followed by "+"; the
        // subtraction happens before string concatenation, so 5 cards give "3+".
        if (cardNumber <= 3) {
            viewholder.moreText.setVisibility(View.GONE);
        } else {
            viewholder.moreText.setVisibility(View.VISIBLE);
            viewholder.moreText.setText(cardNumber-2 + "+");
        }

        String photoUrl = ApiCenter.getInstance().getRootURL() +
                "uploads/image/profile/basic/" +
                deck.getUserId() +
                "/2.jpg";


        // This runs on every bind because a recycled row may still show the button state of a
        // different deck.
        displayFollowingRelationship(viewholder, deck);

        // The position stored here is what onClick reads back; it stays correct because each
        // rebind overwrites it.
        viewholder.mView.setTag(position);
        viewholder.mView.setOnClickListener(this);
    }

    /**
     * Chooses between the "own" button and the follow button by comparing the deck's user id with
     * the signed-in user's id. For other users' decks, it styles the follow button as followed or
     * not followed by matching deck ids in myFollowings.
     */
    private void displayFollowingRelationship(final CustomViewHolder viewholder, Deck deck) {

        if (deck.getUserId() == LocalDataCenter.getInstance(mContext).getMe().getUserId()) {
            viewholder.followButton.setVisibility(View.GONE);
            viewholder.ownButton.setVisibility(View.VISIBLE);

        } else {
            viewholder.ownButton.setVisibility(View.GONE);
            viewholder.followButton.setVisibility(View.VISIBLE);
            // The shared followListener relies on this tag to learn which deck was tapped.
            viewholder.followButton.setTag(deck);
            viewholder.followButton.setOnClickListener(followListener);

            if (myFollowings != null) {
                long deckId = deck.getDeckId();
                // Linear scan by deck id; the return on the first match skips the unfollowed
                // styling below, so duplicate entries have no effect.
                for (Deck myFollowingDeck : myFollowings) {
                    if (myFollowingDeck.getDeckId() == deckId) {
                        setButtonFollowed(viewholder.followButton);
                        return;
                    }
                }

                setButtonUnfollowed(viewholder.followButton);

            } else {
                // A null following list counts as following nothing.
                setButtonUnfollowed(viewholder.followButton);
            }
        }
    }

    /**
     * Switches the button to the gray "following" look with a leading icon and records true on the
     * button under the follow-button id key.
     */
    private void setButtonFollowed(Button button) {
        button.setTag(R.id.item_facebook_foodies_user_follow_button, true);

        button.setBackground(mContext.getResources().getDrawable(R.drawable.background_gray_stroke_frame));
        button.setCompoundDrawablesWithIntrinsicBounds(
                mContext.getResources().getDrawable(R.drawable.icon_following_gray), null, null, null);
        button.setTextColor(mContext.getResources().getColor(R.color.color_ddd));
        button.setText(mContext.getString(R.string.following));

    }

    /**
     * Restores the orange "follow" look, removes the icon set by setButtonFollowed and records
     * false under the same tag key, so a recycled button keeps no leftover state.
     */
    private void setButtonUnfollowed(Button button) {
        button.setBackground(mContext.getResources().getDrawable(R.drawable.selector_orange_small_button));
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        button.setTextColor(Color.WHITE);
        button.setText(mContext.getString(R.string.follow));

        button.setTag(R.id.item_facebook_foodies_user_follow_button, false);
    }


    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows rather than failing.
        return deckList != null ? deckList.size() : 0;
    }

    /**
     * Replaces the list reference and redraws every row; the followed-deck snapshot stays as it
     * was.
     */
    public void updateDataSource(ArrayList<Deck> deckList) {
        this.deckList = deckList;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The tag is the adapter position written in onBindViewHolder; it is unboxed and used to
        // index the current deckList.
        int position = (Integer)v.getTag();

        Deck deck = deckList.get(position);
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(DeckOverviewFragment.newInstance(deck));
    }

    /**
     * Caches the row's child views once per inflated row, so binding does not repeat the
     * findViewById lookups.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView deckBackground1;
        protected ImageView deckBackground2;
        protected ImageView deckBackground3;
        protected TextView deckName;

        protected TextView moreText;
        protected TextView followerNumber;
        protected TextView likeNUmber;
        protected TextView cardNumber;
        protected Button followButton;
        protected Button ownButton;


        public CustomViewHolder(View v) {
            super(v);
            mView = v;

            deckBackground1 = (ImageView) v.findViewById(R.id.item_discovery_home_popular_card_image_1);
            deckBackground2 = (ImageView) v.findViewById(R.id.item_discovery_home_popular_card_image_2);
            deckBackground3 = (ImageView) v.findViewById(R.id.item_discovery_home_popular_card_image_3);
            moreText = (TextView) v.findViewById(R.id.item_discovery_home_popular_card_number_text_view);
            deckName = (TextView) v.findViewById(R.id.item_popular_deck_card_name);
            followerNumber = (TextView) v.findViewById(R.id.item_popular_deck_follower_number);
            likeNUmber = (TextView) v.findViewById(R.id.item_popular_deck_like_number);
            cardNumber = (TextView) v.findViewById(R.id.item_popular_deck_card_number);
            followButton = (Button) v.findViewById(R.id.item_user_stat_following_decks_follow_button);
            ownButton = (Button) v.findViewById(R.id.item_user_stat_following_decks_you_button);
        }
    }
}
