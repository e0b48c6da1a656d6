/*
 * Orders decks by descending deckOrder through a negated Integer comparison, with ties by
 * ascending getCreatedAt; MyDeckList applies it reversed, giving ascending deckOrder.
 */
package com.ralrivio.food.model.comparator;

import com.ralrivio.food.model.Deck;

import java.util.Comparator;

public class DeckOrderComparator implements Comparator<Deck>
{
    @Override
    public int compare(Deck o1, Deck o2)
    {
        int value1 = ((Integer) o1.getDeckOrder()).compareTo(o2.getDeckOrder());
        if (value1 == 0)
        {
            return o1.getCreatedAt().compareTo(o2.getCreatedAt());
        }
        else
        {
            return value1 * -1;
        }
    }
}
