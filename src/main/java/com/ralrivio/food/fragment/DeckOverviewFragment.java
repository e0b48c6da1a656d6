/*
 * Shows one deck: its name, restaurant count, owner, tags, followers and a two-column grid of its
 * restaurants under a blurred header image. The deck comes either whole in the arguments or as an
 * id plus a user name, and in the second case it is fetched from the API and the views are built
 * once the response parses. When the signed-in user owns the deck, cards can be dragged to reorder
 * them, with the new order sent when the drag ends, and a context menu offers edit, share and
 * delete. Otherwise the screen records a view, shows a share button and offers a follow toggle.
 * All callbacks share mDeck, isMe and the cached root view.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commit451.nativestackblur.NativeStackBlur;
import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.DeckOverviewRestaurantRecyclerViewAdapter;
import com.ralrivio.food.adapter.TagsRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.User;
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
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the secondary back button and the search button. The host context
 * must implement OnFragmentInteractionListener, which onAttach checks.
 */
public class DeckOverviewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The same three keys serve both the creation arguments and the saved state, so onCreate reads
     * either source the same way.
     */
    private static final String EXTRA_DECK = "EXTRA_DECK";
    private static final String EXTRA_DECK_ID = "EXTRA_DECK_ID";
    private static final String EXTRA_DECK_USER_NAME = "EXTRA_DECK_USER_NAME";
    /**
     * Null until it is read from the arguments or the saved state, or loaded by callApiToGetDeck.
     * Most UI methods dereference it, so they run only after it is set.
     */
    private Deck mDeck;
    /**
     * getLong returns 0 for a missing key, so a fragment built from a full Deck has 0 here, and
     * onViewCreated treats 0 as nothing to fetch.
     */
    private long onlyDeckId;
    /**
     * Used as the owner name when a fetched deck comes back without one.
     */
    private String tempUserName;
    /**
     * Cached root view. onCreateView inflates it only once and returns the same instance on later
     * calls, so listeners and adapters set on it survive view recreation.
     */
    private View mView;
    private OnFragmentInteractionListener mListener;
    /**
     * True when the signed-in user's id equals the deck's user id. It selects the menu or share
     * button, drag reordering or the follow toggle, and which name is shown as owner.
     */
    private boolean isMe;

    // Top
    private NestedScrollView mScrollView;
    private ImageView blurBackgroundView;
    private RelativeLayout topLayout;
    private RelativeLayout attractionLayer;
    private RelativeLayout emptyLayer;
    private RelativeLayout contentLayer;

    // UI
    private TextView deckNameView;
    private TextView restaurantNumberView;
    private TextView numberOfCardsAddedView;
    private TextView userNameView;
    private TextView followerNumber;
    private ImageButton friendView1;
    private ImageButton friendView2;
    private Button friendMoreButton;
    private Button searchRestaurantButton;
    private RecyclerView tagsRecyclerView;
    private RecyclerView restaurantRecyclerView;
    private TabLayout tabLayout;
    private ImageButton secondBackButton;
    private DeckOverviewRestaurantRecyclerViewAdapter restaurantAdapter;

    // Tool Bar
    private AppBarLayout mAppBarLayout;
    private Toolbar toolBar;
    /**
     * Set by any onMove during a drag and cleared once the reorder request is sent, so a drag that
     * never moves a card sends nothing.
     */
    private boolean isReordered;

    /**
     * With a full deck the views are built right away in onCreateView.
     */
    public static DeckOverviewFragment newInstance(Deck deck) {
        DeckOverviewFragment fragment = new DeckOverviewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_DECK, deck);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The deck is loaded later by callApiToGetDeck. The id is stored as a boxed Long, which
     * getLong in onCreate still reads back as a long.
     */
    public static DeckOverviewFragment newInstance(long deck_id, String user_name) {
        DeckOverviewFragment fragment = new DeckOverviewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_DECK_ID, deck_id);
        bundle.putSerializable(EXTRA_DECK_USER_NAME, user_name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the values come from the arguments. After recreation they come from
        // the saved state, which then holds a deck fetched earlier, so no second fetch is needed.
        if (savedInstanceState == null) {
            mDeck = (Deck) getArguments().getSerializable(EXTRA_DECK);
            onlyDeckId = getArguments().getLong(EXTRA_DECK_ID);
            tempUserName = getArguments().getString(EXTRA_DECK_USER_NAME);
        } else {
            mDeck = (Deck) savedInstanceState.getSerializable(EXTRA_DECK);
            onlyDeckId = savedInstanceState.getLong(EXTRA_DECK_ID);
            tempUserName = savedInstanceState.getString(EXTRA_DECK_USER_NAME);
        }
        // Only possible when the deck is already known. On the id-only path isMe stays false here
        // and is set in callApiToGetDeck.
        if (mDeck != null && LocalDataCenter.getInstance(getActivity()).getMe().getUserId() == mDeck.getUserId()) {
            isMe = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_deck_overview, container, false);
            // On the id-only path isMe is still false at this point, so the share button is
            // installed first. configBarsWhite runs again after the deck loads.
            configBarsWhite(mView);
            if (mDeck != null) {
                // initViews dereferences mDeck in its listeners and adapters, so it is skipped
                // until the deck exists.
                initViews(mView);
            }
        }
        return mView;
    }

    /**
     * Wraps the toolbar, enables back with an empty title and installs the right-hand button
     * according to isMe. Because it reads isMe, calling it again after isMe changes swaps the
     * button.
     */
    private void configBarsWhite(View view) {
        toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        configToolBar(true, "");
        configToolBarBackground(0);
        if (isMe) {
            configSecondButton(true, R.drawable.icon_nav_more_white, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Registering the view only around openContextMenu opens the menu on a tap
                    // without leaving a long-press menu attached to the button. The entries come
                    // from onCreateContextMenu.
                    registerForContextMenu(v);
                    getActivity().openContextMenu(v);
                    unregisterForContextMenu(v);
                }
            });
        } else {
            configSecondButton(true, R.drawable.icon_nav_share_white, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharingHelper.shareDeck(getActivity(), mDeck);
                }
            });
        }
        configBackButton(true, true);
        configTabBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen-view hit on every resume, so returning to this screen counts again.
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Deck Detail");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host cannot receive fragment callbacks.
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
        // Cleared so that asynchronous API callbacks, which check mListener != null, stop touching
        // the host after detach.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the deck lets a fragment that fetched its deck restore it without calling the API
        // again.
        outState.putSerializable(EXTRA_DECK, mDeck);
        outState.putLong(EXTRA_DECK_ID, onlyDeckId);
        outState.putString(EXTRA_DECK_USER_NAME, tempUserName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A known deck is bound directly and a bare id triggers a fetch. With neither, the layout
        // stays unbound.
        if (mDeck != null) {
            updateUIContent();
        } else if (onlyDeckId != 0) {
            callApiToGetDeck();
        }
    }

    /**
     * Looks up all views and wires the header blur, app bar, tags, tab and either drag reordering
     * or the follow and view calls. It runs once per view, from onCreateView or after the fetch,
     * and must come before updateUIContent, which uses the views found here.
     */
    private void initViews(View view) {

        mScrollView = (NestedScrollView) view.findViewById(R.id.deck_detail_scroll_view);
        blurBackgroundView = (ImageView) view.findViewById(R.id.deck_detail_blur_bg);
        topLayout = (RelativeLayout) view.findViewById(R.id.deck_detail_top_layout);
        attractionLayer = (RelativeLayout) view.findViewById(R.id.deck_detail_attraction_layer);
        emptyLayer = (RelativeLayout) view.findViewById(R.id.deck_detail_empty_layer);
        contentLayer = (RelativeLayout) view.findViewById(R.id.deck_detail_content_layer);
        deckNameView = (TextView) view.findViewById(R.id.deck_detail_title);
        restaurantNumberView = (TextView) view.findViewById(R.id.deck_detail_card_number);
        userNameView = (TextView) view.findViewById(R.id.deck_detail_by);
        followerNumber = (TextView) view.findViewById(R.id.deck_detail_follow_number);
        friendView1 = (ImageButton) view.findViewById(R.id.deck_detail_user_1);
        friendView2 = (ImageButton) view.findViewById(R.id.deck_detail_user_2);
        secondBackButton = (ImageButton) view.findViewById(R.id.deck_detail_tab_bar_back_button);
        friendMoreButton = (Button) view.findViewById(R.id.deck_detail_user_number);
        searchRestaurantButton = (Button) view.findViewById(R.id.deck_detail_search_button);
        tagsRecyclerView = (RecyclerView) view.findViewById(R.id.deck_detail_tags_layout);
        restaurantRecyclerView = (RecyclerView) view.findViewById(R.id.deck_detail_card_recycler_view);
        tabLayout = (TabLayout) view.findViewById(R.id.deck_detail_tab_layout);
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.main_activity_AppBarLayout);

        secondBackButton.setOnClickListener(this);
        searchRestaurantButton.setOnClickListener(this);

        // Waits until topLayout has a measured height so the blur background can be sized to match
        // it. A pass with height 0 keeps the listener, and it removes itself after the first pass
        // with a positive height.
        ViewTreeObserver obs = topLayout.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int topHeight = topLayout.getMeasuredHeight();
                if (topHeight > 0) {

                    blurBackgroundView.getLayoutParams().height = topHeight;
                    blurBackgroundView.requestLayout();

                    // The image source is the first restaurant's photo, else the deck's own photo,
                    // else none and only the dark tint is applied.
                    String restaurantPhotoUrl = null;
                    if (mDeck.getRestaurants() != null && !mDeck.getRestaurants().isEmpty()) {
                        Restaurant restaurant = mDeck.getRestaurants().get(0);
                        restaurantPhotoUrl = restaurant.getPhotoUrl();
                    }
                    if (restaurantPhotoUrl != null) {
                        // A URL with neither .png nor .jpg is treated as a path under the API root
                        // with "/2.jpg" appended. For example, "/photos/42" becomes the root URL
                        // followed by "/photos/42/2.jpg".
                        if (!restaurantPhotoUrl.contains(".png") && !restaurantPhotoUrl.contains(".jpg")) {
                            restaurantPhotoUrl = ApiCenter.getInstance().getRootURL() + restaurantPhotoUrl + "/2.jpg";
                            Picasso.with(getActivity()).load(restaurantPhotoUrl).into(
                                    new Target() {
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            // Blurs the loaded bitmap with radius 16, then darkens
                                            // it with a black filter at alpha 75 of 255.
                                            Bitmap bm = NativeStackBlur.process(bitmap, 16);
                                            blurBackgroundView.setImageBitmap(bm);
                                            blurBackgroundView.setColorFilter(Color.argb(75, 0, 0, 0));
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable errorDrawable) {

                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    }

                            );
                        } else {
                            // This target is also kept in a local variable so it can be stored in
                            // the view's tag below.
                            Target target = new Target() {
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    Bitmap bm = NativeStackBlur.process(bitmap, 16);
                                    blurBackgroundView.setImageBitmap(bm);
                                    blurBackgroundView.setColorFilter(Color.argb(75, 0, 0, 0));
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            };
                            // Picasso holds targets weakly, so the view tag keeps a strong
                            // reference until the load finishes.
                            blurBackgroundView.setTag(target);
                            // Full image URLs are scaled and center-cropped to 600 by 400 before
                            // blurring.
                            Picasso.with(getActivity()).load(restaurantPhotoUrl).resize(600, 400).centerCrop().into(target);
                        }
                    } else {
                        // The deck photo follows the same URL rule and the same blur-and-tint
                        // steps as the restaurant photo.
                        if (mDeck.getPhotoUrl() != null) {
                            String url = mDeck.getPhotoUrl();
                            if (mDeck.getPhotoUrl() != null && !mDeck.getPhotoUrl().contains(".png") && !mDeck.getPhotoUrl().contains(".jpg")) {
                                url = ApiCenter.getInstance().getRootURL() + mDeck.getPhotoUrl() + "/2.jpg";
                                Picasso.with(getActivity()).load(url).into(
                                        new Target() {
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                Bitmap bm = NativeStackBlur.process(bitmap, 16);
                                                blurBackgroundView.setImageBitmap(bm);
                                                blurBackgroundView.setColorFilter(Color.argb(75, 0, 0, 0));
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable errorDrawable) {

                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                                            }
                                        }

                                );
                            } else {
                                Target target = new Target() {
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        Bitmap bm = NativeStackBlur.process(bitmap, 16);
                                        blurBackgroundView.setImageBitmap(bm);
                                        blurBackgroundView.setColorFilter(Color.argb(75, 0, 0, 0));
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                };
                                blurBackgroundView.setTag(target);
                                Picasso.with(getActivity()).load(url).resize(600, 400).centerCrop().into(target);
                            }
                        } else {
                            // No image at all: only the tint is applied to the background view.
                            blurBackgroundView.setColorFilter(Color.argb(75, 0, 0, 0));
                        }
                    }
                    // removeOnGlobalLayoutListener exists from API 16. Older versions use the
                    // former method name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        topLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        topLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        // verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses.
        // The extra back button appears once the part above the tabs is 150 pixels or less. For
        // example, with a bar of 600 and tabs of 100, an offset of -360 leaves 140, so the button
        // shows, while -300 leaves 200, so it hides.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int appBarHeight = appBarLayout.getHeight();
                int tabLayoutHeight = tabLayout.getHeight();
                if (appBarHeight - tabLayoutHeight + verticalOffset <= 150) {
                    secondBackButton.setVisibility(View.VISIBLE);
                } else {
                    secondBackButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The tags adapter gets the deck and the listener, and the tags scroll horizontally.
        TagsRecyclerViewAdapter adapter = new TagsRecyclerViewAdapter(getActivity(), mDeck, mListener);
        tagsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tagsRecyclerView.setAdapter(adapter);

        // Only one tab is added, centered in the tab bar.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_card)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);

        // Drag callback, used only when the owner is viewing, as attached below.
        ItemTouchHelper.Callback _ithCallback = new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                Debug.log("getMovementFlags: " + viewHolder.getAdapterPosition());
                // Allows drags in all four directions so cards can move across the two-column
                // grid. No swipe directions are given.
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                        ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.START | ItemTouchHelper.END);
            }

            // Keeps the deck's restaurant list in the same order as the dragged cards
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                Debug.log("onMove from: " + viewHolder.getAdapterPosition() + " to: " + target.getAdapterPosition());
                isReordered = true;
                // Adjacent swaps move the card one step at a time, matching how notifyItemMoved
                // shifts the cards in between. Moving index 1 to 3 in [A,B,C,D] gives [A,C,B,D],
                // then [A,C,D,B].
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(mDeck.getRestaurants(), i, i + 1);
                    }
                } else {
                    // Moving toward the front swaps downward. From 3 to 1 in [A,B,C,D], the list
                    // becomes [A,B,D,C], then [A,D,B,C].
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(mDeck.getRestaurants(), i, i - 1);
                    }
                }
                // restaurantAdapter is created in updateUIContent. The grid has no adapter before
                // that, so no drag can reach this line earlier.
                restaurantAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Returning true tells the helper the move was applied, so the drag continues from
                // the new position.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // The helper switches to IDLE when the card is released. Sending here means one
                // request per drag instead of one per step.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE
                        && isReordered) {
                    callApiToReorder();
                    isReordered = false;
                }
            }
        };

        // Only the owner can reorder. Other viewers record a view on the server and get the follow
        // button.
        if (isMe) {
            ItemTouchHelper ith = new ItemTouchHelper(_ithCallback);
            ith.attachToRecyclerView(restaurantRecyclerView);
        } else {
            if (mDeck != null) {
                apiViewDeck();
                updateFollowRelationships();
            }
        }
    }

    /**
     * Binds the name, count, owner line, restaurant grid, empty-state layers and followers. It
     * needs initViews to have run and mDeck to hold a non-null restaurant list, which both the
     * count and the isEmpty check read.
     */
    public void updateUIContent() {
        deckNameView.setText(mDeck.getName());
        restaurantNumberView.setText(getResources().getString(R.string.restaurant_count, mDeck.getRestaurants().size()));
        if (isMe) {
            // The owner line uses the locally stored name of the signed-in user rather than the
            // name stored on the deck.
            userNameView.setText(getContext().getResources().getString(R.string.by) + " "
                    + LocalDataCenter.getInstance(getActivity()).getMe().getName());
        } else {
            userNameView.setText(getContext().getResources().getString(R.string.by) + " "
                    + mDeck.getUserName());
        }
        restaurantRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Nested scrolling is turned off so the grid scrolls with the outer NestedScrollView
        // instead of on its own.
        restaurantRecyclerView.setNestedScrollingEnabled(false);
        // A new adapter is built on each call, so the grid reflects the deck's current list.
        restaurantAdapter = new DeckOverviewRestaurantRecyclerViewAdapter(getActivity(), mDeck, mListener);
        restaurantRecyclerView.setAdapter(restaurantAdapter);
        UIConfig.debugCoordinatorLayout(mScrollView);
        // An empty deck shows the attraction layer to its owner and the empty layer to others.
        // Both layers are hidden once the deck has cards.
        if (mDeck.getRestaurants().isEmpty()) {
            if (isMe) {
                attractionLayer.setVisibility(View.VISIBLE);
                emptyLayer.setVisibility(View.GONE);
            } else {
                attractionLayer.setVisibility(View.GONE);
                emptyLayer.setVisibility(View.VISIBLE);
            }
        } else {
            attractionLayer.setVisibility(View.GONE);
            emptyLayer.setVisibility(View.GONE);
        }
        showFollowers();
    }

    /**
     * Shows the follower count, up to two round avatars and a "more" button. The avatar tags are
     * one-based positions in the follower list, so a tap on the avatar tagged 2 opens
     * followers.get(1).
     */
    private void showFollowers() {
        final ArrayList<User> followers = mDeck.getFollowers();
        if (followers != null && followers.size() > 0) {
            followerNumber.setText("" + followers.size());
            View.OnClickListener followerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any view other than the "more" button is one of the two avatars.
                    if (v.getId() != R.id.deck_detail_user_number) {
                        int index = (int) v.getTag();
                        User user = followers.get(index - 1);
                        if (user != null) {
                            if (LocalDataCenter.getInstance(getActivity()).getMe().getUserId() == user.getUserId()) {
                                // Opens the follower's profile. The user id is narrowed to int for
                                // the profile fragment.
                                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, (int) user.getUserId()));
                            } else {
                                AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(UserProfileFragment.newInstance(false, (int) user.getUserId()));
                            }
                        }
                    } else {
                        // The followers screen receives its own copy of the list, not the deck's
                        // list.
                        ArrayList<User> dumpFollowers = new ArrayList<User>(followers);
                        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(DeckStatFollowersFragment.newInstance(mDeck, dumpFollowers));
                    }
                }
            };
            friendView1.setTag(1);
            friendView2.setTag(2);
            friendView1.setOnClickListener(followerClickListener);
            friendView2.setOnClickListener(followerClickListener);
            friendMoreButton.setOnClickListener(followerClickListener);
            int len = followers.size();
            // With more than two followers, the first two get avatars and the button counts the
            // rest. For example, 5 followers show two avatars and "3+".
            if (len > 2) {
                ImageUtility.showUserPicRound(followers.get(0), getContext(), friendView1);
                ImageUtility.showUserPicRound(followers.get(1), getContext(), friendView2);
                friendMoreButton.setText((len - 2) + "+");

                friendView1.setVisibility(View.VISIBLE);
                friendView2.setVisibility(View.VISIBLE);
                friendMoreButton.setVisibility(View.VISIBLE);
            } else if (len == 2) {
                ImageUtility.showUserPicRound(followers.get(0), getContext(), friendView1);
                ImageUtility.showUserPicRound(followers.get(1), getContext(), friendView2);
                friendMoreButton.setText((len - 2) + "+");

                friendView1.setVisibility(View.VISIBLE);
                friendView2.setVisibility(View.VISIBLE);
                friendMoreButton.setVisibility(View.GONE);
            } else if (len == 1) {
                ImageUtility.showUserPicRound(followers.get(0), getContext(), friendView1);

                friendView1.setVisibility(View.VISIBLE);
                friendView2.setVisibility(View.GONE);
                friendMoreButton.setVisibility(View.GONE);
            }
        } else {
            // With a null or empty follower list, the count shows 0 and every follower view is
            // hidden.
            followerNumber.setText("0");
            friendView1.setVisibility(View.GONE);
            friendView2.setVisibility(View.GONE);
            friendMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the deck from the locally cached list of the user's own decks by id, then rebinds
     * the name, count, owner line and grid and shows a confirmation snackbar. It always uses the
     * signed-in user's name, so it fits the owner's view. The cached lookup must find the deck,
     * since the result is dereferenced right away.
     */
    public void updateUIContentAfterDeletingCard() {
        mDeck = LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDeckById(mDeck.getDeckId());
        deckNameView.setText(mDeck.getName());
        restaurantNumberView.setText(getResources().getString(R.string.restaurant_count, mDeck.getRestaurants().size()));
        userNameView.setText(getResources().getString(R.string.by) + " "
                + LocalDataCenter.getInstance(getActivity()).getMe().getName());
        restaurantRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        restaurantRecyclerView.setNestedScrollingEnabled(false);
        restaurantAdapter = new DeckOverviewRestaurantRecyclerViewAdapter(getActivity(), mDeck, mListener);
        restaurantRecyclerView.setAdapter(restaurantAdapter);
        UIConfig.debugCoordinatorLayout(mScrollView);

        Snackbar snackbar = Snackbar.make(mView,
                getString(R.string.successfully_deleted_card), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.view), null);
        // ContextCompat.getColor is used from Android M onward, and the older Resources.getColor
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        } else {
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Copies the edited name, theme, location, food, order and privacy into the cached copy in the
     * user's deck list and saves the list to preferences. Then the screen switches to the edited
     * deck. If no cached copy has that id, only the screen is updated. Only the name and tags are
     * refreshed here; the grid and counts are left as they were.
     */
    public void updateDeck(Deck editedDeck) {
        Deck cachedDeck = LocalDataCenter.getInstance(getActivity()).getMyDeckList().getDeckById(editedDeck.getDeckId());
        if (cachedDeck != null) {
            cachedDeck.setName(editedDeck.getName());

            //Data Center
            cachedDeck.setThemeId(editedDeck.getThemeId());
            cachedDeck.setLocationId(editedDeck.getLocationId());
            cachedDeck.setFoodId(editedDeck.getFoodId());

            cachedDeck.setDeckOrder(editedDeck.getDeckOrder());
            cachedDeck.setIsPrivate(editedDeck.getIsPrivate());
            LocalDataCenter.getInstance(getActivity()).saveMyDecksToPrefs(getActivity());
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_DECK, editedDeck);
        mDeck = editedDeck;
        deckNameView.setText(mDeck.getName());
        TagsRecyclerViewAdapter adapter = new TagsRecyclerViewAdapter(getActivity(), mDeck, mListener);
        tagsRecyclerView.setAdapter(adapter);
    }

    /**
     * Looks for this deck's id in the signed-in user's following decks. A match shows the gray
     * "following" style and returns at once, while no match or a null list shows the white
     * "follow" style. The boolean passed to configOptionTextButtonWithDrawable is true only for
     * the following state.
     */
    private void updateFollowRelationships() {
        if (!isMe) {
            ArrayList<Deck> myFollowingDecks = LocalDataCenter.getInstance(
                    getContext()).getMe().getFollowingDecks();
            if (myFollowingDecks != null) {
                for (Deck myFollowingDeck : myFollowingDecks) {
                    if (mDeck.getDeckId() == myFollowingDeck.getDeckId()) {
                        configOptionTextButtonWithDrawable(true, getString(R.string.following),
                                getResources().getColor(R.color.color_ddd),
                                getResources().getDrawable(R.drawable.background_gray_stroke_frame),
                                getResources().getDrawable(R.drawable.icon_following_gray),
                                true, followListener);
                        return;
                    }
                }
                configOptionTextButtonWithDrawable(true, getString(R.string.follow),
                        getResources().getColor(R.color.white),
                        getResources().getDrawable(R.drawable.background_white_stroke_frame),
                        null,
                        false, followListener);
            } else {
                configOptionTextButtonWithDrawable(true, getString(R.string.follow),
                        getResources().getColor(R.color.white),
                        getResources().getDrawable(R.drawable.background_white_stroke_frame),
                        null,
                        false, followListener);
            }
        }
    }

    /**
     * Reads the button's tag as the current state. Unfollowing first asks for confirmation, while
     * following happens right away. In both cases the local following list and the button change
     * as soon as the request is sent, without waiting for the response, whose callbacks do
     * nothing.
     */
    final View.OnClickListener followListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must hold a Boolean, because this cast unboxes it.
            final boolean isFollowing = (boolean) v.getTag();
            if (isFollowing == true) {
                DialogHelper.showYesNoDialog(getActivity(), getContext().getString(R.string.unfollow),
                        getContext().getString(R.string.unfollow_ask),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    ApiCenter.getInstance().apiUnfollowDeck(LocalDataCenter.getInstance(getContext()).getMe().getAccessToken(),
                                            mDeck.getDeckId(), new Callback() {
                                                @Override
                                                public void onFailure(Call call, IOException e) {

                                                }

                                                @Override
                                                public void onResponse(Call call, Response response) throws IOException {

                                                }
                                            });
                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                }

                                // Runs inside the dialog's click listener, after the unfollow
                                // request has been started.
                                LocalDataCenter.getInstance(getContext()).getMe().removeFollowingDeck(mDeck);
                                updateFollowRelationships();
                            }
                        });
            } else {
                try {
                    ApiCenter.getInstance().apiFollowDeck(LocalDataCenter.getInstance(getContext()).getMe().getAccessToken(),
                            mDeck.getDeckId(), new Callback() {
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

                // addFollowingDeck changes the list that updateFollowRelationships scans, so the
                // button switches to "following" right away.
                LocalDataCenter.getInstance(getContext()).getMe().addFollowingDeck(mDeck);
                updateFollowRelationships();
            }
        }
    };

    /**
     * Styles a button as following and records true under the follow-button id key of its tag.
     */
    private void setButtonFollowed(Button button) {
        button.setTag(R.id.item_facebook_foodies_user_follow_button, true);
        button.setBackground(getActivity().getResources().getDrawable(R.drawable.background_gray_stroke_frame));
        button.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.icon_following_gray),
                null, null, null);
        button.setTextColor(getActivity().getResources().getColor(R.color.color_ddd));
        button.setText(getActivity().getString(R.string.following));
    }

    /**
     * Restores the orange "follow" look and records false under the same tag key used by
     * setButtonFollowed.
     */
    private void setButtonUnfollowed(Button button) {
        button.setBackground(getActivity().getResources().getDrawable(R.drawable.selector_orange_small_button));
        button.setCompoundDrawablesWithIntrinsicBounds(null,
                null, null, null);
        button.setTextColor(Color.WHITE);
        button.setText(getActivity().getString(R.string.follow));
        button.setTag(R.id.item_facebook_foodies_user_follow_button, false);
    }

    @Override
    public void onClick(View v) {
        // Only the two views registered in initViews send clicks here.
        switch (v.getId()) {
            case R.id.deck_detail_tab_bar_back_button:
                AppFlowController.getInstance().backTransaction();
                break;
            case R.id.deck_detail_search_button:
                mListener.onFragmentSearchPress();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 0, 1 and 2 must match the checks in onContextItemSelected.
        menu.add(0, 0, 0, getActivity().getString(R.string.deck_edit_deck));
        menu.add(0, 1, 0, getActivity().getString(R.string.deck_share));
        menu.add(0, 2, 0, getActivity().getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Edit opens the deck editor, share reuses SharingHelper, and delete first asks for
        // confirmation.
        if (item.getItemId() == 0) {
            CreatingDeckFragment fragment = CreatingDeckFragment.newEditInstance(mDeck);
            AppFlowController.getInstance().nextFragment(fragment);
        } else if (item.getItemId() == 1) {
            SharingHelper.shareDeck(getActivity(), mDeck);
        } else if (item.getItemId() == 2) {
            DialogHelper.showYesNoDialog(getActivity(),
                    getResources().getString(R.string.delete),
                    getResources().getString(R.string.alert_delete_deck),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDeck();
                        }
                    });
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows the loading state, then asks the API to delete the deck. A network failure closes the
     * loading state and shows an error dialog on the UI thread. A response with success true
     * removes the deck from the local list and tells the host. Any other response passes its error
     * object to ApiErrorHandler. Each callback does nothing once the fragment is inactive or
     * detached.
     */
    private void deleteDeck() {
        String accessToken = LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken();
        long deckId = mDeck.getDeckId();
        mListener.onFragmentStartLoading(true);
        try {
            ApiCenter.getInstance().apiDeleteDeck(accessToken, deckId, new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    // isActive, the activity and the listener are all checked because the callback
                    // can arrive after the fragment has left the screen.
                    if (isActive && getActivity() != null && mListener != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFragmentFinishLoading(true);
                                DialogHelper.showErrorDialog(getActivity(),
                                        getActivity().getString(R.string.error),
                                        getActivity().getString(R.string.network_error));
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (isActive && getActivity() != null && mListener != null) {
                        mListener.onFragmentFinishLoading(true);
                        String responseString = response.body().string();
                        Debug.log("apiDeleteDeck onResponse jsonObj " + responseString);
                        try {
                            JSONObject jsonObj = new JSONObject(responseString);
                            // optBoolean returns false when "success" is missing or the body has
                            // no such field, so that case is handled as an error.
                            boolean success = jsonObj.optBoolean("success");
                            if (success) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The local removal and the host notification both run on
                                        // the UI thread, in that order.
                                        LocalDataCenter.getInstance(getActivity())
                                                .getMyDeckList().deleteDeck(mDeck);
                                        mListener.onFragmentDeckDeleted(mDeck);
                                    }
                                });
                            } else {
                                JSONObject errorObj = jsonObj.optJSONObject("error");
                                // optJSONObject returns null when there is no "error" object, and
                                // that null is passed on as is.
                                ApiErrorHandler.checkApiError(getActivity(), errorObj);
                            }
                        } catch (final JSONException e) {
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
     * Records that a non-owner opened the deck. Success and failure are only logged.
     */
    private void apiViewDeck() {
        try {
            ApiCenter.getInstance().apiViewDeck(LocalDataCenter.getInstance(getActivity()).
                    getMe().getAccessToken(), mDeck.getDeckId(), new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    Debug.log("apiViewDeck onFailure jsonObj");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    Debug.log("apiViewDeck onResponse jsonObj " + responseString);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the deck's restaurant ids in their new order, for example {"orders":[5,2,9]}. The
     * result is only logged, and the local order stays as dragged whatever the response.
     */
    private void callApiToReorder() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray orderArray = new JSONArray();
            // The array follows mDeck's list as rearranged by onMove during the drag.
            for (Restaurant restaurant : mDeck.getRestaurants()) {
                orderArray.put(restaurant.getRestaurantId());
            }
            jsonObject.put("orders", orderArray);

            ApiCenter.getInstance().apiReorderCard(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(),
                    mDeck.getDeckId(), jsonObject,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Debug.log("apiReorderCard onFailure");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Debug.log("apiReorderCard onResponse: " + response.body().string());
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the deck for onlyDeckId and fills in the owner name from the arguments if the response
     * has none. It then sets isMe and builds the bars, views and content on the UI thread. A
     * network failure closes the loading state and shows an error dialog.
     */
    private void callApiToGetDeck() {
        mListener.onFragmentStartLoading(false);
        try {
            ApiCenter.getInstance().apiGetDeck(LocalDataCenter.getInstance(getActivity()).
                    getMe().getAccessToken(), onlyDeckId, new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    if (isActive && getActivity() != null && mListener != null) {
                        mListener.onFragmentFinishLoading(false);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFragmentFinishLoading(true);
                                DialogHelper.showErrorDialog(getActivity(),
                                        getActivity().getString(R.string.error),
                                        getActivity().getString(R.string.network_error));
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (isActive && getActivity() != null && mListener != null) {
                        mListener.onFragmentFinishLoading(false);
                        String responseString = response.body().string();
                        try {
                            JSONObject jsonObj = new JSONObject(responseString);
                            Deck deck = JsonModelTransformer.getDeckFromJson(jsonObj);
                            // A null or empty user name in the response is replaced by the name
                            // given to newInstance.
                            if (StringHelper.isNullOrEmpty(deck.getUserName())) {
                                deck.setUserName(tempUserName);
                            }
                            mDeck = deck;
                            // isMe is decided here because onCreate had no deck to compare
                            // against.
                            if (LocalDataCenter.getInstance(getActivity()).getMe().getUserId() == mDeck.getUserId()) {
                                isMe = true;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // initViews was skipped in onCreateView because the deck was
                                    // still missing; it runs on the UI thread before the content
                                    // is bound. The bars are set up again now that isMe is known.
                                    configBarsWhite(mView);
                                    initViews(mView);
                                    updateUIContent();
                                }
                            });
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
