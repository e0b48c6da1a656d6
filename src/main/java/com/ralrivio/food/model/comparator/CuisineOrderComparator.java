/*
 * Orders cuisines by descending popOrder through a negated Integer comparison, with ties by
 * ascending getCreatedDate; CuisineList reverses it to get ascending popOrder.
 */
package com.ralrivio.food.model.comparator;

import com.ralrivio.food.model.Cuisine;

import java.util.Comparator;

public class CuisineOrderComparator implements Comparator<Cuisine>
{
    @Override
    public int compare(Cuisine o1, Cuisine o2)
    {
        int value1 = ((Integer) o1.getPopOrder()).compareTo(o2.getPopOrder());
        if (value1 == 0)
            return o1.getCreatedDate().compareTo(o2.getCreatedDate());
        else
            return value1 * -1;
    }
}
