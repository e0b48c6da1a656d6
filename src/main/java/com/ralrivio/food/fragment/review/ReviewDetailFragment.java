/*
 * Shows one review's photos in a pager, along with the reviewer's avatar, name and time and the
 * restaurant's place and name. For each photo it also shows the dish name, price, rating and
 * description. newInstance packs the restaurant, review and starting photo index into the
 * arguments. onCreate unpacks them, builds the Handler and the auto-scroll Runnable, and calls
 * apiViewReview. onCreateView wires the views once, and a page-change listener refills the photo
 * fields and restarts the slow description scroll on each swipe. The Handler's queue is the shared
 * state: touch, large scroll jumps, a new page and onDetach all clear it.
 */
package com.ralrivio.food.fragment.review;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.fragment.BaseFragment;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.ImageUtility;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.CircleTransformation;
import com.ralrivio.food.view.MyToolbar;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Use the {@link ReviewDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReviewDetailFragment extends BaseFragment {
    /**
     * Bundle keys. newInstance and onCreate must use the same string for each value, or it will
     * not come back out of the arguments.
     */
    private static final String ARG_RESTAURANT = "restaurant";
    private static final String ARG_REVIEW = "param2";

    private static final String ARG_POSITION = "param3";


    /**
     * Filled in onCreate from the arguments. initViews and callViewReview read review and
     * restaurant directly, so the fragment needs to be created through newInstance.
     */
    private Restaurant restaurant;
    private CardReview review;
    private int initialPosition;

    private ImageView userPic;
    private TextView userName;
    private TextView dishNameView;
    private TextView priceView;
    private TextView timeView;
    private RatingBar ratingBar;
    private TextView descriptionText;
    private TextView infoText;
    private ViewPager photoViewPager;
    private ReviewDetailPhotoPagerAdapter adapter;

    private View mView;

    public ReviewDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment
     * ReviewDetailFragment.
     */
    public static ReviewDetailFragment newInstance(Restaurant restaurant, CardReview review,int position) {
        ReviewDetailFragment fragment = new ReviewDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESTAURANT,restaurant);
        args.putSerializable(ARG_REVIEW,review);
        args.putInt(ARG_POSITION,position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            restaurant = (Restaurant) getArguments().getSerializable(ARG_RESTAURANT);
            review = (CardReview)getArguments().getSerializable(ARG_REVIEW);
            initialPosition = getArguments().getInt(ARG_POSITION);
        }
        // A Handler made with no arguments is bound to the thread running onCreate, the main
        // thread, so scrollJob runs where it may touch views.
        handler = new Handler();
        // Slowly auto-scrolls long descriptions one pixel at a time
        scrollJob = new Runnable() {
            @Override
            public void run() {
                if(descriptionText!=null) {
                    // Scrolls one pixel every 45 ms until the last maxLines lines are in view, and
                    // only for text longer than four lines. The top of line lineCount is the full
                    // text height. With 10 lines of 40 px and maxLines 4, scrolling stops at 400 -
                    // 160 = 240 px, about 11 seconds in. Once the end is reached, or the text is
                    // short, it stops reposting itself.
                    int scrollAmount = descriptionText.getLayout().getLineTop(descriptionText.getLineCount());
                    int scrollUnit = descriptionText.getLineHeight();
                    int maxLine = descriptionText.getMaxLines();
                    int lineCount = descriptionText.getLineCount();
                    int currentScroll = descriptionText.getScrollY();
                    if (currentScroll < scrollAmount - scrollUnit * maxLine) {
                        if(lineCount>4) {
                            descriptionText.scrollBy(0, 1);
                            handler.postDelayed(this, 45);
                        }
                    }
                }
            }
        };
        // Calls apiViewReview once per fragment creation, before any view exists.
        callViewReview();
    }
    private Handler handler;
    private Runnable scrollJob;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(mView==null) {
            // Views are built only on the first call. Later calls, such as when coming back from
            // the back stack, reuse the same tree with its pager position, while the hide-keyboard
            // listener is set up each time.
            mView = inflater.inflate(R.layout.fragment_review_photo_detail, container, false);
            configBars(mView);
            initViews(mView);
        }
        UIConfig.setupHideKeyboardListener(mView,getActivity());
        return mView;
    }

    private void configBars(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        // The title falls back to empty text when there is no review. The showTitle calls below
        // later replace it with a title that carries a photo counter.
        configToolBar(true,(review!=null?review.getName():""));
        configBackButton(true,false);
        configTabBar();
    }

    private void initViews(View mView) {
        userPic = (ImageView)mView.findViewById(R.id.photo_review_detail_user_pic);
        userName = (TextView)mView.findViewById(R.id.photo_review_detail_user_name);
        dishNameView = (TextView)mView.findViewById(R.id.photo_review_detail_photo_name);
        priceView = (TextView)mView.findViewById(R.id.photo_review_detail_price);
        timeView = (TextView)mView.findViewById(R.id.photo_review_detail_time);

        ratingBar = (RatingBar) mView.findViewById(R.id.photo_review_detail_rating_bar);
        // A step size of 1 makes the bar show ratings in whole steps only.
        ratingBar.setStepSize(1.0f);
        descriptionText = (TextView) mView.findViewById(R.id.photo_review_detail_description);
        infoText = (TextView)mView.findViewById(R.id.photo_review_detail_restaurant_info);
        photoViewPager =(ViewPager)mView.findViewById(R.id.photo_review_detail_photo_view_pager);
        photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Refreshes the fields from the newly selected photo. A zero price or rating, or
                // an empty dish name or description, hides or clears its view.
                String dishName = review.getPhotoList().get(position).photoName;
                String description = review.getPhotoList().get(position).photoDescription;
                int price = review.getPhotoList().get(position).photoPrice;
                int rating = review.getPhotoList().get(position).photoRating;
                if(price!=0) {
                    priceView.setText("$" + price);
                    priceView.setVisibility(View.VISIBLE);
                }else {
                    priceView.setText("");
                }
                if(dishName!=null && dishName.length()>0) {
                    dishNameView.setVisibility(View.VISIBLE);
                    dishNameView.setText(dishName);
                } else {
                    dishNameView.setVisibility(View.GONE);
                }
                if(description!=null && description.length()>0) {
                    descriptionText.setVisibility(View.VISIBLE);
                    descriptionText.setText(description);
                    // A new description starts at the top. Clearing the queue first keeps only one
                    // scroll chain alive, and that chain restarts 1.5 seconds later.
                    descriptionText.scrollTo(0,0);
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(scrollJob, 1500);
                } else {
                    descriptionText.setVisibility(View.GONE);
                }
                if(rating!=0){
                    ratingBar.setRating(rating);
                    ratingBar.setVisibility(View.VISIBLE);
                }else {
                    ratingBar.setVisibility(View.GONE);
                }
                // The title shows the review name with a one-based counter. For example, position
                // 1 of 5 photos gives Name (2/5), or just (2/5) when the name is null.
                showTitle(true,review.getName()!=null?review.getName()+" ("+(position+1)+"/"+review.getPhotoList().size()+")":"("+(position+1)+"/"+review.getPhotoList().size()+")");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        adapter = new ReviewDetailPhotoPagerAdapter(getActivity(),review);
        photoViewPager.setAdapter(adapter);
        // The fields for the starting photo are filled directly in the block below, rather than
        // relying on onPageSelected from this call.
        photoViewPager.setCurrentItem(initialPosition);
        // initialPosition must be a valid index into the photo list. An empty list skips the
        // per-photo fields and the title counter entirely.
        if (review.getPhotoList().size() > 0) {
            String dishName = review.getPhotoList().get(initialPosition).photoName;
            String description = review.getPhotoList().get(initialPosition).photoDescription;
            int price = review.getPhotoList().get(initialPosition).photoPrice;
            int rating = review.getPhotoList().get(initialPosition).photoRating;

            if(price!=0) {
                priceView.setText("$" + review.getPhotoList().get(initialPosition).photoPrice);
                priceView.setVisibility(View.VISIBLE);
            } else {
                priceView.setVisibility(View.GONE);
            }
            if(dishName!=null && dishName.length()>0) {
                dishNameView.setVisibility(View.VISIBLE);
                dishNameView.setText(dishName);
            } else {
                dishNameView.setVisibility(View.GONE);
            }
            if(description!=null && description.length()>0) {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(description);
                dishNameView.scrollTo(0,0);
                // setCurrentItem above may already have posted it through onPageSelected.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(scrollJob,1500);

            } else {
                descriptionText.setVisibility(View.GONE);
            }
            if(rating!=0){
                ratingBar.setRating(rating);
                ratingBar.setVisibility(View.VISIBLE);
            }else {
                ratingBar.setVisibility(View.GONE);
            }
            showTitle(true,review.getName()!=null?review.getName()+" ("+(initialPosition+1)+"/"+review.getPhotoList().size()+")":"("+(initialPosition+1)+"/"+review.getPhotoList().size()+")");
        }
        // Lets the user drag the description to scroll it by hand, alongside the timed
        // auto-scroll.
        descriptionText.setMovementMethod(new ScrollingMovementMethod());
        String imageUrl = null;
        // Uses the review's own picture URL when ImageUtility accepts it. Otherwise it builds the
        // API root plus PROFILE_PIC_PATH plus the user id plus /2.jpg.
        if (ImageUtility.isImageUrl(review.getUserPicUrl())) {
            imageUrl = review.getUserPicUrl();
        } else {
            imageUrl = ApiCenter.getInstance().getRootURL() + ApiCenter.PROFILE_PIC_PATH + review.getUserId() + "/2.jpg";
        }

        // The policies make Picasso skip its memory and disk caches, so the avatar is fetched
        // again on each load. The image is cut to a circle, and the avatar placeholder shows on
        // error.
        Picasso.with(getActivity())
                .load(imageUrl)
                .networkPolicy(NetworkPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .transform(new CircleTransformation())
                .error(R.drawable.bg_placeholder_avatar)
                .into(userPic);

        // Comments get a null name, which TextView shows as empty. A review whose user name is
        // missing or empty shows the signed-in user's name from LocalDataCenter instead.
        String tempName = null;
        if (!review.isComment()) {
            tempName = review.getUserName();
            if (tempName == null || tempName.equals("")) {
                tempName = LocalDataCenter.getInstance(getActivity()).getMe().getName();
            }
        }
        userName.setText(tempName);
        timeView.setText(StringHelper.getTimeBeforeCurrentTime(getActivity(), review.getCreatedAt()));
        // City is preferred, and state is used only when city is null. Both parts go to
        // StringHelper.implode with a middle dot as the separator.
        String stateName = restaurant.getCity(getActivity());
        if(stateName==null){
            stateName = restaurant.getState(getActivity());
        }
        String restaurantName = restaurant.getName(getActivity());
        infoText.setText(StringHelper.implode(" · " ,stateName,restaurantName));

        // OnScrollChangeListener exists only from API 23 on. The auto-scroll moves 1 px per step,
        // so only jumps of more than 2 px clear the queue and stop it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            descriptionText.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if(Math.abs(scrollY-oldScrollY)>2){
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            });
        }
        descriptionText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch stops the auto-scroll. Returning false leaves the event to the
                // movement method, so manual scrolling still works.
                handler.removeCallbacksAndMessages(null);
                return false;
            }
        });

    }

    /**
     * Sends the access token and review id to apiViewReview. The OkHttp callback runs off the main
     * thread and only logs, reading the response body into a string first. A JSONException thrown
     * by the call is printed, and the screen carries on.
     */
    private void callViewReview() {
        try {
            ApiCenter.getInstance()
                    .apiViewReview(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(), review.getReviewId(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Debug.log("apiViewReview onFailure jsonObj");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String jsonData = response.body().string();
                            Debug.log("apiViewReview onResponse jsonObj " + jsonData);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears any pending scroll step, so scrollJob stops touching the description once the
        // fragment leaves its activity.
        handler.removeCallbacksAndMessages(null);
    }
}
