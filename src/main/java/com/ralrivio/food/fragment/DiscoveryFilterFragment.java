/*
 * Lets the user build a search combination of theme, location and dish, each picked in its own
 * panel, and either opens the results or hands the combination back to the host activity. onCreate
 * turns the fragment arguments into mCombination, onCreateView inflates the layout once and caches
 * it, and initViews wires the header buttons at once but builds the lists 400 ms later behind a
 * loading cover. Picks made in the lists, the food tags and the delete buttons go to the host
 * through mListener; mCombination itself changes only in updateTheme, updateLocation and
 * updateFood, which then refresh the header through updateUI. Typing in the location box is sent
 * to the location lists as a local broadcast rather than by direct calls.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.AllThemesRecyclerViewAdapter;
import com.ralrivio.food.adapter.CuisineRecyclerViewAdapter;
import com.ralrivio.food.adapter.LatestThemeRecyclerViewAdapter;
import com.ralrivio.food.adapter.PopularThemeRecyclerViewAdapter;
import com.ralrivio.food.adapter.SearchLocationPagerAdapter;
import com.ralrivio.food.callback.OnFilterListener;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.DiscoveryCombination;
import com.ralrivio.food.model.District;
import com.ralrivio.food.model.Food;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.model.Theme;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Constants;
import com.ralrivio.food.util.CustomTabsHelper;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.GoogleFormHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * A single onClick serves the three panel headers, the three delete buttons, the suggest button
 * and every food tag, and tells them apart by view id.
 */
