/*
 * Shows one restaurant's detail screen: a blurred header, contact rows, up to three photos, like
 * and dislike counts and a review list with two filter tabs, all read from a
 * RestaurantDetailViewModel. A static factory stores a source tag and its payload in the
 * arguments, and onCreate turns that bundle, or the saved state, into the view model.
 * onViewCreated binds and wires the views, then starts the view model with three callbacks that
 * hop onto the UI thread. They fill the fixed restaurant fields, then photos, reviews and counts,
 * then refresh the review rows. Likes, saves and reviews go through the view model or
 * AppFlowController, and their callbacks redraw only the views they change.
 */
package com.ralrivio.food.fragment.restaurant;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.AddToDeckFragment;
import com.ralrivio.food.fragment.BaseFragment;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.RestaurantPhotoViewerFragment;
import com.ralrivio.food.fragment.RestaurantPhotosFragment;
import com.ralrivio.food.fragment.WriteReviewFragment;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.RestaurantPhoto;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Constants;
import com.ralrivio.food.util.CustomTabsHelper;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.ImageUtility;
import com.ralrivio.food.util.SettingsManager;
import com.ralrivio.food.util.SharingHelper;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.view.MyImageButton;
import com.ralrivio.food.view.animation.BounceAnimation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements AddedToDeckListener and HasReviewList so other screens can report a deck save or a
 * review that was added, edited or removed; those reports go straight to the snackbar or to the
 * current review adapter.
 */
