/*
 * Parses a JSON array of food objects into Food instances kept in array order, then answers
 * lookups on them. getFoodById looks up by id with a linear scan, and getFoodsWithName matches by
 * name with a case-insensitive substring test against nameEn, nameZh and nameSc. An element that
 * fails to parse is logged and skipped, and no method after the constructor changes the stored
 * list.
 */
package com.ralrivio.food.model.list;

import com.ralrivio.food.model.Food;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FoodList implements Serializable
{
    private static final long serialVersionUID = -5794852577473715707L;
    private final ArrayList<Food> foods = new ArrayList<>();

    /**
     * Default constructor
     */
    public FoodList()
    {
    }

    /**
     * Construct the food list from a JSON array
     *
     * @param foodArray the JSONArray containing foods
     */
    public FoodList(JSONArray foodArray)
    {
        for (int i = 0; i < foodArray.length(); i++)
        {
            try
            {
                JSONObject jsonObj = foodArray.getJSONObject(i);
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
                // cuisine_id uses optInt, so a food without it is still kept, with the default of
                // 0, instead of being skipped as a missing id would be.
                int cuisineId = jsonObj.optInt("cuisine_id");

                Food food = new Food(id, cuisineId, createdAt, updatedAt, deletedAt, nameEn, nameZh, nameSc, useCount, popOrder, isPromoted);
                foods.add(food);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Food> getFoods()
    {
        return new ArrayList<>(foods);
    }

    /**
     * Checks foods in array order and returns the first one whose id matches, or null when none
     * does, so callers must handle null.
     */
    public Food getFoodById(int id)
    {
        for (Food food : foods)
        {
            if (food.getId() == id)
            {
                return food;
            }
        }
        return null;
    }

    /**
     * Filter food by name
     *
     * @param filterKey the key to be searched
     * @return the filtered list
     */
    public ArrayList<Food> getFoodsWithName(String filterKey)
    {
        //search for all foods matching with input substring of all languages
        ArrayList<Food> filteredFoods = new ArrayList<>();
        for (Food food : foods)
        {
            // Both sides are lower-cased, so the key "Rice" matches a nameEn of "fried rice". A
            // food is added once even when several of its names match. A null filterKey throws a
            // NullPointerException.
            if (food.getNameEn().toLowerCase().contains(filterKey.toLowerCase())
                    || food.getNameZh().toLowerCase().contains(filterKey.toLowerCase())
                    || food.getNameSc().toLowerCase().contains(filterKey.toLowerCase()))
            {
                filteredFoods.add(food);
            }
        }
        // Always a new list, empty rather than null when nothing matches.
        return filteredFoods;
    }
}
