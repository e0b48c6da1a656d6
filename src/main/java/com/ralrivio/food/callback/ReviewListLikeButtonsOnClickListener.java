/*
 * Handles clicks on like buttons in review lists, toggling a like for the signed-in user. A click
 * reads the review, an optional like-count TextView and the liked flag from the button's tags. It
 * then restyles the button, sends a like or unlike request with the stored access token, records
 * the change in the local user data and moves the shown count by one. Liking also plays a scale
 * bounce on the button. Both restyle methods rewrite the liked tag, which decides the branch of
 * the next click.
 */
package com.ralrivio.food.callback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.LocalDataCenter;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class ReviewListLikeButtonsOnClickListener implements View.OnClickListener {
  private Context mContext;

  public ReviewListLikeButtonsOnClickListener(Context context) {
    mContext = context;
  }

  @Override
  public void onClick(final View v) {
    final CardReview cardReview = (CardReview) v.getTag();
    // May be null when the row shows no count; the count update is then skipped.
    final TextView likeNumber = (TextView) v.getTag(R.id.card_detail_feed_like_number);
    // Unboxing means the liked tag must be set before the first click, or the cast fails with a
    // null.
    final boolean isLiked = (boolean) v.getTag(R.id.card_detail_feed_like_button);
    if (isLiked) {//取消like
      setButtonUnLiked((Button) v);
      try {
        ApiCenter.getInstance().apiUnLikeReview(LocalDataCenter.getInstance(mContext).getMe().getAccessToken(), cardReview.getReviewId(), new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {

          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            // Only closes the reply; the result has no effect on the button, the local data or the
            // count.
            response.close();
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
      }
      LocalDataCenter.getInstance(mContext).getMe().removeLikingReview(cardReview);
      if (likeNumber != null) {
        // The count text must be a plain integer for parseInt; for example "12" becomes "11" here.
        int i = Integer.parseInt(likeNumber.getText().toString());
        i = i - 1;
        likeNumber.setText("" + i);
      }
    } else {//like
      setButtonLiked((Button) v);
      try {
        ApiCenter.getInstance().apiLikeReview(LocalDataCenter.getInstance(mContext).getMe().getAccessToken(), cardReview.getReviewId(), new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {

          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            response.close();
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
      }
      LocalDataCenter.getInstance(mContext).getMe().addLikingReview(cardReview);
      if (likeNumber != null) {
        int i = Integer.parseInt(likeNumber.getText().toString());
        // For example "12" becomes "13"; with no count view, only the button and the local data
        // change.
        i = i + 1;
        likeNumber.setText("" + i);
      }
    }
  }

  private void setButtonLiked(Button button) {
    button.setTag(R.id.card_detail_feed_like_button, true);
    button.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_nav_like_filled_orange), null, null, null);
    button.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
    button.setText(mContext.getString(R.string.liked));

    // Each axis scales from 1 to 1.3 and back, 150 ms per leg and 300 ms in all, even while an
    // earlier bounce is still running. The listener below then adds smaller bounces.
    ObjectAnimator growX = ObjectAnimator.ofFloat(button, "scaleX", 1f, 1.3f);
    ObjectAnimator growY = ObjectAnimator.ofFloat(button, "scaleY", 1f, 1.3f);
    growX.setRepeatCount(1);
    growY.setRepeatCount(1);
    growX.setRepeatMode(ObjectAnimator.REVERSE);
    growY.setRepeatMode(ObjectAnimator.REVERSE);
    growX.setDuration(150);
    growY.setDuration(150);

    // One adapter serves both animators, so it keeps a separate step for each axis and tells them
    // apart by property name. After the 1.3 bounce ends, it restarts the same animator up to 1.12
    // at 100 ms per leg (200 ms with the reverse), then up to 1.05 at 70 ms per leg (140 ms). Once
    // a value is 1.05, neither branch matches and that axis stops. The float equality checks hold
    // because each value is assigned from the same literals it is compared with.
    AnimatorListenerAdapter springAdapter = new AnimatorListenerAdapter() {
      private float valueX = 1.3f;
      private float valueY = 1.3f;

      @Override
      public void onAnimationEnd(Animator animation) {
        ObjectAnimator animator = (ObjectAnimator) animation;
        if (animator.getPropertyName().equals("scaleX")) {
          if (valueX == 1.3f) {
            valueX = 1.12f;
            animation.setDuration(100);
            animator.setFloatValues(1f, valueX);
            // Restarting keeps the repeat count and reverse mode set above, so each smaller bounce
            // still returns to scale 1.
            animator.start();
          } else if (valueX == 1.12f) {
            valueX = 1.05f;
            animation.setDuration(70);
            animator.setFloatValues(1f, valueX);
            animator.start();
          }
        } else {
          if (valueY == 1.3f) {
            valueY = 1.12f;
            animation.setDuration(100);
            animator.setFloatValues(1f, valueY);
            animator.start();
          } else if (valueY == 1.12f) {
            valueY = 1.05f;
            animation.setDuration(70);
            animator.setFloatValues(1f, valueY);
            animator.start();
          }
        }
      }
    };
    growX.addListener(springAdapter);
    growY.addListener(springAdapter);

    AnimatorSet animSet = new AnimatorSet();
    animSet.play(growX).with(growY);
    animSet.start();
  }

  /**
   * The liked tag is set to false last, after the look has changed; unliking plays no animation.
   */
  private void setButtonUnLiked(Button button) {
    button.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_heart_empty_gray), null, null, null);
    button.setTextColor(mContext.getResources().getColor(R.color.color_999));
    button.setText(mContext.getString(R.string.like));
    button.setTag(R.id.card_detail_feed_like_button, false);
  }
}
