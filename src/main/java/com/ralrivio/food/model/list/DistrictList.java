/*
 * Parses a JSON array of district objects into District instances in array order, always placing a
 * fixed catch-all entry first. getDistricts hands out copies, so the stored order and contents
 * change only in the constructor.
 */
package com.ralrivio.food.model.list;

import com.ralrivio.food.model.District;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DistrictList implements Serializable
{
    private static final long serialVersionUID = 7507268307115956523L;
    private final ArrayList<District> districts = new ArrayList<>();

    /**
     * Default constructor
     */
    public DistrictList()
    {
    }

    /**
     * Construct the district list from a JSON array
     *
     * @param districtArray the JSONArray containing districts
     */
    public DistrictList(JSONArray districtArray)
    {
        // The catch-all entry has id 0, null timestamps and the English name ALL, and both Chinese
        // names use the same escaped text. It is added even when the array is empty, so a parsed
        // list always has at least one element.
        District allDistrict = new District(0, null, null, null, "ALL", "\u6240\u6709", "\u6240\u6709");
        districts.add(allDistrict);

        for (int i = 0; i < districtArray.length(); i++)
        {
            try
            {
                JSONObject jsonObj = districtArray.getJSONObject(i);
                // The id comes from district_id rather than id. If it is missing or not an
                // integer, a JSONException is thrown and only that element is skipped.
                int id = jsonObj.getInt("district_id");
                String createdAt = jsonObj.optString("created_at");
                String updatedAt = jsonObj.optString("updated_at");
                String deletedAt = jsonObj.optString("deleted_at");
                String nameEn = jsonObj.optString("district_name_en");
                String nameZh = jsonObj.optString("district_name_tc");
                String nameSc = jsonObj.optString("district_name_sc");

                District district = new District(id, createdAt, updatedAt, deletedAt, nameEn, nameZh, nameSc);
                districts.add(district);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<District> getDistricts()
    {
        // Shallow copy, so changes to the returned list do not affect the stored one.
        return new ArrayList<>(districts);
    }
}
