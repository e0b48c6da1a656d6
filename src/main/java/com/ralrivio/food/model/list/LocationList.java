package com.ralrivio.food.model.list;

import com.ralrivio.food.model.Location;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locations parsed from JSON in array order, each tied to a district id.
 */
public final class LocationList implements Serializable
{
    private static final long serialVersionUID = 1438144867685569979L;
    private final ArrayList<Location> locations = new ArrayList<>();

    /**
     * Default constructor
     */
    public LocationList()
    {
    }

    /**
     * Construct the location list from a JSON array
     *
     * @param locationArray the JSONArray containing locations
     */
    public LocationList(JSONArray locationArray)
    {
        for (int i = 0; i < locationArray.length(); i++)
        {
            try
            {
                JSONObject jsonObj = locationArray.getJSONObject(i);
                // Both "id" and "district_id" are required, and a missing one throws and skips the
                // location. Missing latitude or longitude gives NaN from optDouble, which stays
                // NaN after the float cast. Radius and counts default to 0.
                int id = jsonObj.getInt("id");
                String createdAt = jsonObj.optString("created_at");
                String updatedAt = jsonObj.optString("updated_at");
                String deletedAt = jsonObj.optString("deleted_at");
                String nameEn = jsonObj.optString("name_en");
                String nameZh = jsonObj.optString("name_tc");
                String nameSc = jsonObj.optString("name_sc");
                int districtId = jsonObj.getInt("district_id");
                float latitude = (float) jsonObj.optDouble("latitude");
                float longitude = (float) jsonObj.optDouble("longitude");
                int radius = jsonObj.optInt("radius");
                int useCount = jsonObj.optInt("use_count");
                int popOrder = jsonObj.optInt("pop_order");
                int isPromoted = jsonObj.optInt("is_promoted");

                Location location = new Location(id, createdAt, updatedAt, deletedAt, nameEn, nameZh, nameSc, districtId, latitude, longitude, radius, useCount, popOrder, isPromoted);
                locations.add(location);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Location> getLocations()
    {
        return new ArrayList<>(locations);
    }

    /**
     * Linear scan that returns the first location with this id, or null.
     */
    public Location getLocationById(int id)
    {
        for (Location location : locations)
        {
            if (location.getId() == id)
            {
                return location;
            }
        }
        return null;
    }


    /**
     * Find location with a matching districtId
     *
     * @param districtId the inputted districtId
     * @return the filtered locationList
     */
    public ArrayList<Location> getLocationsInDistrict(int districtId)
    {
        // The result keeps the stored order and is empty when no location has this district id.
        ArrayList<Location> filteredLocations = new ArrayList<>();
        for (Location location : locations)
        {
            if (location.getDistrictId() == districtId)
            {
                filteredLocations.add(location);
            }
        }
        return filteredLocations;
    }


    /**
     * Filter location by name
     *
     * @param filterKey the key to be searched
     * @return the filtered list
     */
    public ArrayList<Location> getLocationsWithName(String filterKey)
    {
        //search for all locations matching with input substring of all languages
        ArrayList<Location> filteredLocations = new ArrayList<>();
        // Case-insensitive substring match across all three names. An empty key matches
        // everything, and a null key throws.
        for (Location location : locations)
        {
            if (location.getNameEn().toLowerCase().contains(filterKey.toLowerCase())
                    || location.getNameZh().toLowerCase().contains(filterKey.toLowerCase())
                    || location.getNameSc().toLowerCase().contains(filterKey.toLowerCase()))
            {
                filteredLocations.add(location);
            }
        }
        return filteredLocations;
    }


    /**
     * Search for sub-locations within the same district with  a given key
     *
     * @param districtId the district id to search
     * @param filterKey  the filterKey to search within
     * @return an array list of locations within given district and with given key
     */
    public ArrayList<Location> getLocationsInDistrictWithName(int districtId, String filterKey)
    {
        ArrayList<Location> filteredLocations = new ArrayList<>();
        for (Location location : locations)
        {
            // The district check comes first, so name matching only runs for locations in the
            // requested district.
            if (location.getDistrictId() != districtId) continue;
            if (location.getNameEn().toLowerCase().contains(filterKey.toLowerCase())
                    || location.getNameZh().toLowerCase().contains(filterKey.toLowerCase())
                    || location.getNameSc().toLowerCase().contains(filterKey.toLowerCase()))
            {
                filteredLocations.add(location);
            }
        }
        return filteredLocations;
    }
}
