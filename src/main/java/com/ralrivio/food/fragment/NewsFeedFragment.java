/*
 * Shows the signed-in user's news feed in a pull-to-refresh list, loading the first page when the
 * view is first built and appending further pages as the user scrolls to the bottom. getFeedsApi
 * replaces the shared feeds list, getMoreFeedsApi appends to it using the last item as a cursor,
 * and both then call fetchSocialStats, which merges like and view counts into the review items of
 * that list. Network callbacks parse JSON on their own thread and post list and view changes to
 * the UI thread, each first checking that the fragment is still active and attached. For visitor
 * accounts a dismissible layer offers Facebook sign-in: facebookSso obtains a token,
 * apiBindFacebook tries to attach it to the current account, and callLoginFacebook switches to the
 * account that already owns it. Activity results reaching onActivityResult are passed to the
 * Facebook CallbackManager, which is how the login callback fires.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.NewsFeedRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.Feed;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SettingsManager;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;
import com.ralrivio.food.view.VerticalSpaceItemDecoration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the View.OnClickListener for the two buttons of the visitor sign-in layer, registered in
 * initViews only when the user is a visitor.
 */
public class NewsFeedFragment extends BaseFragment implements  View.OnClickListener {

    /**
     * Host activity, cast in onAttach and nulled in onDetach; the network callbacks check it
     * before use because responses can arrive after detachment.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Root view kept across onCreateView calls, so inflation and initViews, including the first
     * feed request, run once per fragment instance and later calls return this same view.
     */
    private View mView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;

    /**
     * Null until the first successful first-page response builds it; mLayoutManager is queried by
     * the scroll listener for positions and counts.
     */
    private NewsFeedRecyclerViewAdapter mAdapter;

    private LinearLayoutManager mLayoutManager;

    /**
     * Whether the stored user is a visitor; set in initViews, reread by updateFollowings, cleared
     * by finishFacebookLogin, and required before the scroll-up gesture re-expands the sign-in
     * layer.
     */
    private boolean isVisitor;

    /**
     * Receives Facebook login results forwarded from onActivityResult; created once in onCreate
     * and passed to registerCallback in facebookSso.
     */
    private CallbackManager callbackManager;

    private RelativeLayout attractionLayer;

    private Toolbar toolBar;

    /**
     * Single list shared with the adapter: it is handed to the NewsFeedRecyclerViewAdapter
     * constructor and afterwards only cleared or appended to, never reassigned, so the adapter
     * keeps working on the same instance.
     */
    private ArrayList<Feed> feeds;

    /**
     * Scroll-state snapshot written by the scroll listener: visible child count, total item count
     * and first visible position. hasNextPage mirrors the last response's nextpage flag and gates
     * further page loads.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItem;
    private boolean hasNextPage;

    /**
     * resumeHint allows the sign-in layer to come back by scrolling to the top; it starts true
     * only for visitors and the close button clears it. isHintHiding is set once a collapse starts
     * so a long downward scroll triggers it only once, and reset when the layer expands again.
     */
    private boolean resumeHint;
    private boolean isHintHiding;

    /**
     * Gate for getMoreFeedsApi: starts open, is closed when the bottom of the list is reached, and
     * each callback path of that request opens it again, so at most one next-page request is in
     * flight.
     */
    private boolean reLoading = true;

    private static final String EXTRA_COMBINATION = "EXTRA_COMBINATION";
    private static final String EXTRA_DECKS = "EXTRA_DECKS";

