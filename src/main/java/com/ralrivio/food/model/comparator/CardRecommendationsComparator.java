/*
 * Orders cards by ascending good-recommendation count; on a tie, cards with more bad
 * recommendations come first, then ascending ok count, then ascending getCreatedAt.
 */
package com.ralrivio.food.model.comparator;

import com.ralrivio.food.model.Card;

import java.util.Comparator;

public class CardRecommendationsComparator implements Comparator<Card>
{
    @Override
    public int compare(Card o1, Card o2)
    {
        int value1 = ((Integer) o1.getRestaurantRecommendationGood()).compareTo(o2.getRestaurantRecommendationGood());
        if (value1 == 0)
        {
            int value2 = ((Integer) o1.getRestaurantRecommendationBad()).compareTo(o2.getRestaurantRecommendationBad());
            // Example with equal good counts: bad counts of 5 and 2 give value2 1, negated to -1,
            // so the 5-bad card sorts first. createdAt is used only when the ok counts also tie.
            if (value2 == 0)
                value1 = ((Integer) o1.getRestaurantRecommendationOk()).compareTo(o2.getRestaurantRecommendationOk());
            else
                value1 = value2 * -1;
            if (value1 == 0)
            {
                value1 = o1.getCreatedAt().compareTo(o2.getCreatedAt());
            }
        }
        return value1;
    }
}
