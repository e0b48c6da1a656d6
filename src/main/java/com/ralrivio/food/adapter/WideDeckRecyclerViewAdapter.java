/*
 * Fills a RecyclerView of decks. Each row shows up to two card photos, the owner's round avatar
 * and name, a count of further cards, the title, the follower count, a follow button and optional
 * theme, location and food buttons. When the adapter is built it reads the current user's followed
 * decks from LocalDataCenter, and the follow state of every row is judged against that list.
 * updateDataSource swaps the deck list and redraws all rows. Taps on a row's card go to this
 * adapter's onClick, which reads the row position from the view's tag. Taps on the follow button
 * go to one shared DeckListFollowButtonsOnClickListener, which gets the Deck as the button's tag.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.DeckListFollowButtonsOnClickListener;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.view.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener so that a single instance can serve as the click listener for
 * every row's card view.
 */
public class WideDeckRecyclerViewAdapter extends RecyclerView.Adapter<WideDeckRecyclerViewAdapter.CustomViewHolder> implements View.OnClickListener{

    /**
     * Used for Glide and Picasso loads, resources, strings and LocalDataCenter lookups, so it must
     * remain the live Activity while rows are bound.
     */
    private final Activity mContext;
    private final LayoutInflater mLayoutInflater;

    private OnFragmentInteractionListener mListener;
    private DeckListFollowButtonsOnClickListener followDeckListener;
    /**
     * Compared with each row's deck by deck id in displayFollowingRelationship. If it is null,
     * every deck owned by someone else shows as unfollowed.
     */
    private ArrayList<Deck> myFollowingDecks;
    private ArrayList<Deck> deckList;

    public WideDeckRecyclerViewAdapter(Activity context, ArrayList<Deck> decks, OnFragmentInteractionListener listener) {
        mContext = context;
        deckList = decks;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        myFollowingDecks = LocalDataCenter.getInstance(context).getMe().getFollowingDecks();
        // A single listener is shared by all follow buttons. It tells the rows apart only through
        // the Deck that displayFollowingRelationship puts in each button's plain tag.
        followDeckListener = new DeckListFollowButtonsOnClickListener(mContext);

    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false gives the view the parent's layout params and leaves
        // RecyclerView to attach it.
        WideDeckRecyclerViewAdapter.CustomViewHolder customViewHolder =
                new WideDeckRecyclerViewAdapter.CustomViewHolder(mLayoutInflater.inflate(
                        R.layout.item_wide_deck, parent, false));

        return customViewHolder;
    }

