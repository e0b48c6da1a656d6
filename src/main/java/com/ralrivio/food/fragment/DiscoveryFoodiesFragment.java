/*
 * Lists users to discover in two pager tabs, suggested users and the user's Facebook contacts,
 * with a search field that filters them by keyword. initViews sets up the tabs and search controls
 * and schedules a first unfiltered request 200 ms later. Searching with Enter or clearing the
 * field detaches the pager adapter and sends a new request. callApiToDiscoverFoodies fills
 * suggestedUsers, facebookUsers and facebookError from the response. updateUI then rebuilds the
 * pager from them on the UI thread, keeping the page of the selected tab.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.DiscoveryFoodiesPagerAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.UIConfig;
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
 * The host activity must implement OnFragmentInteractionListener, which shows and hides the
 * loading indicator around requests.
 */
public class DiscoveryFoodiesFragment extends BaseFragment implements View.OnClickListener {

  private View mView;
  private OnFragmentInteractionListener mListener;

  private Toolbar toolBar;

  private ViewPager viewPager;
  private TabLayout tabLayout;
  private DiscoveryFoodiesPagerAdapter adapter;

  /**
   * Both lists are created once in onCreate, then cleared and refilled in place by each successful
   * response before updateUI passes them to a new adapter.
   */
  private ArrayList<User> suggestedUsers;
  private ArrayList<User> facebookUsers;

  /**
   * True when the last successful response carried a non-empty facebook_error value. It is passed
   * to the adapter together with the lists.
   */
  private boolean facebookError;

  public static DiscoveryFoodiesFragment newInstance() {
    DiscoveryFoodiesFragment fragment = new DiscoveryFoodiesFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    suggestedUsers = new ArrayList<User>();
    facebookUsers = new ArrayList<User>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflation and initViews run only once, so the initial request is not scheduled again when
    // the view is recreated. The bar setup below runs on every call.
    if (mView == null) {
      mView = inflater.inflate(R.layout.fragment_discovery_foodies, container, false);
      initViews(mView);
    }
    configBarsWhite(mView);
    return mView;
  }