public class RestaurantDetailFragment extends BaseFragment
        implements View.OnClickListener, AddedToDeckListener, HasReviewList {

    /**
     * EXTRA_SOURCE holds which of the four SOURCE_ tags built the bundle. SOURCE_REST and
     * SOURCE_CARD also serve as the keys of their serialized payloads, and SOURCE_CARD_ID is the
     * key of the card id in both the card-id and the card-review forms.
     */
    private static final String EXTRA_SOURCE = "source";
    private static final String SOURCE_REST = "sourceRest";
    private static final String SOURCE_CARD = "sourceCard";
    private static final String SOURCE_CARD_ID = "sourceCardId";
    private static final String SOURCE_CARD_REVIEW = "sourceCardReview";
    private static final String EXTRA_REVIEW_ID = "reviewId";

    /**
     * Built once in onCreate. Every populate method and click handler reads from it, so none of
     * them may run before onCreate.
     */
    private RestaurantDetailViewModel viewModel;

    private CoordinatorLayout frame;
    private Toolbar toolbar;
    private ScrollView scrollView;

    private CollapsingToolbarLayout toolbarLayout;
    private ImageView background;
    private TextView descriptionView;

    /**
     * photoViews and fsLogoViews are parallel three-slot arrays: slot i of each belongs to the
     * i-th photo shown.
     */
    private MyImageButton[] photoViews;
    private ImageView[] fsLogoViews;
    private TextView morePhotosView;

    private TextView locationView;
    private TextView phoneView;
    private TextView openTimeView;
    private TextView linkView;

    private Button writeReviewButton;
    private TextView reviewCountView;
    private TextView reviewFollowingView;
    private TextView reviewPublicView;
    /**
     * The two filter tabs grouped so highlightTextFromGroup can colour one and dim the other.
     */
    private TextView[] reviewTabTexts;
    private RecyclerView reviewRecyclerView;
    /**
     * Null until populateReviews first runs, and replaced by a new adapter on each later run; the
     * tab listeners and the row-refresh callback check for null before using it.
     */
    private RestaurantReviewAdapter reviewAdapter;
    private View reviewTabBar;
    private View reviewPlaceholder;

    private TextView followingLikeCountView;
    private TextView followingDislikeCountView;
    private TextView publicLikeCountView;
    private TextView publicDislikeCountView;
    private ImageView likeButton;
    private ImageView dislikeButton;

    private TextView footerTextView;

    /**
     * Set when the details arrive while the fragment is inactive or has no activity; onAttach
     * replays the details job once and clears it.
     */
    private boolean isDataUpdated = false;

    /**
     * Fills photos, reviews, the bookmark icon and the counts in one pass on the UI thread. The
     * recommendation job is called directly here, not posted, so the counts change in the same
     * pass as the rest.
     */
    private Runnable populateDetailsJob = new Runnable() {
        @Override
        public void run() {
            populatePhotos();
            populateReviews();
            updateSavedButton();
            updateRecommendationsJob.run();
        }
    };

    /**
     * Remembers the last shown counts and recommendation between runs, so each run animates from
     * the old value to the new one and bounces only a button whose state has just changed.
     */
    private Runnable updateRecommendationsJob = new Runnable() {
        private int followingLikeCount = 0;
        private int followingDislikeCount = 0;
        private int publicLikeCount = 0;
        private int publicDislikeCount = 0;
        private boolean init = true;
        private int recommendation = RestaurantDetailViewModel.INDEX_OK;

        @Override
        public void run() {
            updateRecommendationNumbers();
            updateRecommendationButtons();
        }

        // Each count animates from the last value this job drew, then stores the new one. Example:
        // a following like count last shown as 3 that the view model now gives as 4 counts 3 to 4
        // over 200 ms. On the first run all four start from 0.
        private void updateRecommendationNumbers() {
            animateNumberRange(followingLikeCountView, followingLikeCount,
                    viewModel.getFollowingLikeCount());
            followingLikeCount = viewModel.getFollowingLikeCount();

            animateNumberRange(followingDislikeCountView, followingDislikeCount,
                    viewModel.getFollowingDislikeCount());
            followingDislikeCount = viewModel.getFollowingDislikeCount();

            animateNumberRange(publicLikeCountView, publicLikeCount,
                    viewModel.getOtherLikeCount());
            publicLikeCount = viewModel.getOtherLikeCount();

            animateNumberRange(publicDislikeCountView, publicDislikeCount,
                    viewModel.getOtherDislikeCount());
            publicDislikeCount = viewModel.getOtherDislikeCount();
        }

        private void updateRecommendationButtons() {
            // -1: disliked, 1: liked, anything else: no recommendation
            switch (viewModel.getMyRecommendationIndex()) {
                // Both icons are set in every branch, so a selected icon from an earlier state
                // never lingers.
                case RestaurantDetailViewModel.INDEX_DISLIKE:
                    likeButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_up));
                    dislikeButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_down_selected));
                    // The bounce plays only on a change into dislike after the first run. Going
                    // from like to dislike bounces the dislike button; the first draw of a
                    // restaurant that is already disliked does not.
                    if (recommendation != RestaurantDetailViewModel.INDEX_DISLIKE && !init) {
                        BounceAnimation.animate(dislikeButton);
                    }
                    break;
                case RestaurantDetailViewModel.INDEX_LIKE:
                    likeButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_up_selected));
                    dislikeButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_down));
                    if (recommendation != RestaurantDetailViewModel.INDEX_LIKE && !init) {
                        BounceAnimation.animate(likeButton);
                    }
                    break;
                default:
                    likeButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_up));
                    dislikeButton.setImageDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_down));
                    break;
            }
            // From here on changes count as user changes, and the index stored now is what the
            // next run compares against.
            init = false;
            recommendation = viewModel.getMyRecommendationIndex();
        }
    };

    /**
     * Each factory writes EXTRA_SOURCE plus the payload for that tag; initViewModelFromArguments
     * switches on the same tag, so a new source needs a factory and a case there.
     */
    public static RestaurantDetailFragment fromRestaurant(Restaurant rest) {
        RestaurantDetailFragment fragment = new RestaurantDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SOURCE, SOURCE_REST);
        bundle.putSerializable(SOURCE_REST, rest);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static RestaurantDetailFragment fromCard(Card card) {
        RestaurantDetailFragment fragment = new RestaurantDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SOURCE, SOURCE_CARD);
        bundle.putSerializable(SOURCE_CARD, card);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keeps the card id under SOURCE_CARD_ID and the id of the review to scroll to under
     * EXTRA_REVIEW_ID.
     */
    public static RestaurantDetailFragment fromCardReview(long cardId, long reviewId) {
        RestaurantDetailFragment fragment = new RestaurantDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SOURCE, SOURCE_CARD_REVIEW);
        bundle.putLong(SOURCE_CARD_ID, cardId);
        bundle.putLong(EXTRA_REVIEW_ID, reviewId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static RestaurantDetailFragment fromCardId(long cardId) {
        RestaurantDetailFragment fragment = new RestaurantDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SOURCE, SOURCE_CARD_ID);
        bundle.putLong(SOURCE_CARD_ID, cardId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A first creation reads the factory arguments. A recreation reads the saved state, which
        // onSaveInstanceState always writes in the SOURCE_REST form, so a screen first opened from
        // a card or an id comes back built from the restaurant object alone.
        if (savedInstanceState == null) {
            viewModel = initViewModelFromArguments(getArguments());
        } else {
            viewModel = initViewModelFromArguments(savedInstanceState);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the restaurant under the same tag and key the SOURCE_REST factory uses, so
        // initViewModelFromArguments can read it back.
        outState.putString(EXTRA_SOURCE, SOURCE_REST);
        outState.putSerializable(SOURCE_REST, viewModel.getRestaurant());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurant_detail_new, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        initViews();

        // The callbacks touch views, so they hop onto the UI thread. The first fills the static
        // restaurant fields. The second fills photos, reviews and counts. The third draws the
        // review rows again when their like and view counts come. An answer that comes after the
        // user has left the screen finds no activity and fills nothing.
        viewModel.start(getActivity(), new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateRestaurant(viewModel.getRestaurant());
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // isActive comes from BaseFragment. When it is false or the activity is gone,
                // nothing is drawn and the flag records that the details are waiting.
                if (RestaurantDetailFragment.this.isActive && activity != null) {
                    activity.runOnUiThread(populateDetailsJob);
                } else {
                    isDataUpdated = true;
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reviewAdapter != null) reviewAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host's Application to be MyApplication. Each resume sends one
        // screen-view hit to the analytics tracker.
        MyApplication application = (MyApplication) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Resturant Detail");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replays the deferred details job once, then clears the flag so a later attach does not
        // redraw again.
        if (isDataUpdated) {
            populateDetailsJob.run();
            isDataUpdated = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the like, dislike and the two write-review buttons use this listener. Both write
        // buttons open the same create screen, and any other id does nothing.
        switch (view.getId()) {
            case R.id.restaurant_detail_like_button:
                toggleLike();
                break;
            case R.id.restaurant_detail_dislike_button:
                toggleDislike();
                break;
            case R.id.restaurant_detail_write_review_button:
            case R.id.restaurant_detail_review_placeholder_write_button:
                writeReview();
                break;
        }
    }

    @Override
    public void onAddedToDeck(Deck deck) {
        showSavedSnackbar(deck);
    }

    @Override
    public void onReviewAdded(CardReview review) {
        // These three keep the list on screen in step with edits made elsewhere; they act on
        // whichever tab's items the adapter holds at that moment.
        reviewAdapter.addItem(review);
    }

    @Override
    public void onReviewChanged(CardReview review) {
        reviewAdapter.updateItem(review);
    }

    @Override
    public void onReviewRemoved(CardReview review) {
        reviewAdapter.deleteItem(review);
    }

    private RestaurantDetailViewModel initViewModelFromArguments(Bundle args) {
        RestaurantDetailViewModel model;
        // A missing tag reads as "", which falls to the default and throws, so the fragment must
        // be built with a factory or restored from its own saved state.
        switch (args.getString(EXTRA_SOURCE, "")) {
            case SOURCE_REST:
                model = new RestaurantDetailViewModel((Restaurant) args.getSerializable(SOURCE_REST));
                break;
            case SOURCE_CARD:
                model = new RestaurantDetailViewModel((Card) args.getSerializable(SOURCE_CARD));
                break;
            case SOURCE_CARD_ID:
                model = new RestaurantDetailViewModel(Long.valueOf(args.getLong(SOURCE_CARD_ID)));
                break;
            case SOURCE_CARD_REVIEW:
                model = new RestaurantDetailViewModel(args.getLong(SOURCE_CARD_ID), args.getLong(EXTRA_REVIEW_ID));
                break;
            default:
                throw new IllegalStateException("Bundle data missing, unable to initialize");
        }
        return model;
    }

    /**
     * Must run before initViews and before any populate method, since all of them use these
     * fields.
     */
    private void bindViews(View view) {
        frame = (CoordinatorLayout) view.findViewById(R.id.restaurant_detail_frame);
        scrollView = (ScrollView) view.findViewById(R.id.restaurant_detail_scroll_view);

        toolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.restaurant_detail_collapsing_toolbar);
        background = (ImageView) view.findViewById(R.id.restaurant_detail_background);
        descriptionView = (TextView) view.findViewById(R.id.restaurant_detail_description);
        photoViews = new MyImageButton[] {
                (MyImageButton) view.findViewById(R.id.restaurant_detail_photo_1),
                (MyImageButton) view.findViewById(R.id.restaurant_detail_photo_2),
                (MyImageButton) view.findViewById(R.id.restaurant_detail_photo_3)
        };
        fsLogoViews = new ImageView[] {
                (ImageView) view.findViewById(R.id.restaurant_detail_4s_logo_1),
                (ImageView) view.findViewById(R.id.restaurant_detail_4s_logo_2),
                (ImageView) view.findViewById(R.id.restaurant_detail_4s_logo_3)
        };
        morePhotosView = (TextView) view.findViewById(R.id.restaurant_detail_photo_3_text);
        toolbar = (Toolbar) view.findViewById(R.id.restaurant_detail_toolbar);

        locationView = (TextView) view.findViewById(R.id.restaurant_detail_location_text);
        phoneView = (TextView) view.findViewById(R.id.restaurant_detail_telephone_text);
        openTimeView = (TextView) view.findViewById(R.id.restaurant_detail_time_text);
        linkView = (TextView) view.findViewById(R.id.restaurant_detail_link_text);

        writeReviewButton = (Button) view.findViewById(R.id.restaurant_detail_write_review_button);
        reviewCountView = (TextView) view.findViewById(R.id.restaurant_detail_review_count);
        reviewFollowingView = (TextView) view.findViewById(R.id.restaurant_detail_review_filter_following);
        reviewPublicView = (TextView) view.findViewById(R.id.restaurant_detail_review_filter_public);
        reviewTabTexts = new TextView[] { reviewFollowingView, reviewPublicView };
        reviewTabBar = view.findViewById(R.id.review_tabs);
        reviewPlaceholder = view.findViewById(R.id.restaurant_detail_review_placeholder);
        reviewRecyclerView =
                (RecyclerView) view.findViewById(R.id.restaurant_detail_review_list);

        followingLikeCountView = (TextView) view.findViewById(R.id.restaurant_detail_following_like_count);
        followingDislikeCountView = (TextView) view.findViewById(R.id.restaurant_detail_following_dislike_count);
        publicLikeCountView = (TextView) view.findViewById(R.id.restaurant_detail_public_like_count);
        publicDislikeCountView = (TextView) view.findViewById(R.id.restaurant_detail_public_dislike_count);
        likeButton = (ImageView) view.findViewById(R.id.restaurant_detail_like_button);
        dislikeButton = (ImageView) view.findViewById(R.id.restaurant_detail_dislike_button);

        footerTextView = (TextView) view.findViewById(R.id.restaurant_detail_footer);
    }

    private void initViews() {
        // The menu lives on the toolbar itself, so its clicks arrive through this listener rather
        // than through the fragment's options-menu callbacks.
        toolbar.inflateMenu(R.menu.menu_restaurant_detail);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean consumed = true;
                switch (item.getItemId()) {
                    case R.id.action_share:
                        share();
                        break;
                    case R.id.action_wishlist:
                        // A restaurant already in some deck opens the deck chooser. Otherwise it
                        // is saved at once through saveToFav with no follow-up callback.
                        if (viewModel.isRestaurantSavedAnyDeck()) {
                            openAddToDeckView();
                        } else {
                            saveToFav(null);
                        }
                        break;
                    default:
                        consumed = false;
                }
                return consumed;
            }
        });
        toolbar.setNavigationIcon(R.drawable.icon_nav_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        reviewFollowingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tabs do nothing until populateReviews has built the adapter. Each tap
                // highlights its own tab, dims the other and swaps the adapter's items for that
                // list.
                if (reviewAdapter != null) {
                    highlightTextFromGroup(reviewFollowingView, reviewTabTexts,
                            ContextCompat.getColor(getContext(), R.color.colorPrimaryDark),
                            ContextCompat.getColor(getContext(), R.color.color_333));
                    reviewAdapter.setItems(viewModel.getFollowingReviews());
                }
            }
        });
        reviewPublicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reviewAdapter != null) {
                    highlightTextFromGroup(reviewPublicView, reviewTabTexts,
                            ContextCompat.getColor(getContext(), R.color.colorPrimaryDark),
                            ContextCompat.getColor(getContext(), R.color.color_333));
                    reviewAdapter.setItems(viewModel.getOtherReviews());
                }
            }
        });
        reviewRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // With nested scrolling off, the list moves with the enclosing ScrollView instead of
        // scrolling by itself; the scroll to a review in populateReviews relies on that
        // ScrollView.
        reviewRecyclerView.setNestedScrollingEnabled(false);

        likeButton.setOnClickListener(this);
        dislikeButton.setOnClickListener(this);
        writeReviewButton.setOnClickListener(this);

        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler reads the restaurant again at tap time and does nothing when the
                // value is empty, even though populateRestaurant hides empty rows.
                if (!StringHelper.isNullOrEmpty(viewModel.getRestaurant().getTelephone())) {
                    dispatchPhoneIntent(viewModel.getRestaurant().getTelephone());
                }
            }
        });
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!StringHelper.isNullOrEmpty(viewModel.getRestaurant().getRestaurantUrl())) {
                    dispatchBrowserIntent(viewModel.getRestaurant().getRestaurantUrl());
                }
            }
        });
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Restaurant restaurant = viewModel.getRestaurant();
                // A zero in either coordinate is taken as no location, and the tap does nothing.
                if (restaurant.longitude != 0.0 && restaurant.latitude != 0.0) {
                    dispatchLocationIntent(restaurant.getLatitude(), restaurant.getLongitude(),
                            restaurant.getName(getContext()));
                }
            }
        });

        // The credit footer is built once here. Tapping it opens the credit page for the
        // restaurant's square id when that id is set.
        footerTextView.setText(getFooter());
        footerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!StringHelper.isNullOrEmpty(viewModel.getRestaurant().getSquareId())) {
                    dispatchFoursquareIntent(viewModel.getRestaurant().getSquareId());
                }
            }
        });
    }

    /**
     * Needs a context, so it runs only on the UI thread from the first start callback.
     */
    private void populateRestaurant(Restaurant restaurant) {
        Context context = getContext();

        toolbarLayout.setTitle(restaurant.getName(context));
        // Joins city (or state when the city is null), category and price tier with " · ".
        descriptionView.setText(StringHelper.implode(
                " · ",
                (restaurant.getCity(context) != null) ? restaurant.getCity(context) : restaurant.getState(context),
                restaurant.getRestaurantCategory(),
                StringHelper.getPriceFromTier(getActivity(), restaurant.priceTier)
        ));
        locationView.setText(StringHelper.getRestaurantAddress(getActivity(), restaurant));
        // Each empty contact field hides its row; a field with text only has its text set, so the
        // row keeps its visibility from the layout.
        if (StringHelper.isNullOrEmpty(restaurant.getTelephone())) {
            phoneView.setVisibility(View.GONE);
        } else {
            phoneView.setText(restaurant.getTelephone());
        }
        if (StringHelper.isNullOrEmpty(restaurant.getOpeningHour())) {
            openTimeView.setVisibility(View.GONE);
        } else {
            openTimeView.setText(restaurant.getOpeningHour());
        }
        if (StringHelper.isNullOrEmpty(restaurant.getRestaurantUrl())) {
            linkView.setVisibility(View.GONE);
        } else {
            linkView.setText(restaurant.getRestaurantUrl());
        }
        if (!StringHelper.isNullOrEmpty(restaurant.photoUrl)) {
            String url;
            // A photoUrl that already names a .jpg or .png file is used through getPhotoUrl.
            // Anything else is treated as a path under the API root. Example: a photoUrl of "/p/9"
            // loads root + "/p/9/2.jpg".
            if (restaurant.photoUrl.contains(".jpg") || restaurant.photoUrl.contains(".png")) {
                url = restaurant.getPhotoUrl();
            } else {
                url = ApiCenter.getInstance().getRootURL() + restaurant.photoUrl + "/2.jpg";
            }
            // An alpha of 75 out of 255 lays translucent black over the header; the image is
            // cropped to 600 by 400 and blurred before display.
            background.setColorFilter(Color.argb(75, 0, 0, 0));
            Picasso.with(getContext()).load(url).resize(600, 400).centerCrop()
                    .transform(new ImageUtility.BlurTransformation())
                    .into(background);
        }
    }

    /**
     * Fills up to three slots. With 2 photos, slots 0 and 1 load and slot 2 and the count text
     * turn INVISIBLE, which keeps their space. With 5, all three load, slot 2 loses its own click
     * and the count text reads "5 photos" and opens the gallery. With none or null, every slot,
     * logo and the text are GONE.
     */
    @SuppressLint("SetTextI18n")
    private void populatePhotos() {
        List<RestaurantPhoto> restaurantPhotos = viewModel.getRestaurantPhotos();
        if (restaurantPhotos != null && restaurantPhotos.size() > 0) {
            int displayPhotoCount = Math.min(3, restaurantPhotos.size());
            for (int i = 0; i <= 2; i++) {
                if (i < displayPhotoCount) {
                    String photoUrl = restaurantPhotos.get(i).getPhotoUrl();
                    // A photo with an empty URL leaves its slot and logo as they were, without a
                    // click handler.
                    if (!StringHelper.isNullOrEmpty(photoUrl)) {
                        ImageView photoView = photoViews[i];
                        Picasso.with(getActivity()).load(photoUrl).resize(500, 300).centerCrop().into(photoView);
                        photoView.setVisibility(View.VISIBLE);
                        // The copy lets the listener keep this slot's index, so tapping slot 1
                        // opens the viewer at photo 1; the cast requires the view model's list to
                        // be an ArrayList.
                        final int finalI = i;
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppFlowController.getInstance().nextFragment(
                                        RestaurantPhotoViewerFragment.newInstance(viewModel.getRestaurant(),
                                                (ArrayList<RestaurantPhoto>) viewModel.getRestaurantPhotos(),
                                                        finalI));
                            }
                        });
                        fsLogoViews[i].setVisibility(View.VISIBLE);
                    }
                } else {
                    photoViews[i].setVisibility(View.INVISIBLE);
                    fsLogoViews[i].setVisibility(View.INVISIBLE);
                }
            }

            if (restaurantPhotos.size() > 3) {
                photoViews[2].setOnClickListener(null);
                morePhotosView.setVisibility(View.VISIBLE);
                morePhotosView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppFlowController.getInstance().nextFragment(
                                RestaurantPhotosFragment.newInstance(viewModel.getRestaurant(),
                                        (ArrayList<RestaurantPhoto>) viewModel.getRestaurantPhotos()));
                    }
                });
                morePhotosView.setText(
                        restaurantPhotos.size() + " " + getResources().getString(R.string.photos));
            } else {
                morePhotosView.setVisibility(View.INVISIBLE);
            }
        } else {
            for (View photoView : photoViews) {
                photoView.setVisibility(View.GONE);
            }
            for (View fsLogoView : fsLogoViews) {
                fsLogoView.setVisibility(View.GONE);
            }
            morePhotosView.setVisibility(View.GONE);
        }
    }

    private void populateReviews() {
        // When the view model reports a data defect, the tab bar, list and placeholder are all
        // hidden and no adapter is built.
        if (viewModel.dataHasDefect()) {
            reviewTabBar.setVisibility(View.GONE);
            reviewRecyclerView.setVisibility(View.GONE);
            reviewPlaceholder.setVisibility(View.GONE);
            return;
        } else {
            reviewTabBar.setVisibility(View.VISIBLE);
        }

        int followingCount = viewModel.getFollowingReviews().size();
        int publicCount = viewModel.getOtherReviews().size();
        int total = followingCount + publicCount;
        reviewCountView.setText(getString(R.string.review_count, total));
        reviewFollowingView.setText(getString(R.string.following_count, followingCount));
        reviewPublicView.setText(getString(R.string.public_count, publicCount));

        // -1 means no review to scroll to. A review to view is first looked for in the public
        // list; if the ids repeat, the last match wins.
        int reviewPosition = -1;
        List<CardReview> reviews = null;
        if (viewModel.shouldViewReview()) {
            List<CardReview> otherReviews = viewModel.getOtherReviews();
            for (int i = 0; i < otherReviews.size(); i++) {
                if (otherReviews.get(i).getReviewId() == viewModel.getViewReviewId()) {
                    reviewPosition = i;
                }
            }
        }

        // Tab choice: a target found in the public list picks the public tab; otherwise a
        // non-empty following list wins, then a non-empty public list, then the placeholder.
        // Example: 2 following and 5 public with the target at public index 3 shows the public tab
        // and scrolls to row 3.
        if (followingCount > 0 && reviewPosition < 0) {
            highlightTextFromGroup(reviewFollowingView, reviewTabTexts,
                    ContextCompat.getColor(getContext(), R.color.colorPrimaryDark),
                    ContextCompat.getColor(getContext(), R.color.color_333));
            reviewRecyclerView.setVisibility(View.VISIBLE);
            reviewPlaceholder.setVisibility(View.GONE);
            reviews = viewModel.getFollowingReviews();
            // The following list is searched here, so a target found among the following reviews
            // scrolls within that tab.
            for (int i = 0; i < reviews.size(); i++) {
                if (reviews.get(i).getReviewId() == viewModel.getViewReviewId()) {
                    reviewPosition = i;
                }
            }
        } else if (reviewPosition >= 0 || publicCount > 0) {
            //show public
            highlightTextFromGroup(reviewPublicView, reviewTabTexts,
                    ContextCompat.getColor(getContext(), R.color.colorPrimaryDark),
                    ContextCompat.getColor(getContext(), R.color.color_333));
            reviewRecyclerView.setVisibility(View.VISIBLE);
            reviewPlaceholder.setVisibility(View.GONE);
            reviews = viewModel.getOtherReviews();
        } else {
            //show empty
            TextView reviewPlaceholderMessage =
                    (TextView) reviewPlaceholder.findViewById(R.id.restaurant_detail_review_placeholder_message);
            reviewPlaceholderMessage.setText(getReviewPlaceholderMessage());
            reviewPlaceholder.findViewById(R.id.restaurant_detail_review_placeholder_write_button)
                    .setOnClickListener(this);
            reviewRecyclerView.setVisibility(View.GONE);
            reviewPlaceholder.setVisibility(View.VISIBLE);
        }

        // The cast requires the host activity to implement OnFragmentInteractionListener.
        reviewAdapter = new RestaurantReviewAdapter(getActivity(), viewModel.getRestaurant(),
                (OnFragmentInteractionListener) getActivity());
        reviewAdapter.setItems(reviews);
        reviewRecyclerView.setAdapter(reviewAdapter);

        if (reviews != null && reviewPosition >= 0) {
            final int reviewPositionClone = reviewPosition;
            // Posted so it runs after layout, once the list and its rows have positions. The
            // target y is the list's top in the ScrollView plus the row's top in the list; the
            // view model is then told the review was viewed.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    float scrollPosition = reviewRecyclerView.getY();
                    scrollPosition += reviewRecyclerView.getChildAt(reviewPositionClone).getY();
                    scrollView.smoothScrollTo(0, (int) scrollPosition);
                    viewModel.reviewAlreadyViewed();
                }
            });
        }
    }

    private void updateSavedButton() {
        // A filled bookmark icon shows the restaurant is in at least one deck, and an outlined one
        // shows it is in none.
        final MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_wishlist);
        boolean checked = viewModel.isRestaurantSavedAnyDeck();
        final int icon = checked ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp;
        menuItem.setChecked(checked);
        menuItem.setIcon(icon);
    }

    private void share() {
        SharingHelper.shareRestaurant(getActivity(), viewModel.getRestaurant());
    }

    /**
     * The listener may fire off the UI thread, so the icon, snackbar and optional callback are
     * posted to it, unless the user has left the screen. A null callback is skipped.
     */
    private void saveToFav(final Runnable callback) {
        viewModel.saveToFav(new SaveToDeckListener() {
            @Override
            public void onSavedToDeck(final long deckId) {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSavedButton();
                        showSavedSnackbar(deckId);
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }
        });
    }

    private void toggleLike() {
        // The view model calls back once the toggle is done, and the recommendation job then
        // redraws the counts and buttons on the UI thread.
        viewModel.toggleLike(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(updateRecommendationsJob);
            }
        });
    }

    private void toggleDislike() {
        viewModel.toggleDislike(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(updateRecommendationsJob);
            }
        });
    }

    private void writeReview() {
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                WriteReviewFragment.newCreateInstance(viewModel.getRestaurant()));
    }

    private void dispatchPhoneIntent(String telephone) {
        // ACTION_DIAL opens the dialer with the trimmed number filled in; it does not place the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", telephone.trim(), null));
        startActivity(intent);
    }

    private void dispatchBrowserIntent(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException activityNotFound) {
            Debug.log(activityNotFound.getMessage());
        }
    }

    private void dispatchFoursquareIntent(String foursquareId)
    {
        String packageName = CustomTabsHelper.getPackageNameToUse(getContext());
        //If we cant find a package name, it means theres no browser that supports
        //Chrome Custom Tabs installed... so we fallback to the simple ACTION_VIEW intent
        if (packageName != null) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            int colorInt = getContext().getResources().getColor(R.color.colorPrimaryDark);
            builder.setToolbarColor(colorInt);
            builder.setShowTitle(true);
            CustomTabsIntent customTabsIntent = builder.build();
            // The credit URL is FOURSQUARE_CREDIT_URL_1, then the square id, then
            // FOURSQUARE_CREDIT_URL_2. Both branches open the same URI.
            customTabsIntent.launchUrl(getActivity(), Uri.parse(
                    Constants.FOURSQUARE_CREDIT_URL_1 + foursquareId +
                            Constants.FOURSQUARE_CREDIT_URL_2));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(
                    Constants.FOURSQUARE_CREDIT_URL_1+foursquareId+Constants.FOURSQUARE_CREDIT_URL_2));
            startActivity(Intent.createChooser(intent, null));
        }
    }

    private void dispatchLocationIntent(double latitude, double longitude, String name) {
        final int ZOOM_LEVEL = 17;
        // Example: latitude 1.5, longitude 2.25 and name "A" give
        // "geo:1.500000,2.250000?z=17&q=1.500000,2.250000 (A)", since %f prints six decimals in
        // the locale from SettingsManager.
        String mapsURI = "geo:%f,%f?z=%d&q=%f,%f (%s)";
        String uri = String.format(
                SettingsManager.getInstance(getActivity()).getLocale(),
                mapsURI,
                latitude,
                longitude,
                ZOOM_LEVEL,
                latitude,
                longitude,
                name);

        String packageName = CustomTabsHelper.getPackageNameToUse(getContext());
        //If we cant find a package name, it means theres no browser that supports
        //Chrome Custom Tabs installed... so we fallback to the simple ACTION_VIEW intent
        if (packageName != null) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            int colorInt = getContext().getResources().getColor(R.color.colorPrimaryDark);
            builder.setToolbarColor(colorInt);
            builder.setShowTitle(true);
            CustomTabsIntent customTabsIntent = builder.build();
            // The same URI opens in a Custom Tab when a supporting package exists, and otherwise
            // through a chooser.
            customTabsIntent.launchUrl(getActivity(), Uri.parse(uri));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            startActivity(Intent.createChooser(intent, null));
        }
    }

    private void openAddToDeckView()
    {
        AppFlowController.getInstance().nextFragment(
                AddToDeckFragment.newInstance(
                        viewModel.getRestaurant(), false));
    }

    private Spannable getFooter() {
        String text1 = getString(R.string.info_from);
        String text2 = getString(R.string.foursquare);
        // The bold span starts one character past text1, after the joining space, so only text2 is
        // bold. Example: a 9-character text1 makes the span start at 10.
        String finalString = text1 + " " + text2;
        Spannable spannable = new SpannableString(finalString);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), text1.length() + 1, finalString.length(), 0);
        return spannable;
    }

    private Spannable getReviewPlaceholderMessage() {
        String text1 = getString(R.string.empty_review_message_1);
        String text2 = getString(R.string.empty_review_message_2);
        int text1Length = text1.length();
        // text1 becomes a bold, 1.5x, dark heading. The span from text1Length + 1 covers only the
        // second newline, shrinking it to half size so the blank line between the parts is
        // shorter.
        Spannable spannable = new SpannableString(text1 + "\n\n" + text2);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text1Length, 0);
        spannable.setSpan(new RelativeSizeSpan(1.5f), 0, text1Length, 0);
        spannable.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(getContext(), R.color.color_333)), 0, text1Length, 0);
        spannable.setSpan(new RelativeSizeSpan(0.5f), text1Length + 1, text1Length + 2, 0);
        return spannable;
    }

    /**
     * Sets the text on every animation frame. Example: 3 to 5 over 200 ms shows 3, 4, then 5;
     * equal ends still run but keep the same text.
     */
    private void animateNumberRange(final TextView textView, int from, int to) {
        ValueAnimator countAnimator = new ValueAnimator();
        countAnimator.setDuration(200);
        countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        countAnimator.setIntValues(from, to);
        countAnimator.start();
    }

    private void highlightTextFromGroup(TextView highlight, TextView[] group,
                                        @ColorInt int highlightColor, @ColorInt int dimColor) {
        for (TextView textView : group) {
            // Matches by reference, so highlight must be one of the group's own views for anything
            // to be highlighted.
            if (textView == highlight) {
                textView.setTextColor(highlightColor);
            } else {
                textView.setTextColor(dimColor);
            }
        }
    }

    /**
     * Both overloads build their two text lines and hand off to the three-argument form. This one
     * names the chosen deck, and the one below uses fixed strings for the default save.
     */
    private void showSavedSnackbar(Deck deck) {
        String savedString = getString(R.string.added_to_deck_name, deck.getName());
        String viewString = getString(R.string.view_name, deck.getName());
        showSavedSnackbar(deck.getDeckId(), savedString, viewString);
    }

    private void showSavedSnackbar(long favDeckId) {
        String savedString = getString(R.string.saved_to_fav);
        String viewString = getString(R.string.view_fav);
        showSavedSnackbar(favDeckId, savedString, viewString);
    }

    private void showSavedSnackbar(final long deckId, String savedString, String viewString) {
        // LENGTH_INDEFINITE keeps the bar up until it is dismissed or replaced, and the empty text
        // is replaced below.
        final Snackbar snackbar = Snackbar.make(frame, "", Snackbar.LENGTH_INDEFINITE);

        final int color333 = ContextCompat.getColor(getContext(), R.color.color_333);
        // One listener serves both targets. Tapping the text opens the deck's overview with the
        // owner's name from the view model, and the "change" action opens the deck chooser.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.snackbar_text:
                        AppFlowController.getInstance().nextFragment(
                                DeckOverviewFragment.newInstance(deckId, viewModel.getMe().getName()));
                        break;
                    case R.id.snackbar_action:
                        openAddToDeckView();
                        break;
                }
            }
        };
        snackbar.setAction(R.string.change, listener)
                .setActionTextColor(color333);

        // The cast relies on the snackbar's root view being a SnackbarLayout; the default look is
        // swapped for a white shadowed background and dark text.
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackground(getResources().getDrawable(R.drawable.bg_white_shadow));

        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setTextColor(color333);
        SpannableString s = new SpannableString(savedString + "\n" + viewString);
        // The second line, starting after the newline, is drawn at 0.9 size.
        s.setSpan(new RelativeSizeSpan(0.9f), savedString.length() + 1, s.length(), 0);
        textView.setText(s);
        textView.setLineSpacing(0, 1.4f);
        textView.setOnClickListener(listener);

        // setPadding takes raw pixels, so the side gap is 16 px on every screen density.
        layout.setPadding(16,0,16,0);

        snackbar.show();
    }
}
