/*
 * Orders themes by ascending popOrder only; because Collections.sort is stable, themes with equal
 * values keep their input order.
 */
package com.ralrivio.food.model.comparator;

import com.ralrivio.food.model.Theme;

import java.util.Comparator;

public class ThemeOrderComparator implements Comparator<Theme>
{
    @Override
    public int compare(Theme o1, Theme o2)
    {
        int value1 = ((Integer) o1.getPopOrder()).compareTo(o2.getPopOrder());
        return value1;
    }
}