  @Override
  public void onResume() {
    super.onResume();

    Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
    mTracker.setScreenName("Discover Foodies");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  private void configBarsWhite(View v) {
    // This screen has no back navigation.
    canBack = false;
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
    // Ends the loading indicator before the listener is dropped, so a request still in flight when
    // the fragment leaves does not keep it showing.
    if (mListener != null) {
      mListener.onFragmentFinishLoading(true);
    }
    super.onDetach();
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

    viewPager = (ViewPager) v.findViewById(R.id.discovery_foodies_view_pager);
    tabLayout = (TabLayout) v.findViewById(R.id.discovery_foodies_tab_layout);

    final EditText searchField = (EditText) v.findViewById(R.id.discovery_foodies_search_field);
    final ImageButton clearTextButton = (ImageButton) v
        .findViewById(R.id.discovery_foodies_search_field_clear_button);

    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.suggested)));
    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.facebook)));
    tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);

    // adapter is still null here. The pager gets its first adapter from updateUI after the initial
    // response.
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    viewPager.setPageMargin(60);
    viewPager.setPageMarginDrawable(R.color.list_divider);
    // Tab taps move the pager, and swipes move the tab indicator through the page change listener
    // above; tab position equals page index.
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

    searchField.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      public void afterTextChanged(Editable s) {
        // matches("") is true only for an empty string, so the clear button shows whenever any
        // character, even a space, is present.
        if (searchField.getText().toString().matches("")) {
          clearTextButton.setVisibility(View.INVISIBLE);
        } else {
          clearTextButton.setVisibility(View.VISIBLE);
        }
      }
    });

    clearTextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the text fires the watcher, which hides the button. The pager stays empty until
        // the unfiltered results arrive.
        searchField.setText("");
        viewPager.setAdapter(null);
        callApiToDiscoverFoodies(null);
      }
    });

    searchField.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
    searchField.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter starts a search, so one press sends one request. Returning
        // true consumes that key-down.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_ENTER)) {
          viewPager.setAdapter(null);
          String filter = ((EditText) v).getText().toString();
          // An empty field sends a null keyword, the same request the clear button sends.
          if (filter != null && filter.length() > 0) {
            callApiToDiscoverFoodies(filter);
          } else {
            callApiToDiscoverFoodies(null);
          }
          return true;
        }
        return false;
      }
    });

    // The first unfiltered request runs 200 ms later on the main thread. It is skipped if the
    // fragment has lost its activity or is no longer active by then.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getActivity() != null && isActive) {
          callApiToDiscoverFoodies(null);
        }
      }
    }, 200);

  }

  private void updateUI() {
    // setAdapter resets the pager to page 0 (a search or clear has already set it to null), so the
    // selected tab's page is restored after the new adapter.
    int page = tabLayout.getSelectedTabPosition();
    adapter = new DiscoveryFoodiesPagerAdapter(getChildFragmentManager(),
        getActivity(), suggestedUsers, facebookUsers, facebookError);
    viewPager.setAdapter(adapter);
    viewPager.setCurrentItem(page);
  }

  /**
   * Sends the access token, the user's social token and the keyword, where null means no filter.
   * The loading indicator is started here and ended in the callback.
   */
  public void callApiToDiscoverFoodies(String keyword) {
    try {
      mListener.onFragmentStartLoading(true);
      ApiCenter.getInstance().apiDiscoverFoodies(
          LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
          LocalDataCenter.getInstance(getActivity()).getMe().getSocialToken(), keyword,
          new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              // Runs on an OkHttp background thread. An inactive fragment ignores the failure;
              // otherwise the indicator is ended and a network error dialog is shown on the UI
              // thread.
              if (!isActive) {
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
              Debug.log("callApiToDiscoverFoodies onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
              // The unread body is closed when the result is dropped.
              if (!isActive) {
                response.close();
                return;
              }
              // Ended before parsing, so the indicator stops even for a body that is not valid
              // JSON.
              mListener.onFragmentFinishLoading(true);
              String strBody = response.body().string();
              Debug.log("callApiToDiscoverFoodies onResponse: " + strBody);
              try {
                JSONObject json = new JSONObject(strBody);
                boolean success = json.optBoolean("success");
                if (success) {
                  // The previous results of both tabs are cleared first. A missing suggested or
                  // facebook array leaves that tab empty, and each element becomes a User through
                  // JsonModelTransformer.
                  suggestedUsers.clear();
                  facebookUsers.clear();

                  JSONArray suggested = json.optJSONArray("suggested");
                  if (suggested != null) {
                    for (int i = 0; i < suggested.length(); i++) {
                      JSONObject object = suggested.optJSONObject(i);
                      User user = JsonModelTransformer.getUserFromJson(object);
                      suggestedUsers.add(user);
                    }
                  }

                  JSONArray facebook = json.optJSONArray("facebook");
                  if (facebook != null) {
                    for (int i = 0; i < facebook.length(); i++) {
                      JSONObject object = facebook.optJSONObject(i);
                      User user = JsonModelTransformer.getUserFromJson(object);
                      facebookUsers.add(user);
                    }
                  }

                  // optString returns an empty string when the key is absent, so a missing field
                  // and an empty one both give false, and any non-empty value gives true.
                  String facebookErrorString = json.optString("facebook_error");
                  if (facebookErrorString != null && !facebookErrorString.equals("")) {
                    facebookError = true;
                  } else {
                    facebookError = false;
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
                  // A missing or false success field lands here. The error object, possibly null,
                  // is passed to ApiErrorHandler.
                  JSONObject error = json.optJSONObject("error");
                  ApiErrorHandler.checkApiError(getActivity(), error);
                }
              } catch (JSONException e) {
                // A body that is not valid JSON is only logged, and no error is shown. After a
                // search or clear, the pager stays empty.
                e.printStackTrace();
              }
            }
          });
    } catch (JSONException e) {
      // Reached if building the request throws JSONException; the indicator is ended with false.
      mListener.onFragmentFinishLoading(false);
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    }
  }
}
