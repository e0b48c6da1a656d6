/*
 * Orders card reviews by the natural order of getCreatedAt alone; equal values compare as equal.
 */
package com.ralrivio.food.model.comparator;

import com.ralrivio.food.model.CardReview;

import java.util.Comparator;

public class CardReviewDateComparator implements Comparator<CardReview>
{
    @Override
    public int compare(CardReview o1, CardReview o2)
    {
        int value1 = o1.getCreatedAt().compareTo(o2.getCreatedAt());
        return value1;
    }
}
