/*
 * Orders cards by descending cardOrder through a negated Integer comparison, and breaks ties by
 * the natural order of getCreatedAt, ascending.
 */
package com.ralrivio.food.model.comparator;

import com.ralrivio.food.model.Card;

import java.util.Comparator;

public class CardOrderComparator implements Comparator<Card>
{
    @Override
    public int compare(Card o1, Card o2)
    {
        int value1 = ((Integer) o1.getCardOrder()).compareTo(o2.getCardOrder());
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
