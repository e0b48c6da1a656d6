/*
 * Shows a list of decks as checkable rows and lets the user pick one. Each row shows the deck
 * cover, its name and a check mark. The check mark's visibility comes from a SparseBooleanArray
 * keyed by deck id, not by row position. Taps go to the DeckSelectListener given through
 * setDeckSelectListener. addDeck and updateDeckIndex change the list or the checked map, then ask
 * the RecyclerView to redraw only the row they touched.
 */
package com.ralrivio.food.fragment.restaurant;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.util.ApiCenter;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RestaurantSavedDeckAdapter extends RecyclerView.Adapter<RestaurantSavedDeckAdapter.ViewHolder> {

    private Context context;
    private List<Deck> deckList;
    /**
     * Checked state per deck id. The caller's array is held by reference, so put calls here also
     * change the map the caller holds.
     */
    private SparseBooleanArray deckCheckedIndex;
    private DeckSelectListener deckSelectListener;

    public RestaurantSavedDeckAdapter(Context context, List<Deck> deckList, SparseBooleanArray deckCheckedIndex) {
        this.context = context;
        this.deckList = deckList;
        this.deckCheckedIndex = deckCheckedIndex;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_deck_checkable, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Deck deck = deckList.get(position);


        // A URL containing .png or .jpg is loaded as given and is not kept in Picasso's memory
        // cache. Any other value is treated as a path under the API root with /2.jpg appended, so
        // decks/7 becomes the root plus decks/7/2.jpg.
        if(deck.getPhotoUrl()!=null && (deck.getPhotoUrl().contains(".png") || deck.getPhotoUrl().contains(".jpg"))) {
            Picasso.with(context)
                    .load(deck.getPhotoUrl())
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .error(R.drawable.bg_placeholder_deck_cover_photo)
                    .into(holder.iconView);
        } else {
            String url = ApiCenter.getInstance().getRootURL() + deck.getPhotoUrl() + "/2.jpg";
            Picasso.with(context)
                    .load(url)
                    .error(R.drawable.bg_placeholder_deck_cover_photo)
                    .into(holder.iconView);
        }

        // Deck ids absent from the map count as unchecked. INVISIBLE hides the mark but keeps the
        // space it takes in the layout.
        if (deckCheckedIndex.get(deck.getDeckId(), false)) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.INVISIBLE);
        }

        holder.titleView.setText(deck.getName());

        // The listener field is read when the row is clicked, not when it is bound, so it must be
        // set before the user taps a row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deckSelectListener.onDeckSelected(deck);
            }
        });
    }

    @Override
    public int getItemCount() {
        return deckList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        ImageView checkView;
        TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            iconView = (ImageView) view.findViewById(R.id.item_deck_save_icon);
            checkView = (ImageView) view.findViewById(R.id.item_deck_save_check);
            titleView = (TextView) view.findViewById(R.id.item_deck_save_title);
        }
    }

    public void setDeckSelectListener(DeckSelectListener deckSelectListener) {
        this.deckSelectListener = deckSelectListener;
    }

    public void setDeckList(List<Deck> deckList) {
        this.deckList = deckList;
        notifyDataSetChanged();
    }

    /**
     * Appends the deck, records its checked state, then reports an insertion at the new last
     * index. updateDeckIndex also reports a change for that same row.
     */
    public void addDeck(Deck deck, boolean hasSavedRestaurant) {
        this.deckList.add(deck);
        updateDeckIndex(deck.getDeckId(), hasSavedRestaurant);
        notifyItemInserted(deckList.size() - 1);
    }

    public void updateDeckIndex(int deckId, boolean isChecked) {
        deckCheckedIndex.put(deckId, isChecked);
        notifyItemChanged(findDeckPosition(deckId));
    }

    /**
     * Linear scan by deck id that returns the first matching row, or -1 when no deck in the list
     * has that id.
     */
    private int findDeckPosition(int deckId) {
        for(int i=0;i<deckList.size();i++) {
            if(deckList.get(i).getDeckId()==deckId) {
                return i;
            }
        }
        return -1;
    }

    interface DeckSelectListener {
        void onDeckSelected(Deck deck);
    }
}
