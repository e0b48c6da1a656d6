/*
 * Shows a discovery screen: three tabs switch between horizontal lists of theme, district and food
 * entries, above rows of nearby cards, popular cards, popular decks and reviews. The first
 * onCreateView builds the views, hides the content and calls callApiToDiscoverHome with the stored
 * location or (0, 0). Its callback fills the list fields, starts fetchSocialStats for review
 * counts and posts updateUIs, which wraps those fields in new adapters and shows the sections.
 * Network callbacks replace the list fields, so adapters are rebuilt after each change. Nearby
 * cards show only with fine location permission; otherwise an enable button asks for it.
 */
package com.ralrivio.food.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrivio.food.MainActivity;
import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.DiscoveryHomeNearbyCardsRecyclerViewAdapter;
import com.ralrivio.food.adapter.DiscoveryHomeReviewRecyclerViewAdapter;
import com.ralrivio.food.adapter.DiscoveryHomeRollRecyclerViewAdapter;
import com.ralrivio.food.adapter.UserProfileDeckRecyclerViewAdapter;
import com.ralrivio.food.adapter.WideDeckRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.DiscoveryCombination;
import com.ralrivio.food.model.Food;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.model.Theme;
import com.ralrivio.food.model.list.MyDeckList;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.DimensionHelper;
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the single click handler for the location button, the three tab frames and the
 * advanced search button, and onClick tells them apart by view id.
 */
