/*
 * Shows the decks that match a discovery combination of theme, location and food ids, under a Deck
 * tab and a Card tab in a pager. The combination and an optional preloaded deck list come in
 * through the arguments that newInstance writes and onCreate reads. initViews labels the three
 * filter buttons, then either shows the preloaded decks at once or, when there are none, schedules
 * callApiToDiscoverWithCombination. The OkHttp callback of that request refills mDeck and rebuilds
 * the pager through updateUI on the UI thread. Tapping a filter button opens
 * DiscoveryFilterFragment on the same combination.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.DiscoveryResultPagerAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.DiscoveryCombination;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws; the listener
 * shows and hides the loading indicator around each request.
 */
public class DiscoverResultFragment extends BaseFragment implements View.OnClickListener {

  private static final String EXTRA_COMBINATION = "EXTRA_COMBINATION";
  private static final String EXTRA_DECKS = "EXTRA_DECKS";

  private DiscoveryCombination mCombination;
  /**
   * Decks shown by the pager. It is either replaced by the preloaded list or cleared and refilled
   * in place by a successful response.
   */
  private ArrayList<Deck> mDeck;
  /**
   * Preloaded decks from the arguments; null when none were passed.
   */
  private ArrayList<Deck> resultDecks;

  private View mView;
  private OnFragmentInteractionListener mListener;

  private Toolbar toolBar;

  private ViewPager viewPager;
  private TabLayout tabLayout;
  private DiscoveryResultPagerAdapter adapter;

