/*
 * Handles a click on any review's like button using three tags set when the row was bound: a
 * Boolean liked flag, the count TextView and the CardReview. It flips the button's look and flag,
 * queues a like or unlike request, updates the signed-in user's stored liked reviews and moves the
 * shown count by one. None of this waits for the server.
 */
package com.ralrivio.food.fragment.restaurant;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.view.animation.BounceAnimation;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Toggles a review's like in a single click. The button, the count and the locally stored liked
 * reviews change immediately. The request's callbacks only release the answer and leave them
 * unchanged, whatever the server answers.
 */
public class RestaurantReviewsLikeListener implements View.OnClickListener {

    private Context mContext;

    public RestaurantReviewsLikeListener(Context context) {
        mContext = context;
    }

    @Override
    public void onClick(View v) {
        CardReview cardReview = (CardReview) v.getTag();
        TextView likeNumberView = (TextView) v.getTag(R.id.card_detail_feed_like_number);
        Button likeButton = (Button) v;
        // The count is parsed from the shown text, so that text must be a plain integer. For
        // example, 12 becomes 11 on unlike and 13 on like.
        int likeNumber = Integer.parseInt(likeNumberView.getText().toString());

        // The flag is unboxed, so it must already be set in the tag before any click, as
        // configLikeButton does.
        if ((boolean) v.getTag(R.id.card_detail_feed_like_button)) {
            // calls Unlike api
            // done - change like button image to unliked, text to like
            // done - update number,
            // done - update marked collection
            // done - send request to server
            setButtonUnLiked((Button) v);
            try {
                ApiCenter.getInstance().apiUnLikeReview(
                        LocalDataCenter.getInstance(mContext).getMe().getAccessToken(),
                        cardReview.getReviewId(), new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Closing the response releases its resources. The body is never
                                // read.
                                response.close();
                            }
                        }
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The stored liked reviews and the count change right after the request is queued, not
            // after it answers.
            LocalDataCenter.getInstance(mContext).getMe().removeLikingReview(cardReview);
            likeNumber--;
        } else {
            setButtonLiked((Button) v);

            try {
                ApiCenter.getInstance().apiLikeReview(
                        LocalDataCenter.getInstance(mContext).getMe().getAccessToken(),
                        cardReview.getReviewId(), new Callback() {

                            @Override
                            public void onFailure(Call call, final IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                response.close();
                            }


                        }
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LocalDataCenter.getInstance(mContext).getMe().addLikingReview(cardReview);
            likeNumber++;
        }
        likeNumberView.setText(String.valueOf(likeNumber));
    }

    /**
     * Storing true makes the next click take the unlike branch. Only liking plays the bounce
     * animation.
     */
    private void setButtonLiked(Button likeButton) {
        likeButton.setTag(R.id.card_detail_feed_like_button, true);
        likeButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_nav_like_filled_orange), null, null, null);
        likeButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
        likeButton.setText(R.string.liked);
        BounceAnimation.animate(likeButton);
    }

    /**
     * Storing false makes the next click take the like branch again.
     */
    private void setButtonUnLiked(Button likeButton) {
        likeButton.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_heart_empty_gray), null, null, null);
        likeButton.setTextColor(mContext.getResources().getColor(R.color.color_999));
        likeButton.setText(R.string.like);
        likeButton.setTag(R.id.card_detail_feed_like_button, false);
    }
}
