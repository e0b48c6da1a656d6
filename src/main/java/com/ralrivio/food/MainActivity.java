/*
 * Hosts the main screen: a five-tab bar over a pager of tab fragments that cannot be swiped, a
 * walkthrough shown on first launch, and a relay that passes results between fragments. On
 * creation it clears cached profile and banner images, builds the Google API client, sends the
 * Firebase token and then reads the user's profile. Only a successful read fills the shared Me
 * object and library lists in LocalDataCenter and builds the tab pager. AppFlowController owns
 * fragment navigation: this activity registers itself and each selected tab's container with it,
 * and most fragment callbacks pop the top fragment through it before handing a result to the
 * fragment beneath. Location updates run from Play services connection until onStop, which also
 * saves Me, decks and recent restaurants to preferences.
 */
package com.ralrivio.food;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrivio.food.adapter.MainActivityFragmentPagerAdapter;
import com.ralrivio.food.adapter.WalkThroughPagerAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.ChoosingDishFragment;
import com.ralrivio.food.fragment.ChoosingDistrictFragment;
import com.ralrivio.food.fragment.ChoosingThemeFragment;
import com.ralrivio.food.fragment.CreatingDeckFragment;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.DiscoveryFilterFragment;
import com.ralrivio.food.fragment.DiscoveryHomeFragment;
import com.ralrivio.food.fragment.HomeFragment;
import com.ralrivio.food.fragment.MyCameraRollFragment;
import com.ralrivio.food.fragment.SearchRestSearchFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.WriteReviewFragment;
import com.ralrivio.food.fragment.WriteReviewPhotosFragment;
import com.ralrivio.food.fragment.restaurant.HasReviewList;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.DiscoveryCombination;
import com.ralrivio.food.model.Food;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.model.Theme;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.MyPreference;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.view.CustomViewPager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives fragment callbacks, tab-button clicks, Google API client connection events and fused
 * location updates, so one instance acts as the listener for all of them.
 */
