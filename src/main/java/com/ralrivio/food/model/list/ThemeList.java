/*
 * Parses a JSON array of theme objects into Theme instances kept in array order, and returns
 * sorted copies on request: by ascending popOrder, by greatest created date capped at ten, or by
 * name for a given Context. Each getter sorts its own copy, so the stored order never changes and
 * one ordering cannot affect another. An element that fails to parse is logged and skipped.
 */
package com.ralrivio.food.model.list;

import android.content.Context;

import com.ralrivio.food.model.Theme;
import com.ralrivio.food.model.comparator.ThemeAlphabetComparator;
import com.ralrivio.food.model.comparator.ThemeOrderComparator;
import com.ralrivio.food.model.comparator.ThemeUpdatedComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores all themes and provides tools of sorting
 */
public class ThemeList implements Serializable
{
    /**
     * Stored themes stay in JSON array order; the constructor is the only code that adds to the
     * list.
     */
    private static final long serialVersionUID = -2878469094446550072L;
    private final ArrayList<Theme> themes = new ArrayList<>();

    /**
     * Default constructor
     */
    public ThemeList()
    {
    }

    /**
     * Construct the theme list from a JSON array
     *
     * @param themeArray the JSONArray containing themes
     */
    public ThemeList(JSONArray themeArray)
    {
        for (int i = 0; i < themeArray.length(); i++)
        {
            try
            {
                JSONObject jsonObj = themeArray.getJSONObject(i);
                // A missing or non-integer id throws a JSONException and drops this element; every
                // other key uses an opt read and falls back to a default.
                int id = jsonObj.getInt("id");
                String createdAt = jsonObj.optString("created_at");
                String updatedAt = jsonObj.optString("updated_at");
                String deletedAt = jsonObj.optString("deleted_at");
                String nameEn = jsonObj.optString("name_en");
                String nameZh = jsonObj.optString("name_tc");
                String nameSc = jsonObj.optString("name_sc");
                int useCount = jsonObj.optInt("use_count");
                int popOrder = jsonObj.optInt("pop_order");
                int isPromoted = jsonObj.optInt("is_promoted");

                Theme theme = new Theme(id, createdAt, updatedAt, deletedAt, nameEn, nameZh, nameSc, useCount, popOrder, isPromoted);
                themes.add(theme);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Theme> getThemes()
    {
        // Shallow copy in the stored array order.
        return new ArrayList<>(themes);
    }

    public ArrayList<Theme> getThemesByPopOrder()
    {
        ArrayList<Theme> dumpList = new ArrayList<>(themes);
        // Themes with equal popOrder keep their array order because Collections.sort is stable.
        Collections.sort(dumpList, new ThemeOrderComparator());
        return dumpList;
    }

    public ArrayList<Theme> getThemesByUpdate()
    {
        ArrayList<Theme> dumpList = new ArrayList<>(themes);
        Collections.sort(dumpList, Collections.reverseOrder(new ThemeUpdatedComparator()));
        // keep at most the 10 most recently created themes
        ArrayList<Theme> size10List = new ArrayList<>(10);
        // Copies the first min(10, size) sorted themes. With 4 themes the loop adds indices 0 to
        // 3, skips 4 to 9, and returns 4 themes.
        for (int i = 0; i < 10; i++)
        {
            if (dumpList.size() > i)
            {
                size10List.add(dumpList.get(i));
            }
        }

        return size10List;
    }

    /**
     * A Context is needed because names are resolved through getName(context). A new comparator is
     * built on each call.
     */
    public ArrayList<Theme> getThemesByAlphabet(Context context)
    {
        ArrayList<Theme> dumpList = new ArrayList<>(themes);
        Collections.sort(dumpList, new ThemeAlphabetComparator(context));
        return dumpList;
    }

    /**
     * Returns the first theme whose id matches, or null when none does.
     */
    public Theme getThemeById(int id)
    {
        for (Theme theme : themes)
        {
            if (theme.getId() == id)
            {
                return theme;
            }
        }
        return null;
    }
}
