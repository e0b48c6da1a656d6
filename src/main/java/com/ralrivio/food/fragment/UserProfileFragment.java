/*
 * Shows a user's profile: either the signed-in user's own, drawn first from LocalDataCenter and
 * then refreshed from the server, or another user's, loaded by id and shown with a follow button.
 * The arguments from newInstance are read in onCreate. The view is inflated once, and initViews
 * wires it and starts the first load, while onViewCreated triggers the own-profile refresh.
 * Network replies arrive on OkHttp threads and are parsed from JSON into Me or viewingUser and
 * reviewList; their view work is posted to the main thread after checks against isActive. updateMe
 * and updateUser draw the header, and updateFollowRelationships sets the counters, follower
 * avatars, click targets and follow button.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.UserProfileDeckRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.model.User;
import com.ralrivio.food.model.comparator.CardReviewDateComparator;
import com.ralrivio.food.model.list.MyDeckList;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.ImageUtility;
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SharingHelper;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.CircleTransformation;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so the profile picture and the add-deck button share the
 * one onClick at the end of the class, which tells them apart by view id.
 */
public class UserProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle keys: ARG_PARAM1 carries the isMe flag and ARG_PARAM2 the user id. newInstance writes
     * them and onCreate reads them back, so both sides must use the same key and the same type.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Picks the whole mode of the screen. True shows the signed-in user from LocalDataCenter with
     * draggable decks; false loads another user by userId and shows a follow button. It stays
     * false when no arguments are set.
     */
    private boolean isMe;
    /**
     * Id sent with the view and read-other requests in the other-user mode. The own-profile
     * request needs only the access token, so this id is not used when isMe is true. It stays 0 if
     * the fragment has no arguments.
     */
    private int userId;
    /**
     * Built once in initViews for the own profile and kept when the view is reused. For another
     * user, a new adapter replaces it each time a profile response brings decks. The drag callback
     * notifies it of moves.
     */
    private UserProfileDeckRecyclerViewAdapter deckAdapter;
    private Button logoutBtn;
    /**
     * The hosting activity, set in onAttach and cleared in onDetach. Network callbacks check it
     * for null before they report that loading has finished.
     */
    private OnFragmentInteractionListener mListener;
    private RelativeLayout topLayout;
    private RecyclerView deckRecyclerView;
    private TextView userName;
    private TextView followerNumber;
    private TextView followingNumber;
    private TextView deckNumber;
    private TextView reviewNumber;
    private TextView userDesc;
    private ImageButton userPic;
    private ImageView userBanner;
    /**
     * Header block. It is hidden for another user until that profile loads, and made visible by
     * updateMe and by the UI step of callApiToReadOthers.
     */
    private RelativeLayout topParallax;
    private RelativeLayout followerFrame;
    private RelativeLayout followingFrame;
    private RelativeLayout deckFrame;
    private RelativeLayout reviewFrame;
    /**
     * The other user being shown, rebuilt from each successful response of callApiToReadOthers. It
     * is null until then, so the share button and followListener do nothing while it is null.
     */
    private User viewingUser;
    /**
     * Decks of the other user from the last response that carried a new_deck array. The deck
     * counter shows 0 while it is null.
     */
    private MyDeckList userDeckList;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Root view kept after the first inflate, so a return from the back stack reuses the same
     * widgets and listeners. It also anchors the snackbars shown for empty lists.
     */
    private View mView;
    private ImageView topBackground;
    private AppBarLayout mAppBarLayout;
    private FloatingActionButton addDeckFAB;
    /**
     * Set by onMove during a drag and cleared when the drag ends. This way the new order is sent
     * once per gesture, not once per swapped step.
     */
    private boolean isReordered;
    private ImageButton follower1;
    private ImageButton follower2;
    private ImageButton follower3;
    private ImageButton follower4;
    private Button followerMore;
    /**
     * Reviews of the shown user whose card belongs to one of that user's decks, sorted after each
     * load. Its size feeds the review counter, and the list object itself is handed to the reviews
     * screen.
     */
    private ArrayList<CardReview> reviewList;
    private Button btnLanguageEn;
    private Button btnLanguageCn;
    private Button btnLanguageTc;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param isMe   whether the profile shown is the current user's.
     * @param userId id of the user to show.
     * @return A new instance of fragment UserProfileFragment.
     */
    public static UserProfileFragment newInstance(boolean isMe, int userId) {
        // Both values travel in the argument Bundle because the system restores arguments when it
        // re-creates a fragment, while constructor parameters would be lost; this is also why the
        // empty public constructor is needed.
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, isMe);
        args.putInt(ARG_PARAM2, userId);
        fragment.setArguments(args);
        return fragment;
    }

    public UserProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnFragmentInteractionListener fails here, at attach time,
        // instead of later when a network callback tries to report the loading state.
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
        // Clearing the listener makes callbacks that arrive after detach see null, so they skip
        // their loading and UI work.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, isMe stays false and userId stays 0, so the screen falls into the
        // other-user mode.
        if (getArguments() != null) {
            isMe = getArguments().getBoolean(ARG_PARAM1);
            userId = getArguments().getInt(ARG_PARAM2);
        }

        // Created once per fragment instance. Each later load clears and refills this same list
        // instead of replacing it.
        reviewList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout only once and reuse it afterwards
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_user_profile, container, false);
            // initViews wires the listeners and, depending on isMe, draws cached data or starts
            // the other-user load. Because it runs only on the first inflate, those steps are not
            // repeated when the view is reused.
            initViews(mView);
        }

        // The toolbar is set up on every onCreateView, even with a reused view, so its buttons are
        // rebuilt each time the fragment comes back on screen.
        configBars(mView);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after every view creation. For the own profile this refreshes data from the server,
        // so returning to this screen reloads it.
        updateUIContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view named Profile to the app's Google Analytics tracker on every
        // resume, including returns from other screens.
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Profile");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void configBars(View view) {
        /* Toolbar Set up */
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        // Wraps this layout's toolbar in MyToolbar and stores it in the inherited toolbar field,
        // which the config calls below then act on.
        toolbar = new MyToolbar(toolBar);


        configToolBar(true, "");
        // Own profile: no back navigation, and a settings button in the option slot. Another
        // user's profile: a back button instead.
        if (isMe) {
            canBack = false;
            configBackButtonGone(false, true);
            configOptionButton(true, R.drawable.ic_settings_white_24dp, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionGoToSetting();
                }
            });
        } else {
            canBack = true;
            configBackButton(true, true);

        }
        configToolBarBackground(0);

        // The share button is added in both modes. For the own profile it shares the stored Me.
        // For another user it depends on viewingUser, so a tap before the profile response arrives
        // does nothing.
        configSecondButton(true, R.drawable.icon_nav_share_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMe) {
                    SharingHelper.shareUser(getActivity(), LocalDataCenter.getInstance(getContext()).getMe());
                } else {
                    if (viewingUser != null) {
                        SharingHelper.shareUser(getActivity(), viewingUser);
                    }
                }

            }
        });
        configTabBar();
    }

    private void initViews(View view) {
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.main_activity_AppBarLayout);
        collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        topParallax = (RelativeLayout) view.findViewById(R.id.fragment_profile_top_parallex_layout);
        deckRecyclerView = (RecyclerView) view.findViewById(R.id.user_profile_recycler_view);
        userName = (TextView) view.findViewById(R.id.user_profile_txt_title_name);
        userDesc = (TextView) view.findViewById(R.id.user_profile_txt_desc_name);
        userPic = (ImageButton) view.findViewById(R.id.user_profile_img_pic);
        // userBanner and topBackground look up the same id, so they are one ImageView: the banner
        // image is loaded into it, and the layout listeners resize it.
        userBanner = (ImageView) view.findViewById(R.id.user_profile_top_background);
        topBackground = (ImageView) view.findViewById(R.id.user_profile_top_background);
        topLayout = (RelativeLayout) view.findViewById(R.id.user_profile_top_layout);
        addDeckFAB = (FloatingActionButton) view.findViewById(R.id.fragment_user_profile_add_deck_fab);

        // Four avatar slots and a counter button for the first followers.
        // updateFollowRelationships fills them and shows only as many slots as there are
        // followers.
        follower1 = (ImageButton) view.findViewById(R.id.user_other_follower_1);
        follower2 = (ImageButton) view.findViewById(R.id.user_other_follower_2);
        follower3 = (ImageButton) view.findViewById(R.id.user_other_follower_3);
        follower4 = (ImageButton) view.findViewById(R.id.user_other_follower_4);
        followerMore = (Button) view.findViewById(R.id.user_other_follower_number);

        followerFrame = (RelativeLayout) view.findViewById(R.id.user_profile_follower_frame);
        followingFrame = (RelativeLayout) view.findViewById(R.id.user_profile_following_frame);
        deckFrame = (RelativeLayout) view.findViewById(R.id.user_profile_deck_number_frame);
        reviewFrame = (RelativeLayout) view.findViewById(R.id.user_profile_review_number_frame);

        followerNumber = (TextView) view.findViewById(R.id.user_profile_follower_number);
        followingNumber = (TextView) view.findViewById(R.id.user_profile_following_number);
        deckNumber = (TextView) view.findViewById(R.id.user_profile_deck_number);
        reviewNumber = (TextView) view.findViewById(R.id.user_profile_review_number);

        final TextView followerNumberName = (TextView) view.findViewById(R.id.user_profile_follower_number_name);
        final TextView followingNumberName = (TextView) view.findViewById(R.id.user_profile_following_number_name);
        final TextView deckNumberName = (TextView) view.findViewById(R.id.user_profile_deck_number_name);
        final TextView reviewNumberName = (TextView) view.findViewById(R.id.user_profile_review_number_name);

        // Each counter frame turns its number and label bold while pressed, and back to normal on
        // release or cancel. Returning false leaves the event unconsumed, so the click listeners
        // set in updateFollowRelationships still fire.
        followerFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    followerNumber.setTypeface(null, Typeface.BOLD);
                    followerNumberName.setTypeface(null, Typeface.BOLD);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    followerNumber.setTypeface(null, Typeface.NORMAL);
                    followerNumberName.setTypeface(null, Typeface.NORMAL);
                }
                return false;
            }
        });

        followingFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    followingNumber.setTypeface(null, Typeface.BOLD);
                    followingNumberName.setTypeface(null, Typeface.BOLD);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    followingNumber.setTypeface(null, Typeface.NORMAL);
                    followingNumberName.setTypeface(null, Typeface.NORMAL);
                }
                return false;
            }
        });

        deckFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    deckNumber.setTypeface(null, Typeface.BOLD);
                    deckNumberName.setTypeface(null, Typeface.BOLD);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    deckNumber.setTypeface(null, Typeface.NORMAL);
                    deckNumberName.setTypeface(null, Typeface.NORMAL);
                }
                return false;
            }
        });

        reviewFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    reviewNumber.setTypeface(null, Typeface.BOLD);
                    reviewNumberName.setTypeface(null, Typeface.BOLD);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    reviewNumber.setTypeface(null, Typeface.NORMAL);
                    reviewNumberName.setTypeface(null, Typeface.NORMAL);
                }
                return false;
            }
        });


        // Decks are laid out two per row. The drag directions below include start and end because
        // a grid item can move sideways as well as up and down.
        deckRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        userPic.setOnClickListener(this);
        addDeckFAB.setOnClickListener(this);

        // Drag-to-reorder for the own decks, attached only when isMe is true. Moves are applied
        // directly to the deck list held by LocalDataCenter, and the server is sent the final
        // order when the drag is released.
        ItemTouchHelper.Callback _ithCallback = new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // get the viewHolder's and target's positions in your adapter data, swap them
                ArrayList<Deck> myDecks = LocalDataCenter.getInstance(getContext()).getMyDeckList().getDecks();
                int to = target.getAdapterPosition();
                int from = viewHolder.getAdapterPosition();

                // With three decks or fewer the first item is fixed and cannot be moved
                if (myDecks.size() <= 3 && (from == 0 || to == 0)) {
                    return false;
                }

                // offSet turns an adapter position into a deck index. With more than three decks,
                // positions map straight to list indices. With three or fewer, adapter position 0
                // is the fixed item, so deck i sits at position i + 1.
                int offSet;

                if (myDecks.size() > 3) {
                    offSet = 0;
                } else {
                    offSet = 1;
                }

                Debug.log("onMove from: " + (viewHolder.getAdapterPosition() - 1) + " to: " + (target.getAdapterPosition() - 1));
                /* Swap the decks in our list */
                isReordered = true;

                // Moving one step at a time keeps every other deck in order. Example with five
                // decks, from 0 to 2: swap(0,1) then swap(1,2), so deck A moves from index 0 to
                // index 2 and B and C shift up. With two decks and offset 1, from 2 to 1 swaps
                // list indices 1 and 0.
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDecks(),
                                i - offSet, (i + 1 - offSet));
                    }
                } else {
                    for (int i = from; i > to; i--) {
                        Collections.swap(LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDecks(),
                                i - offSet, (i - 1 - offSet));
                    }
                }

                /* Notify the RecyclerView Adapter */
                deckAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // ACTION_STATE_IDLE arrives when the dragged item is dropped. Only then is the
                // order sent, once, and the flag is reset for the next drag.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && isReordered) {
                    callApiToReorder();
                    isReordered = false;
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                Debug.log("getMovementFlags: " + viewHolder.getAdapterPosition());
                ArrayList<Deck> myDecks = LocalDataCenter.getInstance(getContext()).getMyDeckList().getDecks();
                // Returning 0 disables all movement for the first item while there are three decks
                // or fewer, which matches the guard in onMove. Every other item can be dragged in
                // all four directions.
                if (viewHolder.getAdapterPosition() == 0 && myDecks.size() <= 3) {
                    return 0;
                } else {
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                            ItemTouchHelper.DOWN |
                                    ItemTouchHelper.UP |
                                    ItemTouchHelper.START |
                                    ItemTouchHelper.END);
                }

            }
        };

        // Own profile: the screen is drawn at once from the locally stored decks and Me, so it is
        // filled before the network refresh started from updateUIContent replaces the data.
        if (isMe) {
            ArrayList<Deck> myDecks = LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDecks();
            // The add-deck button appears only with more than three decks: four decks show it and
            // three hide it. updateMe applies the same threshold after each refresh.
            if (myDecks.size() > 3) {
                addDeckFAB.setVisibility(View.VISIBLE);
            } else {
                addDeckFAB.setVisibility(View.GONE);
            }
            ItemTouchHelper ith = new ItemTouchHelper(_ithCallback);
            ith.attachToRecyclerView(deckRecyclerView);
            deckAdapter = new UserProfileDeckRecyclerViewAdapter(getActivity(), myDecks, isMe);
            deckRecyclerView.setAdapter(deckAdapter);
            showMe();
        } else {
            // Another user's header stays hidden until callApiToReadOthers has data to show. That
            // user never gets the add-deck button.
            topParallax.setVisibility(View.GONE);
            addDeckFAB.setVisibility(View.GONE);
            Handler handler = new Handler();
            // The profile request is posted 400 ms later, unless the screen has been left by then,
            // while apiViewUser runs at once and only logs its response.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActive) {
                        callApiToReadOthers();
                    }
                }
            }, 400);
            apiViewUser();
        }
    }

    public void updateUIContent() {
        // Only the own profile reloads here. Another user's profile is loaded once, from
        // initViews.
        if (isMe) {
            // When reached from onViewCreated with isMe true, initViews has already built
            // deckAdapter, so the request goes out after 400 ms. The immediate call happens only
            // if no adapter exists yet.
            if (deckAdapter == null) {
                callApi();

            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callApi();
                    }
                }, 400);

            }
        }

        UIConfig.debugCoordinatorLayout(deckRecyclerView);
    }

    /**
     * Sends the view-profile request for userId with the stored access token. The response body is
     * only read and logged, and a failure is only logged, so nothing on screen depends on this
     * call. A JSONException thrown while building the request is printed and ignored.
     */
    private void apiViewUser() {
        try {
            ApiCenter.getInstance().apiViewProfile(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(), userId,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Debug.log("apiViewUser onFailure jsonObj");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String responseString = response.body().string();
                            Debug.log("apiViewUser onResponse jsonObj " + responseString);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the signed-in user's profile. The OkHttp callbacks run off the main thread, so each
     * one first checks that the fragment is still active and attached, and hands every view change
     * to runOnUiThread.
     */
    private void callApi() {
        try {
            ApiCenter.getInstance().apiReadMyProfile(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // On a network failure the loading state is closed and an error dialog
                            // is shown, but only while the fragment is still active and attached;
                            // otherwise the failure is dropped without any UI.
                            if (isActive && getActivity() != null && mListener != null) {
                                mListener.onFragmentFinishLoading(false);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.showErrorDialog(getActivity(),
                                                getString(R.string.error),
                                                getString(R.string.network_error));
                                    }
                                });
                                Debug.log("apiReadMyProfile onFailure");
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener != null) {
                                mListener.onFragmentFinishLoading(false);
                                // The body is read once into a string, which is then both logged
                                // and parsed. An OkHttp response body can be consumed only once.
                                String responseString = response.body().string();
                                Debug.log("apiReadMyProfile onResponse: " + responseString);

                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    // success defaults to false when it is missing or not a
                                    // boolean, so a malformed reply goes to the error branch. data
                                    // and data.user are required: without them getJSONObject
                                    // throws, the catch below prints the error, and no UI update
                                    // is posted. Sections read with optJSONArray or optJSONObject
                                    // may be absent and are then skipped.
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        JSONObject userObject = jsonObj.getJSONObject("data").getJSONObject("user");
                                        JSONArray deckObject = jsonObj.getJSONObject("data").optJSONArray("new_deck");
                                        JSONArray reviewArray = jsonObj.getJSONObject("data").optJSONArray("new_review");
                                        JSONObject userRelationships = jsonObj.getJSONObject("data").optJSONObject("user_relationships");
                                        JSONArray userFollowingDeckArray = jsonObj.getJSONObject("data").optJSONArray("user_following_deck");
                                        JSONArray likeDeckArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_deck");
                                        JSONArray likeCardArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_card");
                                        JSONArray likeReviewArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_review");

                                        // The fields are written directly into the shared Me held
                                        // by LocalDataCenter, so other screens see the new values
                                        // before this screen redraws. Missing strings become empty
                                        // strings and missing numbers become 0, as optString and
                                        // optInt define.
                                        final Me me = LocalDataCenter.getInstance(getActivity()).getMe();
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

                                        // check to update static
                                        if (LocalDataCenter.needStaticUpdate) {
                                            JSONArray themeArray = jsonObj.getJSONObject("data").getJSONArray("theme_library");
                                            JSONArray districtArray = jsonObj.getJSONObject("data").getJSONArray("district_library");
                                            JSONArray locationArray = jsonObj.getJSONObject("data").getJSONArray("location_library");
                                            JSONArray foodArray = jsonObj.getJSONObject("data").getJSONArray("food_library");
                                            JSONArray cuisineArray = jsonObj.getJSONObject("data").getJSONArray("cuisine_library");

                                            LocalDataCenter.getInstance(getActivity()).setCuisineList(cuisineArray);
                                            LocalDataCenter.getInstance(getActivity()).setThemeList(themeArray);
                                            LocalDataCenter.getInstance(getActivity()).setDistrictList(districtArray);
                                            LocalDataCenter.getInstance(getActivity()).setLocationList(locationArray);
                                            LocalDataCenter.getInstance(getActivity()).setFoodList(foodArray);

                                            LocalDataCenter.needStaticUpdate = false;
                                        }

                                        // Decks and reviews are refreshed only when new_deck is
                                        // present. Otherwise the previous decks and reviewList
                                        // stay as they were.
                                        if (deckObject != null) {
                                            reviewList.clear();
                                            // setMyDeckList stores the decks parsed from the
                                            // array. The list is then read back, so that the
                                            // owner's name and picture can be stamped onto each
                                            // Deck object in it.
                                            LocalDataCenter.getInstance(getActivity()).setMyDeckList(deckObject);
                                            MyDeckList myDeckList = LocalDataCenter.getInstance(getActivity()).getMyDeckList();

                                            for (Deck deck : myDeckList.getDecks()) {
                                                deck.setUserName(me.getName());
                                                deck.setUserPic(me.getProfilePic());
                                                // The same review array is parsed once per deck, and
                                                // each review is added joined to the card of its id
                                                // in that deck, whose name, address and deck its row
                                                // shows. The set below collapses the copies. With
                                                // zero decks the review list stays empty even when
                                                // reviews were returned.
                                                List<CardReview> reviews = JsonModelTransformer.getReviewArrayFromJson(reviewArray);
                                                for (CardReview review : reviews) {
                                                    review.setCard(deck.getCardById((int) review.getCardId()));
                                                    if (review.getCard() != null) reviewList.add(review);
                                                }
                                            }

                                            // Remove duplicate reviews
                                            Set<CardReview> hs = new HashSet<>(reviewList);
                                            reviewList.clear();
                                            reviewList.addAll(hs);

                                            // The list is sorted in the reverse of
                                            // CardReviewDateComparator's order. The HashSet step
                                            // before it leaves the list in no defined order, so
                                            // this sort alone fixes the display order.
                                            Collections.sort(reviewList, Collections.reverseOrder(new CardReviewDateComparator()));

                                        }

                                        // Followers and followings both come from
                                        // user_relationships. When that section is absent, Me
                                        // keeps whatever lists it had before.
                                        if (userRelationships != null) {
                                            me.setFollowers(JsonModelTransformer.getFollowersFromJson(userRelationships));
                                            me.setFollowings(JsonModelTransformer.getFollowingsFromJson(userRelationships));
                                        }

                                        // Each followed or liked collection is replaced only when
                                        // its array is present in the response; otherwise the
                                        // earlier value on Me is kept.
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

                                        // Views may only be touched on the main thread, so the
                                        // redraw is posted there. updateMe checks isActive again,
                                        // because the fragment can leave the screen before the
                                        // post runs.
                                        if (getActivity() != null && isActive) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateMe(me);
                                                    // The adapter is given the deck list read from
                                                    // LocalDataCenter after setMyDeckList, so it shows
                                                    // the decks parsed from this response.
                                                    deckAdapter.updateDataSource(LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDecks());
                                                }
                                            });
                                        }


                                    } else {
                                        // A reply with success false passes its error object to
                                        // ApiErrorHandler together with the activity.
                                        // optJSONObject returns null when the object is absent.
                                        JSONObject errorObj = jsonObj.optJSONObject("error");
                                        ApiErrorHandler.checkApiError(getActivity(), errorObj);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            // If apiReadMyProfile throws JSONException, no callback will run, so the loading state
            // is closed here instead.
            mListener.onFragmentFinishLoading(false);
            e.printStackTrace();
        }
    }

    /**
     * Loads another user's profile by userId. Loading is opened before the request and closed on
     * either outcome while the fragment is still active. The result is kept in viewingUser,
     * userDeckList and reviewList, not in LocalDataCenter.
     */
    private void callApiToReadOthers() {
        try {
            mListener.onFragmentStartLoading(false);
            ApiCenter.getInstance().apiReadOtherProfile(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                    userId,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (isActive && getActivity() != null && mListener != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On this path, closing the loading state and showing the
                                        // dialog both run on the main thread.
                                        mListener.onFragmentFinishLoading(false);
                                        DialogHelper.showErrorDialog(getActivity(),
                                                getString(R.string.error),
                                                getString(R.string.network_error));
                                    }
                                });
                                Debug.log("apiReadMyProfile onFailure");
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener != null) {
                                mListener.onFragmentFinishLoading(false);
                                String responseString = response.body().string();
                                Debug.log("apiReadMyProfile onResponse: " + responseString);

                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        JSONObject userObject = jsonObj.getJSONObject("data").getJSONObject("user");
                                        JSONArray deckArray = jsonObj.getJSONObject("data").optJSONArray("new_deck");
                                        JSONArray reviewArray = jsonObj.getJSONObject("data").optJSONArray("new_review");
                                        JSONObject userRelationships = jsonObj.getJSONObject("data").optJSONObject("user_relationships");
                                        JSONArray userFollowingDeckArray = jsonObj.getJSONObject("data").optJSONArray("user_following_deck");
                                        JSONArray likeDeckArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_deck");
                                        JSONArray likeCardArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_card");
                                        JSONArray likeReviewArray = jsonObj.getJSONObject("data").optJSONArray("user_liked_review");

                                        // A new User replaces any previous one on each successful
                                        // load, so nothing from an earlier response carries over
                                        // into it.
                                        viewingUser = new User();
                                        viewingUser.setUserId(userObject.optInt("id"));
                                        viewingUser.setName(userObject.optString("name"));
                                        viewingUser.setEmail(userObject.optString("email"));
                                        viewingUser.setGender(userObject.optString("gender"));
                                        viewingUser.setAgeRange(userObject.optString("age_range"));
                                        viewingUser.setTelephone(userObject.optString("telephone"));
                                        viewingUser.setProfilePic(userObject.optString("profile_pic"));
                                        viewingUser.setBannerPic(userObject.optString("banner_pic"));
                                        viewingUser.setQuote(StringHelper.checkDatabaseNull(userObject.optString("quote")));
                                        viewingUser.setIsVisitor(userObject.optInt("is_visitor"));
                                        viewingUser.setCreatedAt(userObject.optString("created_at"));
                                        viewingUser.setUpdatedAt(userObject.optString("updated_at"));
                                        viewingUser.setDeletedAt(userObject.optString("deleted_at"));

                                        if (deckArray != null) {
                                            // clear previous review list
                                            reviewList.clear();
                                            // The other user's decks are parsed into a local
                                            // MyDeckList and are not stored in LocalDataCenter, so
                                            // the signed-in user's own decks are left untouched.
                                            userDeckList = new MyDeckList(deckArray);

                                            // add user review to cardreview list
                                            for (Deck deck : userDeckList.getDecks()) {
                                                deck.setUserName(viewingUser.getName());
                                                deck.setUserPic(viewingUser.getProfilePic());
                                                List<CardReview> reviews = JsonModelTransformer.getReviewArrayFromJson(reviewArray);
                                                for (CardReview review : reviews) {
                                                    review.setCard(deck.getCardById((int) review.getCardId()));
                                                    if (review.getCard() != null) reviewList.add(review);
                                                }
                                            }

                                            // Remove duplicate reviews
                                            Set<CardReview> hs = new HashSet<>(reviewList);
                                            reviewList.clear();
                                            reviewList.addAll(hs);

                                            // Sort cardReview in latest order
                                            Collections.sort(reviewList, Collections.reverseOrder(new CardReviewDateComparator()));
                                        }

                                        if (userRelationships != null) {
                                            viewingUser.setFollowers(JsonModelTransformer.getFollowersFromJson(userRelationships));
                                            viewingUser.setFollowings(JsonModelTransformer.getFollowingsFromJson(userRelationships));
                                        }

                                        if (userFollowingDeckArray != null) {
                                            viewingUser.setFollowingDecks(JsonModelTransformer.getDeckListFromJson(userFollowingDeckArray));
                                        }

                                        if (likeDeckArray != null) {
                                            viewingUser.setLikingDecks(JsonModelTransformer.getLikingDecksFromJson(likeDeckArray));
                                        }

                                        if (likeCardArray != null) {
                                            viewingUser.setLikingCards(JsonModelTransformer.getLikingCardsFromJson(likeCardArray));
                                        }

                                        if (likeReviewArray != null) {
                                            viewingUser.setLikingReviews(JsonModelTransformer.getLikingReviewsFromJson(likeReviewArray));
                                        }

                                        // updateUser runs first, so the header and counters are
                                        // filled before the header becomes visible. A new adapter
                                        // is built from userDeckList whenever it is non-null.
                                        // Because userDeckList is replaced only when new_deck is
                                        // present, a response without decks shows the earlier
                                        // decks again.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateUser();
                                                    if (userDeckList != null) {
                                                        // Setup the view
                                                        deckAdapter = new UserProfileDeckRecyclerViewAdapter(getActivity(), userDeckList.getDecks(), isMe);
                                                        deckRecyclerView.setAdapter(deckAdapter);
                                                    }
                                                    topParallax.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }

                                    } else {
                                        JSONObject errorObj = jsonObj.optJSONObject("error");
                                        ApiErrorHandler.checkApiError(getActivity(), errorObj);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            mListener.onFragmentFinishLoading(false);
            e.printStackTrace();
        }
    }

    /**
     * Sends the deck order as an orders array of deck ids, in the current order of the locally
     * stored list. For example, decks with ids 7, 3 and 9 after a drag give {"orders":[7,3,9]}.
     * The reply and any failure are only logged, so the local order stays even if the server does
     * not accept it.
     */
    private void callApiToReorder() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray orderArray = new JSONArray();
            for (Deck deck : LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDecks()) {
                orderArray.put(deck.getDeckId());
            }
            jsonObject.put("orders", orderArray);

            ApiCenter.getInstance().apiReorderDeck(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                    jsonObject,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Debug.log("apiReorderDeck onFailure");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Debug.log("apiReorderDeck onResponse: " + response.body().string());
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from the locally stored Me without waiting for the network, for the first
     * draw of the own profile. updateMe repeats the same steps with fresh data.
     */
    private void showMe() {
        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
        userName.setText(me.getName());
        userDesc.setText(me.getQuote());

        // The header's height is known only after layout, so a global layout listener waits for
        // it. The background is sized to that height plus the toolbar_height dimension; for
        // example, 300 px plus 56 px gives 356 px. The listener removes itself only once it sees a
        // non-zero height, and until then it runs on every layout pass.
        ViewTreeObserver obs = topLayout.getViewTreeObserver();

        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isActive && getActivity() != null) {
                    // Ensure you call it only once :
                    // Get the size of this view :
                    int topHeight = topLayout.getMeasuredHeight();

                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int y = size.y;

                    if (topHeight > 0) {
                        topBackground.getLayoutParams().height = topHeight + (int) (getActivity().getResources().getDimension(R.dimen.toolbar_height));
                        topBackground.requestLayout();
                        // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean). Older
                        // devices need the earlier name, removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            topLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            topLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            }
        });

        // A value containing .jpg or .png is loaded as it stands. Any other value is treated as a
        // path under the API root with /2.jpg appended, so a value abc becomes getRootURL() +
        // "abc/2.jpg". Both routes crop the image to a circle and show the avatar placeholder
        // while loading and on error.
        if (me.getProfilePic() != null && (me.getProfilePic().contains(".jpg") ||
                me.getProfilePic().contains(".png"))) {
            Picasso.with(getActivity())
                    .load(me.getProfilePic())
                    .transform(new CircleTransformation())
                    .placeholder(R.drawable.bg_placeholder_avatar)
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(userPic);
        } else {
            String url = ApiCenter.getInstance().getRootURL() + me.getProfilePic() + "/2.jpg";
            Picasso.with(getActivity())
                    .load(url)
                    .transform(new CircleTransformation())
                    .placeholder(R.drawable.bg_placeholder_avatar)
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(userPic);
        }

        // The banner URL is always built from the API root with /0.jpg appended, without the
        // .jpg/.png check used for the avatar.
        String urlBanner = ApiCenter.getInstance().getRootURL() + me.getBannerPic() + "/0.jpg";
        Picasso.with(getActivity())
                .load(urlBanner)
                .placeholder(R.drawable.bg_placeholder_profile_cover_photo)
                .error(R.drawable.bg_placeholder_profile_cover_photo)
                .into(userBanner);

        // The counters, follower avatars and click targets come from the relationship lists stored
        // on Me.
        updateFollowRelationships(me);
    }

    /**
     * Redraws the own profile from a freshly loaded Me, then writes Me and the deck list to
     * preferences. It does nothing once the fragment is inactive or detached.
     */
    public void updateMe(final Me me) {
        if (isActive && getActivity() != null) {
            final ArrayList<Deck> myDecks = LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDecks();
            if (myDecks.size() > 3) {
                addDeckFAB.setVisibility(View.VISIBLE);
            } else {
                addDeckFAB.setVisibility(View.GONE);
            }

            userName.setText(me.getName());
            userDesc.setText(me.getQuote());
            // Both the header and the deck grid are made visible here, whatever state they were
            // left in.
            topParallax.setVisibility(View.VISIBLE);
            deckRecyclerView.setVisibility(View.VISIBLE);

            ViewTreeObserver obs = topLayout.getViewTreeObserver();

            obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isActive && getActivity() != null) {
                        // Ensure you call it only once :
                        // Get the size of this view :
                        int topHeight = topLayout.getMeasuredHeight();

                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int y = size.y;

                        if (topHeight > 0) {
                            topBackground.getLayoutParams().height = topHeight + (int) (getActivity().getResources().getDimension(R.dimen.toolbar_height));
                            topBackground.requestLayout();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                topLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                topLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                }
            });

            if (me.getProfilePic() != null && (me.getProfilePic().contains(".jpg") ||
                    me.getProfilePic().contains(".png"))) {
                Picasso.with(getActivity())
                        .load(me.getProfilePic())
                        .transform(new CircleTransformation())
                        .placeholder(R.drawable.bg_placeholder_avatar)
                        .error(R.drawable.bg_placeholder_avatar)
                        .into(userPic);
            } else {
                String url = ApiCenter.getInstance().getRootURL() + me.getProfilePic() + "/2.jpg";
                Picasso.with(getActivity())
                        .load(url)
                        .transform(new CircleTransformation())
                        .placeholder(R.drawable.bg_placeholder_avatar)
                        .error(R.drawable.bg_placeholder_avatar)
                        .into(userPic);
            }

            String urlBanner = ApiCenter.getInstance().getRootURL() + me.getBannerPic() + "/0.jpg";
            Picasso.with(getActivity())
                    .load(urlBanner)
                    .placeholder(R.drawable.bg_placeholder_profile_cover_photo)
                    .error(R.drawable.bg_placeholder_profile_cover_photo)
                    .into(userBanner);

            // Saving happens only on this path, after the views are updated. A response whose
            // redraw runs after the fragment has left the screen is not saved to preferences, even
            // though callApi has already changed Me in memory.
            LocalDataCenter.getInstance(getActivity()).saveMeToPrefs(getActivity());
            LocalDataCenter.getInstance(getActivity()).saveMyDecksToPrefs(getActivity());

            updateFollowRelationships(me);
        }
    }

    /**
     * Draws another user's header from viewingUser and assumes viewingUser is set. That holds for
     * its only caller in this file, the UI step of callApiToReadOthers.
     */
    private void updateUser() {
        userName.setText(viewingUser.getName());
        userDesc.setText(viewingUser.getQuote());
        ViewTreeObserver obs = topLayout.getViewTreeObserver();

        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() != null) {
                    // Ensure you call it only once :
                    // Get the size of this view :
                    int topHeight = topLayout.getMeasuredHeight();

                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int y = size.y;

                    if (topHeight > 0) {
                        topBackground.getLayoutParams().height = topHeight + (int) (getActivity().getResources().getDimension(R.dimen.toolbar_height));
                        topBackground.requestLayout();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            topLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            topLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            }
        });

        // Same avatar and banner URL rules as showMe, applied to the viewed user's picture values.
        if (viewingUser.getProfilePic() != null && (viewingUser.getProfilePic().contains(".jpg") ||
                viewingUser.getProfilePic().contains(".png"))) {
            Picasso.with(getActivity())
                    .load(viewingUser.getProfilePic())
                    .transform(new CircleTransformation())
                    .placeholder(R.drawable.bg_placeholder_avatar)
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(userPic);
        } else {
            String url = ApiCenter.getInstance().getRootURL() + viewingUser.getProfilePic() + "/2.jpg";
            Picasso.with(getActivity())
                    .load(url)
                    .transform(new CircleTransformation())
                    .placeholder(R.drawable.bg_placeholder_avatar)
                    .error(R.drawable.bg_placeholder_avatar)
                    .into(userPic);
        }

        String urlBanner = ApiCenter.getInstance().getRootURL() + viewingUser.getBannerPic() + "/0.jpg";
        Picasso.with(getActivity())
                .load(urlBanner)
                .placeholder(R.drawable.bg_placeholder_profile_cover_photo)
                .error(R.drawable.bg_placeholder_profile_cover_photo)
                .into(userBanner);

        updateFollowRelationships(viewingUser);
    }

    /**
     * Refreshes the counters, follower avatars, click listeners and, for another user, the follow
     * button, all from the given user's relationship lists. It runs again after each follow or
     * unfollow. Each call replaces the frame listeners, so they act on the lists read at the start
     * of that call.
     */
    private void updateFollowRelationships(final User user) {
        final ArrayList<User> followers = user.getFollowers();
        final ArrayList<User> followings = user.getFollowings();
        final ArrayList<Deck> followingDecks = user.getFollowingDecks();

        // The follower count is written only when the list exists. With a null list, the counter
        // keeps its previous text.
        if (followers != null) {
            followerNumber.setText("" + followers.size());
        }

        // The following count adds followed users and followed decks: 2 users and 3 decks show 5.
        // A null list counts as 0.
        int followingNo = 0;
        if (followings != null) {
            followingNo = followingNo + followings.size();
        }
        if (followingDecks != null) {
            followingNo = followingNo + followingDecks.size();
        }
        followingNumber.setText("" + followingNo);

        // The deck count comes from LocalDataCenter for the own profile and from userDeckList for
        // another user. A null list or null decks shows 0.
        if (isMe) {
            deckNumber.setText(LocalDataCenter.getInstance(getActivity()).getMyDeckList() == null ? "0" :
                    LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDecks() == null ? "0" :
                            "" + LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDecks().size());
        } else {
            deckNumber.setText(userDeckList == null ? "0" :
                    userDeckList.getDecks() == null ? "0" :
                            "" + userDeckList.getDecks().size());
        }

        // An empty or null follower list shows a snackbar instead of opening an empty screen.
        // Otherwise the followers screen gets a new ArrayList holding the same users, so changes
        // to that list do not touch this user's list.
        followerFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (followers == null || followers.size() == 0) {
                    Snackbar snackbar = Snackbar
                            .make(mView, getString(R.string.no_follower), Snackbar.LENGTH_LONG);
                    // From API 23 (Marshmallow) the color is read through ContextCompat; older
                    // versions use the one-argument Resources.getColor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    } else {
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    ArrayList<User> dumpFollowers = new ArrayList<>(followers);
                    AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                            UserStatFollowersFragment.newInstance(user, dumpFollowers));
                }
            }
        });

        followingFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snackbar shows only when both followed users and followed decks are empty or
                // null. Otherwise both lists are copied, with null turned into an empty list,
                // before the followings screen opens.
                if ((followings == null || followings.size() == 0) &&
                        (followingDecks == null || followingDecks.size() == 0)) {
                    Snackbar snackbar = Snackbar
                            .make(mView, getString(R.string.no_following), Snackbar.LENGTH_LONG);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    } else {
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    ArrayList<User> dumpFollowings = followings != null ? new ArrayList<>(followings) : new ArrayList<User>();
                    ArrayList<Deck> dumpFollowingDecks = followingDecks != null ? new ArrayList<>(followingDecks) : new ArrayList<Deck>();
                    AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                            UserStatFollowingsFragment.newInstance(user, dumpFollowings, dumpFollowingDecks));
                }

            }
        });

        deckFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the deck counter collapses the app bar with animation instead of opening
                // a new screen.
                mAppBarLayout.setExpanded(false, true);
            }
        });

        reviewFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reviewList is passed as it is, not copied, so a later load that clears and
                // refills it changes the same list object the reviews screen received.
                if (reviewList == null || reviewList.size() == 0) {
                    Snackbar snackbar = Snackbar
                            .make(mView, getString(R.string.no_review), Snackbar.LENGTH_LONG);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    } else {
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                            UserStatReviewsFragment.newInstance(user, reviewList));
                }
            }
        });

        // The review count uses reviewList in both modes; the response handlers fill it before
        // this method runs from their UI step.
        reviewNumber.setText("" + reviewList.size());

        if (followers != null && followers.size() > 0) {
            View.OnClickListener followerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The counter button is recognized by id before any tag is read, and it opens
                    // the full follower list. The avatar buttons carry tags 1 to 4 and map to
                    // followers.get(tag - 1), so the third avatar opens followers.get(2).
                    if (v.getId() != R.id.user_other_follower_number) {
                        int index = (int) v.getTag();
                        User follower = followers.get(index - 1);
                        if (follower != null) {
                            // Whether or not the follower is the signed-in user, a new profile
                            // screen opens with isMe false and the follower's id.
                            if (LocalDataCenter.getInstance(getActivity()).getMe().getUserId() == follower.getUserId()) {
                                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                                        UserProfileFragment.newInstance(false, (int) follower.getUserId()));
                            } else {
                                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                                        UserProfileFragment.newInstance(false, (int) follower.getUserId()));
                            }
                        }
                    } else {
                        ArrayList<User> dumpFollowers = new ArrayList<>(followers);
                        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                                UserStatFollowersFragment.newInstance(user, dumpFollowers));
                    }
                }
            };

            follower1.setTag(1);
            follower2.setTag(2);
            follower3.setTag(3);
            follower4.setTag(4);

            follower1.setOnClickListener(followerClickListener);
            follower2.setOnClickListener(followerClickListener);
            follower3.setOnClickListener(followerClickListener);
            follower4.setOnClickListener(followerClickListener);
            followerMore.setOnClickListener(followerClickListener);

            // Each branch fills as many slots as there are followers and hides the rest. Above
            // four followers, the first four are shown and the counter shows the remainder: 7
            // followers show four avatars and 3+.
            final int len = followers.size();

            if (len > 4) {
                ImageUtility.showUserPicRound(followers.get(0), getContext(), follower1);
                ImageUtility.showUserPicRound(followers.get(1), getContext(), follower2);
                ImageUtility.showUserPicRound(followers.get(2), getContext(), follower3);
                ImageUtility.showUserPicRound(followers.get(3), getContext(), follower4);
                followerMore.setText((len - 4) + "+");
                follower1.setVisibility(View.VISIBLE);
                follower2.setVisibility(View.VISIBLE);
                follower3.setVisibility(View.VISIBLE);
                follower4.setVisibility(View.VISIBLE);
                followerMore.setVisibility(View.VISIBLE);
            } else if (len == 4) {
                ImageUtility.showUserPicRound(followers.get(0), getContext(), follower1);
                ImageUtility.showUserPicRound(followers.get(1), getContext(), follower2);
                ImageUtility.showUserPicRound(followers.get(2), getContext(), follower3);
                ImageUtility.showUserPicRound(followers.get(3), getContext(), follower4);
                follower1.setVisibility(View.VISIBLE);
                follower2.setVisibility(View.VISIBLE);
                follower3.setVisibility(View.VISIBLE);
                follower4.setVisibility(View.VISIBLE);
                followerMore.setVisibility(View.GONE);
            } else if (len == 3) {
                ImageUtility.showUserPicRound(followers.get(0), getContext(), follower1);
                ImageUtility.showUserPicRound(followers.get(1), getContext(), follower2);
                ImageUtility.showUserPicRound(followers.get(2), getContext(), follower3);
                follower1.setVisibility(View.VISIBLE);
                follower2.setVisibility(View.VISIBLE);
                follower3.setVisibility(View.VISIBLE);
                follower4.setVisibility(View.GONE);
                followerMore.setVisibility(View.GONE);
            } else if (len == 2) {
                ImageUtility.showUserPicRound(followers.get(0), getContext(), follower1);
                ImageUtility.showUserPicRound(followers.get(1), getContext(), follower2);
                follower1.setVisibility(View.VISIBLE);
                follower2.setVisibility(View.VISIBLE);
                follower3.setVisibility(View.GONE);
                follower4.setVisibility(View.GONE);
                followerMore.setVisibility(View.GONE);
            } else if (len == 1) {
                ImageUtility.showUserPicRound(followers.get(0), getContext(), follower1);
                follower1.setVisibility(View.VISIBLE);
                follower2.setVisibility(View.GONE);
                follower3.setVisibility(View.GONE);
                follower4.setVisibility(View.GONE);
                followerMore.setVisibility(View.GONE);
            }
        } else {
            // With no followers, every slot and the counter button are hidden, and no avatar
            // listeners are set in this call.
            follower1.setVisibility(View.GONE);
            follower2.setVisibility(View.GONE);
            follower3.setVisibility(View.GONE);
            follower4.setVisibility(View.GONE);
            followerMore.setVisibility(View.GONE);
        }

        // For another user, the follow button shows whether that user's id appears among the
        // signed-in user's followings. A match shows the gray following style and returns at once;
        // no match, or a null list, shows the white follow style. Either style is set only while
        // the fragment is active and attached.
        if (!isMe) {
            final ArrayList<User> myFollowings = LocalDataCenter.getInstance(getContext()).getMe().getFollowings();
            if (myFollowings != null) {
                Iterator<User> iterator = myFollowings.iterator();
                while (iterator.hasNext()) {
                    User myFollowing = iterator.next();
                    // This comparison reads viewingUser rather than the user parameter. In this
                    // mode, every call in this file passes viewingUser itself, so the two are the
                    // same object.
                    if (viewingUser.getUserId() == myFollowing.getUserId()) {
                        if (getActivity() != null && isActive) {
                            configOptionTextButtonWithDrawable(
                                    true,
                                    getResources().getString(R.string.following),
                                    getResources().getColor(R.color.color_ddd),
                                    getResources().getDrawable(R.drawable.background_gray_stroke_frame),
                                    getResources().getDrawable(R.drawable.icon_following_gray),
                                    true,
                                    followListener);
                        }
                        return;
                    }
                }

                if (getActivity() != null && isActive) {
                    configOptionTextButtonWithDrawable(
                            true,
                            getResources().getString(R.string.follow),
                            getResources().getColor(R.color.white),
                            getResources().getDrawable(R.drawable.background_white_stroke_frame),
                            null,
                            false,
                            followListener);
                }
            } else {
                if (getActivity() != null && isActive) {
                    configOptionTextButtonWithDrawable(
                            true,
                            getResources().getString(R.string.follow),
                            getResources().getColor(R.color.white),
                            getResources().getDrawable(R.drawable.background_white_stroke_frame),
                            null,
                            false,
                            followListener);
                }
            }
        }
    }

    /**
     * Shared click handler for the follow button. It reads a boolean tag from the tapped view to
     * choose between unfollow, which asks for confirmation first, and follow, which acts at once.
     * In both cases the local lists of Me and viewingUser change right after the request is sent,
     * without waiting for the reply, and updateFollowRelationships redraws the counters and the
     * button.
     */
    final View.OnClickListener followListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (viewingUser != null) {
                boolean isFollowing = (boolean) v.getTag();
                if (isFollowing) {
                    DialogHelper.showYesNoDialog(
                            getActivity(),
                            getContext().getString(R.string.unfollow),
                            getContext().getString(R.string.unfollow_ask),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The unfollow request's callbacks are empty, so neither its
                                    // result nor a network failure changes what the screen shows.
                                    try {
                                        ApiCenter.getInstance().apiUnfollowUser(LocalDataCenter.getInstance(getContext()).getMe().getAccessToken(),
                                                viewingUser.getUserId(),
                                                new Callback() {
                                                    @Override
                                                    public void onFailure(Call call, IOException e) {

                                                    }

                                                    @Override
                                                    public void onResponse(Call call, Response response) throws IOException {

                                                    }
                                                });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // These lines sit outside the try, so the local state changes
                                    // even when building the request threw.
                                    LocalDataCenter.getInstance(getContext()).getMe().removeFollowing(viewingUser);
                                    viewingUser.removeFollower(LocalDataCenter.getInstance(getContext()).getMe());
                                    updateFollowRelationships(viewingUser);
                                }
                            });
                } else {
                    try {
                        ApiCenter.getInstance().apiFollowUser(LocalDataCenter.getInstance(getContext()).getMe().getAccessToken(),
                                viewingUser.getUserId(),
                                new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {

                                    }
                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // As with unfollow, Me gains the following and viewingUser gains Me as a
                    // follower before any reply arrives, so the counters change at once.
                    LocalDataCenter.getInstance(getContext()).getMe().addFollowing(viewingUser);
                    viewingUser.addFollower(LocalDataCenter.getInstance(getContext()).getMe());
                    updateFollowRelationships(viewingUser);
                }
            }
        }
    };

    /**
     * Styles a button as already followed and stores true under the keyed tag
     * item_facebook_foodies_user_follow_button. That keyed tag is separate from the plain tag that
     * followListener reads.
     */
    private void setButtonFollowed(Button button) {
        button.setTag(R.id.item_facebook_foodies_user_follow_button, true);
        button.setBackground(getActivity().getResources().getDrawable(R.drawable.background_gray_stroke_frame));
        button.setCompoundDrawablesWithIntrinsicBounds(
                getActivity().getResources().getDrawable(R.drawable.icon_following_gray), null, null, null);
        button.setTextColor(getActivity().getResources().getColor(R.color.color_ddd));
        button.setText(getActivity().getString(R.string.following));
    }

    /**
     * Reverse of setButtonFollowed: orange small-button background, no icon, white text, and false
     * under the same keyed tag.
     */
    private void setButtonUnfollowed(Button button) {
        button.setBackground(getActivity().getResources().getDrawable(R.drawable.selector_orange_small_button));
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        button.setTextColor(Color.WHITE);
        button.setText(getActivity().getString(R.string.follow));
        button.setTag(R.id.item_facebook_foodies_user_follow_button, false);
    }

    /**
     * Opens SettingFragment through nextFragment, while the profile and list links in this class
     * use nextFragmentRegardlessOfBackStack.
     */
    private void performActionGoToSetting() {
        AppFlowController.getInstance().nextFragment(SettingFragment.newInstance());
    }

    @Override
    public void onClick(View v) {
        // The picture viewer gets the stored Me for the own profile, and viewingUser, as it stands
        // at tap time, for another user.
        if (v.getId() == R.id.user_profile_img_pic) {
            if (isMe) {
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                        UserPictureViewerFragment.newInstance(LocalDataCenter.getInstance(getContext()).getMe()));
            } else {
                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                        UserPictureViewerFragment.newInstance(viewingUser));
            }
        } else if (v.getId() == R.id.fragment_user_profile_add_deck_fab) {
            // The add-deck button opens CreatingDeckFragment through newCreateInstance with a null
            // argument.
            AppFlowController.getInstance().nextFragment(CreatingDeckFragment.newCreateInstance(null));
        }
    }

    /**
     * Shows a long snackbar on the activity's content view, whose View action opens
     * DeckOverviewFragment for the given deck. It needs an attached activity, because
     * getActivity() is used directly.
     */
    public void finishAddingDeck(final Deck addedDeck) {
        Snackbar snackbar = Snackbar
                .make(getActivity().findViewById(android.R.id.content), getString(R.string.successfully_added_restaurant), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.view), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DeckOverviewFragment fragment = DeckOverviewFragment.newInstance(addedDeck);
                        AppFlowController.getInstance().nextFragment(fragment);
                    }
                });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        } else {
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

}
