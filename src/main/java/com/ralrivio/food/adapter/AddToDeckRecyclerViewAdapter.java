/*
 * Shows a "create deck" tile first, then one row for each of the user's locally stored decks, with
 * a badge on any deck that already holds the given restaurant. Each row's view tag holds -1 for
 * the create tile or the deck's index, which is the adapter position minus one, and the click
 * handler reads it back. Tapping the create tile opens deck creation for the restaurant. Tapping a
 * deck sends a save request, and on success it adds the restaurant to that deck object and
 * navigates back on the UI thread.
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
import com.ralrivio.food.fragment.CreatingDeckFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.list.MyDeckList;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.LocalDataCenter;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToDeckRecyclerViewAdapter extends RecyclerView.Adapter<AddToDeckRecyclerViewAdapter.RecyclerViewHolder>  implements View.OnClickListener {
    private OnFragmentInteractionListener mListener;
    private final Activity mContext;

    /**
     * Fetched once in the constructor, but the count and every bind read its getDecks() at call
     * time, so there is always one row more than there are decks.
     */
    private MyDeckList myDeckList;
    private final LayoutInflater mLayoutInflater;
    /**
     * The restaurant being placed: its id decides the "already added" badge, and it is passed both
     * to deck creation and to the save request.
     */
    private Restaurant restaurant;

    public AddToDeckRecyclerViewAdapter(Activity context, Restaurant restaurant, OnFragmentInteractionListener listener) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        myDeckList = LocalDataCenter.getInstance(mContext).getMyDeckList();
        mListener = listener;
        this.restaurant = restaurant;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerViewHolder recyclerViewHolder;
        // View type 1 only ever comes from position 0. Holder type 2 is the only type that looks
        // up the title, image, count and badge views, so those fields stay null in the create
        // holder.
        if (viewType == 1) {
            View createView = mLayoutInflater.inflate(R.layout.item_add_to_deck_create, parent, false);
            recyclerViewHolder = new RecyclerViewHolder(createView, 1);
        } else  {
            View view = mLayoutInflater.inflate(R.layout.item_add_to_deck_choice, parent, false);
            recyclerViewHolder = new RecyclerViewHolder(view, 2);
        }
        return  recyclerViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if (position == 0) {
            holder.contentView.setTag(-1);
            holder.contentView.setOnClickListener(this);
        }
        else {
            // For example, adapter position 3 gets tag 2 and shows the third deck.
            holder.contentView.setTag(position - 1);
            holder.contentView.setOnClickListener(this);
            Deck deck = myDeckList.getDecks().get(position - 1);
            holder.mTitle.setText(deck.getName());
            // A deck whose restaurant list is null is shown with a count of 0.
            holder.mDescription.setText(mContext.getResources().getString(R.string.restaurant_count, deck.getRestaurants() == null ? 0 : deck.getRestaurants().size()));
            // A URL that names a .png or .jpg file is loaded as given and bypasses Picasso's
            // memory cache. Any other value is treated as a path under the API root with "/2.jpg"
            // appended.
            if (deck.getPhotoUrl() != null && (deck.getPhotoUrl().contains(".png") || deck.getPhotoUrl().contains(".jpg"))) {
                Picasso.with(mContext).load(deck.getPhotoUrl()).memoryPolicy(MemoryPolicy.NO_STORE).error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.mImageView);
            } else {
                String url = ApiCenter.getInstance().getRootURL() + deck.getPhotoUrl() + "/2.jpg";
                Picasso.with(mContext).load(url).error(R.drawable.bg_placeholder_deck_cover_photo).into(holder.mImageView);
            }
            // The badge is reset on every bind because holders are recycled; otherwise a row
            // reused from a deck that held the restaurant would keep showing it.
            holder.mAlreadyAdded.setVisibility(View.GONE);
            List<Restaurant> restaurants = deck.getRestaurants();
            if (restaurants == null) {
                return;
            }
            // Restaurants are matched by id, and the loop stops at the first match.
            for (Restaurant restaurant : restaurants) {
                if (restaurant.getRestaurantId() == this.restaurant.getRestaurantId()) {
                    holder.mAlreadyAdded.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return myDeckList.getDecks().size() + 1;
    }


    @Override
    public void onClick(View v) {
        // The tag is parsed from its string form, so -1 reliably picks out the create tile.
        if (Integer.parseInt(v.getTag().toString()) == -1) {
            // create a deck for restaurant
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(CreatingDeckFragment.newCreateInstance(restaurant));
        } else {
            // add restaurant to deck
            Deck deckToAddRestaurant = myDeckList.getDecks().get((Integer)v.getTag());
            addRestaurantToDeckOperation(deckToAddRestaurant, restaurant);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 2;
    }


    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private ImageView mImageView;
        private TextView mDescription;
        private TextView mAlreadyAdded;
        private View contentView;
        int type = 1;

        RecyclerViewHolder(View view, int type) {
            super(view);
            this.type = type;
            initViews(view);
        }

        private void initViews(View view) {
            contentView = view;
            if (this.type == 2) {
                mImageView = (ImageView) view.findViewById(R.id.item_add_to_deck_thumbnail);
                mTitle = (TextView) view.findViewById(R.id.item_add_to_deck_deck_title);
                mDescription = (TextView) view.findViewById(R.id.item_add_to_deck_card_number_view);
                mAlreadyAdded = (TextView) view.findViewById(R.id.item_add_to_deck_card_already_added_view);
            }
        }
    }

    /**
     * The request carries the stored access token, the deck id, the user id and the restaurant id.
     * OkHttp runs the callback off the main thread. A network failure is only logged, and the deck
     * and screen are left unchanged.
     */
    private void addRestaurantToDeckOperation(final Deck deck, final Restaurant restaurant) {
        Me me = LocalDataCenter.getInstance(mContext).getMe();
        try {
            ApiCenter.getInstance().apiSaveRestaurantToDeck(me.getAccessToken(), deck.getDeckId(), me.getUserId(), restaurant.getRestaurantId(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Debug.log(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    String responseString = response.body().string();

                    try {
                        JSONObject jsonObj = new JSONObject(responseString);
                        // optBoolean yields false when "success" is missing, so a reply without it
                        // takes the error branch.
                        boolean success = jsonObj.optBoolean("success");

                        if (success) {
                            // add it successfully
                            deck.addRestaurant(restaurant);
                            // Navigation touches fragments, so it is posted to the UI thread
                            // instead of running on the OkHttp callback thread.
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppFlowController.getInstance().backUntilAddDeckTrigger(deck);
                                }
                            });
                        } else {
                            // error
                            JSONObject errorObj = jsonObj.optJSONObject("error");
                            // optJSONObject yields null when "error" is absent or is not an
                            // object, and that value is passed to the handler as is.
                            ApiErrorHandler.checkApiError(mContext, errorObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            Debug.log(e.getMessage());
        }
    }

}
