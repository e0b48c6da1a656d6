/*
 * Pairs a theme id, a location id and a food id, with optional slots for the matching Theme,
 * Location and Food objects. The ids are set by the constructor; the objects stay null until their
 * setters are called. Nothing links an id to its object, so changing an id leaves the object that
 * was already stored unchanged.
 */
package com.ralrivio.food.model;

import java.io.Serializable;

public class DiscoveryCombination implements Serializable {
    private int themeId;
    private int locationId;
    private int foodId;

    /**
     * These objects are not serialization-transient, so serializing a combination also writes any
     * Theme, Location or Food that has been set.
     */
    private Theme mTheme;
    private Location mLocation;
    private Food mFood;

    public DiscoveryCombination(int themeId, int locationId, int foodId) {
        this.themeId = themeId;
        this.locationId = locationId;
        this.foodId = foodId;
    }

    public int getThemeId() {
        return themeId;
    }

    public int getLocationId() {
        return locationId;
    }

    public int getFoodId() {
        return foodId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setFoodId(int foodId) {
        this.foodId = foodId;
    }

    public Theme getmTheme() {
        return mTheme;
    }

    public void setmTheme(Theme mTheme) {
        this.mTheme = mTheme;
    }

    public Location getmLocation() {
        return mLocation;
    }

    public void setmLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    public Food getmFood() {
        return mFood;
    }

    public void setmFood(Food mFood) {
        this.mFood = mFood;
    }
}