    /**
     * Bind a deck to a wide deck item
     * @param viewHolder
     * @param position
     */
    @Override
    public void onBindViewHolder(WideDeckRecyclerViewAdapter.CustomViewHolder viewHolder, int position) {
        Deck deck = deckList.get(position);
        // This can be null. The image slots and the card count below both handle that case.
        ArrayList<Card> cardsInDeck = deck.getCards();
        // A recycled row first drops its last deck's pictures, so slots left unfilled show the
        // layout's placeholder.
        Glide.clear(viewHolder.cardImage1);
        Glide.clear(viewHolder.cardImage2);
        viewHolder.cardImage1.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        viewHolder.cardImage2.setImageResource(R.drawable.bg_placeholder_deck_cover_photo);
        if (cardsInDeck != null) {

            if (cardsInDeck.size() > 0) {
                Card card1 = cardsInDeck.get(0);
                // A URL that contains ".png" or ".jpg" is loaded as it stands. Anything else is
                // treated as a path under the API root, so a value "/p/abc" would load root +
                // "/p/abc/2.jpg". The second slot and the avatar follow the same rule.
                if (card1.getCardPhotoUrl() != null && (card1.getCardPhotoUrl().contains(".png") || card1.getCardPhotoUrl().contains(".jpg"))) {
                    // The image is decoded at 450x300 and center-cropped. dontAnimate skips the
                    // crossfade, so a recycled row swaps its picture at once.
                    Glide.with(mContext)
                            .load(card1.getCardPhotoUrl())
                            .centerCrop()
                            .dontAnimate()
                            .override(450, 300)
                            .into(viewHolder.cardImage1);
                } else {
                    String url = ApiCenter.getInstance().getRootURL() + card1.getCardPhotoUrl() + "/2.jpg";
                    Glide.with(mContext)
                            .load(url)
                            .centerCrop()
                            .dontAnimate()
                            .override(450, 300)
                            .into(viewHolder.cardImage1);
                }
            }



            // The second slot is filled only when there are at least two cards. A deck with one
            // card keeps the placeholder in this slot.
            if (cardsInDeck.size() > 1) {
                Card card2 = cardsInDeck.get(1);
                if (card2.getCardPhotoUrl() != null && (card2.getCardPhotoUrl().contains(".png") || card2.getCardPhotoUrl().contains(".jpg"))) {
                    Glide.with(mContext)
                            .load(card2.getCardPhotoUrl())
                            .centerCrop()
                            .dontAnimate()
                            .override(450, 300)
                            .into(viewHolder.cardImage2);
                } else {
                    String url = ApiCenter.getInstance().getRootURL() + card2.getCardPhotoUrl() + "/2.jpg";
                    Glide.with(mContext)
                            .load(url)
                            .centerCrop()
                            .dontAnimate()
                            .override(450, 300)
                            .into(viewHolder.cardImage2);
                }
            }
        }

        // The avatar is loaded through Picasso with a circle transform. If that load fails, the
        // avatar placeholder is shown.
        if (deck.getUserPic() != null && (deck.getUserPic().contains(".jpg") || deck.getUserPic().contains(".png"))) {
            Picasso.with(mContext)
                    .load(deck.getUserPic())
                    .transform(new CircleTransformation())
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(viewHolder.deckOwnerImage);
        } else {
            String url = ApiCenter.getInstance().getRootURL() + deck.getUserPic() + "/2.jpg";
            Picasso.with(mContext)
                    .load(url)
                    .transform(new CircleTransformation())
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(viewHolder.deckOwnerImage);
        }


        viewHolder.deckOwnerNameView.setText(deck.getUserName());
        // The label counts the cards beyond the two pictured ones, so it is hidden for fewer than
        // three. It is set in both branches because a recycled row may still show the last deck's
        // count.
        if (cardsInDeck == null || cardsInDeck.size() < 3) {
            viewHolder.cardNumberView.setText("0+");
            viewHolder.cardNumberView.setVisibility(View.GONE);
        } else {
            // The subtraction happens before the concatenation, so 5 cards give 5 - 2 = 3 and the
            // label reads "3+". Exactly 3 cards give "1+".
            viewHolder.cardNumberView.setText(cardsInDeck.size() - 2 + "+");
            viewHolder.cardNumberView.setVisibility(View.VISIBLE);
        }
        viewHolder.deckTitleView.setText(deck.getName());
        // Appending "" turns the count into text. Passing an int to setText would look it up as a
        // string resource id instead.
        viewHolder.deckFollowNumberView.setText(deck.getFollowerCount() + "");

        displayFollowingRelationship(viewHolder, deck);

        // An id of 0 means the deck has no theme, so the button is hidden. Otherwise the name
        // comes from LocalDataCenter's theme list. The location and food buttons follow the same
        // pattern. Each branch sets visibility, so recycled rows don't keep the last deck's
        // buttons.
        if (deck.getThemeId() == 0) {
            viewHolder.deckThemeButton.setVisibility(View.GONE);
        } else {
            viewHolder.deckThemeButton.setVisibility(View.VISIBLE);
            viewHolder.deckThemeButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_deck_theme), null, null, null);
            viewHolder.deckThemeButton.setText(LocalDataCenter.getInstance(mContext).getThemeList().getThemeById(deck.getThemeId()).getName(mContext));
        }

        if (deck.getLocationId() == 0) {
            viewHolder.deckLocationButton.setVisibility(View.GONE);
        } else {
            viewHolder.deckLocationButton.setVisibility(View.VISIBLE);
            viewHolder.deckLocationButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_deck_location), null, null, null);
            viewHolder.deckLocationButton.setText( LocalDataCenter.getInstance(mContext).getLocationList().getLocationById(deck.getLocationId()).getName(mContext) );
        }

        if (deck.getFoodId() == 0) {
            viewHolder.deckFoodButton.setVisibility(View.GONE);
        } else {
            viewHolder.deckFoodButton.setVisibility(View.VISIBLE);
            viewHolder.deckFoodButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_deck_dishtype), null, null, null);
            viewHolder.deckFoodButton.setText(LocalDataCenter.getInstance(mContext).getFoodList().getFoodById(deck.getFoodId()).getName(mContext));
        }

        // The position stored here is the one at bind time. onClick uses it to index deckList, so
        // the list must not change without a rebind.
        viewHolder.mCardView.setTag(position);
        viewHolder.mCardView.setOnClickListener(this);

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return deckList != null ? deckList.size() : 0;
    }

    /**
     * Only the reference is swapped, and no item diff is computed. notifyDataSetChanged rebinds
     * every visible row against the new list.
     */
    public void updateDataSource(ArrayList<Deck> newList) {

        deckList = newList;
        notifyDataSetChanged();
    }


    /**
     * Owner and current user are matched by user id, and a deck you own gets no follow button. For
     * other decks, the list of followed decks is scanned for a matching deck id. The first match
     * marks the button followed and returns, so the unfollowed styling at the end runs only when
     * there is no match or the list is null.
     */
    private void displayFollowingRelationship(CustomViewHolder holder, Deck deck) {
        if (deck.getUserId() == LocalDataCenter.getInstance(mContext).getMe().getUserId()) {

            // my own deck cannot be followed
            holder.followButton.setVisibility(View.GONE);
        } else {

            holder.followButton.setVisibility(View.VISIBLE);
            // The Deck is stored as the plain tag for followDeckListener. This is separate from
            // the keyed true/false tag that the two styling methods write.
            holder.followButton.setTag(deck);
            holder.followButton.setOnClickListener(followDeckListener);

            if (myFollowingDecks != null) {
                long targetDeckId = deck.getDeckId();
                for (Deck myFollowing : myFollowingDecks) {
                    if (myFollowing.getDeckId() == targetDeckId) {
                        setButtonFollowed(holder.followButton);
                        return;
                    }
                }
            }
            // Reached when myFollowingDecks is null or no deck id in it matches.
            setButtonUnfollowed(holder.followButton);
        }
    }


    /**
     * Both styling methods set background, icon, text color, text and the keyed tag. Whichever one
     * runs last on a recycled button fully replaces the other's look. The keyed tag holds true
     * here and false in setButtonUnfollowed.
     */
    private void setButtonFollowed(Button button) {
        button.setTag(R.id.item_facebook_foodies_user_follow_button, true);
        button.setBackground(mContext.getResources().getDrawable(R.drawable.background_gray_stroke_frame));
        button.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_following_gray), null, null, null);
        button.setTextColor(mContext.getResources().getColor(R.color.color_ddd));
        button.setText(mContext.getString(R.string.following));
    }

    private void setButtonUnfollowed(Button button) {
        button.setBackground(mContext.getResources().getDrawable(R.drawable.selector_orange_small_button));
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        button.setTextColor(Color.WHITE);
        button.setText(mContext.getString(R.string.follow));
        button.setTag(R.id.item_facebook_foodies_user_follow_button, false);

    }



    /**
     * The clicked view's plain tag must hold an Integer row position, as onBindViewHolder sets for
     * the card view. A view with the user-button id opens that owner's profile, and any other view
     * opens the deck overview.
     */
    @Override
    public void onClick(View v) {

        int position = (Integer)v.getTag();
        Deck deck = deckList.get(position);
        if (v.getId() == R.id.item_popular_deck_user_button) {
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, deck.getUserId()));
        } else {
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(DeckOverviewFragment.newInstance(deck));
        }
    }

    /**
     * Looks up each row's views once per inflated layout, so binding doesn't search the view tree
     * again.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected View mInnerView;
        protected CardView mCardView;
        protected ImageView cardImage1;
        protected ImageView cardImage2;
        protected ImageView deckOwnerImage;
        protected TextView deckOwnerNameView;
        protected TextView cardNumberView;
        protected TextView deckTitleView;
        protected TextView deckFollowNumberView;
        protected Button followButton;
        protected Button deckThemeButton;
        protected Button deckLocationButton;
        protected Button deckFoodButton;
        protected View otherFollowerRow;
        protected ImageButton otherFollower1;
        protected ImageButton otherFollower2;
        protected ImageButton otherFollower3;
        protected TextView otherFollowerText;

        public CustomViewHolder(View v) {
            super(v);
            mView = v;
            mInnerView = mView.findViewById(R.id.inner_item_feed_follow_deck_root);
            mCardView = (CardView)mView.findViewById(R.id.inner_item_feed_follow_deck_card_view);
            cardImage1 = (ImageView)mView.findViewById(R.id.inner_item_feed_follow_deck_image_1);
            cardImage2 = (ImageView)mView.findViewById(R.id.inner_item_feed_follow_deck_image_2);
            deckOwnerImage = (ImageView)mView.findViewById(R.id.inner_item_feed_follow_deck_owner_pic);
            deckOwnerNameView = (TextView)mView.findViewById(R.id.inner_item_feed_follow_deck_owner_name);
            cardNumberView = (TextView)mView.findViewById(R.id.inner_item_feed_follow_deck_number_text);
            deckTitleView = (TextView)mView.findViewById(R.id.inner_item_feed_follow_deck_title);
            deckFollowNumberView = (TextView)mView.findViewById(R.id.item_popular_deck_follower_number);
            followButton = (Button)mView.findViewById(R.id.inner_item_feed_follow_deck_follow_button);
            deckThemeButton = (Button)mView.findViewById(R.id.inner_item_feed_follow_deck_theme_button);
            deckLocationButton = (Button)mView.findViewById(R.id.inner_item_feed_follow_deck_location_button);
            deckFoodButton = (Button)mView.findViewById(R.id.inner_item_feed_follow_deck_food_button);
            otherFollowerRow = mView.findViewById(R.id.inner_item_feed_follow_deck_other_user_row);
            otherFollower1 = (ImageButton)mView.findViewById(R.id.inner_item_feed_follow_deck_other_user_1);
            otherFollower2 = (ImageButton)mView.findViewById(R.id.inner_item_feed_follow_deck_other_user_2);
            otherFollower3 = (ImageButton)mView.findViewById(R.id.inner_item_feed_follow_deck_other_user_3);
            otherFollowerText = (TextView)mView.findViewById(R.id.inner_item_feed_follow_deck_other_user_text);
        }
    }
}
