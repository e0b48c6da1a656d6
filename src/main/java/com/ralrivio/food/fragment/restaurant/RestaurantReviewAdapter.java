/*
 * Binds a restaurant's reviews and comments to RecyclerView rows. Each row shows the author's
 * avatar and name, an emotion label with relative time, a title, the text and a photo pager, plus
 * like and view counts and like, share and owner-only more buttons. Rows are read from one list:
 * setItems replaces it, and addItem, updateItem and deleteItem change it in place with matching
 * notify calls. Like buttons carry their state in view tags and share one
 * RestaurantReviewsLikeListener. The more button opens an edit/delete menu, and deleting asks for
 * confirmation, calls the server and reports success to the fragment listener.
 */
package com.ralrivio.food.fragment.restaurant;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.WriteReviewFragment;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SharingHelper;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.view.CircleTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantReviewAdapter
        extends RecyclerView.Adapter<RestaurantReviewAdapter.ViewHolder>
        implements View.OnClickListener {

    /**
     * Used as the inflater context, for resources, for the Picasso loader and, in the delete
     * callbacks, to run work on the UI thread.
     */
    private final Activity mContext;
    private OnFragmentInteractionListener mListener;

    /**
     * Backs every row. The list passed in is kept as given, not copied, so addItem, updateItem and
     * deleteItem change the caller's list too.
     */
    private List<CardReview> mReviewList;
    /**
     * The signed-in user's liked reviews, read once in the constructor. configLikeButton scans it
     * on each bind to choose the liked or unliked look.
     */
    private ArrayList<CardReview> mLikingList;

    /**
     * One instance serves the like button of every row, since each button carries its own review
     * and count view in tags.
     */
    private RestaurantReviewsLikeListener likeListener;
    private Restaurant restaurant;

    public RestaurantReviewAdapter(Activity context,
                                   Restaurant restaurant,
                                   List<CardReview> reviewList,
                                   OnFragmentInteractionListener listener) {
        mContext = context;
        mListener = listener;
        likeListener = new RestaurantReviewsLikeListener(mContext);
        this.restaurant = restaurant;

        mReviewList = reviewList;

        LocalDataCenter localDataCenter = LocalDataCenter.getInstance(mContext);
        mLikingList = localDataCenter.getMe().getLikingReviews();
    }


    /**
     * Starts with an empty row list, to be filled later through setItems or addItem.
     */
    public RestaurantReviewAdapter(Activity context,
                                   Restaurant restaurant,
                                   OnFragmentInteractionListener listener) {
        this(context, restaurant, new ArrayList<CardReview>(), listener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        return new ViewHolder(inflater.inflate(R.layout.item_restaurant_review, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Debug.log(position + "");
        // The position comes from RecyclerView and must be below getItemCount, so the list may
        // only change together with a matching notify call.
        final CardReview cardReview = mReviewList.get(position);

        final int viewCount = cardReview.getViewCount();

        String title = cardReview.getName();
        String message = cardReview.getDescription();
        String userPicUrl;
        // With no picture path on the review, a default profile path is built from the user id, so
        // user 42 gives root + uploads/image/profile/basic/42/2.jpg. Otherwise /2.jpg is appended
        // to the review's own path.
        if (StringHelper.isNullOrEmpty(cardReview.getUserPicUrl())) {
            userPicUrl = ApiCenter.getInstance().getRootURL() +
                    "uploads/image/profile/basic/" + cardReview.getUserId() + "/2.jpg";
        } else {
            userPicUrl = ApiCenter.getInstance().getRootURL() + cardReview.getUserPicUrl() + "/2.jpg";
        }
        String time = cardReview.getCreatedAt();

        // NO_CACHE skips Picasso's memory-cache lookup, so each bind loads the avatar again
        // instead of reusing a cached bitmap. The avatar placeholder shows while loading and on
        // failure.
        Picasso.with(mContext).load(userPicUrl)
                .transform(new CircleTransformation())
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .placeholder(R.drawable.bg_placeholder_avatar)
                .error(R.drawable.bg_placeholder_avatar)
                .into(holder.userPic);

        holder.feedMessage.setText(message);

        // Comments never show a title, separator, photo pager or user name.
        if (cardReview.isComment()) {
            holder.feedTitle.setVisibility(View.GONE);
            holder.contentSeparator.setVisibility(View.GONE);
            holder.reviewPhotoViewPager.setVisibility(View.GONE);
            holder.userName.setText(null);
        } else {
            // Rows are recycled, so each branch sets visibility explicitly rather than relying on
            // the previous bind. getName must not return null here, since isEmpty is called on it
            // directly.
            if (title.isEmpty()) {
                holder.feedTitle.setVisibility(View.GONE);
                holder.contentSeparator.setVisibility(View.GONE);
            } else {
                holder.feedTitle.setVisibility(View.VISIBLE);
                holder.contentSeparator.setVisibility(View.VISIBLE);
                holder.feedTitle.setText(title);
            }

            holder.reviewPhotoViewPager.setVisibility(View.VISIBLE);
            // A null or empty photo list hides the pager. Otherwise a fresh pager adapter is
            // attached for this review on every bind.
            if (cardReview.getPhotoList() == null || cardReview.getPhotoList().size() == 0) {
                holder.reviewPhotoViewPager.setVisibility(View.GONE);
            } else {
                holder.reviewPhotoViewPager.setVisibility(View.VISIBLE);
                holder.reviewPhotoViewPager.setAdapter(new ReviewListPhotoPagerAdapter(mContext, cardReview, restaurant));
                // Side padding of 100 px, no clipping to padding and a page margin of -50 px let
                // parts of the neighbouring photos show beside the current one.
                holder.reviewPhotoViewPager.setPadding(100, 0, 100, 0);
                holder.reviewPhotoViewPager.setClipToPadding(false);
                holder.reviewPhotoViewPager.setPageMargin(-50);
            }


            String name = cardReview.getUserName();
            // With no user name on the review, the signed-in user's own name is shown instead.
            if (StringHelper.isNullOrEmpty(name)) {
                name = LocalDataCenter.getInstance(mContext).getMe().getName();
            }
            holder.userName.setText(name);

        }

        // The tag holds the holder, so onClick reads the row's position at the time of the tap:
        // rows added or removed since this bind have moved it.
        holder.moreButton.setTag(holder);
        holder.moreButton.setOnClickListener(this);
        // The more button appears only when the review's author id equals the signed-in user's id,
        // so only those rows can reach the edit and delete menu.
        if (LocalDataCenter.getInstance(mContext).getMe().getUserId() == cardReview.getUserId()) {
            holder.moreButton.setVisibility(View.VISIBLE);
        } else {
            holder.moreButton.setVisibility(View.GONE);
        }

        // like number
        holder.likeNumber.setText(String.valueOf(cardReview.getLikeCount()));

        // view number
        holder.viewNumber.setText("" + viewCount);

        // Sets the like button's look and tags from mLikingList and attaches the shared like
        // listener.
        configLikeButton(cardReview, holder.likeButton, holder.likeNumber);

        // A new listener is made on each bind and captures this row's review, so a recycled row
        // shares the review it currently shows.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharingHelper.shareReview(mContext, cardReview);
            }
        });

        // The relative time text is derived from the review's creation time string.
        setEmotionAndTimeSpannable(holder.feedEmotionAndTime, cardReview.getEmotion(), StringHelper.getTimeBeforeCurrentTime(mContext, time));
    }

    @Override
    public int getItemCount() {
        return mReviewList.size();
    }

    /**
     * A null list is replaced by an empty one, so getItemCount and binding never see null. Every
     * row is then redrawn.
     */
    public void setItems(List<CardReview> reviewList) {
        if (reviewList != null) {
            mReviewList = reviewList;
        } else {
            mReviewList = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    /**
     * The position is the one read when the more button was tapped. The chosen item is recognised
     * by comparing its text with the string resources.
     */
    private void showMoreMenu(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        final CharSequence[] items = new CharSequence[2];
        items[0] = mContext.getResources().getString(R.string.card_review_edit);
        items[1] = mContext.getResources().getString(R.string.card_review_delete);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(mContext.getResources().getString(R.string.card_review_edit))) {
                    // Edit opens the review writer in edit mode for the review now at that
                    // position.
                    CardReview cardReview = mReviewList.get(position);
                    AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                            WriteReviewFragment.newEditInstance(
                                    restaurant, cardReview));

                } else if (items[item].equals(mContext.getResources().getString(R.string.card_review_delete))) {
                    // delete
                    DialogHelper.showYesNoDialog(mContext,
                            mContext.getResources().getString(R.string.delete),
                            mContext.getResources().getString(R.string.alert_delete_review),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callDeleteReviewApi(position);
                                }
                            });
                    dialog.dismiss();
                } else if (items[item].equals(mContext.getResources().getString(R.string.card_review_report))) {
                    // report

                }
            }
        });
        builder.show();
    }

    /**
     * Looks up every child view once when a row is inflated, so binding only sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        protected ImageView userPic;
        protected TextView userName;
        protected TextView feedEmotionAndTime;
        protected TextView feedTitle;
        protected TextView feedMessage;
        protected ImageButton moreButton;
        protected ViewPager reviewPhotoViewPager;
        protected TextView likeNumber;
        protected TextView viewNumber;
        protected ImageView likeIcon;
        protected ImageView viewIcon;

        protected Button likeButton;
        protected Button shareButton;
        View contentSeparator;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            userPic = (ImageView) itemView.findViewById(R.id.card_detail_feed_user_pic);
            userName = (TextView) itemView.findViewById(R.id.card_detail_feed_user_name);
            feedEmotionAndTime = (TextView) itemView.findViewById(R.id.card_detail_feed_time);
            feedTitle = (TextView) itemView.findViewById(R.id.card_detail_feed_title);
            feedMessage = (TextView) itemView.findViewById(R.id.card_detail_feed_message);
            moreButton = (ImageButton) itemView.findViewById(R.id.card_detail_feed_more_button);
            reviewPhotoViewPager = (ViewPager) itemView.findViewById(R.id.card_detail_feed_review_photo_view_pager);
            likeNumber = (TextView) itemView.findViewById(R.id.card_detail_feed_like_number);
            viewNumber = (TextView) itemView.findViewById(R.id.card_detail_feed_view_number);
            likeIcon = (ImageView) itemView.findViewById(R.id.card_detail_feed_like_icon);
            viewIcon = (ImageView) itemView.findViewById(R.id.card_detail_feed_view_icon);
            likeButton = (Button) itemView.findViewById(R.id.card_detail_feed_like_button);
            shareButton = (Button) itemView.findViewById(R.id.card_detail_feed_share_button);
            contentSeparator = itemView.findViewById(R.id.content_separator);
        }
    }

    private void configLikeButton(CardReview cardReview, Button likeButton, TextView likeNumberView) {
        boolean liked = false;
        // A review counts as liked when any stored liked review has the same review id. A null or
        // empty list means not liked.
        if (mLikingList!=null && mLikingList.size()>0) {
            for (CardReview mLikingReview : mLikingList) {
                if (mLikingReview.getReviewId() == cardReview.getReviewId()) {
                    liked = true;
                    break;
                }
            }
        }
        if (liked) {
            likeButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources()
                    .getDrawable(R.drawable.icon_nav_like_filled_orange), null, null, null);
            // The liked flag is stored under the like button's id key.
            // RestaurantReviewsLikeListener reads it to decide whether a click likes or unlikes.
            likeButton.setTag(R.id.card_detail_feed_like_button, true);
            likeButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
            likeButton.setText(mContext.getString(R.string.liked));
        } else {
            likeButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources()
                    .getDrawable(R.drawable.ic_heart_empty_gray), null, null, null);
            likeButton.setTag(R.id.card_detail_feed_like_button, false);
            likeButton.setTextColor(mContext.getResources().getColor(R.color.color_999));
            likeButton.setText(mContext.getString(R.string.like));
        }

        // The count view goes under the count view's id key and the review into the plain tag,
        // where the like listener looks for them.
        likeButton.setTag(R.id.card_detail_feed_like_number, likeNumberView);
        likeButton.setTag(cardReview);
        likeButton.setOnClickListener(this.likeListener);
    }

    @Override
    public void onClick(View v) {
        // Only the more button uses this adapter as its listener, so the tag is always the
        // holder set in onBindViewHolder. A row being removed has no position left.
        int position = ((ViewHolder) v.getTag()).getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) showMoreMenu(position);
    }

    /**
     * Appends at the end and notifies only that index, so with 3 rows the new one is inserted at
     * index 3.
     */
    public void addItem(CardReview cardReview) {
        mReviewList.add(cardReview);
        notifyItemInserted(mReviewList.size() - 1);
    }

    /**
     * Matches on review id. If the id appears more than once the last match wins, and an id not in
     * the list changes nothing.
     */
    public void updateItem(CardReview cardReview) {
        int index = -1;
        for (int i = 0; i < mReviewList.size(); i++) {
            if (mReviewList.get(i).getReviewId() == cardReview.getReviewId()) {
                index = i;
            }
        }
        if (index >= 0) {
            mReviewList.set(index, cardReview);
            notifyItemChanged(index);
        }
    }

    /**
     * Finds the row with the list's equality test on CardReview, not by review id as updateItem
     * does. Nothing happens when the review is not present.
     */
    public void deleteItem(CardReview cardReview) {
        int index = mReviewList.indexOf(cardReview);
        if (index >= 0) {
            mReviewList.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Builds the emotion and time line. Emotion 1 adds the good label and a thumb-up icon, -1 adds
     * the bad label and a thumb-down icon, and any other value shows only the time.
     */
    private void setEmotionAndTimeSpannable(TextView feedEmotionAndTime, int emotion, String time) {
        // emotion icon
        Drawable iconDrawable = null;
        // SpannableStringBuilder.append with a span exists only from API 21. Older versions build
        // plain text first and then apply spans by offset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SpannableStringBuilder span = new SpannableStringBuilder();
            SpannableString shortSpan;
            ForegroundColorSpan color = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_999));
            switch (emotion) {
                case 1:
                    shortSpan = new SpannableString(mContext.getResources().getString(R.string.dining_exp_good));
                    shortSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, shortSpan.length(), 0);
                    span.append(shortSpan);
                    span.append(" \u00B7 ", color, 0);
                    iconDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_thumb_up_small_outline);
                    break;
                case -1:
                    shortSpan = new SpannableString(mContext.getResources().getString(R.string.dining_exp_bad));
                    shortSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, shortSpan.length(), 0);
                    span.append(shortSpan);
                    span.append(" \u00B7 ", color, 0);
                    iconDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_thumb_down_small_outline);
                    break;
                default:
                    break;
            }
            span.append(time, color, 0);
            feedEmotionAndTime.setText(span, TextView.BufferType.SPANNABLE);
        } else {
            StringBuilder span = new StringBuilder();
            // start marks where the emotion label ends. A 4-character label gives start 4, so
            // characters 0–4 are bold and the separator and time from 4 on are grey. With no
            // emotion start stays 0, so all the text is grey.
            int start = 0;
            switch (emotion) {
                case 1:
                    span.append(mContext.getResources().getString(R.string.dining_exp_good));
                    start = span.length();
                    span.append(" \u00B7 ");
                    iconDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_thumb_up_small_outline);
                    break;
                case -1:
                    span.append(mContext.getResources().getString(R.string.dining_exp_bad));
                    start = span.length();
                    span.append(" \u00B7 ");
                    iconDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_thumb_down_small_outline);
                    break;
                default:
                    break;
            }
            span.append(time);
            SpannableString sSpan = new SpannableString(span.toString());
            // bold emotion text, faded separator and time
            sSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, start, 0);
            sSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_999)), start, sSpan.length(), 0);
            feedEmotionAndTime.setText(sSpan, TextView.BufferType.SPANNABLE);
        }

        // A null icon clears any drawable that a recycled row showed before.
        feedEmotionAndTime.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

    }


    /**
     * The review is read from the list when this runs, using the position chosen in the menu. The
     * loading indicator starts before the request and is ended in both callbacks.
     */
    private void callDeleteReviewApi(final int position) {
        String accessToken = LocalDataCenter.getInstance(mContext).getMe().getAccessToken();
        final CardReview cardReview = mReviewList.get(position);
        long reviewId = cardReview.getReviewId();

        mListener.onFragmentStartLoading(true);
        try {
            ApiCenter.getInstance().apiDeleteCardReview(accessToken, reviewId, new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    if (mContext != null && mListener != null) {
                        // On failure, loading ends and a network error dialog is shown through
                        // runOnUiThread.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFragmentFinishLoading(true);
                                DialogHelper.showErrorDialog(mContext, mContext.getString(R.string.error), mContext.getString(R.string.network_error));
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (mContext != null && mListener != null) {
                        mListener.onFragmentFinishLoading(true);
                        try {
                            String jsonStr = response.body().string();
                            Debug.log("apiDeleteCardReview onResponse jsonObj " + jsonStr);
                            JSONObject jsonObj = new JSONObject(jsonStr);
                            // A missing or non-boolean success field reads as false and takes the
                            // error path.
                            final boolean isSuccess = jsonObj.optBoolean("success");

                            // Only a successful answer notifies the fragment listener. The adapter
                            // does not remove the row itself.
                            if (isSuccess) {
                                mContext.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mListener.onFragmentReviewDeleted(cardReview);
                                    }
                                });
                            } else {
                                // The error object may be absent, in which case null is passed to
                                // ApiErrorHandler, the same as for a body that cannot be parsed.
                                final JSONObject errorObj = jsonObj.optJSONObject("error");
                                ApiErrorHandler.checkApiError(mContext, errorObj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiErrorHandler.checkApiError(mContext, null);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