public class DiscoveryHomeFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Request code passed to requestPermissions by the enable button and matched again in
     * onRequestPermissionsResult, so only that request's result is handled there.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATIONS = 31;

    /**
     * Root view kept across onCreateView calls. initViews, and with it the first API request, runs
     * only while this is null, so a recreated view hierarchy reuses the same inflated views and
     * their loaded data.
     */
    private View mView;

    // >>> combination
    private DiscoveryCombination mCombinations;

    /**
     * Placeholder location with id 0 and the label "Any", built in onCreate alongside anyTheme and
     * anyFood.
     */
    private com.ralrivio.food.model.Location anyLocation;
    private ArrayList<Theme> allThemes;
    private ArrayList<Location> allLocations;
    private ArrayList<Food> allFoods;
    /**
     * Roll entries for the three tabs. Each combination carries one nonzero id, theme, location or
     * food, and the other two as 0. The discover callback replaces these lists on every successful
     * response.
     */
    private ArrayList<DiscoveryCombination> themeCombinations;
    private ArrayList<DiscoveryCombination> locationCombinations;
    private ArrayList<DiscoveryCombination> foodCombinations;
    /**
     * Replaced by the discover callback and by callApiToDiscoverNearby whenever their responses
     * contain a "nearby_card" array; otherwise the previous cards stay.
     */
    private ArrayList<Card> nearbyCards;
    private ArrayList<Card> popularCards;
    private ArrayList<Deck> popularDecks;
    private ArrayList<Deck> discoveryResultDecks;
    /**
     * Reviews gathered from the "popular_review" decks, with duplicates removed and the order
     * shuffled. fetchSocialStats later writes like and view counts into these same objects.
     */
    private ArrayList<CardReview> reviewList;

    private UserProfileDeckRecyclerViewAdapter deckAdapter;

    // >>> UI
    private RelativeLayout topParallax;
    private NestedScrollView nestedScrollView;
    private Button enableLocationServicesButton;
    private Button advancedSearchButton;
    /**
     * Shown in place of the nearby row while fine location permission is missing; it holds the
     * button that asks for that permission.
     */
    private View enableLocationServicesLayer;
    private View loadingLayer;
    private View topContentView;

    private RecyclerView nearbyRecyclerView;
    private RecyclerView popularRecyclerView;
    private RecyclerView popularDeckRecyclerView;
    private RecyclerView popularReviewRecyclerView;
    private RecyclerView deckRecyclerView;

    // >>> recycler
    // >>> single row
    private Theme anyTheme;
    private Food anyFood;
    /**
     * Only one of these three lists is visible at a time; toggleTab swaps them and fades the newly
     * shown one in.
     */
    private RecyclerView themeRecyclerView;
    private RecyclerView districtRecyclerView;
    private RecyclerView dishRecyclerView;

    /**
     * Tab labels. The global layout listener in initViews copies each label's measured width onto
     * the highlight bar below it.
     */
    private TextView themeTab;
    private TextView districtTab;
    private TextView foodTab;
    private View themeBar;
    private View districtBar;
    private View foodBar;
    private ImageView topBackgroundImageView;

    /**
     * Tappable areas for the three tabs. They also fade out as the app bar collapses, together
     * with the row of roll lists.
     */
    private View themeFrame;
    private View districtFrame;
    private View foodFrame;

    // >>> UI tag
    private int version;

    /**
     * Host activity, set in onAttach and cleared in onDetach. Network callbacks check it for null
     * before they touch the UI, because a response can arrive after the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Fade-in from alpha 0 to 1 over 300 ms. The three roll lists share this one animation object.
     */
    private AlphaAnimation appearAnimation;

    /**
     * Arguments are an empty Bundle; the fragment reads no arguments.
     */
    public static DiscoveryHomeFragment newInstance() {
        DiscoveryHomeFragment fragment = new DiscoveryHomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching fails at once with a
        // RuntimeException naming the context.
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
        // Cleared so callbacks that finish after detachment see null and skip their UI work.
        mListener = null;
    }

    /**
     * Every list field starts empty, so updateUIs can build adapters even when a response leaves
     * some sections out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCombinations = new DiscoveryCombination(0, 0, 0);

        themeCombinations = new ArrayList<>();
        locationCombinations = new ArrayList<>();
        foodCombinations = new ArrayList<>();
        nearbyCards = new ArrayList<>();
        popularCards = new ArrayList<>();
        popularDecks = new ArrayList<>();
        reviewList = new ArrayList<>();
        discoveryResultDecks = new ArrayList<>();

        anyTheme = new Theme(0, null, null, null, "Any", "任意", "任意", 0, 0, 0);
        anyLocation = new com.ralrivio.food.model.Location(0, null, null, null, "Any", "任意", "任意", 0, 0, 0, 0, 0, 0, 0);
        anyFood = new Food(0, 0, null, null, null, "Any", "任意", "任意", 0, 0, 0);
        // Fade from fully transparent to fully opaque over 300 ms, used by toggleTab when a roll
        // list becomes visible.
        appearAnimation = new AlphaAnimation(0, 1);
        appearAnimation.setDuration(300);
    }

    /**
     * The layout is inflated and initialised only once. configBars runs on every call because it
     * wraps the toolbar again and reapplies the inherited toolbar and tab bar settings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_discovery_home_revamped, container, false);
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

    /**
     * Sends a screen view hit named "Discovery Home" to the application's default Analytics
     * tracker each time the fragment resumes, so returning to the screen counts again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Requires the application object to be a MyApplication; any other class fails this cast.
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Discovery Home");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Wraps the layout's Toolbar in MyToolbar and stores it in the inherited toolbar field before
     * the inherited config methods run. The title comes from the discover string, text is white
     * and the back button is turned off.
     */
    private void configBars(View view) {
        // Toolbar
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        this.canBack = false;
        configToolBar(true, getString(R.string.discover));
        configToolBarBackgroundAndTextColor(0, Color.WHITE);
        configBackButton(false, true);
        configToolBarBackground(0);
        // TabBar
        configTabBar();
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>> INIT UIs >>>>>>>>>>>>>>>>>>>>>>>>>>
    private void initViews(View view) {
        topParallax = (RelativeLayout) view.findViewById(R.id.discovery_home_top_parallax);
        enableLocationServicesLayer = view.findViewById(R.id.discovery_home_enable_location_services_layer);
        view.findViewById(R.id.discovery_home_parallax_content_layer);

        // The app bar is held only as a local, for attaching the offset listener below.
        AppBarLayout mAppBarLayout = (AppBarLayout) view.findViewById(R.id.main_activity_AppBarLayout);
        enableLocationServicesButton = (Button) view.findViewById(R.id.discovery_home_enable_location_services_button);
        loadingLayer = view.findViewById(R.id.discovery_home_loading_layer);
        themeRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_discovery_home_revamped_theme_recycler_view);
        districtRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_discovery_home_revamped_district_recycler_view);
        dishRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_discovery_home_revamped_food_recycler_view);
        nearbyRecyclerView = (RecyclerView) view.findViewById(R.id.discovery_home_nearby_recycler_view);
        popularRecyclerView = (RecyclerView) view.findViewById(R.id.discovery_home_popular_recycler_view);
        popularDeckRecyclerView = (RecyclerView) view.findViewById(R.id.discovery_home_popular_deck_recycler_view);
        popularReviewRecyclerView = (RecyclerView) view.findViewById(R.id.discovery_home_popular_review_recycler_view);
        Button moreNearByButton = (Button) view.findViewById(R.id.discovery_home_nearby_more_button);
        Button morePopularCardsButton = (Button) view.findViewById(R.id.discovery_home_popular_cards_more_button);
        Button morePopularDecksByButton = (Button) view.findViewById(R.id.discovery_home_popular_decks_more_button);

        themeTab = (TextView) view.findViewById(R.id.fragment_discovery_home_revamped_theme_text);
        districtTab = (TextView) view.findViewById(R.id.fragment_discovery_home_revamped_district_text);
        foodTab = (TextView) view.findViewById(R.id.fragment_discovery_home_revamped_food_text);
        themeBar = view.findViewById(R.id.fragment_discovery_home_revamped_theme_highlight);
        districtBar = view.findViewById(R.id.fragment_discovery_home_revamped_district_highlight);
        foodBar = view.findViewById(R.id.fragment_discovery_home_revamped_food_highlight);

        topContentView = view.findViewById(R.id.discovery_home_top_view_content);
        topBackgroundImageView = (ImageView)view.findViewById(R.id.discovery_home_revamped_background_image_view);

        themeFrame = view.findViewById(R.id.fragment_discovery_home_revamped_theme_frame);
        districtFrame = view.findViewById(R.id.fragment_discovery_home_revamped_district_frame);
        foodFrame = view.findViewById(R.id.fragment_discovery_home_revamped_food_frame);

        advancedSearchButton = (Button)view.findViewById(R.id.discovery_home_top_advanced_search_button);
        // Local row captured by the offset listener, which fades it with the tab frames.
        View recyclerViewRow = view.findViewById(R.id.fragment_discovery_home_revamped_recycler_view_row);
        // The theme tab is selected at start. Whether the fade plays depends on the roll lists'
        // visibility in the layout, because toggleTab animates only a list that is INVISIBLE.
        toggleTab(0);


        // Sizes the highlight bars and the background image once the top area has a real height.
        // Sizes are only known after a layout pass, so they are set here and not in initViews.
        ViewTreeObserver obs = topParallax.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A layout pass can happen after the fragment has lost its context; leaving early
                // avoids resolving dp with a null context.
                if(getContext() == null)
                {
                    return;
                }
                int viewHeight = topParallax.getMeasuredHeight();
                // hideUIs sets topParallax to GONE, so it measures 0 until updateUIs shows it.
                // Until then the listener stays registered and tries again on each later layout
                // pass.
                if(viewHeight > 0) {
                    themeTab.getMeasuredWidth();

                    // Each highlight bar is exactly as wide as its tab's text.
                    themeBar.getLayoutParams().width = themeTab.getMeasuredWidth();
                    districtBar.getLayoutParams().width = districtTab.getMeasuredWidth();
                    foodBar.getLayoutParams().width = foodTab.getMeasuredWidth();
                    // The background stops 34dp short of the top area's bottom. If the area
                    // measures 600px and 34dp converts to 102px, the image height is 498px.
                    topBackgroundImageView.getLayoutParams().height = viewHeight - DimensionHelper.getPixelFromDp(getContext(), 34);

                    // Layout params were changed in place, so each view must be asked to lay out
                    // again before the new sizes apply.
                    themeBar.requestLayout();
                    districtBar.requestLayout();
                    foodBar.requestLayout();

                    refreshBackground();

                    topBackgroundImageView.requestLayout();

                    // The listener removes itself after one successful pass. API 16 and later use
                    // removeOnGlobalLayoutListener; older levels only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        topContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        topContentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
        // Puts an orange right-arrow icon at the end of the two "more" buttons for popular cards
        // and popular decks.
        morePopularCardsButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.icon_arrow_right_orange), null);
        morePopularDecksByButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.icon_arrow_right_orange), null);


        // The three roll lists scroll sideways.
        themeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        districtRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        dishRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // With nested scrolling off, these lists do not pass scroll events up to an enclosing
        // nested scroller such as the app bar behaviour. The roll lists above keep the default.
        nearbyRecyclerView.setNestedScrollingEnabled(false);
        nearbyRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        popularRecyclerView.setNestedScrollingEnabled(false);
        popularRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        popularDeckRecyclerView.setNestedScrollingEnabled(false);
        popularDeckRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        popularReviewRecyclerView.setNestedScrollingEnabled(false);
        // Reviews are the only vertical list.
        popularReviewRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(),
                LinearLayoutManager.VERTICAL, false));

        // Fades the tab frames and the roll row as the app bar collapses; they are fully
        // transparent once it has scrolled half its height.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int appBarHeight = appBarLayout.getHeight();
                float total = appBarHeight / 2.0f;
                // verticalOffset is 0 when the bar is fully expanded and turns negative as it
                // collapses. With a 400px bar the total is 200, so an offset of -100 gives 0.5 and
                // alpha 0.5, and -300 gives 1.5, clamped to 1, which gives alpha 0.
                float offset = Math.abs(verticalOffset)/ total;
                if(offset > 1)
                {
                    offset = 1;
                }

                float alpha = 1.0f - offset;

                themeFrame.setAlpha(alpha);
                districtFrame.setAlpha(alpha);
                foodFrame.setAlpha(alpha);
                recyclerViewRow.setAlpha(alpha);
            }
        });

        enableLocationServicesButton.setOnClickListener(this);
        moreNearByButton.setOnClickListener(this);
        morePopularCardsButton.setOnClickListener(this);
        morePopularDecksByButton.setOnClickListener(this);
        themeFrame.setOnClickListener(this);
        districtFrame.setOnClickListener(this);
        foodFrame.setOnClickListener(this);
        advancedSearchButton.setOnClickListener(this);

        // Content sections stay hidden until updateUIs has data for them.
        hideUIs();

        // >>> call API
        android.location.Location location = LocalDataCenter.getInstance(getActivity()).getmLocation();
        mListener.onFragmentStartLoading(true);
        if (location == null) {
            callApiToDiscoverHome(0, 0);
        } else {
            callApiToDiscoverHome(location.getLatitude(), location.getLongitude());
        }
    }
    // <<<<<<<<<<<<<<<<<<<<<<<<<<<< INIT UIs <<<<<<<<<<<<<<<<<<<<<<<<<<

    public void refreshAfterFacebookLogin() {
        // Repeats the start-up request so the discovery data is fetched again with the access
        // token now held by LocalDataCenter. The UI is not hidden first, so current content stays
        // until updateUIs replaces it.
        android.location.Location location = LocalDataCenter.getInstance(getActivity()).getmLocation();

        mListener.onFragmentStartLoading(true);
        if (location == null) {
            callApiToDiscoverHome(0, 0);
        } else {
            callApiToDiscoverHome(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Hides the top area, the card, deck and review rows and the location layer. The three roll
     * lists are not touched here.
     */
    private void hideUIs() {
        topParallax.setVisibility(View.GONE);
        nearbyRecyclerView.setVisibility(View.GONE);
        popularRecyclerView.setVisibility(View.GONE);
        popularDeckRecyclerView.setVisibility(View.GONE);
        popularReviewRecyclerView.setVisibility(View.GONE);
        enableLocationServicesLayer.setVisibility(View.GONE);
    }

    /**
     * Must run on the UI thread. It builds new adapters over the current list fields instead of
     * notifying old ones, because the callback has put new list objects in those fields. The roll
     * adapter's int argument is 0, 1 or 2, in the same order as the tabs.
     */
    private void updateUIs() {
        themeRecyclerView.setAdapter(new DiscoveryHomeRollRecyclerViewAdapter(getActivity(),
                themeCombinations, 0, mListener));

        districtRecyclerView.setAdapter(new DiscoveryHomeRollRecyclerViewAdapter(getActivity(),
                locationCombinations, 1, mListener));

        dishRecyclerView.setAdapter(new DiscoveryHomeRollRecyclerViewAdapter(getActivity(),
                foodCombinations, 2, mListener));
        nearbyRecyclerView.setAdapter(new DiscoveryHomeNearbyCardsRecyclerViewAdapter(getActivity(), nearbyCards, mListener, true));
        popularRecyclerView.setAdapter(new DiscoveryHomeNearbyCardsRecyclerViewAdapter(getActivity(), popularCards, mListener, true));
        popularDeckRecyclerView.setAdapter(new WideDeckRecyclerViewAdapter(getActivity(), popularDecks, mListener));
        popularReviewRecyclerView.setAdapter(new DiscoveryHomeReviewRecyclerViewAdapter(getActivity(), reviewList, mListener));

        topParallax.setVisibility(View.VISIBLE);
        nearbyRecyclerView.setVisibility(View.VISIBLE);
        popularRecyclerView.setVisibility(View.VISIBLE);
        popularDeckRecyclerView.setVisibility(View.VISIBLE);
        popularReviewRecyclerView.setVisibility(View.VISIBLE);
        // The permission check below overrides the visibility just set for the nearby row and the
        // location layer.
        enableLocationServicesLayer.setVisibility(View.GONE);

        // nearby
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            enableLocationServicesLayer.setVisibility(View.GONE);
            nearbyRecyclerView.setVisibility(View.VISIBLE);
        }else{
            enableLocationServicesLayer.setVisibility(View.VISIBLE);
            nearbyRecyclerView.setVisibility(View.GONE);
        }

        loadingLayer.setVisibility(View.VISIBLE);
    }

    /**
     * The selected tab gets colorPrimaryDark text, full alpha and a visible highlight bar. The
     * others get white text at alpha 0.2 and INVISIBLE bars, which keep their space in the layout.
     * Any position other than 0 or 1 selects food.
     */
    private void toggleTab(int position){
        // 0. Theme / 1. District / 2. Food
        if(position == 0)
        {
            // Theme
            themeTab.setTextColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
            themeTab.setAlpha(1);
            themeBar.setVisibility(View.VISIBLE);

            // Others
            districtTab.setTextColor(getContext().getResources().getColor(R.color.white));
            districtTab.setAlpha(0.2f);
            districtBar.setVisibility(View.INVISIBLE);

            foodTab.setTextColor(getContext().getResources().getColor(R.color.white));
            foodTab.setAlpha(0.2f);
            foodBar.setVisibility(View.INVISIBLE);

            // Setup recycler view
            if(themeRecyclerView.getVisibility() == View.INVISIBLE)
            {
                // The fade plays only when the list was INVISIBLE, so tapping the tab that is
                // already selected does not replay it.
                themeRecyclerView.startAnimation(appearAnimation);
            }
            themeRecyclerView.setVisibility(View.VISIBLE);
            // The other lists are set INVISIBLE, not GONE, so that the next switch to them passes
            // the INVISIBLE test and fades in.
            districtRecyclerView.setVisibility(View.INVISIBLE);
            dishRecyclerView.setVisibility(View.INVISIBLE);
        }
        else if(position == 1){
            // District
            districtTab.setTextColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
            districtTab.setAlpha(1);
            districtBar.setVisibility(View.VISIBLE);

            // Others
            themeTab.setTextColor(getContext().getResources().getColor(R.color.white));
            themeTab.setAlpha(0.2f);
            themeBar.setVisibility(View.INVISIBLE);

            foodTab.setTextColor(getContext().getResources().getColor(R.color.white));
            foodTab.setAlpha(0.2f);
            foodBar.setVisibility(View.INVISIBLE);

            // Setup recycler view
            if(districtRecyclerView.getVisibility() == View.INVISIBLE)
            {
                districtRecyclerView.startAnimation(appearAnimation);
            }
            districtRecyclerView.setVisibility(View.VISIBLE);
            themeRecyclerView.setVisibility(View.INVISIBLE);
            dishRecyclerView.setVisibility(View.INVISIBLE);
        }
        else{
            // Food
            foodTab.setTextColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
            foodTab.setAlpha(1);
            foodBar.setVisibility(View.VISIBLE);

            // Others
            themeTab.setTextColor(getContext().getResources().getColor(R.color.white));
            themeTab.setAlpha(0.2f);
            themeBar.setVisibility(View.INVISIBLE);

            districtTab.setTextColor(getContext().getResources().getColor(R.color.white));
            districtTab.setAlpha(0.2f);
            districtBar.setVisibility(View.INVISIBLE);

            // Setup recycler view
            if(dishRecyclerView.getVisibility() == View.INVISIBLE)
            {
                dishRecyclerView.startAnimation(appearAnimation);
            }
            dishRecyclerView.setVisibility(View.VISIBLE);
            districtRecyclerView.setVisibility(View.INVISIBLE);
            themeRecyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Splits the local hour into four ranges: 4–11, 12–17, 18–20, and everything else, which is
     * 21–3. At hour 2, for example, none of the first three tests match and the last branch runs.
     * Every branch sets the same drawable, so the hour does not change the image.
     */
    private void refreshBackground()
    {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        c.get(Calendar.DAY_OF_WEEK);

        if(hour >= 4 && hour < 12)
        {
            // morning
            topBackgroundImageView.setImageResource(R.drawable.bg_discover_district_night);

        }else if(hour >= 12 && hour < 18) {
            // early afternoon
            topBackgroundImageView.setImageResource(R.drawable.bg_discover_district_night);
        }else if(hour >= 18 && hour < 21) {
            // early night
            topBackgroundImageView.setImageResource(R.drawable.bg_discover_district_night);
        }else{
            // night
            topBackgroundImageView.setImageResource(R.drawable.bg_discover_district_night);
        }
    }

    /**
     * UI-thread refresh used after callApiToDiscoverNearby. It rebuilds only the nearby adapter
     * and applies the same permission rule as updateUIs, leaving all other sections as they are.
     */
    private void updateNearby()
    {
        nearbyRecyclerView.setAdapter(new DiscoveryHomeNearbyCardsRecyclerViewAdapter(getActivity(), nearbyCards, mListener, true));

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            nearbyRecyclerView.setVisibility(View.VISIBLE);
            enableLocationServicesLayer.setVisibility(View.GONE);
        }else {
            enableLocationServicesLayer.setVisibility(View.VISIBLE);
            nearbyRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the full discovery payload with the user's access token and coordinates; the
     * boolean is false here, while the nearby refresh passes true. On success the callback
     * rebuilds every section, and on network failure it ends loading and shows an error dialog.
     */
    public void callApiToDiscoverHome(double latitude, double longitude) {
        // apiDiscoverHome can throw JSONException. In that case no callback will end the loading
        // state, so the catch below ends it with false.
        try {
            ApiCenter.getInstance().apiDiscoverHome(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(), latitude, longitude, false, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // isActive, an inherited flag, and the null checks drop the failure once the
                    // fragment is gone. Otherwise the loading indicator is stopped and a network
                    // error dialog is shown on the UI thread.
                    if (isActive && getActivity() != null && mListener != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFragmentFinishLoading(true);
                                DialogHelper.showErrorDialog(
                                        getActivity(),
                                        getString(R.string.error),
                                        getString(R.string.network_error));
                            }
                        });
                        Debug.log("apiDiscoverHome onFailure");
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (isActive && mListener != null && getActivity() != null) {
                        // Loading ends as soon as any response arrives for an active fragment,
                        // before its body is checked.
                        mListener.onFragmentFinishLoading(true);
                        // string() reads and closes the body, so the body can be read only once.
                        String responseString = response.body().string();
                        Debug.log("apiDiscoverHome onResponse: " + responseString);
                        try
                        {
                            JSONObject jsonObj = new JSONObject(responseString);
                            // optBoolean gives false when "success" is missing or not a boolean,
                            // so such bodies take the error branch.
                            boolean success = jsonObj.optBoolean("success");
                            if(success)
                            {
                                // On every successful response the three roll lists are replaced,
                                // even when "combination" is absent, which leaves them empty. The
                                // card, deck and review lists are replaced only when their own
                                // array is present; otherwise they keep the previous contents.
                                // New lists are filled here, off the UI thread, so the lists that
                                // shown adapters hold stay as they are until updateUIs.
                                themeCombinations = new ArrayList<>();
                                locationCombinations = new ArrayList<>();
                                foodCombinations = new ArrayList<>();

                                // Each id is wrapped in a combination that sets only its own slot,
                                // then resolved against the locally cached theme, location or food
                                // list. For example {"theme":[3,7]} gives combinations (3,0,0) and
                                // (7,0,0). optInt returns 0 for an entry that is not a number.
                                JSONObject combinationObj = jsonObj.optJSONObject("combination");
                                if(combinationObj != null)
                                {
                                    JSONArray themeArray = combinationObj.optJSONArray("theme");
                                    JSONArray locationArray = combinationObj.optJSONArray("location");
                                    JSONArray foodArray = combinationObj.optJSONArray("food");
                                    DiscoveryCombination combination;

                                    if(themeArray != null)
                                    {
                                        int len = themeArray.length();
                                        int id;
                                        for(int i=0; i<len; ++i)
                                        {
                                            id = themeArray.optInt(i);
                                            combination = new DiscoveryCombination(id, 0, 0);
                                            combination.setmTheme(LocalDataCenter.getInstance(getActivity()).getThemeList().getThemeById(id));
                                            themeCombinations.add(combination);
                                        }
                                    }
                                    if(locationArray != null)
                                    {
                                        int len = locationArray.length();
                                        int id;
                                        for(int i=0; i<len; ++i)
                                        {
                                            id = locationArray.optInt(i);
                                            combination = new DiscoveryCombination(0, id, 0);
                                            combination.setmLocation(LocalDataCenter.getInstance(getActivity()).getLocationList().getLocationById(id));
                                            locationCombinations.add(combination);
                                        }
                                    }
                                    if(foodArray != null)
                                    {
                                        int len = foodArray.length();
                                        int id;
                                        for(int i=0; i<len; ++i)
                                        {
                                            id = foodArray.optInt(i);
                                            combination = new DiscoveryCombination(0, 0, id);
                                            combination.setmFood(LocalDataCenter.getInstance(getActivity()).getFoodList().getFoodById(id));
                                            foodCombinations.add(combination);
                                        }
                                    }
                                }
                                // >>> Cards
                                JSONArray nearbyArray = jsonObj.optJSONArray("nearby_card");
                                if(nearbyArray != null)
                                {
                                    nearbyCards = new ArrayList<>();
                                    JSONObject nearByCardObj;
                                    Card nearbyCard;
                                    int nearbyLength = nearbyArray.length();
                                    for(int i=0; i<nearbyLength; ++i)
                                    {
                                        nearByCardObj = nearbyArray.optJSONObject(i);
                                        if(nearByCardObj != null)
                                        {
                                            nearbyCard = JsonModelTransformer.getCardFromJson(nearByCardObj);
                                            nearbyCards.add(nearbyCard);
                                        }
                                    }
                                }
                                JSONArray popularCardArray = jsonObj.optJSONArray("popular_card");
                                if(popularCardArray != null)
                                {
                                    popularCards = new ArrayList<>();
                                    JSONObject popularCardObj;
                                    Card popularCard;
                                    int popularCardLength = popularCardArray.length();
                                    for(int i=0; i<popularCardLength; ++i)
                                    {
                                        popularCardObj = popularCardArray.optJSONObject(i);
                                        if(popularCardObj != null)
                                        {
                                            popularCard = JsonModelTransformer.getCardFromJson(popularCardObj);
                                            popularCards.add(popularCard);
                                        }
                                    }
                                }

                                // Popular Decks
                                JSONArray popularDeckArray = jsonObj.optJSONArray("popular_deck");
                                if(popularDeckArray != null)
                                {
                                    popularDecks = new ArrayList<>();
                                    JSONObject popularDeckObj;
                                    Deck popularDeck;
                                    int popularDeckLength = popularDeckArray.length();
                                    for(int i=0; i<popularDeckLength; ++i)
                                    {
                                        popularDeckObj = popularDeckArray.optJSONObject(i);
                                        if(popularDeckObj != null)
                                        {
                                            popularDeck = JsonModelTransformer.getDeckFromJson(popularDeckObj);
                                            popularDecks.add(popularDeck);
                                        }
                                    }
                                }

                                // Popular Reviews
                                JSONArray popularReviewArray = jsonObj.optJSONArray("popular_review");
                                // Reviews arrive nested as a deck list. Each card is stamped with
                                // its deck owner's name and photo, then all card reviews are
                                // flattened into one list.
                                if(popularReviewArray != null) {
                                    reviewList = new ArrayList<>();
                                    MyDeckList myDeckList = new MyDeckList(popularReviewArray);
                                    for(Deck deck : myDeckList.getDecks())
                                    {

                                        for(Card card : deck.getCards())
                                        {
                                            card.setOwnerName(deck.getUserName());
                                            card.setOwnerPhotoUrl(deck.getUserPic());
                                            ArrayList<CardReview> reviews = card.getReviews();
                                            if(reviews != null){
                                                for (CardReview review : reviews) {
                                                    reviewList.add(review);
                                                }
                                            }
                                        }
                                    }
                                    // Duplicates are dropped by whatever CardReview's equals and
                                    // hashCode treat as equal. The set loses the original order,
                                    // and the shuffle then gives a random order on each load.
                                    Set<CardReview> hs = new HashSet<>();
                                    hs.addAll(reviewList);
                                    reviewList.clear();
                                    reviewList.addAll(hs);
                                    Collections.shuffle(reviewList);

                                }
                                // Runs before updateUIs is posted and reads reviewList at once for
                                // the ids. If "popular_review" was missing, it uses the reviews
                                // kept from the previous load.
                                fetchSocialStats();

                                // List fields were filled on the callback thread; adapters must be
                                // created on the UI thread, so updateUIs is posted there.
                                if (isActive && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateUIs();
                                        }
                                    });
                                }
                            }else{
                                // The "error" object may be absent, in which case ApiErrorHandler
                                // receives null, the same as for an unparsable body.
                                JSONObject errorObj = jsonObj.optJSONObject("error");
                                ApiErrorHandler.checkApiError(getActivity(), errorObj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiErrorHandler.checkApiError(getActivity(), null);
                        }
                    } else {
                        // When the fragment is no longer active the body is never read, so the
                        // response is closed here to release its connection.
                        response.close();
                    }
                }
            });
        } catch (JSONException e) {
            // Ends loading with false, as this request never started and no callback will end it.
            mListener.onFragmentFinishLoading(false);
            e.printStackTrace();
        }
    }

    /**
     * Sends the ids of the current reviews, in list order, and merges the returned like and view
     * counts into those same CardReview objects. The request is sent even when the list is empty.
     * Failures are only logged, so reviews keep their existing counts.
     */
    private void fetchSocialStats()
    {
        JSONArray ids = new JSONArray();
        for(CardReview review : reviewList)
        {
            ids.put(review.getReviewId());
        }

        try {
            ApiCenter.getInstance().apiGetReviewsStat(
                    LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                    ids,
                    new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (isActive && getActivity() != null && mListener != null) {
                                Debug.log("getReviewsStat onFailure");
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener != null) {
                                String responseString = response.body().string();
                                Debug.log("getReviewsStat onResponse: " + responseString);
                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success)
                                    {
                                        // Success
                                        JSONObject dataObject = jsonObj.getJSONObject("data");
                                        if (dataObject != null)
                                        {
                                            // Likes and views
                                            JSONArray likesArray = dataObject.optJSONArray("review_likes");
                                            JSONArray viewsArray = dataObject.optJSONArray("review_views");

                                            // Empty or missing arrays are skipped, leaving all
                                            // counts unchanged.
                                            if (likesArray != null && likesArray.length() > 0)
                                            {
                                                addSocialLikesToList(likesArray);
                                            }
                                            if(viewsArray != null && viewsArray.length() > 0)
                                            {
                                                addSocialViewsToList(viewsArray);
                                            }

                                            if(isActive && getActivity() != null)
                                            {
                                                // A new review adapter over the same list makes the
                                                // updated counts show.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        popularReviewRecyclerView.setAdapter(
                                                                new DiscoveryHomeReviewRecyclerViewAdapter(
                                                                getActivity(), reviewList, mListener));
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                response.close();
                            }
                        }
                    });
        } catch (JSONException e) {
            mListener.onFragmentFinishLoading(false);
            e.printStackTrace();
        }
    }

    /**
     * For each review, scans the array for the first entry with the same "review_id" and copies
     * its "like_count". Reviews without a match keep their count. The cost is reviews times
     * entries: 20 reviews against 20 entries makes at most 400 comparisons. optLong returns 0 for
     * an entry without an id.
     */
    private void addSocialLikesToList(JSONArray likeArray)
    {
        if(reviewList != null)
        {
            JSONObject likeObj;
            for (CardReview review : reviewList) {
                int len = likeArray.length();
                for(int i=0; i<len; ++i)
                {
                    likeObj = likeArray.optJSONObject(i);
                    if(likeObj.optLong("review_id") == review.getReviewId())
                    {
                        review.setLikeCount(likeObj.optInt("like_count"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same matching as addSocialLikesToList, but copies "view_count" into each review's view
     * count.
     */
    private void addSocialViewsToList(JSONArray viewArray)
    {
        if(reviewList != null)
        {
            JSONObject viewObj;
            for (CardReview review : reviewList) {
                int len = viewArray.length();
                for(int i=0; i<len; ++i)
                {
                    viewObj = viewArray.optJSONObject(i);
                    if(viewObj.optLong("review_id") == review.getReviewId())
                    {
                        review.setViewCount(viewObj.optInt("view_count"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Calls the same endpoint with the flag set to true and reads only "nearby_card". The other
     * sections and the loading indicator are left alone. Parse errors are only printed.
     */
    public void callApiToDiscoverNearby(double latitude, double longitude)
    {
        try {
            ApiCenter.getInstance().apiDiscoverHome(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(), latitude, longitude, true, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (isActive && getActivity() != null && mListener != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(
                                        getActivity(),
                                        getString(R.string.error),
                                        getString(R.string.network_error));
                            }
                        });
                        Debug.log("apiDiscoverHome onFailure");
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (isActive && getActivity() != null && mListener != null) {
                        String responseString = response.body().string();
                        Debug.log("apiDiscoverHome onResponse: " + responseString);
                        try
                        {
                            JSONObject jsonObj = new JSONObject(responseString);
                            boolean success = jsonObj.optBoolean("success");
                            if(success)
                            {
                                // >>> Cards
                                JSONArray nearbyArray = jsonObj.optJSONArray("nearby_card");
                                // Without a "nearby_card" array the previous nearby cards are
                                // kept, and updateNearby still runs to reapply the permission
                                // rule.
                                if(nearbyArray != null)
                                {
                                    nearbyCards = new ArrayList<>();
                                    JSONObject nearByCardObj;
                                    Card nearbyCard;
                                    int nearbyLength = nearbyArray.length();
                                    for(int i=0; i<nearbyLength; ++i)
                                    {
                                        nearByCardObj = nearbyArray.optJSONObject(i);
                                        if(nearByCardObj != null)
                                        {
                                            nearbyCard = JsonModelTransformer.getCardFromJson(nearByCardObj);
                                            nearbyCards.add(nearbyCard);
                                        }
                                    }
                                }

                                if(getActivity() != null && isActive) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateNearby();
                                        }
                                    });
                                }
                            }else{
                                JSONObject errorObj = jsonObj.optJSONObject("error");
                                ApiErrorHandler.checkApiError(getActivity(), errorObj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        response.close();
                    }
                }
            });
        } catch (JSONException e) {
            // Ends loading with false if the request could not be started.
            mListener.onFragmentFinishLoading(false);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.discovery_home_enable_location_services_button:
                // The button is disabled on tap so repeated taps do not stack permission requests.
                // It is enabled again only on denial, so if permission is already granted it stays
                // disabled and nothing is requested.
                enableLocationServicesButton.setEnabled(false);
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                if(permissionCheck != PackageManager.PERMISSION_GRANTED)
                {
                    // Uses the fragment's own requestPermissions, so the result is delivered to
                    // this fragment's onRequestPermissionsResult and not only to the activity.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATIONS);
                }
                break;
            case R.id.fragment_discovery_home_revamped_theme_frame:
                toggleTab(0);
                break;
            case R.id.fragment_discovery_home_revamped_district_frame:
                toggleTab(1);
                break;
            case R.id.fragment_discovery_home_revamped_food_frame:
                toggleTab(2);
                break;
            case R.id.discovery_home_top_advanced_search_button:
                // Opens the filter screen through the app's flow controller with null and the
                // values 2 and 0.
                AppFlowController.getInstance().nextFragment(DiscoveryFilterFragment.newInstance(null, 2, 0));
                break;
        }
    }

    /**
     * Only the first result is checked, since the request asks for a single permission. On a
     * grant, a MainActivity host is asked to create a location request; any other host does
     * nothing. On a denial, the button is enabled again and a long snackbar on the root view
     * explains the error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // make new location request
                    Activity parentActivity = this.getActivity();
                    if(parentActivity instanceof MainActivity)
                    {
                        MainActivity mainActivity = (MainActivity) parentActivity;
                        mainActivity.createLocationRequest();
                    }
                } else {
                    enableLocationServicesButton.setEnabled(true);
                    Snackbar snackbar = Snackbar.make(mView, getString(R.string.permission_error_access_location),
                            Snackbar.LENGTH_LONG);
                    // On API 23 and later the colour comes from ContextCompat.getColor; older
                    // levels use Resources.getColor.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    } else {
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        }
    }
}
