/*
 * Orders themes by the natural order of getCreatedDate; ThemeList reverses it so the greatest
 * dates come first.
 */
package com.ralrivio.food.model.comparator;

import com.ralrivio.food.model.Theme;

import java.util.Comparator;

public class ThemeUpdatedComparator implements Comparator<Theme>
{
    @Override
    public int compare(Theme o1, Theme o2)
    {
        int value1 = o1.getCreatedDate().compareTo(o2.getCreatedDate());
        return value1;
    }
}
