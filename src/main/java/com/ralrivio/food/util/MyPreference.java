/*
 * Reads and writes small settings and cached objects in one private SharedPreferences file named
 * by my_pref, using one key per value. Plain values use the typed put and get calls, while Me, the
 * deck list, recent restaurants and Location are converted to JSON strings with Gson and back.
 * Every setter writes with commit, which blocks until the write is done, and its returned status
 * is not checked. Getters return a fixed default when a key is absent: true for first launch, -1
 * for language, and null for strings and for Gson objects, because Gson maps a null string to
 * null.
 */
package com.ralrivio.food.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.ralrivio.food.model.Me;
import com.ralrivio.food.model.list.MyDeckList;
import com.ralrivio.food.model.list.RecentRestaurantList;
import com.google.gson.Gson;

public class MyPreference {
    /**
     * Public and non-final, so reassigning it changes which preferences file every later call
     * reads and writes.
     */
    public static String my_pref = "ralrivio";

    /**
     * With a null context this setter does nothing. Getters have no such guard and need a non-null
     * context.
     */
    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    my_pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("first_launch", firstLaunch);
            editor.commit();
        }
    }
    public static boolean getFirstLaunch(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        // Reports true until setFirstLaunch(false) has been stored.
        Boolean firstLaunch = sharedPref.getBoolean("first_launch", true);

        return firstLaunch;
    }


    public static void setMyFcmToken(Context context, String fcmToken) {
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    my_pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("fcm_token", fcmToken);
            editor.commit();
        }
    }
    public static String getMyFcmToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        String fcmToken = sharedPref.getString("fcm_token", null);

        return fcmToken;
    }

    public static void setMyName(Context context, String myName) {
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    my_pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("my_name", myName);
            editor.commit();
        }
    }
    public static String getMyName(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        String myName = sharedPref.getString("my_name", null);

        return myName;
    }

    public static void setAccessToken(Context context, String token) {
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    my_pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("access_token", token);
            editor.commit();
        }
    }

    public static String getAccessToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        String accessToken = sharedPref.getString("access_token", null);

        return accessToken;
    }


    /**
     * A null Me is written as the JSON text null, which getMe later reads back as null.
     */
    public static void setMe(Context context, Me me) {
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    my_pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            Gson gson = new Gson();
            String jsonString = gson.toJson(me);
            editor.putString("me", jsonString);
            editor.commit();
        }
    }

    /**
     * When the key is absent the string is null and Gson returns null; LocalDataCenter.retrieveMe
     * replaces that with a new Me.
     */
    public static Me getMe(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String jsonString = sharedPref.getString("me", null);
        Me me = gson.fromJson(jsonString, Me.class);

        return me;
    }

    public static void setMyDecks(Context context, MyDeckList decks) {
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    my_pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            Gson gson = new Gson();
            String jsonString = gson.toJson(decks);
            editor.putString("my_decks", jsonString);
            editor.commit();
        }
    }

    /**
     * Returns null when no decks have been saved; LocalDataCenter.retrieveMyDecks substitutes an
     * empty list.
     */
    public static MyDeckList getMyDecks(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String jsonString = sharedPref.getString("my_decks", null);
        MyDeckList decks = gson.fromJson(jsonString, MyDeckList.class);

        return decks;
    }

    public static void setMyRecentRestaurants(Context context, RecentRestaurantList restaurantList) {
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    my_pref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            Gson gson = new Gson();
            String jsonString = gson.toJson(restaurantList);
            editor.putString("my_recent_restaurants", jsonString);
            editor.commit();
        }
    }

    public static RecentRestaurantList getMyRecentRestaurants(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String jsonString = sharedPref.getString("my_recent_restaurants", null);
        RecentRestaurantList restaurantList = gson.fromJson(jsonString, RecentRestaurantList.class);

        return restaurantList;
    }

    /**
     * Unlike most setters this has no null-context guard, so the context must be non-null.
     */
    public static void setMyLocation(Context context, Location location) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String jsonString = gson.toJson(location);
        editor.putString("current_location", jsonString);
        editor.commit();
    }

    public static Location getMyLocation(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String jsonString = sharedPref.getString("current_location", null);
        Location location = gson.fromJson(jsonString, Location.class);

        return location;
    }


    /**
     * Stores the LanguageType ordinal that SettingsManager passes in.
     */
    public static void setLanguage(Context context, int language) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("current_app_language", language);
        editor.commit();
    }

    /**
     * Returns -1 when no language was ever saved; SettingsManager.checkLanguage treats -1 as
     * unset.
     */
    public static int getLanguage(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                my_pref, Context.MODE_PRIVATE);
        int lang = sharedPref.getInt("current_app_language", -1);

        return lang;
    }
}
