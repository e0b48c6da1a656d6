package com.ralrivio.food.fragment.restaurant;

/**
 * Tells the listener the id of the deck the restaurant went into.
 */
public interface SaveToDeckListener {
    /**
     * Called after successfully saving restaurant to deck
     */
    void onSavedToDeck(long deckId);
}
