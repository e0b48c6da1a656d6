/*
 * Holds one cuisine with names in three language variants and builds its Food list from a JSON
 * array passed to the constructor. While that array is parsed, any food whose pop_order is 1 is
 * held apart as the representing food and is left out of the list; all other foods go into the
 * list in array order. getName picks a name variant from the language code in SettingsManager, the
 * same way Card does.
 */
package com.ralrivio.food.model;

import android.content.Context;

import com.ralrivio.food.util.SettingsManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cuisine implements Serializable {

    /**
     * A fixed serialVersionUID lets previously serialized instances still deserialize after
     * compatible edits to the class.
     */
    private static final long serialVersionUID = 2523790758420733059L;
    private final int id;
    private final String createdDate;
    private final String updatedDate;
    private final String deletedDate;
    private final String nameEn;
    /**
     * Filled from the name_tc constructor argument, and returned by getName for language code
     * "tc".
     */
    private final String nameZh;
    private final String nameSc;
    private final int useCount;
    private final int popOrder;
    private final int isPromoted;
    private final ArrayList<Food> foods;
    /**
     * If several foods have pop_order 1, each one overwrites the previous, so the last one in the
     * array wins. The field is null if no food has pop_order 1.
     */
    private Food representingFood;
    /**
     * Public and mutable, unlike the other fields, and not set by the constructor, so it starts as
     * false.
     */
    public boolean isExpaned;

    public Cuisine(int id,
                   String created_date,
                   String updated_date,
                   String deleted_date,
                   String name_en,
                   String name_tc,
                   String name_sc,
                   int use_count,
                   int pop_order,
                   int is_promoted,
                   JSONArray jsonArray) {

        this.id = id;
        this.createdDate = created_date;
        this.updatedDate = updated_date;
        this.deletedDate = deleted_date;
        this.nameEn = name_en;
        this.nameZh = name_tc;
        this.nameSc = name_sc;
        this.useCount = use_count;
        this.popOrder = pop_order;
        this.isPromoted = is_promoted;
        // The list must exist before addFoods runs, because addFoods appends to it.
        foods = new ArrayList<Food>();
        addFoods(jsonArray);
    }

    private void addFoods(JSONArray jsonArray) {
        // jsonArray must not be null, because length() is called on it. Each element is parsed on
        // its own, so one bad element does not stop the rest from loading.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // getInt throws JSONException if "id" is missing or not a number; the catch below
                // then skips only that element. The other fields use opt methods, so missing
                // values fall back to defaults, for example 0 for the ints.
                int food_id = jsonObj.getInt("id");
                String created_date = jsonObj.optString("created_at");
                String updated_date = jsonObj.optString("updated_at");
                String deleted_date = jsonObj.optString("deleted_at");
                String name_en = jsonObj.optString("name_en");
                String name_tc = jsonObj.optString("name_tc");
                String name_sc = jsonObj.optString("name_sc");
                int use_count = jsonObj.optInt("use_count");
                int pop_order = jsonObj.optInt("pop_order");
                int is_promoted = jsonObj.optInt("is_promoted");
                int cuisine_id = jsonObj.optInt("cuisine_id");
                Food food = new Food(food_id, cuisine_id, created_date, updated_date, deleted_date, name_en, name_tc, name_sc, use_count, pop_order, is_promoted);
                // Example: three foods with pop_order 1, 2 and 0 make the first one
                // representingFood and leave the other two in foods. A food with no pop_order key
                // gets 0 and also goes into the list.
                if(food.getPopOrder()==1) {
                    representingFood = food;
                } else {
                    foods.add(food);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public String getDeletedDate() {
        return deletedDate;
    }

    public String getName(Context context) {
        String languageCode = SettingsManager.getInstance(context).getLanguageCodeForApiError();
        if (languageCode.equals("tc")) {
            return getNameZh();
        } else if (languageCode.equals("sc")) {
            return getNameSc();
        } else {
            return getNameEn();
        }
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameZh() {
        return nameZh;
    }

    public String getNameSc() {
        return nameSc;
    }

    public int getUseCount() {
        return useCount;
    }

    public int getPopOrder() {
        return popOrder;
    }

    public int getIsPromoted() {
        return isPromoted;
    }

    /**
     * Returns a new list each time, so callers cannot add to or remove from the internal list; the
     * Food objects inside are still shared.
     */
    public ArrayList<Food> getFoods() {
        return new ArrayList<>(foods);
    }

    /**
     * May return null when no food had pop_order 1.
     */
    public Food getRepresentingAllFood() {
        return representingFood;
    }
}
