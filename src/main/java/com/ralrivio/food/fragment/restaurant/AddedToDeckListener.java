package com.ralrivio.food.fragment.restaurant;

import com.ralrivio.food.model.Deck;

/**
 * Tells the screen that opened the add-to-deck screens which deck the restaurant went into.
 */
public interface AddedToDeckListener {
    /**
     * Called after the add-to-deck screens are closed with the restaurant added to a deck
     */
    void onAddedToDeck(Deck deck);
}