  /**
   * Both values go into the Bundle as Serializable. decks may be null or empty, in which case the
   * fragment fetches the results itself.
   */
  public static DiscoverResultFragment newInstance(DiscoveryCombination combination, ArrayList<Deck> decks) {
    DiscoverResultFragment fragment = new DiscoverResultFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(EXTRA_COMBINATION, combination);
    bundle.putSerializable(EXTRA_DECKS, decks);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Create the fragment through newInstance, because initViews reads mCombination without a null
    // check.
    if (getArguments() != null) {
      mCombination = (DiscoveryCombination) getArguments().getSerializable(EXTRA_COMBINATION);
      resultDecks = (ArrayList<Deck>) getArguments().getSerializable(EXTRA_DECKS);
    }
    // Starts empty so the response handler can clear and fill it even when no decks were passed.
    mDeck = new ArrayList<Deck>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The view is inflated and set up only once. When onCreateView runs again, the cached view is
    // returned and no second request is scheduled.
    if (mView == null) {
      mView = inflater.inflate(R.layout.fragment_discovery_result, container, false);
      configBarsWhite(mView);
      initViews(mView);
    }
    return mView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reports a screen view to Google Analytics each time the fragment resumes.
    Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
    mTracker.setScreenName("Discover Result");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  /**
   * Turns on back navigation and gives the toolbar the discover title on a white background.
   */
  private void configBarsWhite(View v) {
    toolBar = (Toolbar) v.findViewById(R.id.main_activity_toolbar);
    toolbar = new MyToolbar(toolBar);
    canBack = true;
    configToolBar(true, getString(R.string.discover));
    configToolBarBackground(Color.WHITE);
    configBackButton(true, false);
    configTabBar();
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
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
    // The API callbacks test for a null listener, so a response that arrives after detach returns
    // early.
    mListener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    UIConfig.debugCoordinatorLayout(view);
  }

  private void initViews(View v) {
    Button themeButton = (Button) v.findViewById(R.id.discovery_result_theme_button);
    Button locationButton = (Button) v.findViewById(R.id.discovery_result_location_button);
    Button foodButton = (Button) v.findViewById(R.id.discovery_result_food_button);
    viewPager = (ViewPager) v.findViewById(R.id.discovery_result_view_pager);
    tabLayout = (TabLayout) v.findViewById(R.id.discovery_result_tab_layout);

    // An id of 0 means that part of the combination is unset, and the button keeps its layout text
    // and colour. Otherwise the name is looked up by id through LocalDataCenter; for example,
    // themeId 3 shows the name of theme 3 in the dark primary colour.
    if (mCombination.getThemeId() != 0) {
      themeButton.setText(
          LocalDataCenter.getInstance(getActivity())
              .getThemeList().getThemeById(mCombination.getThemeId()).getName(getActivity()));
      themeButton.setTextColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
    }
    if (mCombination.getLocationId() != 0) {
      locationButton.setText(LocalDataCenter.getInstance(getActivity())
          .getLocationList().getLocationById(mCombination.getLocationId()).getName(getActivity()));
      locationButton.setTextColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
    }
    if (mCombination.getFoodId() != 0) {
      foodButton.setText(LocalDataCenter.getInstance(getActivity())
          .getFoodList().getFoodById(mCombination.getFoodId()).getName(getActivity()));
      foodButton.setTextColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
    }

    // The tab position is passed straight to setCurrentItem, so tab 0 (decks) selects page 0 and
    // tab 1 (cards) selects page 1.
    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.deck)));
    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.card)));
    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

    themeButton.setOnClickListener(this);
    locationButton.setOnClickListener(this);
    foodButton.setOnClickListener(this);

    // Preloaded results skip the network request. mDeck then refers to the same list object as
    // resultDecks.
    if (resultDecks != null && resultDecks.size() > 0) {
      mDeck = resultDecks;
      updateUI();
    } else {
      // The Handler is created on the main thread, so the call runs there 400 ms later, unless
      // the fragment has been detached by then.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && isActive) {
            callApiToDiscoverWithCombination();
          }
        }
      }, 400);
    }
  }

  /**
   * Builds a fresh adapter over mDeck each time it is called and links the pager and tabs both
   * ways: swipes move the tab indicator through TabLayoutOnPageChangeListener, and tab taps move
   * the pager. Pages are separated by a 60-pixel alpha_gray margin.
   */
  private void updateUI() {
    adapter = new DiscoveryResultPagerAdapter(getChildFragmentManager(), getActivity(), mDeck);
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    viewPager.setPageMargin(60);
    viewPager.setPageMarginDrawable(R.color.alpha_gray);
    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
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
   * Sends the user's access token, the three combination ids (0 for an unset part) and a JSON
   * array of the ids of the users they follow. The loading indicator started here is ended by the
   * callback, as long as the fragment is still active then.
   */
  public void callApiToDiscoverWithCombination() {
    try {
      mListener.onFragmentStartLoading(true);
      ArrayList<User> myFollowings = LocalDataCenter.getInstance(getContext()).getMe()
          .getFollowings();
      JSONArray idArray = new JSONArray();
      // With no followings, the array is simply empty.
      for (User user : myFollowings) {
        idArray.put(user.getUserId());
      }
      ApiCenter.getInstance().apiDiscoverCombination(
          LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
          mCombination.getThemeId(), mCombination.getLocationId(), mCombination.getFoodId(),
          idArray,
          new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              // OkHttp runs this on a background thread, so the UI work is posted to the activity.
              // A failure is dropped when the fragment is inactive, has no activity or has been
              // detached.
              if (!isActive || getActivity() == null || mListener == null || !isActive) {
                return;
              }
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  mListener.onFragmentFinishLoading(true);
                  DialogHelper.showErrorDialog(getActivity(), getString(R.string.error),
                      getString(R.string.network_error));
                }
              });
              Debug.log("callApiToDiscoverWithCombination onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
              // The body is closed before returning, so the connection is released when the result
              // is discarded.
              if (!isActive || getActivity() == null || mListener == null || !isActive) {
                response.close();
                return;
              }
              // The indicator is ended before parsing, so it stops even when the body is not valid
              // JSON.
              mListener.onFragmentFinishLoading(true);
              String strBody = response.body().string();
              Debug.log("callApiToDiscoverWithCombination onResponse: " + strBody);
              try {
                JSONObject json = new JSONObject(strBody);
                // A missing or false success field takes the error branch.
                boolean success = json.optBoolean("success");
                if (success) {
                  // Existing decks are replaced, not appended to. Each element of data becomes a
                  // Deck through JsonModelTransformer, and a missing data array leaves the pager
                  // with no decks.
                  mDeck.clear();
                  JSONArray result = json.optJSONArray("data");
                  if (result != null) {
                    for (int i = 0; i < result.length(); i++) {
                      JSONObject object = result.optJSONObject(i);
                      Deck deck = JsonModelTransformer.getDeckFromJson(object);
                      mDeck.add(deck);
                    }
                  }
                  if (getActivity() != null && isActive) {
                    getActivity().runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        // Checked again: the fragment may have been detached since the check above.
                        if (isActive) {
                          updateUI();
                        }
                      }
                    });
                  }
                } else {
                  JSONObject error = json.optJSONObject("error");
                  // The error object, possibly null, goes to ApiErrorHandler.
                  ApiErrorHandler.checkApiError(getActivity(), error);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON is reported the same way, with a null error object.
                ApiErrorHandler.checkApiError(getActivity(), null);
              }
            }
          });
    } catch (JSONException e) {
      // Reached when building the request throws JSONException; the indicator is ended with false
      // instead of true.
      mListener.onFragmentFinishLoading(false);
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(View v) {
    // Each button opens DiscoveryFilterFragment with the current combination, 2 as the second
    // argument, and an index for the tapped filter: 0 for theme, 1 for location, 2 for food.
    switch (v.getId()) {
      case R.id.discovery_result_theme_button:
        AppFlowController.getInstance().nextFragment(
            DiscoveryFilterFragment.newInstance(mCombination, 2, 0));
        break;
      case R.id.discovery_result_location_button:
        AppFlowController.getInstance().nextFragment(
            DiscoveryFilterFragment.newInstance(mCombination, 2, 1));
        break;
      case R.id.discovery_result_food_button:
        AppFlowController.getInstance().nextFragment(
            DiscoveryFilterFragment.newInstance(mCombination, 2, 2));
        break;
    }
  }
}
