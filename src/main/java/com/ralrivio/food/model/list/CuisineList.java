/*
 * Parses a JSON array of cuisine objects into Cuisine instances, then sorts them by the reversed
 * CuisineOrderComparator: ascending pop_order, with the greatest created date first on ties. For
 * example, pop orders 3, 1, 1 become 1, 1, 3, and the later-created of the two 1s leads. Only id
 * is read with a throwing getter; the other keys use opt reads and fall back to defaults.
 */
package com.ralrivio.food.model.list;

import com.ralrivio.food.model.Cuisine;
import com.ralrivio.food.model.comparator.CuisineOrderComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuisineList implements Serializable
{
    private static final long serialVersionUID = 5157589241808938001L;
    private final ArrayList<Cuisine> cuisines = new ArrayList<>();

    /**
     * Default constructor
     */
    public CuisineList()
    {
    }

    /**
     * Construct the cuisine list from a JSON array
     *
     * @param cuisineArray the JSONArray containing cuisines
     */
    public CuisineList(JSONArray cuisineArray)
    {
        // cuisineArray must not be null. Each element is parsed in its own try block, so one bad
        // element does not stop the others.
        for (int i = 0; i < cuisineArray.length(); i++)
        {
            try
            {
                JSONObject jsonObj = cuisineArray.getJSONObject(i);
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
                // optJSONArray gives null when the food key is absent or is not an array, and that
                // value is passed to Cuisine unchanged.
                JSONArray foodArray = jsonObj.optJSONArray("food");

                Cuisine cuisine = new Cuisine(id, createdAt, updatedAt, deletedAt, nameEn, nameZh, nameSc, useCount, popOrder, isPromoted, foodArray);
                cuisines.add(cuisine);
            }
            catch (JSONException e)
            {
                // An element that is not an object or has no integer id is logged and dropped, so
                // the list can be shorter than the array.
                e.printStackTrace();
            }
        }

        //sort in order of pop order and created date
        Collections.sort(cuisines, Collections.reverseOrder(new CuisineOrderComparator()));
    }

    public ArrayList<Cuisine> getCuisines()
    {
        // Returns a shallow copy, so callers can reorder or trim it without disturbing the sorted
        // stored list.
        return new ArrayList<>(cuisines);
    }
}
