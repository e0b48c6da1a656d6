/*
 * Holds decks that JsonModelTransformer parses from JSON, sorted by the reversed
 * DeckOrderComparator: ascending deckOrder, with the greatest createdAt first on ties. getDecks
 * returns the stored list itself, so changes made through it, or through addDeck, alter this
 * object directly. addDeck appends without re-sorting, and reorderDecks puts the order back.
 */
package com.ralrivio.food.model.list;

import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.comparator.DeckOrderComparator;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.JsonModelTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class MyDeckList implements Serializable
{
    private static final long serialVersionUID = 3331404426811727865L;
    private final ArrayList<Deck> decks;

    /**
     * Constructs a new instance.
     */
    public MyDeckList()
    {
        this.decks = new ArrayList<Deck>();
    }

    /**
     * Constructs a new instance by parsing the data in a JSON array.
     *
     * @param deckArray A {@link JSONArray} containing deck information.
     */
    public MyDeckList(JSONArray deckArray)
    {
        Debug.log("My decks: " + deckArray);

        this.decks = new ArrayList<Deck>();
        try
        {
            // Parsing is all-or-nothing here. If getDeckListFromJson throws, the exception is
            // printed and the list stays empty.
            this.decks.addAll(JsonModelTransformer.getDeckListFromJson(deckArray));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        //sort the deck in correct order
        reorderDecks();
    }

    public void addDeck(Deck newDeck)
    {
        decks.add(newDeck);
    }

    /**
     * Matches by deckId rather than object identity and removes only the first match. The break
     * matters because continuing the for-each after remove would usually throw
     * ConcurrentModificationException. A null argument is ignored.
     */
    public void deleteDeck(Deck deletedDeck)
    {
        if (deletedDeck == null) return;
        for (Deck deck : decks)
        {
            if (deck.getDeckId() == deletedDeck.getDeckId())
            {
                decks.remove(deck);
                break;
            }
        }
    }

    public void reorderDecks()
    {
        Collections.sort(decks, Collections.reverseOrder(new DeckOrderComparator()));
    }

    public ArrayList<Deck> getDecks()
    {
        return decks;
    }

    /**
     * Returns the first deck with that id in the current order, or null when none matches.
     */
    public Deck getDeckById(int deckId)
    {
        for (int i = 0; i < decks.size(); i++)
        {
            Deck deck = decks.get(i);
            if (deckId == deck.getDeckId())
            {
                return deck;
            }
        }
        return null;
    }
}