public class MainActivity extends BaseFragmentActivity implements OnFragmentInteractionListener,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Overlay holding the walkthrough pager, its page dots and the start button; initWalkThrough
     * either shows it or hides it.
     */
    private RelativeLayout walkThroughContainer;
    private LinearLayout dotsLayout;
    /**
     * Index of the dot currently drawn orange, so the page listener can turn it gray on the next
     * page change; it starts at 0 to match the first dot, which is drawn orange.
     */
    private int lastWalkThroughPage;
    private ViewPager walkThroughViewPager;
    private Button startButton;
    private int version;

    // tab bar
    private RelativeLayout tabBar;
    private Button tabItem0;
    private Button tabItem1;
    private Button tabItem2;
    private Button tabItem3;
    private Button tabItem4;

    /**
     * Holds the five tab fragments; initViews turns paging off, so pages change only through
     * setCurrentItem calls from the tab buttons.
     */
    private CustomViewPager containerViewPager;
    /**
     * Assigned only in initContainerViewPager, which runs only after a successful profile read, so
     * code that reads its tab fragments depends on that read having finished.
     */
    private MainActivityFragmentPagerAdapter mContainerAdapter;

    /**
     * Built once in initGMS, connected in onStart and disconnected in onStop; the location start
     * and stop paths check isConnected before using it.
     */
    private GoogleApiClient mGoogleApiClient;

    private static final int REQUEST_CHECK_LOCATION_SETTINGS = 21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view is inflated, so images that fragments load for the current user are
        // fetched again instead of being served from Picasso's memory cache.
        clearPicassoCache();

        version = Build.VERSION.SDK_INT;
        setContentView(R.layout.activity_main);
        initViews();
        // The client must exist before onStart, which calls connect on it.
        initGMS();

        // The token can be null or empty when Firebase has not generated one yet; in that case
        // nothing is sent from here.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();

        if (!StringHelper.isNullOrEmpty(fcmToken)) {
            sendRegistrationToServer(fcmToken);
        }
    }

    // send FCM registration id to server
    private void sendRegistrationToServer(String token) {
        // Sends the token with the stored access token; the JSONException comes from building the
        // request, and a failed call is not retried.
        try {
            ApiCenter.getInstance().updateFcmToken(LocalDataCenter.getInstance(this).getMe().getAccessToken(), token,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // The body is never read, so the response is closed right away to
                            // release its connection.
                            response.close();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every resume; when Play services does not report SUCCESS, the library is asked to
     * resolve it, which can prompt the user to install, update or enable Play services.
     */
    public void checkGooglePlay() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.makeGooglePlayServicesAvailable(this);
        }
    }

    @Override
    protected void onStart() {
        // Connecting starts the flow onConnected, then createLocationRequest, then
        // startLocationUpdates; the client is disconnected again in onStop.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkGooglePlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Updates are removed while the client is still connected, because stopLocationUpdates
        // does nothing once it has disconnected.
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        // Local user state, decks and recent restaurants are written to preferences each time the
        // activity leaves the screen.
        LocalDataCenter.getInstance(this).saveMeToPrefs(this);
        LocalDataCenter.getInstance(this).saveMyDecksToPrefs(this);
        LocalDataCenter.getInstance(this).saveMyRecentRestaurantsToPrefs(this);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links are read only here, when a running activity receives a new intent; onCreate does
        // not read its launch intent.
        String scheme = intent.getScheme();
        if (scheme != null) {
            if (scheme.equals("ralrivio_user_schema")) {
                // A URI with this scheme but no host opens nothing, as do hosts other than the two
                // below.
                if (intent.getData() != null && intent.getData().getHost() != null) {
                    String host = intent.getData().getHost();
                    switch (host) {
                        case "view_user":
                            String idStr = intent.getData().getQueryParameter("id");
                            // A link whose id parameter is missing or not numeric opens nothing.
                            long id;
                            try {
                                id = Long.parseLong(idStr);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            if (LocalDataCenter.getInstance(this).getMe().getUserId() == id) {
                                // The parsed long is narrowed to int for the profile fragment; the
                                // screen is pushed whatever the current back stack holds.
                                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, (int) id));
                            } else {
                                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, (int) id));
                            }
                            break;
                        case "view_deck":
                            // Same parsing rule as for a user link; user_name is passed on as
                            // given and is null when the query lacks it.
                            String idStr2 = intent.getData().getQueryParameter("id");
                            String userName = intent.getData().getQueryParameter("user_name");
                            long id2;
                            try {
                                id2 = Long.parseLong(idStr2);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(DeckOverviewFragment.newInstance(id2, userName));
                            break;
                    }
                }
            }
        }
    }

    private void clearPicassoCache() {
        Me me = LocalDataCenter.getInstance(this).getMe();
        // Each picture path is expanded into three URLs ending in /0.jpg, /1.jpg and /2.jpg under
        // the API root, and each of them is invalidated; the banner below gets the same treatment.
        String url0 = ApiCenter.getInstance().getRootURL() + me.getProfilePic() + "/0.jpg";
        String url1 = ApiCenter.getInstance().getRootURL() + me.getProfilePic() + "/1.jpg";
        String url2 = ApiCenter.getInstance().getRootURL() + me.getProfilePic() + "/2.jpg";
        Picasso.with(this).invalidate(url0);
        Picasso.with(this).invalidate(url1);
        Picasso.with(this).invalidate(url2);

        String url3 = ApiCenter.getInstance().getRootURL() + me.getBannerPic() + "/0.jpg";
        String url4 = ApiCenter.getInstance().getRootURL() + me.getBannerPic() + "/1.jpg";
        String url5 = ApiCenter.getInstance().getRootURL() + me.getBannerPic() + "/2.jpg";
        Picasso.with(this).invalidate(url3);
        Picasso.with(this).invalidate(url4);
        Picasso.with(this).invalidate(url5);

    }

    private void initGMS() {
        // The guard keeps a single client even if this method runs again.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    public void initViews() {
        setUpBlockingProgressLoader(R.id.main_progress_layer);
        setUpAsyncProgressLoader(R.id.main_progress_bar_image_view);

        tabBar = (RelativeLayout) findViewById(R.id.main_activity_tab_bar);
        containerViewPager = (CustomViewPager) findViewById(R.id.main_activity_fragment_view_pager);
        // With swiping off, a page changes only when a tab button calls setCurrentItem, and
        // onPageSelected then registers that tab.
        containerViewPager.setPagingEnabled(false);

        tabItem0 = (Button) findViewById(R.id.text_view_tab_item0);
        tabItem1 = (Button) findViewById(R.id.text_view_tab_item1);
        tabItem2 = (Button) findViewById(R.id.text_view_tab_item2);
        tabItem3 = (Button) findViewById(R.id.text_view_tab_item3);
        tabItem4 = (Button) findViewById(R.id.text_view_tab_item4);

        tabItem0.setOnClickListener(this);
        tabItem1.setOnClickListener(this);
        tabItem2.setOnClickListener(this);
        tabItem3.setOnClickListener(this);
        tabItem4.setOnClickListener(this);

        // The bar starts with the first tab highlighted, matching pager item 0, which is set once
        // the pager is built.
        tabItem0.setSelected(true);
        tabItem0.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

        // Registers this activity and its fragment container with the navigation controller before
        // anything can navigate.
        AppFlowController.getInstance().atActivity(this, R.id.main_activity_fragment_container);

        AppFlowController.getInstance().setUpTabBar(tabBar);

        // Asynchronous; the tab pager is built only when this call succeeds, while the walkthrough
        // below is set up at once.
        callMyProfileApi();
        initWalkThrough();
    }

    private void initContainerViewPager() {
        // Keeps one page on each side of the current tab alive, so the neighboring tab fragments
        // are not destroyed when the user switches.
        containerViewPager.setOffscreenPageLimit(1);

        mContainerAdapter = new MainActivityFragmentPagerAdapter(getSupportFragmentManager(), MainActivity.this);
        containerViewPager.setAdapter(mContainerAdapter);

        // The change listener is added after this call, so selecting page 0 here does not reach
        // onPageSelected; the next line registers the first tab by hand.
        containerViewPager.setCurrentItem(0);

        // The news feed tab becomes the controller's active tab and container before the user
        // picks any tab.
        AppFlowController.getInstance().atTab(mContainerAdapter.newsFeedTabFragment, R.id.news_feed_tab_container);

        containerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page registers its own tab fragment and container ID, so later pushes and
                // back presses act on the visible tab.
                switch (position) {
                    case 0:
                        AppFlowController.getInstance().atTab(mContainerAdapter.newsFeedTabFragment,
                                R.id.news_feed_tab_container);
                        setCurrentTab(0);
                        if (mContainerAdapter.newsFeedTabFragment != null) {
                            // The news feed reloads followings each time its tab is selected, so a
                            // follow made on another tab appears there.
                            mContainerAdapter.newsFeedTabFragment.updateFollowings();
                        }
                        break;
                    case 1:
                        AppFlowController.getInstance().atTab(mContainerAdapter.discoveryHomeTabFragment,
                                R.id.discovery_home_tab_container);
                        setCurrentTab(1);
                        break;
                    case 2:
                        AppFlowController.getInstance().atTab(mContainerAdapter.searchTabFragment,
                                R.id.search_tab_container);
                        setCurrentTab(2);
                        break;
                    case 3:
                        AppFlowController.getInstance().atTab(mContainerAdapter.foodiesTabFragment,
                                R.id.foodies_tab_container);
                        setCurrentTab(3);
                        break;
                    case 4:
                        AppFlowController.getInstance().atTab(mContainerAdapter.userProfileTabFragment,
                                R.id.user_profile_tab_container);
                        setCurrentTab(4);
                        if (mContainerAdapter.userProfileTabFragment != null) {
                            // The profile tab refreshes from the shared Me object each time it is
                            // selected.
                            mContainerAdapter.userProfileTabFragment.updateMe();
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    // call read_my_profile API
    private void callMyProfileApi() {
        try {
            showAsyncProgressLoader();

            // The callbacks run on an OkHttp background thread, so dialog and pager work is posted
            // with runOnUiThread.
            ApiCenter.getInstance().apiReadMyProfile(LocalDataCenter.getInstance(this).getMe().getAccessToken(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On a network failure the pager is never built and only an error dialog is
                    // shown.
                    finishAsyncProgressLoader();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(MainActivity.this, getString(R.string.error), getString(R.string.network_error));
                        }
                    });
                    Debug.log("apiReadMyProfile onFailure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    finishAsyncProgressLoader();
                    // The body can be read only once, so the string is kept for both the log and
                    // the parse.
                    String responseString = response.body().string();
                    Debug.log("apiReadMyProfile onResponse: " + responseString);
                    try {
                        JSONObject jsonObj = new JSONObject(responseString);
                        // success is read with optBoolean, so a missing flag counts as false and
                        // goes to the error branch.
                        boolean success = jsonObj.optBoolean("success");
                        if (success) {
                            // data and data.user are required: if either is missing, getJSONObject
                            // throws, the catch below only prints it, and the pager is not built.
                            JSONObject userObject = jsonObj.getJSONObject("data").getJSONObject("user");
                            // These lists are optional: optJSONArray and optJSONObject return null
                            // when a key is missing, and the null checks further down skip those
                            // fields.
                            JSONArray deckObject = jsonObj.getJSONObject("data").optJSONArray("new_deck");
                            JSONObject userRelationships = jsonObj.getJSONObject("data").optJSONObject("user_relationships");
                            JSONArray userFollowingDeckArray = jsonObj.getJSONObject("data").optJSONArray("user_following_deck");
                            JSONArray likeDeckArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_deck");
                            JSONArray likeCardArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_card");
                            JSONArray likeReviewArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_review");

                            // Fields are written straight into the shared Me instance that other
                            // screens read; integer fields fall back to 0 and strings to empty
                            // text when a key is missing.
                            Me me = LocalDataCenter.getInstance(MainActivity.this).getMe();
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

                            // The deck list is passed on as read, which may be null when new_deck
                            // is missing.
                            LocalDataCenter.getInstance(MainActivity.this).setMyDeckList(deckObject);

                            // The static libraries are loaded only while this flag is set; they
                            // use getJSONArray, so if any array is missing the flag stays true and
                            // the pager is not built.
                            if (LocalDataCenter.needStaticUpdate) {
                                JSONArray themeArray = jsonObj.getJSONObject("data").getJSONArray("theme_library");
                                JSONArray districtArray = jsonObj.getJSONObject("data").getJSONArray("district_library");
                                JSONArray locationArray = jsonObj.getJSONObject("data").getJSONArray("location_library");
                                JSONArray foodArray = jsonObj.getJSONObject("data").getJSONArray("food_library");
                                JSONArray cuisineArray = jsonObj.getJSONObject("data").getJSONArray("cuisine_library");
                                LocalDataCenter.getInstance(MainActivity.this).setCuisineList(cuisineArray);
                                LocalDataCenter.getInstance(MainActivity.this).setThemeList(themeArray);
                                LocalDataCenter.getInstance(MainActivity.this).setDistrictList(districtArray);
                                LocalDataCenter.getInstance(MainActivity.this).setLocationList(locationArray);
                                LocalDataCenter.getInstance(MainActivity.this).setFoodList(foodArray);
                                // Cleared only after all five lists are stored, so later profile
                                // reads skip this block.
                                LocalDataCenter.needStaticUpdate = false;
                            }

                            // Followers and followings come from the same relationships object;
                            // when it is missing, the values already in Me are kept.
                            if (userRelationships != null) {
                                me.setFollowers(JsonModelTransformer.getFollowersFromJson(userRelationships));
                                me.setFollowings(JsonModelTransformer.getFollowingsFromJson(userRelationships));
                            }
                            if (userFollowingDeckArray != null) {
                                me.setFollowingDecks(JsonModelTransformer.getDeckListFromJson(userFollowingDeckArray));
                            }
                            if (likeDeckArray != null)
                                me.setLikingDecks(JsonModelTransformer.getLikingDecksFromJson(likeDeckArray));
                            if (likeCardArray != null)
                                me.setLikingCards(JsonModelTransformer.getLikingCardsFromJson(likeCardArray));
                            if (likeReviewArray != null)
                                me.setLikingReviews(JsonModelTransformer.getLikingReviewsFromJson(likeReviewArray));

                            // Building the pager last ensures that tab fragments first see a
                            // filled Me and library data.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initContainerViewPager();
                                }
                            });
                        } else {
                            // The error object may be absent, in which case checkApiError receives
                            // null.
                            JSONObject errorObj = jsonObj.optJSONObject("error");
                            ApiErrorHandler.checkApiError(MainActivity.this, errorObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            // Thrown while the request is being built, before any callback; the loader shown above
            // is stopped here because no callback will stop it.
            finishAsyncProgressLoader();
            e.printStackTrace();
        }
    }

    private void initWalkThrough() {
        walkThroughContainer = (RelativeLayout) findViewById(R.id.main_activity_walkthrough_container);
        walkThroughViewPager = (ViewPager) findViewById(R.id.main_activity_walkthrough_view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.main_activity_dot_layout);
        startButton = (Button) findViewById(R.id.main_activity_walkthrough_start_button);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWalkThrough();
            }
        });

        // Three dots match the three walkthrough pages; the first starts orange to match
        // lastWalkThroughPage.
        for (int x = 0; x < 3; x++) {

            ImageView v = new ImageView(this);
            // Integer division happens first: densityDpi 480 gives 480/160*4 = 12 px, while 240
            // gives 1*4 = 4 px.
            int px = getResources().getDisplayMetrics().densityDpi / 160 * 4;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(px, 0, px, 0);
            v.setLayoutParams(params);
            if (x == 0) {
                v.setImageResource(R.drawable.walkthrough_rotating_dot_orange);
            } else {
                v.setImageResource(R.drawable.walkthrough_rotating_dot_gray);
            }
            dotsLayout.addView(v);
        }

        walkThroughViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {

                ((ImageView) dotsLayout.getChildAt(lastWalkThroughPage)).setImageResource(R.drawable.walkthrough_rotating_dot_gray);
                ((ImageView) dotsLayout.getChildAt(i)).setImageResource(R.drawable.walkthrough_rotating_dot_orange);
                // Stored after the swap so the next change knows which dot to turn back to gray.
                lastWalkThroughPage = i;
                // Index 2 is the last of the three pages, so the start button appears only there.
                if (i == 2) {
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The first-launch flag is cleared as soon as the walkthrough is shown, so it appears once
        // even if the app closes before Start is pressed.
        if (MyPreference.getFirstLaunch(this)) {
            showWalkThrough();
            MyPreference.setFirstLaunch(this, false);
        } else {
            dismissWalkThrough();
        }
    }

    public void showWalkThrough() {
        startButton.setVisibility(View.GONE);
        // A fresh adapter is set each time the walkthrough is shown, and the start button stays
        // hidden until page 2.
        walkThroughViewPager.setAdapter(new WalkThroughPagerAdapter(this));
        walkThroughContainer.setVisibility(View.VISIBLE);
    }

    private void dismissWalkThrough() {
        // Removing the adapter releases the walkthrough pages while the overlay is hidden.
        walkThroughViewPager.setAdapter(null);
        walkThroughContainer.setVisibility(View.GONE);
    }

    private void configViewLanguage() {
        if (tabItem0 != null) {
            tabItem0.setText(R.string.main_tab_bar_item_0);
        }
        if (tabItem1 != null) {
            tabItem1.setText(R.string.main_tab_bar_item_1);
        }
        if (tabItem2 != null) {
            tabItem2.setText(R.string.main_tab_bar_item_2);
        }
        if (tabItem3 != null) {
            tabItem3.setText(R.string.foodies);
        }
        if (tabItem4 != null) {
            tabItem4.setText(R.string.main_tab_bar_item_4);
        }

        // The activity then finishes and is started again with a cleared task, so every screen is
        // rebuilt with resources for the new language.
        finish();
        AppFlowController.getInstance().changeActivityClearTask(MainActivity.class);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back presses never reach the default finish; the controller
        // decides what to pop.
        AppFlowController.getInstance().backTransaction();
    }

    @Override
    public void onFragmentChangeLanguage() {
        configViewLanguage();
    }

    @Override
    public void onFragmentStartLoading(boolean isBlocking) {
        // Blocking and non-blocking loaders are separate, so a fragment must report the same flag
        // to finish that it used to start.
        if (isBlocking) {
            showBlockingProgressLoader();
        } else {
            showAsyncProgressLoader();
        }
    }

    @Override
    public void onFragmentFinishLoading(boolean isBlocking) {
        if (isBlocking) {
            finishBlockingProgressLoader();
        } else {
            finishAsyncProgressLoader();
        }
    }

    @Override
    public void onFragmentThemeSelect(Theme theme) {
        // A theme picked on ChoosingThemeFragment pops it and is handed to the deck form
        // underneath; on DiscoveryFilterFragment it updates the filter in place; on any other
        // screen it is dropped.
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof ChoosingThemeFragment) {
            AppFlowController.getInstance().backTransaction();
            currentFragment = AppFlowController.getInstance().getCurrentFragment();
            // Read again after the pop, so this is now the fragment that opened the chooser.
            if (currentFragment != null && currentFragment instanceof CreatingDeckFragment) {
                CreatingDeckFragment creatingDeckFragment = (CreatingDeckFragment) currentFragment;
                creatingDeckFragment.setTheme(theme);
            }
        } else if (currentFragment != null && currentFragment instanceof DiscoveryFilterFragment) {
            // The filter stays on screen and only its theme changes.
            DiscoveryFilterFragment fragment = (DiscoveryFilterFragment) currentFragment;
            fragment.updateTheme(theme);
        }
    }

    @Override
    public void onFragmentLocationSelect(Location location) {
        // Location has three targets: the search screen updates in place, the district chooser
        // pops to the deck form, and the discovery filter updates in place.
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof SearchRestSearchFragment) {
            SearchRestSearchFragment searchFragment = (SearchRestSearchFragment) currentFragment;
            searchFragment.updateLocation(location);
        } else if (currentFragment != null && currentFragment instanceof ChoosingDistrictFragment) {
            // Pop first, then look up the fragment that is now on top; the reverse order would
            // hand the district to the chooser itself.
            AppFlowController.getInstance().backTransaction();
            currentFragment = AppFlowController.getInstance().getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof CreatingDeckFragment) {
                CreatingDeckFragment creatingDeckFragment = (CreatingDeckFragment) currentFragment;
                creatingDeckFragment.setDistrict(location);
            }
        } else if (currentFragment != null && currentFragment instanceof DiscoveryFilterFragment) {
            DiscoveryFilterFragment fragment = (DiscoveryFilterFragment) currentFragment;
            fragment.updateLocation(location);
        }
    }

    @Override
    public void onFragmentDishSelect(Food dish) {
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        // Same pop-and-deliver pattern as theme selection, setting the deck form's dish type.
        if (currentFragment != null && currentFragment instanceof ChoosingDishFragment) {
            AppFlowController.getInstance().backTransaction();
            currentFragment = AppFlowController.getInstance().getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof CreatingDeckFragment) {
                CreatingDeckFragment creatingDeckFragment = (CreatingDeckFragment) currentFragment;
                creatingDeckFragment.setDishType(dish);
            }
        } else if (currentFragment != null && currentFragment instanceof DiscoveryFilterFragment) {
            DiscoveryFilterFragment fragment = (DiscoveryFilterFragment) currentFragment;
            fragment.updateFood(dish);
        }
    }

    @Override
    public void onFragmentDeckEdit(Deck deck) {
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        // Only a save from the deck form counts: it is popped and the deck overview beneath is
        // refreshed with the edited deck.
        if (currentFragment != null && currentFragment instanceof CreatingDeckFragment) {
            AppFlowController.getInstance().backTransaction();
            currentFragment = AppFlowController.getInstance().getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof DeckOverviewFragment) {
                DeckOverviewFragment fragment = (DeckOverviewFragment) currentFragment;
                fragment.updateDeck(deck);
            }
        }
    }

    @Override
    public void onFragmentPhotoItemsSelect(ArrayList<CardReviewPhoto> items) {
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        // Both photo screens pop back to the review form; the camera roll passes true and the
        // photos screen passes false as the second argument of updateImageItems.
        if (currentFragment != null && currentFragment instanceof MyCameraRollFragment) {
            AppFlowController.getInstance().backTransaction();
            currentFragment = AppFlowController.getInstance().getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof WriteReviewFragment) {
                ((WriteReviewFragment) currentFragment).updateImageItems(items, true);
            }
        } else if (currentFragment != null && currentFragment instanceof WriteReviewPhotosFragment) {
            AppFlowController.getInstance().backTransaction();
            currentFragment = AppFlowController.getInstance().getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof WriteReviewFragment) {
                ((WriteReviewFragment) currentFragment).updateImageItems(items, false);
            }
        }
    }

    @Override
    public void onFragmentPhotoItemRemove(int position) {
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        // Removal is forwarded only while the photos screen is on top; there is no pop.
        if (currentFragment != null && currentFragment instanceof WriteReviewPhotosFragment) {
            WriteReviewPhotosFragment fragment = (WriteReviewPhotosFragment) currentFragment;
            fragment.removePhotoItem(position);
        }
    }

    @Override
    public void onFragmentReviewCreated(CardReview review) {
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        // The review form is popped and the screen beneath is told about the new review only if it
        // implements HasReviewList.
        if (currentFragment != null && currentFragment instanceof WriteReviewFragment) {
            AppFlowController.getInstance().backTransaction();
            currentFragment = AppFlowController.getInstance().getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof HasReviewList) {
                ((HasReviewList) currentFragment).onReviewAdded(review);
            }
        }
    }

    @Override
    public void onFragmentReviewEdited(CardReview review) {
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof WriteReviewFragment) {
            AppFlowController.getInstance().backTransaction();
            currentFragment = AppFlowController.getInstance().getCurrentFragment();
            // Same as creation, but the list is told that an existing review changed.
            if (currentFragment != null && currentFragment instanceof HasReviewList) {
                ((HasReviewList) currentFragment).onReviewChanged(review);
            }
        }
    }

    @Override
    public void onFragmentReviewDeleted(CardReview review) {
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        // No pop here: the screen on top updates its own list if it holds reviews.
        if (currentFragment != null && currentFragment instanceof HasReviewList) {
            ((HasReviewList) currentFragment).onReviewRemoved(review);
        }
    }

    @Override
    public void onFragmentDeckDeleted(Deck deck) {
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        // Deleting a deck closes its overview, and only when the overview is the top fragment.
        if (currentFragment != null && currentFragment instanceof DeckOverviewFragment) {
            AppFlowController.getInstance().backTransaction();
        }
    }

    @Override
    public void onCombinationSelect(DiscoveryCombination combination) {
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        // A combination chosen on the discovery filter pops it and fills theme, district and dish
        // on the deck form in one step.
        if (currentFragment != null && currentFragment instanceof DiscoveryFilterFragment) {
            AppFlowController.getInstance().backTransaction();
            currentFragment = AppFlowController.getInstance().getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof CreatingDeckFragment) {
                CreatingDeckFragment fragment = (CreatingDeckFragment) currentFragment;
                fragment.setTheme(combination.getmTheme());
                fragment.setDistrict(combination.getmLocation());
                fragment.setDishType(combination.getmFood());
            }
        }
    }

    @Override
    public void onFacebookTokenRefresh() {
        // Refreshes three of the five tabs: news feed, discovery and foodies; search and profile
        // are left alone.
        if (mContainerAdapter.newsFeedTabFragment != null) {
            mContainerAdapter.newsFeedTabFragment.updateAfterFacebookLogin();
        }
        if (mContainerAdapter.discoveryHomeTabFragment != null) {
            mContainerAdapter.discoveryHomeTabFragment.updateAfterFacebookLogin();
        }
        if (mContainerAdapter.foodiesTabFragment != null) {
            mContainerAdapter.foodiesTabFragment.updateAfterFacebookLogin();
        }
    }

    @Override
    public void onFragmentSearchPress() {
        // No new search screen is pushed over the home screen or over another search screen, so
        // searches do not stack on each other.
        if (!(AppFlowController.getInstance().getCurrentFragment() instanceof HomeFragment) &&
                !(AppFlowController.getInstance().getCurrentFragment() instanceof SearchRestSearchFragment))
            AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(SearchRestSearchFragment.newInstance(true));
    }

    private void setCurrentTab(int position) {
        // Exactly one button is marked selected and drawn in colorPrimaryDark, and the other four
        // use color_666; a position outside 0 to 4 changes nothing.
        if (position == 0) {
            tabItem0.setSelected(true);
            tabItem1.setSelected(false);
            tabItem2.setSelected(false);
            tabItem3.setSelected(false);
            tabItem4.setSelected(false);
            tabItem0.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            tabItem1.setTextColor(getResources().getColor(R.color.color_666));
            tabItem2.setTextColor(getResources().getColor(R.color.color_666));
            tabItem3.setTextColor(getResources().getColor(R.color.color_666));
            tabItem4.setTextColor(getResources().getColor(R.color.color_666));
        } else if (position == 1) {
            tabItem0.setSelected(false);
            tabItem1.setSelected(true);
            tabItem2.setSelected(false);
            tabItem4.setSelected(false);
            tabItem3.setSelected(false);
            tabItem0.setTextColor(getResources().getColor(R.color.color_666));
            tabItem1.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            tabItem2.setTextColor(getResources().getColor(R.color.color_666));
            tabItem3.setTextColor(getResources().getColor(R.color.color_666));
            tabItem4.setTextColor(getResources().getColor(R.color.color_666));
        } else if (position == 2) {
            tabItem2.setSelected(true);
            tabItem1.setSelected(false);
            tabItem0.setSelected(false);
            tabItem3.setSelected(false);
            tabItem4.setSelected(false);
            tabItem0.setTextColor(getResources().getColor(R.color.color_666));
            tabItem1.setTextColor(getResources().getColor(R.color.color_666));
            tabItem2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            tabItem3.setTextColor(getResources().getColor(R.color.color_666));
            tabItem4.setTextColor(getResources().getColor(R.color.color_666));
        } else if (position == 3) {
            tabItem3.setSelected(true);
            tabItem2.setSelected(false);
            tabItem1.setSelected(false);
            tabItem0.setSelected(false);
            tabItem4.setSelected(false);
            tabItem0.setTextColor(getResources().getColor(R.color.color_666));
            tabItem1.setTextColor(getResources().getColor(R.color.color_666));
            tabItem2.setTextColor(getResources().getColor(R.color.color_666));
            tabItem3.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            tabItem4.setTextColor(getResources().getColor(R.color.color_666));
        } else if (position == 4) {
            tabItem4.setSelected(true);
            tabItem3.setSelected(false);
            tabItem2.setSelected(false);
            tabItem1.setSelected(false);
            tabItem0.setSelected(false);
            tabItem0.setTextColor(getResources().getColor(R.color.color_666));
            tabItem1.setTextColor(getResources().getColor(R.color.color_666));
            tabItem2.setTextColor(getResources().getColor(R.color.color_666));
            tabItem3.setTextColor(getResources().getColor(R.color.color_666));
            tabItem4.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    @Override
    public void onClick(View v) {
        // A neighboring tab scrolls with animation, while a farther one jumps without it: from 0
        // to 3 the distance is 3, so it jumps, and from 2 to 3 it is 1, so it scrolls.
        int currentIndex = containerViewPager.getCurrentItem();
        if (v.getId() == R.id.text_view_tab_item0) {
            // Adding 0 gives the distance from tab 0, which is just currentIndex.
            if (Math.abs(currentIndex + 0) > 1) {
                containerViewPager.setCurrentItem(0, false);
            } else {
                containerViewPager.setCurrentItem(0, true);
            }
            setCurrentTab(0);
        } else if (v.getId() == R.id.text_view_tab_item1) {
            if (Math.abs(currentIndex - 1) > 1) {
                containerViewPager.setCurrentItem(1, false);
            } else {
                containerViewPager.setCurrentItem(1, true);
            }
            setCurrentTab(1);
        } else if (v.getId() == R.id.text_view_tab_item2) {
            if (Math.abs(currentIndex - 2) > 1) {
                containerViewPager.setCurrentItem(2, false);
            } else {
                containerViewPager.setCurrentItem(2, true);
            }
            setCurrentTab(2);
        } else if (v.getId() == R.id.text_view_tab_item3) {
            if (Math.abs(currentIndex - 3) > 1) {
                containerViewPager.setCurrentItem(3, false);
            } else {
                containerViewPager.setCurrentItem(3, true);
            }
            setCurrentTab(3);
        } else if (v.getId() == R.id.text_view_tab_item4) {
            if (Math.abs(currentIndex - 4) > 1) {
                containerViewPager.setCurrentItem(4, false);
            } else {
                containerViewPager.setCurrentItem(4, true);
            }
            setCurrentTab(4);
        }
    }

    public void createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        // Updates are asked for every 30000 ms, 30 s, and never faster, at the balanced power and
        // accuracy level.
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(30000);
        // Balanced priority asks the fused provider for coarser, lower-power fixes rather than
        // GPS-level precision.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        startLocationUpdates(mLocationRequest);
    }

    private void startLocationUpdates(LocationRequest locationRequest) {
        // Only ACCESS_FINE_LOCATION is checked; nothing here asks the user for it, so without it
        // no updates start.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Any earlier registration of this listener is removed first, so repeated connections
            // do not stack duplicate requests.
            stopLocationUpdates();
            // If the client is not connected, the request is skipped silently; onConnected will
            // start it once the client connects.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, locationRequest, this);
            }
        }
    }

    private void stopLocationUpdates() {
        // Checked because onStop calls this on every stop, and removing updates needs a connected
        // client.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Same permission gate as startLocationUpdates; without it neither the last fix nor
        // periodic updates are read.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // The last known fix can be null, for example when the device has no recent location,
            // and then nothing is saved.
            android.location.Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                Debug.log("last latitude: " + mLastLocation.getLatitude());
                Debug.log("last longitude: " + mLastLocation.getLongitude());
                LocalDataCenter.getInstance(this).saveMyLocationToPrefs(this, mLastLocation);
            }
            // The cached fix is saved first so stored location is available before the first
            // periodic update arrives.
            createLocationRequest();
        } else {
            Debug.log("No location permission");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        Debug.log("now latitude: " + location.getLatitude());
        Debug.log("now longitude: " + location.getLongitude());
        // Every fix is saved, about once every 30 s as set in createLocationRequest.
        LocalDataCenter.getInstance(this).saveMyLocationToPrefs(this, location);
        Fragment currentFragment = AppFlowController.getInstance().getCurrentFragment();
        // Only the discovery home screen reacts, reloading nearby results with the new coordinates
        // whenever it is the top fragment.
        if (currentFragment != null && currentFragment instanceof DiscoveryHomeFragment) {
            DiscoveryHomeFragment fragment = (DiscoveryHomeFragment) currentFragment;
            fragment.callApiToDiscoverNearby(location.getLatitude(), location.getLongitude());
        }
    }
}
