/*
 * Orders themes by compareTo on the names that getName returns for a Context.
 */
package com.ralrivio.food.model.comparator;

import android.content.Context;

import com.ralrivio.food.model.Theme;

import java.util.Comparator;

public class ThemeAlphabetComparator implements Comparator<Theme>
{
    /**
     * Set once in the constructor and passed to every getName call made while sorting.
     */
    private Context mContext;

    public ThemeAlphabetComparator(Context context)
    {
        mContext = context;
    }

    @Override
    public int compare(Theme o1, Theme o2)
    {
        int value1 = o1.getName(mContext).compareTo(o2.getName(mContext));
        return value1;
    }
}
