/*
 * Holds the app's shared in-memory data (the profile, deck list, recent restaurants, last location
 * and five static lookup lists) and keeps each one in step with device storage. The profile,
 * decks, recent restaurants and location go through MyPreference as Gson JSON in shared
 * preferences. The district, location, food, cuisine and theme lists are Java-serialized to
 * private files. The constructor loads everything except the location, so the instance from
 * getInstance is ready once built. updateMeAndDeckFromServer refreshes the profile and decks from
 * the server, and while needStaticUpdate is set it also replaces and writes the five lookup lists.
 */
package com.ralrivio.food.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.model.list.CuisineList;
import com.ralrivio.food.model.list.DistrictList;
import com.ralrivio.food.model.list.FoodList;
import com.ralrivio.food.model.list.LocationList;
import com.ralrivio.food.model.list.MyDeckList;
import com.ralrivio.food.model.list.RecentRestaurantList;
import com.ralrivio.food.model.list.ThemeList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDataCenter {
    private static LocalDataCenter instance;
    private DistrictList districtList;
    private LocationList locationList;
    private FoodList foodList;
    private CuisineList cuisineList;
    private ThemeList themeList;
    private MyDeckList myDeckList;
    private RecentRestaurantList recentRestaurantList;
    /**
     * Stays null until retrieveMyLocation or saveMyLocationToPrefs runs, because the constructor
     * does not load it.
     */
    private Location mLocation;
    private Me me;
    /**
     * Starts true, so the first successful profile fetch in a process pulls all five static
     * libraries. A stored list that fails with InvalidClassException sets it back to true, and it
     * is cleared only after all five lists have been replaced.
     */
    public static boolean needStaticUpdate = true;

    /**
     * Used by the setters and reset methods that take no context of their own, so they can persist
     * what they change.
     */
    private Context mContext;
    /**
     * Each load falls back to an empty object when nothing usable is stored, so a fresh install
     * starts with empty lists instead of failing; the loads do not depend on each other's order.
     */
    public LocalDataCenter(Context context) {
        mContext = context;
        retrieveMe(mContext);
        retrieveMyDecks(mContext);
        retrieveMyRecentRestaurants(mContext);
        retrieveDistrictsFromLocal(mContext);
        retrieveLocationsFromLocal(mContext);
        retrieveFoodsFromLocal(mContext);
        retrieveCuisinesFromLocal(mContext);
        retrieveThemesFromLocal(mContext);
    }

    /**
     * Only the context from the first call is kept; later callers get the same instance and their
     * context argument is ignored.
     */
    public static LocalDataCenter getInstance(Context context) {
        if (instance == null) {
            instance = new LocalDataCenter(context);
        }
        return instance;
    }

    /**
     * MyPreference.getMe yields null when no profile has been saved yet, because Gson turns the
     * absent (null) string into null.
     */
    public void retrieveMe(Context context) {
        me = MyPreference.getMe(context);

        // if null, should not happen but just in case
        if (me == null)
            me = new Me();
    }

    public void retrieveMyDecks(Context context) {
        myDeckList = MyPreference.getMyDecks(context);

        if (myDeckList == null)
            myDeckList = new MyDeckList();
    }

    public void retrieveMyRecentRestaurants(Context context) {
        recentRestaurantList = MyPreference.getMyRecentRestaurants(context);

        if (recentRestaurantList == null)
            recentRestaurantList = new RecentRestaurantList();
    }

    /**
     * Unlike the other loaders there is no fallback, so mLocation becomes null when no location
     * has been saved.
     */
    public void retrieveMyLocation(Context context) {
        mLocation = MyPreference.getMyLocation(context);
    }


    /**
     * Writes the current in-memory Me; call this after mutating it, since
     * updateMeAndDeckFromServer edits Me fields without saving them.
     */
    public void saveMeToPrefs(Context context) {
        MyPreference.setMe(context, me);
    }

    public void saveMyDecksToPrefs(Context context) {
        MyPreference.setMyDecks(context, myDeckList);
    }

    public void saveMyRecentRestaurantsToPrefs(Context context) {
        MyPreference.setMyRecentRestaurants(context, recentRestaurantList);
    }

    /**
     * Memory is updated before the write, and MyPreference.setMyLocation does no null-context
     * check, so context must be non-null.
     */
    public void saveMyLocationToPrefs(Context context, Location location) {
        mLocation = location;
        MyPreference.setMyLocation(context, mLocation);
    }


    /**
     * A missing file raises FileNotFoundException, an IOException, which leaves an empty list but
     * does not touch the flag. Only InvalidClassException, raised when the stored class no longer
     * matches the current one, forces a static refresh; ClassNotFoundException also yields an
     * empty list.
     */
    public void retrieveDistrictsFromLocal(Context context) {
        try {
            FileInputStream fis = context.openFileInput(Constants.FILE_NAME_DISTRICT);
            ObjectInputStream is = new ObjectInputStream(fis);
            districtList = (DistrictList) is.readObject();
            is.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // if the class has changed, stored data won't be compatible
            if (e instanceof InvalidClassException)
                needStaticUpdate = true;

            districtList = new DistrictList();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            districtList = new DistrictList();
        }
    }

    /**
     * Same read-and-fallback pattern as retrieveDistrictsFromLocal, applied to the location file.
     */
    public void retrieveLocationsFromLocal(Context context) {
        try {
            FileInputStream fis = context.openFileInput(Constants.FILE_NAME_LOCATION);
            ObjectInputStream is = new ObjectInputStream(fis);
            locationList = (LocationList) is.readObject();
            is.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // if the class has changed, stored data won't be compatible
            if (e instanceof InvalidClassException)
                needStaticUpdate = true;

            locationList = new LocationList();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            locationList = new LocationList();
        }
    }

    /**
     * Same read-and-fallback pattern as retrieveDistrictsFromLocal, applied to the food file.
     */
    public void retrieveFoodsFromLocal(Context context) {
        try {
            FileInputStream fis = context.openFileInput(Constants.FILE_NAME_FOOD);
            ObjectInputStream is = new ObjectInputStream(fis);
            foodList = (FoodList) is.readObject();
            is.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // if the class has changed, stored data won't be compatible
            if (e instanceof InvalidClassException)
                needStaticUpdate = true;

            foodList = new FoodList();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            foodList = new FoodList();
        }
    }

    /**
     * Same read-and-fallback pattern as retrieveDistrictsFromLocal, applied to the cuisine file.
     */
    public void retrieveCuisinesFromLocal(Context context) {
        try {
            FileInputStream fis = context.openFileInput(Constants.FILE_NAME_CUISINE);
            ObjectInputStream is = new ObjectInputStream(fis);
            cuisineList = (CuisineList) is.readObject();
            is.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // if the class has changed, stored data won't be compatible
            if (e instanceof InvalidClassException)
                needStaticUpdate = true;

            cuisineList = new CuisineList();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            cuisineList = new CuisineList();
        }
    }

    /**
     * Same read-and-fallback pattern as retrieveDistrictsFromLocal, applied to the theme file.
     */
    public void retrieveThemesFromLocal(Context context) {
        try {
            FileInputStream fis = context.openFileInput(Constants.FILE_NAME_THEME);
            ObjectInputStream is = new ObjectInputStream(fis);
            themeList = (ThemeList) is.readObject();
            is.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // if the class has changed, stored data won't be compatible
            if (e instanceof InvalidClassException)
                needStaticUpdate = true;

            themeList = new ThemeList();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            themeList = new ThemeList();
        }
    }


    /**
     * MODE_PRIVATE replaces any earlier file content. An IOException is only printed, so after a
     * failed write the in-memory list and the file can differ until the next successful save.
     */
    public void saveDistrictsToLocal(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(Constants.FILE_NAME_DISTRICT, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(districtList);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same overwrite-and-log pattern as saveDistrictsToLocal, for the location list.
     */
    public void saveLocationsToLocal(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(Constants.FILE_NAME_LOCATION, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(locationList);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveFoodsToLocal(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(Constants.FILE_NAME_FOOD, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(foodList);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveCuisinesToLocal(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(Constants.FILE_NAME_CUISINE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(cuisineList);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveThemesToLocal(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(Constants.FILE_NAME_THEME, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(themeList);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }





    /**
     * Builds the list from server JSON and writes it at once with mContext; the new list stays in
     * memory even if that write fails.
     */
    public void setDistrictList(JSONArray list) {
        districtList = new DistrictList(list);
        saveDistrictsToLocal(mContext);
    }

    public DistrictList getDistrictList() {
        return districtList;
    }

    public void setLocationList(JSONArray list) {
        locationList = new LocationList(list);
        saveLocationsToLocal(mContext);
    }

    public LocationList getLocationList() {
        return locationList;
    }

    public void setFoodList(JSONArray list) {
        foodList = new FoodList(list);
        saveFoodsToLocal(mContext);
    }

    public FoodList getFoodList() {
        return foodList;
    }

    public void setCuisineList(JSONArray list) {
        cuisineList = new CuisineList(list);
        saveCuisinesToLocal(mContext);
    }

    public CuisineList getCuisineList() {
        return cuisineList;
    }

    public void setThemeList(JSONArray list) {
        themeList = new ThemeList(list);
        saveThemesToLocal(mContext);
    }

    public ThemeList getThemeList() {
        return themeList;
    }


    public MyDeckList getMyDeckList() {
        return myDeckList;
    }

    /**
     * A null array, which is what optJSONArray returns when new_deck is absent or not an array,
     * gives an empty deck list. Nothing is persisted here; saveMyDecksToPrefs does that.
     */
    public void setMyDeckList(JSONArray deckArray) {
        if (deckArray == null)
            myDeckList = new MyDeckList();
        else
            myDeckList = new MyDeckList(deckArray);

    }

    public RecentRestaurantList getRecentRestaurantList() {
        return recentRestaurantList;
    }

    public Location getmLocation() {
        return mLocation;
    }

    public Me getMe() {
        return me;
    }

    /**
     * Replaces and persists an empty profile; code still holding the old Me reference keeps the
     * old object.
     */
    public void resetMe() {
        me = new Me();
        saveMeToPrefs(mContext);
    }

    /**
     * Replaces and persists an empty deck list, mirroring resetMe.
     */
    public void resetDeck() {
        myDeckList = new MyDeckList();
        saveMyDecksToPrefs(mContext);
    }

    /**
     * Fetches the profile with the stored access token and copies it into the shared Me and deck
     * list. The listener gets onFragmentStartLoading now and onFragmentFinishLoading once the
     * request fails or its reply is handled.
     */
    public void updateMeAndDeckFromServer(final Activity mActivity, final OnFragmentInteractionListener mListener) {
        // Every listener call in this method is guarded, so a null listener is allowed.
        if (mListener != null)
            mListener.onFragmentStartLoading(false);

        try {
            // Reads and writes here go through getInstance(mContext), so they reach the singleton
            // even when called on a separately constructed instance.
            ApiCenter.getInstance().apiReadMyProfile(LocalDataCenter.getInstance(mContext).getMe().getAccessToken(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Debug.log("updateMeAndDeckFromServer onFailure");
                    if (mListener != null)
                        mListener.onFragmentFinishLoading(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Reads the whole body as one string; the body can be consumed only once.
                    String responseString = response.body().string();
                    Debug.log("apiReadMyProfile onResponse: " + responseString);

                    try {
                        JSONObject jsonObj = new JSONObject(responseString);
                        // optBoolean gives false when success is missing or not a boolean, which
                        // routes to the error branch.
                        final boolean success = jsonObj.optBoolean("success");

                        if (success) {
                            // getJSONObject throws when data or user is missing, and the catch
                            // below then ends loading with Me untouched. The optional sections use
                            // opt* calls, so an absent one comes back null and is skipped.
                            JSONObject userObject = jsonObj.getJSONObject("data").getJSONObject("user");
                            JSONArray deckObject = jsonObj.getJSONObject("data").optJSONArray("new_deck");
                            JSONObject userRelationships = jsonObj.getJSONObject("data").optJSONObject("user_relationships");
                            JSONArray userFollowingDeckArray = jsonObj.getJSONObject("data").optJSONArray("user_following_deck");
                            JSONArray likeDeckArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_deck");
                            JSONArray likeCardArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_card");
                            JSONArray likeReviewArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_review");

                            // save me info to LocalDataCenter
                            Me me = LocalDataCenter.getInstance(mContext).getMe();

                            // The opt* calls fill defaults for absent keys: 0 for ints and an
                            // empty string for strings. For example, a missing quote reaches
                            // checkDatabaseNull as an empty string.
                            me.setUserId(userObject.optInt("id"));
                            me.setName(userObject.optString("name"));
                            me.setEmail(userObject.optString("email"));
                            me.setPreferredLang(userObject.optString("preferred_lang"));
                            me.setGender(userObject.optString("gender"));
                            me.setAgeRange(userObject.optString("age_range"));
                            me.setTelephone(userObject.optString("telephone"));
                            me.setProfilePic(userObject.optString("profile_pic"));
                            me.setBannerPic(userObject.optString("banner_pic"));
                            me.setQuote(StringHelper.checkDatabaseNull(userObject.optString("quote")));
                            me.setIsVisitor(userObject.optInt("is_visitor"));
                            me.setCanPush(userObject.optInt("push_enable"));
                            me.setCreatedAt(userObject.optString("created_at"));
                            me.setUpdatedAt(userObject.optString("updated_at"));
                            me.setDeletedAt(userObject.optString("deleted_at"));

                            // Replaces the deck list in memory only.
                            LocalDataCenter.getInstance(mContext).setMyDeckList(deckObject);

                            // need to request static data
                            if (needStaticUpdate) {
                                // getJSONArray throws if any library is absent, and all five are
                                // fetched before any setter runs. If, say, food_library is
                                // missing, all five lists stay unchanged and the flag stays true,
                                // but Me fields and the deck list were already updated and the
                                // relationship and like sections are skipped.
                                JSONArray themeArray = jsonObj.getJSONObject("data").getJSONArray("theme_library");
                                JSONArray districtArray = jsonObj.getJSONObject("data").getJSONArray("district_library");
                                JSONArray locationArray = jsonObj.getJSONObject("data").getJSONArray("location_library");
                                JSONArray foodArray = jsonObj.getJSONObject("data").getJSONArray("food_library");
                                JSONArray cuisineArray = jsonObj.getJSONObject("data").getJSONArray("cuisine_library");

                                // Each setter also writes its list to its file.
                                LocalDataCenter.getInstance(mContext).setCuisineList(cuisineArray);
                                LocalDataCenter.getInstance(mContext).setThemeList(themeArray);
                                LocalDataCenter.getInstance(mContext).setDistrictList(districtArray);
                                LocalDataCenter.getInstance(mContext).setLocationList(locationArray);
                                LocalDataCenter.getInstance(mContext).setFoodList(foodArray);

                                // Cleared even if a file write failed, because save errors are
                                // only logged.
                                needStaticUpdate = false;
                            }

                            // Each section is applied only when present, so an absent one keeps
                            // whatever value Me already held.
                            if (userRelationships != null) {
                                me.setFollowers(JsonModelTransformer.getFollowersFromJson(userRelationships));
                                me.setFollowings(JsonModelTransformer.getFollowingsFromJson(userRelationships));
                            }

                            if (userFollowingDeckArray != null) {
                                me.setFollowingDecks(JsonModelTransformer.getDeckListFromJson(userFollowingDeckArray));
                            }

                            if (likeDeckArray != null) {
                                me.setLikingDecks(JsonModelTransformer.getLikingDecksFromJson(likeDeckArray));
                            }

                            if (likeCardArray != null) {
                                me.setLikingCards(JsonModelTransformer.getLikingCardsFromJson(likeCardArray));
                            }

                            if (likeReviewArray != null) {
                                me.setLikingReviews(JsonModelTransformer.getLikingReviewsFromJson(likeReviewArray));
                            }

                            // onFragmentFinishLoading runs on the callback's thread, while
                            // onFacebookTokenRefresh is posted to the UI thread and only when both
                            // the listener and the activity are non-null.
                            if (mListener != null) {
                                mListener.onFragmentFinishLoading(false);

                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListener.onFacebookTokenRefresh();
                                        }
                                    });
                                }
                            }

                        } else {
                            // The server's error object is only logged; nothing in local state
                            // changes on this path.
                            JSONObject errorObj = jsonObj.optJSONObject("error");

                            Debug.log("updateMeAndDeckFromServer errorObj " + errorObj);
                            if (mListener != null)
                                mListener.onFragmentFinishLoading(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mListener != null)
                            mListener.onFragmentFinishLoading(false);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
