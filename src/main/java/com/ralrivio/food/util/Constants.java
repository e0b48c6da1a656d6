package com.ralrivio.food.util;

/**
 * App-wide constant strings.
 */
public class Constants {

    // Private files of the static libraries (openFileInput / openFileOutput); must be distinct
    public static final String FILE_NAME_DISTRICT = "district_list";
    public static final String FILE_NAME_LOCATION = "location_list";
    public static final String FILE_NAME_FOOD = "food_list";
    public static final String FILE_NAME_CUISINE = "cuisine_list";
    public static final String FILE_NAME_THEME = "theme_list";

    // Local broadcasts to the location lists: filter text ("" resets), and selection cleared (true)
    public static final String BROADCAST_KEY_ACTION_LOCATION_FILTER = "com.ralrivio.food.action.LOCATION_FILTER";
    public static final String BROADCAST_KEY_STRING_LOCATION_FILTER = "location_filter";
    public static final String BROADCAST_KEY_ACTION_LOCATION_EMPTY = "com.ralrivio.food.action.LOCATION_EMPTY";
    public static final String BROADCAST_KEY_STRING_LOCATION_EMPTY = "location_empty";

    /**
     * Static Maps key. No key is configured here.
     */
    public static final String GOOGLE_API_KEY_WEB = "";

    // Foursquare venue page: URL_1 + venue id + URL_2
    public static final String FOURSQUARE_CREDIT_URL_1 = "https://foursquare.com/v/";
    public static final String FOURSQUARE_CREDIT_URL_2 = "?ref=";
}