    /**
     * Creates the fragment with an empty arguments bundle; onCreate reads nothing from it.
     */
    public static NewsFeedFragment newInstance() {
        NewsFeedFragment fragment = new NewsFeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NewsFeedFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the feeds list and CallbackManager once per instance, before any view exists, so
     * both outlive a recreated view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
        feeds = new ArrayList<>();

        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and initializes; later calls reuse mView, so the swipe
        // listener is not attached twice and the initial load is not repeated.
        if (mView == null) {
            // Inflate the layout for this fragment
            mView = inflater.inflate(R.layout.fragment_news_feed, container, false);
            configBars(mView);
            initViews(mView);

        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Google Analytics
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("News Feed");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Passing results to the CallbackManager is how the Facebook login outcome reaches the
        // callback registered in facebookSso.
        callbackManager.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Wraps the layout's toolbar in a MyToolbar stored in the inherited toolbar field, then
     * applies this screen's title and bar settings through inherited helpers. Runs from
     * onCreateView on first inflation and from onViewCreated on every view creation.
     */
    private void configBars(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        configToolBar(true, getString(R.string.news_feed_title));
        configBackButton(false, false);
        configLogo(true);
        configTabBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement
        // OnFragmentInteractionListener, since loading indicators, the adapter and the login flows
        // all call into it.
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra goes into the bundle, so a recreated fragment rebuilds feeds, paging
        // position and hint state from a fresh first-page load.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIConfig.debugCoordinatorLayout(view);
        // Reapplies the bar configuration each time a view is created, including when onCreateView
        // returned the cached mView without calling configBars.
        configBars(view);
    }

    /**
     * Reads visitor state from the stored Me; visitors see the sign-in layer with its button
     * listeners, others have it removed from layout. Then wires pull-to-refresh, sets a vertical
     * list with a VerticalSpaceItemDecoration of 60, and issues the first feed request.
     */
    private void initViews(View view) {

        attractionLayer = (RelativeLayout) view.findViewById(R.id.facebook_foodies_attraction_layer);

        // Read once here; afterwards only updateFollowings and finishFacebookLogin change
        // isVisitor.
        if (LocalDataCenter.getInstance(getContext()).getMe().getIsVistor()) {
            isVisitor = true;
            resumeHint = true;
            attractionLayer.setVisibility(View.VISIBLE);
            view.findViewById(R.id.news_feed_attraction_layer_close_button).setOnClickListener(this);
            view.findViewById(R.id.news_feed_attraction_layer_facebook_button).setOnClickListener(this);
        } else {
            isVisitor = false;
            attractionLayer.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_news_feed_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads page one and replaces the list; the spinner is stopped in both
                // callbacks of getFeedsApi.
                getFeedsApi();
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_news_feed_recycler_view);

        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(60));

        // The adapter and scroll listener are not created here; they are attached by the first
        // successful getFeedsApi response.
        getFeedsApi();
    }

    /**
     * Requests the first page of the feed with the stored access token and replaces the list with
     * it. The host is told loading started, with a false argument, and finished on both failure
     * and response. On success the filtered items swap into feeds on the UI thread, the adapter
     * and scroll listener are set up on the first success only, and fetchSocialStats follows.
     */
    public void getFeedsApi() {
        mListener.onFragmentStartLoading(false);
        try {
            ApiCenter.getInstance().apiReadNewsFeed(LocalDataCenter.getInstance(getContext()).getMe().getAccessToken(),

                    new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            // Callbacks run off the UI thread and may arrive after the fragment
                            // has gone; the guard skips all UI work then, so no dialog is shown
                            // for a detached fragment.
                            if (isActive && getActivity() != null && mListener != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        // The existing list stays as it was; only the spinner and
                                        // indicator stop and the network error dialog appears.
                                        mListener.onFragmentFinishLoading(false);
                                        DialogHelper.showErrorDialog(getActivity(), getString(R.string.error), getString(R.string.network_error));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                                // Sent before parsing, so the host's indicator stops even when the
                                // body is not valid JSON.
                                mListener.onFragmentFinishLoading(false);
                                // An OkHttp body can be read only once; it is read here into a
                                // string and parsed below.
                                final String responseString = response.body().string();
                                Debug.log("apiReadNewsFeed onResponse jsonObj " + responseString);
                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {

                                        // Stored before the list is swapped, so the scroll
                                        // listener already uses the new nextpage value for its
                                        // next bottom check.
                                        hasNextPage = jsonObj.optBoolean("nextpage");
                                        final JSONArray feedsArray = jsonObj.optJSONArray("data");
                                        final ArrayList<Feed> newFeeds = new ArrayList<>();
                                        if (feedsArray != null) {
                                            // The list is replaced only when the response holds a
                                            // data array, so a success without one leaves the old
                                            // feeds in place. hasNextPage is still overwritten
                                            // from nextpage, and optBoolean gives false when that
                                            // key is missing. The adapter's list changes only on
                                            // the UI thread, below.
                                            int len = feedsArray.length();
                                            for (int i = 0; i < len; i++) {
                                                JSONObject feedObj = feedsArray.optJSONObject(i);
                                                if (feedObj != null) {
                                                    Feed feed = new Feed(feedObj);
                                                    // Only type ids 0 to 3 are kept; items of any other
                                                    // type are dropped here and never reach the adapter.
                                                    // Example: a page with types 1, 5 and 2 yields two
                                                    // items.
                                                    if (feed.getTypeId() == 0
                                                            || feed.getTypeId() == 1
                                                            || feed.getTypeId() == 2
                                                            || feed.getTypeId() == 3) {
                                                        newFeeds.add(feed);
                                                    }
                                                }
                                            }
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (feedsArray != null) {
                                                    feeds.clear();
                                                    feeds.addAll(newFeeds);
                                                }

                                                // A set adapter means this is a refresh: the adapter
                                                // already holds this same feeds list, so only
                                                // updateFollowings is called. On the first success
                                                // the adapter is created over feeds and the scroll
                                                // listener is attached, so it is attached once per
                                                // adapter.
                                                if (mRecyclerView.getAdapter() != null) {
                                                    updateFollowings();
                                                } else {
                                                    mAdapter = new NewsFeedRecyclerViewAdapter(getActivity(),
                                                            feeds, mListener);
                                                    mRecyclerView.setAdapter(mAdapter);

                                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                                        @Override
                                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                            // Read on every scroll event in either direction,
                                                            // since the scroll-up branch needs to know whether
                                                            // the first item is showing.
                                                            pastVisiblesItem = mLayoutManager.findFirstVisibleItemPosition();
                                                            if (dy > 0) { //check for scroll down

                                                                // A downward step of more than 100 starts collapsing
                                                                // a visible sign-in layer; isHintHiding stops
                                                                // repeated collapse calls while the layer is still
                                                                // marked visible.
                                                                if (attractionLayer.getVisibility() == View.VISIBLE && !isHintHiding && dy > 100) {
                                                                    isHintHiding = true;
                                                                    UIConfig.collapse(attractionLayer);
                                                                }

                                                                visibleItemCount = mLayoutManager.getChildCount();
                                                                totalItemCount = mLayoutManager.getItemCount();

                                                                // Loads the next page when one exists, no request is
                                                                // in flight and the list has a last item for the
                                                                // cursor. Example: 5 visible children starting at
                                                                // position 15 of 20 items gives 5 + 15 = 20 >= 20,
                                                                // so getMoreFeedsApi runs and reLoading stays closed
                                                                // until its callback reopens it.
                                                                if (reLoading && hasNextPage && feeds != null && feeds.size() > 0) {
                                                                    if ((visibleItemCount + pastVisiblesItem) >= totalItemCount) {
                                                                        reLoading = false;

                                                                        Debug.log("last item");
                                                                        getMoreFeedsApi();
                                                                    }
                                                                }

                                                            } else if (dy < -250 && pastVisiblesItem == 0) {
                                                                // The layer comes back only on a fast upward step,
                                                                // dy below -250, while the first item is visible,
                                                                // and only for a visitor who has not pressed close
                                                                // and whose layer is GONE.
                                                                if (resumeHint && attractionLayer.getVisibility() == View.GONE && isVisitor) {
                                                                    isHintHiding = false;
                                                                    UIConfig.expand(attractionLayer);
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                                // Runs after every successful first-page load,
                                                // refreshes included, so counts are fetched for the
                                                // whole current list.
                                                fetchSocialStats();
                                            }
                                        });

                                    } else {
                                        // The error object, null when the key is absent, goes to
                                        // ApiErrorHandler; the list and adapter stay as they were.
                                        JSONObject errorObj = jsonObj.optJSONObject("error");
                                        ApiErrorHandler.checkApiError(getActivity(), errorObj);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Closed on every onResponse path, including when the fragment is no
                            // longer active.
                            response.close();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the page after the current last item, passing that item's created and updated times
     * and feed id as the cursor. feeds must not be empty or get would throw, which the scroll
     * listener checks before calling; no loading indicator is shown for these pages.
     */
    public void getMoreFeedsApi() {

        try {
            Feed lastFeed = feeds.get(feeds.size() -1);
            ApiCenter.getInstance().apiReadNewsFeed(LocalDataCenter.getInstance(getContext()).getMe().getAccessToken(),
                    lastFeed.getCreatedAt(),
                    lastFeed.getUpdatedAt(),
                    lastFeed.getFeedId(),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // No dialog on failure; reopening the gate lets the next scroll to the
                            // bottom retry.
                            reLoading = true;
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener != null) {

                                final String responseString = response.body().string();
                                Debug.log("apiReadNewsFeed onResponse jsonObj " + responseString);
                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {

                                        // When the response has nextpage false or lacks the key,
                                        // which optBoolean reads as false, the scroll listener
                                        // stops requesting pages until a first-page load sets it
                                        // again.
                                        hasNextPage = jsonObj.optBoolean("nextpage");
                                        JSONArray feedsArray = jsonObj.optJSONArray("data");
                                        final ArrayList<Feed> newFeeds = new ArrayList<>();
                                        if (feedsArray != null) {
                                            // Pages are appended, not replaced, so the cursor for
                                            // the following page comes from the last item of this
                                            // page. They are appended on the UI thread, below.
                                            int len = feedsArray.length();
                                            for (int i = 0; i < len; i++) {
                                                JSONObject feedObj = feedsArray.optJSONObject(i);
                                                if (feedObj != null) {
                                                    Feed feed = new Feed(feedObj);
                                                    if (feed.getTypeId() == 0
                                                            || feed.getTypeId() == 1
                                                            || feed.getTypeId() == 2
                                                            || feed.getTypeId() == 3) {
                                                        newFeeds.add(feed);
                                                    }
                                                }
                                            }
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Appended even when data was missing, in which case
                                                // newFeeds is empty, so an empty page leaves the
                                                // list unchanged while still refreshing counts.
                                                feeds.addAll(newFeeds);

                                                // The adapter is normally present here because this
                                                // request is started only from its scroll listener;
                                                // the else branch builds it over feeds if not.
                                                if (mRecyclerView.getAdapter() != null) {
                                                    updateFollowings();
                                                } else {
                                                    mAdapter = new NewsFeedRecyclerViewAdapter(getActivity(),
                                                            feeds, mListener);
                                                    mRecyclerView.setAdapter(mAdapter);
                                                }
                                                // On success it is opened again only after the new
                                                // items are handed to the adapter on the UI thread,
                                                // so the bottom check sees the new item count.
                                                reLoading = true;

                                                fetchSocialStats();
                                            }
                                        });

                                    } else {
                                        // Each failure path below reopens the gate, so one bad
                                        // page does not stop paging for good.
                                        reLoading = true;
                                        JSONObject errorObj = jsonObj.optJSONObject("error");
                                        ApiErrorHandler.checkApiError(getActivity(), errorObj);
                                    }
                                } catch (JSONException e) {
                                    reLoading = true;
                                    e.printStackTrace();
                                }
                            } else {
                                // A response arriving after detachment still reopens the gate and
                                // closes the body.
                                reLoading = true;
                            }
                            response.close();
                        }
                    });
        } catch (
                JSONException e)

        {
            e.printStackTrace();
        }
    }

    /**
     * Collects the review ids of all type-1 items in feeds that carry a written review, not just
     * the newest page, and asks the server for their like and view counts. The request goes out
     * even when no id was found, with an empty array. On success the counts are written into the
     * matching CardReview objects and the adapter is refreshed through updateFollowings on the UI
     * thread; failures are only logged.
     */
    private void fetchSocialStats() {

        JSONArray ids = new JSONArray();
        for (Feed feed : feeds) {
            if (feed.getTypeId() == 1) {
                CardReview review = feed.getReviewWritten();
                if (review != null) {
                    ids.put(review.getReviewId());
                }
            }
        }
        try {
            ApiCenter.getInstance().apiGetReviewsStat(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                    ids,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (isActive && getActivity() != null && mListener != null) {
                                Debug.log("getReviewsStat onFailure");
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener != null) {

                                final String responseString = response.body().string();
                                Debug.log("getReviewsStat onResponse: " + responseString);
                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        // getJSONObject throws when data is missing, which lands
                                        // in the catch below and skips the merge.
                                        JSONObject dataObject = jsonObj.getJSONObject("data");
                                        if (dataObject != null) {
                                            JSONArray likesArray = dataObject.optJSONArray("review_likes");
                                            JSONArray viewsArray = dataObject.optJSONArray("review_views");
                                            // Either array may be absent or empty on its own; each
                                            // is merged independently, so a response with only
                                            // likes still updates like counts.
                                            if (likesArray != null && likesArray.length() > 0) {
                                                addSocialLikesToList(likesArray);
                                            }

                                            if (viewsArray != null && viewsArray.length() > 0) {
                                                addSocialViewsToList(viewsArray);
                                            }

                                            // Counts are written into the Feed objects on this
                                            // callback thread; only the adapter refresh is posted
                                            // to the UI thread.
                                            if (isActive && getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateFollowings();
                                                    }
                                                });
                                            }

                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            response.close();
                        }
                    });
        } catch (JSONException e) {
            // Raised by the call itself before any request goes out; the host is told loading
            // finished.
            mListener.onFragmentFinishLoading(false);
            e.printStackTrace();
        }
    }

    /**
     * For each type-1 item with a written review, scans the array for the first entry whose
     * review_id equals the review's id and copies its like_count; reviews with no entry keep their
     * count. Example: review 42 against entries {review_id 7} and {review_id 42, like_count 5}
     * gets 5 and the scan stops. Work grows with items times entries.
     */
    private void addSocialLikesToList(JSONArray likeArray) {
        if (feeds != null) {
            for (Feed feed : feeds) {
                if (feed.getTypeId() == 1) {
                    CardReview review = feed.getReviewWritten();
                    if (review != null) {
                        int len = likeArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject likeObj = likeArray.optJSONObject(i);
                            if (likeObj.optLong("review_id") == review.getReviewId()) {
                                review.setLikeCount(likeObj.optInt("like_count"));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same matching as addSocialLikesToList, copying view_count instead; an entry without
     * view_count gives 0 through optInt.
     */
    private void addSocialViewsToList(JSONArray viewArray) {
        if (feeds != null) {
            for (Feed feed : feeds) {
                if (feed.getTypeId() == 1) {
                    CardReview review = feed.getReviewWritten();
                    if (review != null) {
                        int len = viewArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject viewObj = viewArray.optJSONObject(i);
                            if (viewObj.optLong("review_id") == review.getReviewId()) {
                                review.setViewCount(viewObj.optInt("view_count"));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rereads visitor status from the stored Me, so the scroll-up hint rule follows the stored
     * account, then asks the adapter to refresh. Before the first successful load there is no
     * adapter and only the flag changes.
     */
    public void updateFollowings() {
        isVisitor = LocalDataCenter.getInstance(getContext()).getMe().getIsVistor();
        if (mAdapter != null) {
            mAdapter.updateFollowings();
        }
    }

    /**
     * Starts Facebook login from this fragment, so the result comes back through onActivityResult
     * to callbackManager and then to the callback registered here. On success a Graph me request
     * fetches the user's name and the flow continues in apiBindFacebook with the Facebook token;
     * cancel and error are only logged.
     */
    private void facebookSso() {

        LoginManager.getInstance().logOut(); //always log out first

        final List<String> permissionNeeds = Arrays.asList("public_profile", "user_friends");
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The loading indicator, with a true argument, stays up across the Graph request
                // and the bind call; the apiBindFacebook callbacks or a missing id end it.
                mListener.onFragmentStartLoading(true);
                final String accessToken = loginResult.getAccessToken().getToken();

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                JSONObject jsonResponse = response.getJSONObject();
                                try {
                                    // getString throws when id is missing, which ends the loading
                                    // indicator in the catch; name falls back to an empty string
                                    // through optString.
                                    String fbId = jsonResponse.getString("id");
                                    final String fbName = jsonResponse.optString("name");
                                    String fbGender = jsonResponse.optString("gender");

                                    Debug.log("LoginActivity " + fbName);

                                    apiBindFacebook(accessToken, fbName);

                                } catch (JSONException e) {
                                    Debug.log("LoginActivity " + e.toString());
                                    mListener.onFragmentFinishLoading(true);
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Debug.log("facebook login canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Debug.log("facebook login failed error");
            }
        });

    }

    /**
     * Asks the server to attach the Facebook token to the account of the current access token. On
     * success the stored Me gets the social token and loses visitor status, the host is told
     * through onFacebookTokenRefresh and a snackbar confirms. Error code U0001 leads to
     * callLoginFacebook, after a yes/no dialog if the user is still a visitor; any other error
     * shows its message in a dialog.
     */
    private void apiBindFacebook(final String accessToken, final String userName) {
        try {
            ApiCenter.getInstance().apiBindFacebook(accessToken,
                    LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                    "facebook",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (isActive && getActivity() != null && mListener != null) {
                                // The indicator started in facebookSso ends here or in onResponse.
                                mListener.onFragmentFinishLoading(true);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.showErrorDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.network_error));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener != null) {
                                mListener.onFragmentFinishLoading(true);
                                final String responseString = response.body().string();
                                Debug.log(responseString);
                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
                                        me.setSocialToken(accessToken);
                                        me.setIsVistor(false);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mListener.onFacebookTokenRefresh();
                                                Snackbar snackbar = Snackbar.make(mView, getString(R.string.bind_success), Snackbar.LENGTH_LONG)
                                                        .setAction(getString(R.string.view), null);
                                                // ContextCompat.getColor is used from API 23 upward
                                                // and Resources.getColor below it; both read the
                                                // same colour resource.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                                } else {
                                                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                                }
                                                snackbar.setActionTextColor(Color.WHITE);
                                                snackbar.show();
                                            }
                                        });

                                    } else {
                                        // getJSONObject for error and for msg throws when either
                                        // is absent, landing in the catch with no dialog.
                                        JSONObject errorObj = jsonObj.getJSONObject("error");
                                        final String code = errorObj.optString("code");
                                        final JSONObject msgObj = errorObj.getJSONObject("msg");
                                        if (code.equals("U0001")) {

                                            // A local copy read from the stored Me at response
                                            // time, shadowing the field, decides whether to ask
                                            // before switching accounts.
                                            final boolean isVisitor = LocalDataCenter.getInstance(getActivity()).getMe().getIsVistor();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isVisitor) {
                                                        DialogHelper.showYesNoDialog(getActivity(), getString(R.string.bind_used_title), getString(R.string.bind_used_message), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                callLoginFacebook(accessToken, userName);
                                                            }
                                                        });
                                                    } else {
                                                        callLoginFacebook(accessToken, userName);
                                                    }
                                                }
                                            });
                                        } else {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The message is looked up in msg under
                                                    // SettingsManager's API-error language code and
                                                    // shown with the error code as title; a missing
                                                    // language entry gives an empty message.
                                                    String message = msgObj.optString(SettingsManager.getInstance(getActivity()).getLanguageCodeForApiError());
                                                    DialogHelper.showErrorDialog(getActivity(), code, message);
                                                }
                                            });
                                        }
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

    /**
     * Logs in as the account that owns the Facebook token, replacing the current one. On success
     * the stored Me and deck are reset, then filled with the new access token, social token and
     * server name, saved to prefs, and the five library arrays are stored before
     * updateMeAndDeckFromServer runs with the listener. A snackbar names the user.
     */
    private void callLoginFacebook(final String socialToken, final String userName) {
        try {
            mListener.onFragmentStartLoading(true);
            ApiCenter.getInstance().apiLoginFacebook(socialToken,
                    userName,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (isActive && getActivity() != null && mListener != null) {
                                mListener.onFragmentFinishLoading(true);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.showErrorDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.network_error));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener != null) {
                                mListener.onFragmentFinishLoading(true);
                                final String responseString = response.body().string();
                                Debug.log(responseString);
                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {

                                        // Both resets run before the new values are written, so
                                        // the writes below land on the reset Me.
                                        LocalDataCenter.getInstance(getActivity()).resetMe();
                                        LocalDataCenter.getInstance(getActivity()).resetDeck();

                                        String accessToken = jsonObj.getString("access_token");
                                        Debug.log("accessToken onSuccess");
                                        String username = jsonObj.optString("name");

                                        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
                                        me.setAccessToken(accessToken);
                                        me.setSocialToken(socialToken);
                                        me.setName(username);
                                        me.setIsVistor(false);
                                        // Saved before the library arrays are read; if any of the
                                        // five is missing, getJSONArray throws into the catch with
                                        // the new login already saved, and the libraries, server
                                        // refresh and snackbar are skipped.
                                        LocalDataCenter.getInstance(getActivity()).saveMeToPrefs(getActivity());

                                        JSONArray themeArray = jsonObj.getJSONArray("theme_library");
                                        JSONArray districtArray = jsonObj.getJSONArray("district_library");
                                        JSONArray locationArray = jsonObj.getJSONArray("location_library");
                                        JSONArray foodArray = jsonObj.getJSONArray("food_library");
                                        JSONArray cuisineArray = jsonObj.getJSONArray("cuisine_library");

                                        LocalDataCenter.getInstance(getActivity()).setCuisineList(cuisineArray);
                                        LocalDataCenter.getInstance(getActivity()).setThemeList(themeArray);
                                        LocalDataCenter.getInstance(getActivity()).setDistrictList(districtArray);
                                        LocalDataCenter.getInstance(getActivity()).setLocationList(locationArray);
                                        LocalDataCenter.getInstance(getActivity()).setFoodList(foodArray);
                                        LocalDataCenter.getInstance(getActivity()).updateMeAndDeckFromServer(getActivity(), mListener);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // userName is the name from the Facebook Graph
                                                // response passed down from facebookSso, not the
                                                // name the server returned.
                                                Snackbar snackbar = Snackbar.make(mView, getString(R.string.bind_switched_account) + " " + userName, Snackbar.LENGTH_LONG)
                                                        .setAction(getString(R.string.view), null);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                                } else {
                                                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                                }
                                                snackbar.setActionTextColor(Color.WHITE);
                                                snackbar.show();
                                            }
                                        });

                                    } else {
                                        // Same error handling as apiBindFacebook's other-code
                                        // branch, except the message is looked up here on the
                                        // callback thread.
                                        JSONObject errorObj = jsonObj.getJSONObject("error");
                                        final String code = errorObj.optString("code");
                                        JSONObject msgObj = errorObj.getJSONObject("msg");
                                        final String message = msgObj.optString(SettingsManager.getInstance(getActivity()).getLanguageCodeForApiError());
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogHelper.showErrorDialog(getActivity(), code, message);
                                            }
                                        });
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

    /**
     * Public entry that ends the visitor state here: hides the sign-in layer and reloads the first
     * page. resumeHint is left as is, but isVisitor false already blocks re-expansion.
     */
    public void finishFacebookLogin() {
        isVisitor = false;
        attractionLayer.setVisibility(View.GONE);
        getFeedsApi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.news_feed_attraction_layer_close_button:

                // Closing also clears resumeHint, so scrolling up no longer brings the layer back
                // for this fragment instance.
                attractionLayer.setVisibility(View.GONE);
                resumeHint = false;

                break;
            case R.id.news_feed_attraction_layer_facebook_button:

                // Starts the Facebook sign-in chain; the layer stays visible unless closed,
                // collapsed by scrolling or hidden by finishFacebookLogin.
                facebookSso();

                break;
            default:

                break;
        }
    }

}