public class DiscoveryFilterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The host activity, set in onAttach and cleared in onDetach. initViews dereferences it
     * directly, so the view must be built while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Argument keys: the first holds the combination, the second the action state, the third the
     * panel to open first.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    /**
     * The current selection, never null after onCreate. An id of 0 in any part means nothing is
     * chosen for that part.
     */
    private DiscoveryCombination mCombination;

    /**
     * Passed to every list adapter. The value 2 makes Apply open the results here; any other value
     * hands the combination back to the host.
     */
    private int actionState;
    /**
     * 0 opens the theme panel, 1 the location panel, and any other value the dish panel.
     */
    private int initialPosition;

    /**
     * The three theme adapters stay null until the delayed setup in initViews has run, and
     * updateTheme calls all three.
     */
    private PopularThemeRecyclerViewAdapter popularThemeAdapter;
    private LatestThemeRecyclerViewAdapter latestThemeAdapter;
    private AllThemesRecyclerViewAdapter allThemesAdapter;
    private RecyclerView popularThemeRecyclerView;
    private RecyclerView latestThemeRecyclerView;
    private RecyclerView allThemeRecyclerView;
    /**
     * Cached so that returning to this fragment reuses the built views, listeners and typed text
     * instead of inflating again. It is reset to null when the delayed setup is skipped, which
     * forces a full rebuild next time.
     */
    private View mView;
    private ViewPager locationViewPager;
    private CuisineRecyclerViewAdapter cuisineAdapter;

    private View chooseThemeButton;
    private View chooseLocationButton;
    private View chooseDishButton;
    /**
     * Each "any" view is shown when its part has no choice, in place of the matching delete
     * button; updateUI swaps the two.
     */
    private View anyThemeButton;
    private View anyLocationButton;
    private View anyDishButton;
    private View themeUnderline;
    private View locationUnderline;
    private View dishUnderline;
    /**
     * Each delete button shows the name of the chosen item, and tapping it asks the host to clear
     * that part.
     */
    private Button deleteThemeButton;
    private Button deleteLocationButton;
    private Button deleteDishButton;
    private Button suggestButton;

    /**
     * Only one of the three panels is visible at a time, and only one header underline; the swapTo
     * methods keep them in step.
     */
    private View themeLayer;
    private View locationLayer;
    private View dishLayer;

    private EditText themeEditText;
    private EditText locationEditText;
    private EditText dishEditText;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds one tag button per matching food; updateFoodFlexBox rebuilds it from scratch on each
     * call.
     */
    private FlexboxLayout foodFlexBox;
    private ImageButton dishNameClearBtn;
    private ImageButton themeNameClearBtn;
    private ImageButton locationNameClearBtn;
    private Button clearThemeButton;

    private int version;

    public DiscoveryFilterFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments Bundle rather than fields, so they survive the fragment
     * being recreated. The combination travels as a Serializable.
     */
    public static DiscoveryFilterFragment newInstance(DiscoveryCombination combination, int actionState, int initialPosition) {
        DiscoveryFilterFragment fragment = new DiscoveryFilterFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, combination);
        args.putInt(ARG_PARAM2, actionState);
        args.putInt(ARG_PARAM3, initialPosition);
        fragment.setArguments(args);
        return fragment;
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment cannot work without the listener, so a host that does not implement it
        // fails here, as soon as it attaches.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference here is what lets the delayed setup in initViews notice that the
        // fragment was detached during its wait.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, or with a null combination, the fragment starts from an empty
        // combination whose three ids are all 0.
        if (getArguments() != null) {
            mCombination = (DiscoveryCombination) getArguments().getSerializable(ARG_PARAM1);
            actionState = getArguments().getInt(ARG_PARAM2);
            initialPosition = getArguments().getInt(ARG_PARAM3);
        }

        //setup empty combination if the combination is empty
        if (mCombination == null) {
            mCombination = new DiscoveryCombination(0, 0, 0);
        }

        // Kept because updateFoodFlexBox inflates tags long after onCreateView, when no inflater
        // is passed in.
        mLayoutInflater = LayoutInflater.from(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_discovery_filter, container, false);
            initViews(mView);

        }
        configBars(mView);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIConfig.debugCoordinatorLayout(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A screen-view hit is sent on each resume, not only on the first display.
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Discovery Filter");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Wraps the layout's toolbar in the toolbar field inherited from the base class and turns off
     * back navigation. It sets up the Apply button whose listener reads mCombination when tapped,
     * so later selections are used. It then calls configTabBar.
     */
    private void configBars(View view) {


        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = false;
        configToolBar(true, getString(R.string.discover));
        configBackButton(false, false);
        configToolBarBackground(Color.WHITE);
        configOptionTextButton(true, getString(R.string.apply), Color.WHITE,
                getResources().getDrawable(R.drawable.selector_orange_small_button),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In state 2 at least one id must be non-zero. For example, theme 5 with
                        // location 0 and food 0 opens the results, while 0, 0, 0 shows the error
                        // dialog. In any other state the combination goes to the host with no such
                        // check.
                        if (actionState == 2) {
                            if (mCombination.getFoodId() > 0 || mCombination.getLocationId() > 0 ||
                                    mCombination.getThemeId() > 0) {
                                AppFlowController appFlowController = AppFlowController.getInstance();
                                appFlowController.nextFragmentRegardlessOfBackStack(DiscoverResultFragment.newInstance(mCombination, null));
                            } else {
                                DialogHelper.showErrorDialog(getActivity(), getString(R.string.error_select_at_least_one_title), getString(R.string.error_select_at_least_one_description));
                            }
                        } else {
                            mListener.onCombinationSelect(mCombination);
                        }
                    }
                });

        configTabBar();
    }

    /**
     * Runs once per inflated view. It binds the views and click listeners at once, and it puts the
     * adapters, tabs and text watchers in a Runnable that starts 400 ms later while the loading
     * cover is shown.
     */
    private void initViews(final View view) {


        final View loadingCover = view.findViewById(R.id.discovery_filter_loading_cover);

        chooseThemeButton = view.findViewById(R.id.discovery_filter_theme_button);
        chooseLocationButton = view.findViewById(R.id.discovery_filter_location_button);
        chooseDishButton = view.findViewById(R.id.discovery_filter_dish_button);
        anyThemeButton = view.findViewById(R.id.discovery_filter_any_theme_button);
        anyLocationButton = view.findViewById(R.id.discovery_filter_any_location_button);
        anyDishButton = view.findViewById(R.id.discovery_filter_any_dish_button);
        themeUnderline = view.findViewById(R.id.discovery_filter_theme_button_underline);
        locationUnderline = view.findViewById(R.id.discovery_filter_location_button_underline);
        dishUnderline = view.findViewById(R.id.discovery_filter_dish_button_underline);
        themeUnderline = view.findViewById(R.id.discovery_filter_theme_button_underline);
        deleteThemeButton = (Button) view.findViewById(R.id.discovery_filter_selected_theme_button);
        deleteLocationButton = (Button) view.findViewById(R.id.discovery_filter_selected_location_button);
        deleteDishButton = (Button) view.findViewById(R.id.discovery_filter_selected_dish_button);
        suggestButton = (Button) view.findViewById(R.id.layout_theme_suggest_button);

        themeLayer = view.findViewById(R.id.choosing_theme_container);
        locationLayer = view.findViewById(R.id.choosing_district_container);
        dishLayer = view.findViewById(R.id.choosing_cuisine_container);

        themeEditText = (EditText) view.findViewById(R.id.choosing_theme_edittext);
        locationEditText = (EditText) view.findViewById(R.id.choosing_district_edittext);
        dishEditText = (EditText) view.findViewById(R.id.choosing_cuisine_edittext);
        popularThemeRecyclerView = (RecyclerView) view.findViewById(R.id.layout_theme_popular_theme_recycler_view);
        latestThemeRecyclerView = (RecyclerView) view.findViewById(R.id.layout_theme_latest_theme_recycler_view);
        allThemeRecyclerView = (RecyclerView) view.findViewById(R.id.layout_theme_all_theme_recycler_view);

        locationViewPager = (ViewPager) view.findViewById(R.id.choosing_district_view_pager);

        final View popularThemeHeader = view.findViewById(R.id.layout_theme_popular_theme_title);
        final View latestThemeHeader = view.findViewById(R.id.layout_theme_latest_theme_title);
        final View allThemeHeader = view.findViewById(R.id.layout_theme_all_theme_title);

        //in order to hide the header and recyclerview when it is empty, this function call in onFilter function
        final OnFilterListener popularThemeFilterCallback = new OnFilterListener() {
            @Override
            public void onAdapterFilter(boolean hasResult) {
                if (hasResult) {
                    popularThemeHeader.setVisibility(View.VISIBLE);
                    popularThemeRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    popularThemeHeader.setVisibility(View.GONE);
                    popularThemeRecyclerView.setVisibility(View.GONE);
                }
            }
        };

        // Handles the latest-theme section the same way as the popular one.
        final OnFilterListener latestThemeFilterCallback = new OnFilterListener() {
            @Override
            public void onAdapterFilter(boolean hasResult) {
                if (hasResult) {
                    latestThemeHeader.setVisibility(View.VISIBLE);
                    latestThemeRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    latestThemeHeader.setVisibility(View.GONE);
                    latestThemeRecyclerView.setVisibility(View.GONE);
                }
            }
        };

        // Handles the all-themes grid the same way as the two sections above.
        final OnFilterListener allThemeFilterCallback = new OnFilterListener() {
            @Override
            public void onAdapterFilter(boolean hasResult) {
                if (hasResult) {
                    allThemeHeader.setVisibility(View.VISIBLE);
                    allThemeRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    allThemeHeader.setVisibility(View.GONE);
                    allThemeRecyclerView.setVisibility(View.GONE);
                }
            }
        };

        // The Handler is bound to the thread that runs onCreateView, so the Runnable later runs on
        // that same thread.
        Handler handler = new Handler();
        // Captured now because mListener may be null by the time the Runnable runs. The skip
        // branch still needs to end the loading state that this method begins just below.
        final OnFragmentInteractionListener host = mListener;
        mListener.onFragmentStartLoading(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips all setup if the fragment is no longer active or was detached during the
                // delay (onDetach clears mListener). In that case the host's loading ends, and the
                // cached view is dropped so that showing the fragment again builds and sets it up
                // anew.
                if (isActive && mListener != null) {
                    // This ends the loading state that was started before the delay and removes
                    // the cover, and only then are the lists filled.
                    mListener.onFragmentFinishLoading(true);
                    loadingCover.setVisibility(View.GONE);
                    popularThemeRecyclerView.setNestedScrollingEnabled(false);
                    popularThemeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                            LinearLayoutManager.HORIZONTAL,
                            false));
                    // Each theme adapter gets the host listener and the action state, so theme
                    // taps go straight to the host and not through this fragment.
                    popularThemeAdapter = new PopularThemeRecyclerViewAdapter(getActivity(), mListener, actionState);
                    popularThemeRecyclerView.setAdapter(popularThemeAdapter);

                    latestThemeRecyclerView.setNestedScrollingEnabled(false);
                    latestThemeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                            LinearLayoutManager.HORIZONTAL,
                            false));
                    latestThemeAdapter = new LatestThemeRecyclerViewAdapter(getActivity(), mListener, actionState);
                    latestThemeRecyclerView.setAdapter(latestThemeAdapter);

                    allThemeRecyclerView.setNestedScrollingEnabled(false);
                    // All themes are laid out in a vertical grid of three columns, unlike the two
                    // horizontal rows above.
                    allThemeRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                            3, GridLayoutManager.VERTICAL,
                            false));
                    // The chosen theme is looked up by its id so the grid can mark it. An id of 0
                    // leaves it null, and then nothing is marked.
                    Theme currentTheme = null;
                    if (mCombination != null)
                        if (mCombination.getThemeId() != 0)
                            currentTheme = LocalDataCenter.getInstance(getActivity()).getThemeList().getThemeById(mCombination.getThemeId());
                    allThemesAdapter = new AllThemesRecyclerViewAdapter(getActivity(), currentTheme, mListener, actionState);
                    allThemeRecyclerView.setAdapter(allThemesAdapter);

                    themeNameClearBtn = (ImageButton) view.findViewById(R.id.choosing_theme_close_location);
                    themeNameClearBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Setting empty text fires the watcher below, which resets the three
                            // filters and hides this button again.
                            themeEditText.setText("");
                        }
                    });
                    themeNameClearBtn.setVisibility(View.INVISIBLE);

                    themeEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Empty text is sent as a null filter, not as an empty string. Each
                            // adapter reports back through its own callback, so each section hides
                            // or shows on its own.
                            String filter = null;
                            if (s.length() > 0)
                                filter = s.toString();

                            popularThemeAdapter.updateDataSource(filter, popularThemeFilterCallback);
                            latestThemeAdapter.updateDataSource(filter, latestThemeFilterCallback);
                            allThemesAdapter.updateDataSource(filter, allThemeFilterCallback);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // matches("") is true only for an empty string, so the clear button
                            // appears as soon as one character is typed.
                            if (themeEditText.getText().toString().matches("")) {
                                themeNameClearBtn.setVisibility(View.INVISIBLE);
                            } else {
                                themeNameClearBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    });


                    /**
                     * Init District/Location
                     */
                    TabLayout tabLayout = (TabLayout) view.findViewById(R.id.choosing_district_tab_layout);

                    //add district tabs
                    ArrayList<District> districtArrayList = LocalDataCenter.getInstance(getActivity()).getDistrictList().getDistricts();
                    // One tab is added per district, in list order. The pager adapter gets the
                    // same list, so tab i matches page i.
                    for (District district:districtArrayList) {
                        tabLayout.addTab(tabLayout.newTab().setText(district.getName(getActivity())));
                    }

                    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

                    // The chosen location is looked up by its id and passed to the pager adapter.
                    // An id of 0 passes null.
                    Location currentDistrict = null;
                    if (mCombination != null)
                        if (mCombination.getLocationId() != 0)
                            currentDistrict = LocalDataCenter.getInstance(getActivity()).getLocationList().getLocationById(mCombination.getLocationId());
                    SearchLocationPagerAdapter locationPagerAdapter = new SearchLocationPagerAdapter(getChildFragmentManager(), getActivity(), districtArrayList, currentDistrict, actionState);
                    locationViewPager.setAdapter(locationPagerAdapter);
                    // Keeps up to three pages on each side of the current page alive instead of
                    // destroying them.
                    locationViewPager.setOffscreenPageLimit(3);

                    // Syncs both ways: swiping the pager moves the tab indicator, and tapping a
                    // tab moves the pager.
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

                    locationNameClearBtn = (ImageButton) view.findViewById(R.id.choosing_district_close_location);
                    locationNameClearBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            locationEditText.setText("");
                        }
                    });
                    locationNameClearBtn.setVisibility(View.INVISIBLE);

                    locationEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Unlike the theme box, empty text is sent as "" and not null. The
                            // broadcast is sent on every change, including a change to empty, so
                            // the lists can drop an earlier filter.
                            String locationFilter = "";
                            if (s.length() > 0) {
                                locationFilter = s.toString();
                                //force focus to first tab -- ALL to search all location
                                if (LocalDataCenter.getInstance(getActivity()).getDistrictList().getDistricts().get(0).getId() == 0)
                                    locationViewPager.setCurrentItem(0);
                            }

                            //broadcast the filter text to the location lists
                            Intent intent = new Intent(Constants.BROADCAST_KEY_ACTION_LOCATION_FILTER);
                            intent.putExtra(Constants.BROADCAST_KEY_STRING_LOCATION_FILTER, locationFilter);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (locationEditText.getText().toString().matches("")) {
                                locationNameClearBtn.setVisibility(View.INVISIBLE);
                            } else {
                                locationNameClearBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    /**
                     * Init cuisines for dish
                     */
                    final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.cuisine_pager_recycler_view);
                    foodFlexBox = (FlexboxLayout) view.findViewById(R.id.cuisine_pager_flex_box);
                    foodFlexBox.setFlexWrap(FlexWrap.WRAP);
                    foodFlexBox.setFlexDirection(FlexDirection.ROW);

                    // The tags are built once for all foods before anything is typed.
                    updateFoodFlexBox(null); //show all Foods if input empty or null

                    dishNameClearBtn = (ImageButton) view.findViewById(R.id.choosing_cuisine_close_location);
                    dishNameClearBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // setText("") also fires the dish watcher, which rebuilds the tags
                            // with every food and applies the same visibility.
                            dishEditText.setText("");
                            foodFlexBox.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    });
                    dishNameClearBtn.setVisibility(View.INVISIBLE);

                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                            LinearLayoutManager.VERTICAL,
                            false));
                    // The chosen dish is found by its id so the cuisine list can mark it. The
                    // adapter gets the full cuisine list and the host listener.
                    Food currentDish = null;
                    if (mCombination != null)
                        if (mCombination.getFoodId() != 0)
                            currentDish = LocalDataCenter.getInstance(getActivity()).getFoodList().getFoodById(mCombination.getFoodId());
                    cuisineAdapter = new CuisineRecyclerViewAdapter(getActivity(), currentDish
                            ,LocalDataCenter.getInstance(getActivity()).getCuisineList().getCuisines()
                            , actionState, mListener);
                    recyclerView.setAdapter(cuisineAdapter);

                    dishEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // For example, typing "ri" rebuilds the tags from
                            // getFoodsWithName("ri"). Deleting the last character brings back
                            // every food and the cuisine list.
                            if (s.length() > 0) {

                                String foodFilter = s.toString();
                                updateFoodFlexBox(foodFilter);   //search Foods if input not empty or not null

                                foodFlexBox.setVisibility(View.VISIBLE);  //show foodFlexBox
                                recyclerView.setVisibility(View.GONE);    //hide RecyclerView

                            } else {
                                updateFoodFlexBox(null);  //update flex box with full list of foods

                                recyclerView.setVisibility(View.VISIBLE);    //show RecyclerView
                                foodFlexBox.setVisibility(View.GONE);        //hide foodFlexBox
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (dishEditText.getText().toString().matches("")) {
                                dishNameClearBtn.setVisibility(View.INVISIBLE);
                            } else {
                                dishNameClearBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // The Runnable has skipped all setup here, so the view is dropped and the next
                    // onCreateView inflates and sets it up again.
                    host.onFragmentFinishLoading(true);
                    mView = null;
                }
            }
        }, 400);

        // These are set at once rather than after the delay, so the panel headers work while the
        // loading cover is still up. Food tags reach the same onClick through updateFoodFlexBox.
        chooseThemeButton.setOnClickListener(this);
        chooseLocationButton.setOnClickListener(this);
        chooseDishButton.setOnClickListener(this);
        deleteThemeButton.setOnClickListener(this);
        deleteLocationButton.setOnClickListener(this);
        deleteDishButton.setOnClickListener(this);
        suggestButton.setOnClickListener(this);


        // The header is filled from the arguments before any list exists. For example, an
        // initialPosition of 2, or any value other than 0 or 1, opens the dish panel.
        updateUI();
        if (initialPosition == 0) {
            swapToTheme();
        } else if (initialPosition == 1) {
            swapToLocation();
        } else {
            swapToFood();   //showing dishes
        }

        UIConfig.setupHideKeyboardListener(view, getActivity());
    }

    /**
     * Use FlexBoxView to present the search result from foods list
     */
    private void updateFoodFlexBox(String key) {
        //populate new filtered foodlist with input key
        ArrayList<Food> foods;
        // A null or empty key lists every food; any other key lists only getFoodsWithName(key).
        // The dish watcher and the tag handlers both call this with the current text.
        if (key == null || key.equals("")) {
            foods = LocalDataCenter.getInstance(getContext()).getFoodList().getFoods();
        } else {
            foods = LocalDataCenter.getInstance(getContext()).getFoodList().getFoodsWithName(key);
        }

        //clear flex box
        foodFlexBox.removeAllViews();

        // The chosen dish is read again on each call. After a tag tap, the new tag is highlighted
        // only if mCombination already holds the new food id when this runs.
        Food currentDish = null;
        if (mCombination != null)
            if (mCombination.getFoodId() != 0)
                currentDish = LocalDataCenter.getInstance(getActivity()).getFoodList().getFoodById(mCombination.getFoodId());

        for (Food food:foods) {
            // Each tag carries its Food as the view tag and uses this fragment as its click
            // listener, so the item_food_tag case in onClick can read the food back.
            View locationView = mLayoutInflater.inflate(R.layout.item_food_tag, null);
            Button tagButton = (Button) locationView.findViewById(R.id.item_food_tag);
            tagButton.setText(food.getName(getContext()));
            tagButton.setTag(food);
            tagButton.setOnClickListener(this);

            // For example, with food id 7 chosen, only the tag for id 7 is selected and drawn in
            // the dark primary color; every other tag is grey. With no dish chosen, all tags are
            // grey.
            if (currentDish != null) {
                if (currentDish.getId() == food.getId()) {
                    tagButton.setSelected(true);
                    tagButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    tagButton.setSelected(false);
                    tagButton.setTextColor(getResources().getColor(R.color.color_999));
                }
            } else {
                tagButton.setSelected(false);
                tagButton.setTextColor(getResources().getColor(R.color.color_999));
            }


            //add button to flexbox
            foodFlexBox.addView(locationView);
        }
    }

    /**
     * For each part, the delete button with the item's name is shown only when both the stored
     * object and its id are set. For example, theme id 3 with a null theme object still shows the
     * "any" theme button.
     */
    private void updateUI() {
        Theme currentTheme = mCombination.getmTheme();
        if (currentTheme == null || mCombination.getThemeId() == 0) {
            deleteThemeButton.setVisibility(View.GONE);
            anyThemeButton.setVisibility(View.VISIBLE);
        } else {
            deleteThemeButton.setText(currentTheme.getName(getActivity()));
            deleteThemeButton.setVisibility(View.VISIBLE);
            anyThemeButton.setVisibility(View.GONE);
        }

        Location currentLocation = mCombination.getmLocation();
        if (currentLocation == null || mCombination.getLocationId() == 0) {
            deleteLocationButton.setVisibility(View.GONE);
            anyLocationButton.setVisibility(View.VISIBLE);
        } else {
            deleteLocationButton.setText(currentLocation.getName(getActivity()));
            deleteLocationButton.setVisibility(View.VISIBLE);
            anyLocationButton.setVisibility(View.GONE);
        }

        Food currentFood = mCombination.getmFood();
        if (currentFood == null || mCombination.getFoodId() == 0) {
            deleteDishButton.setVisibility(View.GONE);
            anyDishButton.setVisibility(View.VISIBLE);
        } else {
            deleteDishButton.setText(currentFood.getName(getActivity()));
            deleteDishButton.setVisibility(View.VISIBLE);
            anyDishButton.setVisibility(View.GONE);
        }
    }

    /**
     * The object and the id are set together. The adapters receive -1 for no theme, while the
     * combination stores 0. All three adapters must already exist, so this can only be called
     * after the delayed setup.
     */
    public void updateTheme(Theme theme) {
        mCombination.setmTheme(theme);
        if (theme == null) {
            mCombination.setThemeId(0);

            popularThemeAdapter.updateSelectedId(-1);
            latestThemeAdapter.updateSelectedId(-1);
            allThemesAdapter.updateSelectedId(-1);
        } else {
            mCombination.setThemeId(theme.getId());

            popularThemeAdapter.updateSelectedId(theme.getId());
            latestThemeAdapter.updateSelectedId(theme.getId());
            allThemesAdapter.updateSelectedId(theme.getId());
        }
        updateUI();
    }

    /**
     * Unlike updateTheme, this touches no list adapter; only the combination and the header
     * change.
     */
    public void updateLocation(Location location) {
        mCombination.setmLocation(location);
        if (location == null) {
            mCombination.setLocationId(0);
        } else {
            mCombination.setLocationId(location.getId());
        }
        updateUI();
    }

    /**
     * Like updateLocation, this changes only the combination and the header; the tags and the
     * cuisine list are left as they are.
     */
    public void updateFood(Food food) {
        mCombination.setmFood(food);
        if (food == null) {
            mCombination.setFoodId(0);
        } else {
            mCombination.setFoodId(food.getId());
        }
        updateUI();
    }

    /**
     * Each swap method shows one underline and one panel and hides the other two of each, so
     * header and panel always agree.
     */
    private void swapToTheme() {
        themeUnderline.setVisibility(View.VISIBLE);
        locationUnderline.setVisibility(View.GONE);
        dishUnderline.setVisibility(View.GONE);

        themeLayer.setVisibility(View.VISIBLE);
        locationLayer.setVisibility(View.GONE);
        dishLayer.setVisibility(View.GONE);
    }

    private void swapToLocation() {
        themeUnderline.setVisibility(View.GONE);
        locationUnderline.setVisibility(View.VISIBLE);
        dishUnderline.setVisibility(View.GONE);

        locationLayer.setVisibility(View.VISIBLE);
        themeLayer.setVisibility(View.GONE);
        dishLayer.setVisibility(View.GONE);
    }

    private void swapToFood() {
        themeUnderline.setVisibility(View.GONE);
        locationUnderline.setVisibility(View.GONE);
        dishUnderline.setVisibility(View.VISIBLE);

        dishLayer.setVisibility(View.VISIBLE);
        themeLayer.setVisibility(View.GONE);
        locationLayer.setVisibility(View.GONE);
    }

    /**
     * On Jelly Bean or later, when a package that can show Custom Tabs is found, the form opens in
     * a tab with the dark primary toolbar color and the page title. Otherwise it opens through an
     * ACTION_VIEW chooser with no chooser title.
     */
    private void suggestTheme() {
        String formUrl = GoogleFormHelper.getSuggestThemeUrl();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String packageName = CustomTabsHelper.getPackageNameToUse(getContext());
            if (packageName != null) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                int color = getContext().getResources().getColor(R.color.colorPrimaryDark);
                builder.setToolbarColor(color);
                builder.setShowTitle(true);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(getActivity(), Uri.parse(formUrl));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(formUrl));
                startActivity(Intent.createChooser(intent, null));
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(formUrl));
            startActivity(Intent.createChooser(intent, null));
        }
    }

    @Override
    public void onClick(View v) {
        // A header tap only switches panels. A delete tap sends null to the host for that part,
        // and mCombination changes only if the host calls back into an update method.
        switch (v.getId()) {
            case R.id.discovery_filter_theme_button:
                swapToTheme();
                break;
            case R.id.discovery_filter_selected_theme_button:
                if (mListener != null) {
                    mListener.onFragmentThemeSelect(null);
                }
                break;
            case R.id.discovery_filter_location_button:
                swapToLocation();
                break;
            // Besides telling the host, this broadcasts that the location choice was cleared, so
            // the location lists can drop their mark.
            case R.id.discovery_filter_selected_location_button:
                if (mListener != null) {
                    mListener.onFragmentLocationSelect(null);
                }
                //notify the location lists that the selection was cleared
                Intent intent = new Intent(Constants.BROADCAST_KEY_ACTION_LOCATION_EMPTY);
                intent.putExtra(Constants.BROADCAST_KEY_STRING_LOCATION_EMPTY, true);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                break;
            case R.id.discovery_filter_dish_button:
                swapToFood();
                break;
            // The cuisine list's own mark is cleared, and the tags are rebuilt with the current
            // text so the removed dish is no longer highlighted.
            case R.id.discovery_filter_selected_dish_button:
                if (mListener != null) {
                    mListener.onFragmentDishSelect(null);
                }
                cuisineAdapter.clearFood();
                updateFoodFlexBox(dishEditText.getText().toString());
                break;
            // The tapped tag's Food goes to the host. The tags are then rebuilt with the current
            // text, which lists every food when the box is empty.
            case R.id.item_food_tag:
                Food food = (Food) v.getTag();
                mListener.onFragmentDishSelect(food);
                updateFoodFlexBox(dishEditText.getText().toString());
                break;
            case R.id.layout_theme_suggest_button:
                suggestTheme();
                break;
        }
    }

}
