/*
 * Lists the user's own decks that already contain a given restaurant, each with its name, card
 * count and cover photo, and opens the deck overview when one is tapped. The constructor scans the
 * locally stored decks once, so the list reflects them as they were at construction. Cover photos
 * load either from a full image URL stored on the deck or from a path on the server. getFirstItem
 * and getMatchingSize let callers inspect the result.
 */
package com.ralrivio.food.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;

public class OnYourDeckRecyclerViewAdapter
        extends RecyclerView.Adapter<OnYourDeckRecyclerViewAdapter.CustomViewHolder>
        implements View.OnClickListener, Serializable {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private OnFragmentInteractionListener mListener;
    private ArrayList<Deck> mDeckList;
    private final Restaurant mRestaurant;

    public OnYourDeckRecyclerViewAdapter(Context context, Restaurant restaurant, OnFragmentInteractionListener listener) {
        mDeckList = new ArrayList<>();
        mContext = context;
        mRestaurant = restaurant;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
        // keep only the user's decks that already contain this restaurant
        ArrayList<Deck> localDeckList = LocalDataCenter.getInstance(context).getMyDeckList().getDecks();
        for (Deck localDeck : localDeckList) {
            ArrayList<Card> localCardList = localDeck.getCards();
            // The break stops at the first matching card, so a deck that holds the restaurant on
            // several cards is added only once.
            for (Card localCard : localCardList) {
                if (localCard.getRestaurantId() == mRestaurant.getRestaurantId()) {
                    mDeckList.add(localDeck);
                    break;
                }
            }
        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder customViewHolder = new CustomViewHolder(mLayoutInflater.inflate(R.layout.item_add_to_deck_choice, parent, false));
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        holder.contentView.setTag(position);
        holder.contentView.setOnClickListener(this);
        Deck deck = mDeckList.get(position);
        holder.mTitle.setText(deck.getName());
        // Counts every card in the deck; five cards show "5 " followed by the cards string.
        holder.mDescription.setText(deck.getCards().size() + " " + mContext.getResources().getString(R.string.cards));

        // A value containing .png or .jpg is loaded as a full image URL and kept out of Picasso's
        // memory cache. Any other value P is loaded from the root URL followed by P and then
        // "/2.jpg".
        if (deck.getPhotoUrl() != null && (deck.getPhotoUrl().contains(".png") || deck.getPhotoUrl().contains(".jpg"))) {
            Picasso.with(mContext)
                    .load(deck.getPhotoUrl())
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .error(R.drawable.bg_placeholder_deck_cover_photo)
                    .into(holder.mImageView);
        } else {
            String url = ApiCenter.getInstance().getRootURL() + deck.getPhotoUrl() + "/2.jpg";
            Picasso.with(mContext)
                    .load(url)
                    .error(R.drawable.bg_placeholder_deck_cover_photo)
                    .into(holder.mImageView);
        }

        // Always visible because the constructor kept only decks that already hold this
        // restaurant.
        holder.mAlreadyAdded.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when no deck matched.
     */
    public Deck getFirstItem() {
        if (mDeckList != null && mDeckList.size() > 0) {
            return mDeckList.get(0);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mDeckList == null ? 0 : mDeckList.size();
    }

    public int getMatchingSize() {
        // Gives the same count as getItemCount, because mDeckList is created in the constructor
        // and never set to null here.
        return mDeckList.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is the position set at bind time. The matching deck's overview fragment is then
        // passed to the app's flow controller.
        int position = (int) (v.getTag());
        Deck deck = mDeckList.get(position);
        DeckOverviewFragment fragment = DeckOverviewFragment.newInstance(deck);
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(fragment);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        private View contentView;
        private ImageView mImageView;
        private TextView mTitle;
        private TextView mDescription;
        private TextView mAlreadyAdded;

        CustomViewHolder(View view) {
            super(view);
            initViews(view);
        }

        private void initViews(View view) {
            contentView = view;
            mImageView = (ImageView) view.findViewById(R.id.item_add_to_deck_thumbnail);
            mTitle = (TextView) view.findViewById(R.id.item_add_to_deck_deck_title);
            mDescription = (TextView) view.findViewById(R.id.item_add_to_deck_card_number_view);
            mAlreadyAdded = (TextView) view.findViewById(R.id.item_add_to_deck_card_already_added_view);
        }
    }
}
