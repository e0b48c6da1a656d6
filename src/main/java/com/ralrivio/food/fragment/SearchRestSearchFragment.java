/*
 * Runs a restaurant search screen with a name field, a location field and three panels (results,
 * location picker, history), of which one is shown at a time. Typing in the name field posts a
 * SearchParam to a Handler on its own HandlerThread after a 500 ms pause, and each new keystroke
 * cancels any search still waiting. The handler thread sends the keyword, coordinates and access
 * token through ApiCenter, the OkHttp callback parses the venues, and the UI thread caches them
 * under "keyword,lat,lng,radius" and shows them only if they still match the fields.
 * updateLocation re-runs the search at once for a chosen Location or for null, while typing in the
 * location field only broadcasts a filter string to the location pages. focusingTextField decides
 * which of these two paths each text change takes.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.SearchLocationPagerAdapter;
import com.ralrivio.food.adapter.SearchRestaurantRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.District;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.Constants;
import com.ralrivio.food.util.CustomTabsHelper;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.GoogleFormHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own TextWatcher, focus listener and click listener for both fields and all
 * buttons, so each callback tells the fields apart by focusingTextField or by view id.
 */
public class SearchRestSearchFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Bundle key for canBack, written in newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private RecyclerView recyclerView, recentSearchRecyclerView;
    private RelativeLayout emptyLayer;
    private Location mLocation;
    private EditText restName, locationName;
    private ImageButton restNameClearBtn, locationNameClearBtn;
    private SearchRestaurantRecyclerViewAdapter searchRestaurantAdapter, recentSearchRestaurantAdapter;
    private ArrayList<Restaurant> restArrayList, recentRestArrayList;
    private OnFragmentInteractionListener mListener;
    /**
     * Keys are built as key + "," + latitude + "," + longitude + "," + radius in three places, for
     * example "piz,0.0,0.0,0", and they must match character for character or a cached answer is
     * missed. Cached lists are copied into restArrayList with addAll, so clearing restArrayList
     * never empties a cache entry.
     */
    private HashMap<String, ArrayList<Restaurant>> cache;
    private RelativeLayout relRestResult, relRestLocation, relRestHistory;
    /**
     * Runs on the HandlerThread's looper, not the UI thread; removeCallbacksAndMessages(null) on
     * it is how a pending search is cancelled.
     */
    private Handler handler;
    /**
     * Last non-empty text of the name field, or "" after it is cleared; an answer whose keyword
     * differs from it is cached but not shown.
     */
    private String currentKeyword = "";
    private int focusingTextField = 0; // 0: none 1: name 2: location
    private OkHttpClient okHttpClient;
    private ViewPager locationViewPager;
    private View mView;

    /**
     * canBack decides in configBars whether the toolbar gets a back button or the logo.
     */
    public static SearchRestSearchFragment newInstance(boolean canBack) {
        SearchRestSearchFragment fragment = new SearchRestSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, canBack);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchRestSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, since the fragment uses it to start and stop the
        // host's loading indicator.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Hides the keyboard when the fragment leaves its activity, so it does not stay open over
        // the next screen.
        UIConfig.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // canBack is read here, before onCreateView, where configBars relies on it.
            canBack = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mView == null) {
            // The view, its data and the search thread are built once per fragment instance and
            // reused when the view is created again, so typed text and results survive; only
            // configBars runs each time, because it wraps a new MyToolbar.
            mView = inflater.inflate(R.layout.fragment_search_rest_search, container, false);
            initViews(mView);
            initData();
            initJobs();
        }
        configBars(mView);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // add recent list, it doesn't need change

        recentRestArrayList = LocalDataCenter.getInstance(getActivity()).getRecentRestaurantList().getRestaurants();
        recentSearchRestaurantAdapter = new SearchRestaurantRecyclerViewAdapter(getActivity(), recentRestArrayList);
        recentSearchRecyclerView.setAdapter(recentSearchRestaurantAdapter);

        // When a reused view still holds a name, focusing the field makes onFocusChange show the
        // results panel and set focusingTextField to 1.
        if(!restName.getText().toString().equals(""))restName.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A "Search" screen view is sent on every resume, not only the first.
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Search");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Both branches use the same title; canBack only chooses between a back button and the logo.
     */
    private void configBars(View view){
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        if(canBack){
            configToolBar(true, getString(R.string.search_quick_search));
            configBackButton(true, false);
        }
        else{
            configToolBar(true, getString(R.string.search_quick_search));
            configBackButton(false, false);
            configLogo(true);
        }
        configTabBar();
    }

    private void initData(){
        restArrayList = new ArrayList<>();
        recentRestArrayList = new ArrayList<>();
        cache = new HashMap<>();
    }

    /**
     * Looks up all views, registers this fragment as listener on both fields and the buttons,
     * builds the district tabs and starts on the history panel.
     */
    private void initViews(View view){
        recyclerView = (RecyclerView) view.findViewById(R.id.search_rest_recycler_result);
        recentSearchRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_search_recent_search_recycler_view);
        emptyLayer = (RelativeLayout) view.findViewById(R.id.search_rest_empty_state);
        // The empty-state layer stays hidden until a search returns zero venues.
        emptyLayer.setVisibility(View.INVISIBLE);
        restName = (EditText) view.findViewById(R.id.txt_search_rest_rest_name);
        locationName = (EditText) view.findViewById(R.id.txt_search_rest_location);
        restNameClearBtn = (ImageButton) view.findViewById(R.id.btn_search_rest_close_name);
        locationNameClearBtn = (ImageButton) view.findViewById(R.id.btn_search_rest_close_location);
        relRestResult = (RelativeLayout) view.findViewById(R.id.search_rest_result_container);
        relRestLocation = (RelativeLayout) view.findViewById(R.id.search_rest_location_container);
        relRestHistory = (RelativeLayout) view.findViewById(R.id.search_rest_history_container);
        Button suggestButton = (Button) view.findViewById(R.id.search_rest_empty_state_suggest_button);

        // Touches on any of the three panels hide the soft keyboard.
        UIConfig.setupHideKeyboardListener(relRestResult, getActivity());
        UIConfig.setupHideKeyboardListener(relRestLocation, getActivity());
        UIConfig.setupHideKeyboardListener(relRestHistory, getActivity());


        searchRestaurantAdapter = new SearchRestaurantRecyclerViewAdapter(getActivity(), restArrayList);
        recyclerView.setAdapter(searchRestaurantAdapter);
        recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }
        });


        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recentSearchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));


        // Clear buttons stay hidden until updateSearchFieldClearIcon finds text in their field.
        restNameClearBtn.setVisibility(View.INVISIBLE);
        locationNameClearBtn.setVisibility(View.INVISIBLE);

        restName.addTextChangedListener(this);
        restName.setOnFocusChangeListener(this);
        locationName.addTextChangedListener(this);
        locationName.setOnFocusChangeListener(this);

        restNameClearBtn.setOnClickListener(this);
        locationNameClearBtn.setOnClickListener(this);
        suggestButton.setOnClickListener(this);

        initLocationLayer(view);
        showSearchHistory();
    }

    /**
     * Adds one tab per district in list order, the same list the pager adapter gets, so a tab's
     * position equals its page index.
     */
    private void initLocationLayer(View view){
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.search_rest_location_tab_layout);
        ArrayList<District> districtArrayList = LocalDataCenter.getInstance(getActivity()).getDistrictList().getDistricts();
        for(District district : districtArrayList){
            tabLayout.addTab(tabLayout.newTab().setText(district.getName(getActivity())));
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        locationViewPager = (ViewPager) view.findViewById(R.id.search_rest_location_view_pager);
        SearchLocationPagerAdapter adapter = new SearchLocationPagerAdapter(getChildFragmentManager(), getActivity(), districtArrayList, null, 2);
        locationViewPager.setAdapter(adapter);
        // Keeps three pages on each side of the current one alive, so switching between nearby
        // districts does not rebuild their pages.
        locationViewPager.setOffscreenPageLimit(3);
        // This listener and the tab listener below keep tabs and pages in step in both directions:
        // swiping selects the tab, tapping a tab moves the pager.
        locationViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                locationViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Creates the background looper and the Handler whose callback turns each SearchParam message
     * into an API request; it must run before any text change, since onTextChanged and
     * updateLocation post to handler.
     */
    private void initJobs(){
        HandlerThread handlerThread = new HandlerThread("waitThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The request is sent only while the fragment is added, attached, not being
                // removed and visible; otherwise the message is consumed with no request.
                if(isAdded() && !isDetached() && !isRemoving() && isVisible()){
                    SearchParam searchParam = ((SearchParam)msg.obj);
                    final String searchKeyword = searchParam.key;
                    final double latitude = searchParam.latitude;
                    final double longitude = searchParam.longitude;
                    final int radius = searchParam.radius;

                    Request.Builder builder = new Request.Builder();
                    builder.tag(msg.obj.toString());

                    Debug.log("handler message obj " + msg.obj);

                    // [START] GA event
                    Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
                    // One analytics event per request that is sent, labelled with the keyword;
                    // searches served from the cache send none.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Search")
                            .setLabel(searchKeyword)
                            .build());
                    // [END]

                    try {
                        // The request carries the stored user's access token with the keyword and
                        // the coordinates, which are all zero when no location is chosen.
                        JSONObject params = new JSONObject();
                        params.put("access_token", LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken());
                        params.put("key", searchKeyword);
                        params.put("latitude", latitude);
                        params.put("longitude", longitude);
                        params.put("radius", radius);
                        // apiRestSearch answers on an OkHttp thread, so every view change below is
                        // moved to the UI thread with runOnUiThread.
                        ApiCenter.getInstance().apiRestSearch(params, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Debug.log("apiRestSearch onFailure");
                                // On a network failure the loading indicator is stopped and an
                                // error dialog is shown, but only while the fragment still has an
                                // activity and a listener.
                                if(isActive && getActivity() != null && mListener != null){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListener.onFragmentFinishLoading(false);
                                            DialogHelper.showErrorDialog(getActivity(), getString(R.string.error), getString(R.string.network_error));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                Debug.log("apiRestSearch onResponse");
                                if(isActive && getActivity() != null && mListener != null && isActive && mListener != null){
                                    // The loading indicator is stopped as soon as any answer
                                    // arrives, before the body is parsed and whether or not the
                                    // search succeeded.
                                    mListener.onFragmentFinishLoading(false);
                                    // The answer is read into a list of its own: restArrayList and
                                    // the cache are changed on the UI thread only, where they are read.
                                    final ArrayList<Restaurant> venuesFound = new ArrayList<>();
                                    // The response body is read into a string once and parsed from
                                    // that string.
                                    String jsonString = response.body().string();
                                    Debug.log("apiRestSearch onResponse jsonObj " + jsonString);
                                    try {
                                        JSONObject jsonObj = new JSONObject(jsonString);
                                        // A missing "success" flag reads as false and takes the
                                        // error branch.
                                        boolean success = jsonObj.optBoolean("success");
                                        if (success) {
                                            JSONArray venues = jsonObj.optJSONArray("venues");
                                            // The highlight colour is resolved once per answer
                                            // rather than once per venue.
                                            final ForegroundColorSpan foregroundColorSpan =  new ForegroundColorSpan(getResources().getColor(R.color.colorPrimaryDark));
                                            for (int i = 0; i < venues.length(); i++) {
                                                // Each venue is parsed in its own try block, so one
                                                // malformed entry is skipped while the rest are
                                                // kept.
                                                try{
                                                    Restaurant rest = new Restaurant();
                                                    JSONObject restInfo = venues.optJSONObject(i);
                                                    rest.restaurantId = restInfo.optLong("id");
                                                    rest.squareId = restInfo.optString("square_id");
                                                    rest.nameEn = restInfo.optString("name_en");
                                                    rest.nameTc = restInfo.optString("name_tc");
                                                    rest.nameSc = restInfo.optString("name_sc");
                                                    rest.spannedName = new SpannableString(rest.nameEn);
                                                    int lastIndex = 0;
                                                    // The keyword check also ends the loop: indexOf with
                                                    // an empty string never returns -1, so an empty
                                                    // keyword would loop forever. With "ab" and "Abab"
                                                    // the lowercase search finds 0, then 2 from index 1,
                                                    // then -1 from index 3; advancing by one also finds
                                                    // overlapping matches.
                                                    while(lastIndex != -1 && searchKeyword != null && !searchKeyword.equals("")){
                                                        lastIndex = rest.nameEn.toLowerCase().indexOf(searchKeyword.toLowerCase(), lastIndex);
                                                        if(lastIndex >= 0){
                                                            rest.spannedName.setSpan(foregroundColorSpan, lastIndex, lastIndex + searchKeyword.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
                                                            lastIndex += 1;
                                                        }
                                                    }
                                                    rest.telephone = restInfo.optString("telephone");
                                                    rest.addressEn = restInfo.optString("address_en");
                                                    rest.addressTc = restInfo.optString("address_tc");
                                                    rest.addressSc = restInfo.optString("address_sc");
                                                    rest.cityEn = restInfo.optString("city_en");
                                                    rest.cityTc = restInfo.optString("city_tc");
                                                    rest.citySc = restInfo.optString("city_sc");
                                                    rest.stateEn = restInfo.optString("state_en");
                                                    rest.stateTc = restInfo.optString("state_tc");
                                                    rest.stateSc = restInfo.optString("state_sc");
                                                    rest.countryEn = restInfo.optString("country_en");
                                                    rest.countryTc = restInfo.optString("country_tc");
                                                    rest.countrySc = restInfo.optString("country_sc");
                                                    // optDouble gives NaN for a missing coordinate, and
                                                    // the cast keeps it as a float NaN.
                                                    rest.latitude = (float) restInfo.optDouble("latitude");
                                                    rest.longitude = (float) restInfo.optDouble("longitude");
                                                    rest.photoUrl = restInfo.optString("photo_url");
                                                    // Missing integer fields read as 0 through optInt.
                                                    rest.isTerminated = restInfo.optInt("is_terminated");
                                                    rest.priceTier = restInfo.optInt("price_tier");
                                                    rest.openingHour = StringHelper.checkDatabaseNull(restInfo.optString("opening_hour"));
                                                    rest.restaurantUrl = StringHelper.checkDatabaseNull(restInfo.optString("restaurant_url"));
                                                    rest.restaurantCategory = StringHelper.checkDatabaseNull(restInfo.optString("restaurant_category"));

                                                    venuesFound.add(rest);
                                                }catch(Exception ex){
                                                    ex.printStackTrace();
                                                }

                                            }
                                            // update view
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Every successful answer is cached under the same
                                                    // key format that updateLocation and onTextChanged
                                                    // look up, even one that is no longer shown.
                                                    cache.put(searchKeyword + "," + latitude + "," + longitude + "," + radius, venuesFound);
                                                    // A late answer to a search that the fields have
                                                    // since moved on from is only cached.
                                                    boolean current = mLocation != null
                                                            ? latitude == mLocation.getLatitude() && longitude == mLocation.getLongitude() && radius == mLocation.getRadius()
                                                            : latitude == 0 && longitude == 0 && radius == 0;
                                                    if (!current || !searchKeyword.equals(currentKeyword)) return;
                                                    restArrayList.clear();
                                                    restArrayList.addAll(venuesFound);
                                                    // An empty answer swaps the list for the empty-state
                                                    // layer; any venue brings the list back.
                                                    if(restArrayList.size() == 0){
                                                        emptyLayer.setVisibility(View.VISIBLE);
                                                        recyclerView.setVisibility(View.GONE);
                                                    }
                                                    else{
                                                        recyclerView.setVisibility(View.VISIBLE);
                                                        emptyLayer.setVisibility(View.GONE);
                                                    }
                                                    searchRestaurantAdapter.updateDataSource(restArrayList);
                                                }
                                            });
                                        } else {
                                            // A failed search hands the server's "error" object to
                                            // ApiErrorHandler, and the result list is left as it
                                            // was.
                                            JSONObject error = jsonObj.optJSONObject("error");
                                            ApiErrorHandler.checkApiError(getActivity(), error);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });
    }

    /**
     * Each clear button is visible exactly while its field holds text; matches("") is true only
     * for an empty string. It then re-picks the visible panel.
     */
    private void updateSearchFieldClearIcon(){
        Debug.log("restName " + restName.getText().toString());
        if (restName.getText().toString().matches("")) {
            restNameClearBtn.setVisibility(View.INVISIBLE);
        } else {
            restNameClearBtn.setVisibility(View.VISIBLE);
        }

        Debug.log("location " + locationName.getText().toString());
        if (locationName.getText().toString().matches("")) {
            locationNameClearBtn.setVisibility(View.INVISIBLE);
        } else {
            locationNameClearBtn.setVisibility(View.VISIBLE);
        }

        updateSearchContainerVisibility();
    }

    /**
     * Name focused and both fields empty shows history, name focused otherwise shows results,
     * location focused shows the picker; with neither field focused the panels stay as they are.
     */
    private void updateSearchContainerVisibility(){
        if(restName.isFocused()){
            if(restName.getText().toString().equals("") && locationName.getText().toString().equals("")){
                showSearchHistory();
            }else{
                showSearchResult();
            }
        }else if(locationName.isFocused()){
            showSearchLocation();
        }
    }

    /**
     * Each of these three helpers leaves exactly one panel VISIBLE and the other two GONE.
     */
    private void showSearchResult(){
        relRestResult.setVisibility(View.VISIBLE);
        relRestLocation.setVisibility(View.GONE);
        relRestHistory.setVisibility(View.GONE);
    }

    private void showSearchLocation(){
        relRestLocation.setVisibility(View.VISIBLE);
        relRestResult.setVisibility(View.GONE);
        relRestHistory.setVisibility(View.GONE);
    }

    private void showSearchHistory(){
        relRestHistory.setVisibility(View.VISIBLE);
        relRestResult.setVisibility(View.GONE);
        relRestLocation.setVisibility(View.GONE);
    }

    /**
     * Runs a search for the current keyword at a chosen Location, or with no location when given
     * null. A null location with an empty keyword clears the results and returns without a
     * request. Otherwise a cached answer is shown at once, or a request is posted without delay;
     * afterwards focus goes back to the name field.
     */
    public void updateLocation(Location location){
        // A keystroke search still waiting is dropped: this search replaces it.
        handler.removeCallbacksAndMessages(null);
        // Set before setText, so the text change it fires takes the location branch of
        // onTextChanged and never starts a keyword search; setText("") arrives with count 0 and
        // broadcasts an empty location filter.
        focusingTextField = 2;
        mLocation = location;
        if(mLocation != null){
            locationName.setText(location.getName(getActivity()));
        }else{
            locationName.setText("");
            if(currentKeyword.equals("")){
                restArrayList.clear();
                searchRestaurantAdapter.updateDataSource(restArrayList);
                return;
            }
        }

        // With no location the search goes out with latitude, longitude and radius all 0, the same
        // values the UI-thread check compares against.
        SearchParam searchParam = mLocation != null ? new SearchParam(currentKeyword, mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getRadius()) : new SearchParam(currentKeyword, 0, 0, 0);
        String id = searchParam.key + "," + searchParam.latitude + "," + searchParam.longitude + "," + searchParam.radius;
        if(cache.containsKey(id)){
            // get ArrayList from cache
            restArrayList.clear();
            restArrayList.addAll(cache.get(id));
            searchRestaurantAdapter.updateDataSource(restArrayList);
            if(restArrayList.size() == 0){
                emptyLayer.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            else{
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayer.setVisibility(View.GONE);
            }
        }else{
            // The indicator is started only when a request is really posted; it is stopped in
            // onFailure or onResponse.
            mListener.onFragmentStartLoading(false);
            Message message = handler.obtainMessage();
            message.obj = searchParam;
            // A picked location is a single action rather than typing, so it is sent with no
            // debounce delay.
            handler.sendMessageDelayed(message, 0);
        }
        // Requesting focus shows the results panel through onFocusChange; focusingTextField is set
        // to 1 here as well, because no focus change fires if the name field already had focus.
        restName.requestFocus();
        focusingTextField = 1;
        UIConfig.hideSoftKeyboard(getActivity());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // Any text change first stops the host's loading indicator.
        if (mListener != null) mListener.onFragmentFinishLoading(false);

        // For example, setText("Central") replacing the text reports start 0 and count 7 and is
        // ignored here, while a typed character reports count 1 and goes on.
        if(start == 0 && count > 1)return;// not manually input

        if(focusingTextField == 1){
            Debug.log("onRestaurantTextChanged "  + s.toString());

            // Each keystroke drops the search still waiting, so only the last one within 500 ms is
            // sent.
            handler.removeCallbacksAndMessages(null);
            // With the name field emptied, the keyword is reset; a chosen location re-runs a
            // location-only search through updateLocation, otherwise the list is simply emptied.
            if (s.length() == 0 && (restName.getText().toString() == null || restName.getText().toString().length() == 0)) {
                currentKeyword = "";
                if(mLocation != null){
                    updateLocation(mLocation);
                }else{
                    restArrayList.clear();
                    searchRestaurantAdapter.updateDataSource(restArrayList);
                }
            }else if(s.length() != 0){
                // For "piz" typed quickly, the "p" and "pi" messages are removed by later
                // keystrokes and only "piz" is posted, 500 ms after the last key, unless its key
                // is already cached.
                currentKeyword = s.toString();
                SearchParam searchParam = mLocation != null ? new SearchParam(currentKeyword, mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getRadius()) : new SearchParam(currentKeyword, 0, 0, 0);
                String id = searchParam.key + "," + searchParam.latitude + "," + searchParam.longitude + "," + searchParam.radius;
                if(cache.containsKey(id)){
                    // get ArrayList from cache
                    restArrayList.clear();
                    restArrayList.addAll(cache.get(id));
                    searchRestaurantAdapter.updateDataSource(restArrayList);
                    if(restArrayList.size() == 0){
                        emptyLayer.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    else{
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyLayer.setVisibility(View.GONE);
                    }
                }else{
                    mListener.onFragmentStartLoading(false);
                    Message message = handler.obtainMessage();
                    message.obj = searchParam;
                    handler.sendMessageDelayed(message, 500);
                }

            }
        }else{
            // Typing in the location field never calls the API: the text goes out as a local
            // broadcast filter, with "" when the field is empty. When the first district has id 0,
            // any non-empty filter also moves the pager to that first page.
            String filterKey = "";
            if(s.length() > 0){
                filterKey = s.toString();
                if(LocalDataCenter.getInstance(getActivity()).getDistrictList().getDistricts().get(0).getId() == 0)locationViewPager.setCurrentItem(0);
            }
            Intent intent = new Intent(Constants.BROADCAST_KEY_ACTION_LOCATION_FILTER);
            intent.putExtra(Constants.BROADCAST_KEY_STRING_LOCATION_FILTER, filterKey);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        // updateSearchFieldClearIcon also re-picks the visible panel.
        updateSearchFieldClearIcon();
        // While the location picker is showing, the panel is not recomputed again, so editing a
        // field does not switch away from the picker.
        if(relRestLocation.getVisibility() != View.VISIBLE)updateSearchContainerVisibility();
    }

    /**
     * Gaining focus sets focusingTextField and the panel for that field, which decides how the
     * next text change is handled; losing focus on the name field changes nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.txt_search_rest_rest_name){
            if(hasFocus){
                showSearchResult();
                focusingTextField = 1;
            }
        }else if (v.getId() == R.id.txt_search_rest_location){
            if(hasFocus){
                showSearchLocation();
                focusingTextField = 2;

            }else{
                if(mLocation == null){
                    String location = locationName.getText().toString();
                }
            }
        }
    }

    /**
     * Carries one search from the UI thread to the handler thread as Message.obj; its four fields
     * make the cache key and the request parameters.
     */
    private class SearchParam{
        public String key;
        public double latitude, longitude;
        public int radius;

        public SearchParam(String key, double latitude, double longitude, int radius){
            this.key = key;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }

    /**
     * Opens the suggestion form URL in a Custom Tab when a package that supports it is found on
     * API 16 and up; otherwise it offers a chooser for any app that can view the URL.
     */
    private void suggestRestaurant() {
        String url = GoogleFormHelper.getSuggestRestaurantUrl(getContext(), null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String packageName = CustomTabsHelper.getPackageNameToUse(getContext());
            if (packageName != null) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                int color = getContext().getResources().getColor(R.color.colorPrimaryDark);
                builder.setToolbarColor(color);
                builder.setShowTitle(true);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
            } else {
                Intent implicitIntent = new Intent(Intent.ACTION_VIEW);
                implicitIntent.setData(Uri.parse(url));
                startActivity(Intent.createChooser(implicitIntent, null));
            }
        } else {
            Intent implicitIntent = new Intent(Intent.ACTION_VIEW);
            implicitIntent.setData(Uri.parse(url));
            startActivity(Intent.createChooser(implicitIntent, null));
        }
    }


    @Override
    public void onClick(View v) {
        // focusingTextField is set to 1 before clearing, so setText("") (count 0, which passes the
        // early check in onTextChanged) takes the name branch and resets the keyword.
        if(v.getId() ==  R.id.btn_search_rest_close_name){
            focusingTextField = 1;
            restName.setText("");
        }else if(v.getId() ==  R.id.btn_search_rest_close_location){
            focusingTextField = 2;
            // Clearing the location goes through updateLocation(null), which drops any pending
            // search and re-runs the keyword on its own, or empties the list when there is no
            // keyword.
            updateLocation(null);
        }else if (v.getId() == R.id.search_rest_empty_state_suggest_button) {
            suggestRestaurant();
        }
    }
}
