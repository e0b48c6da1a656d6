/*
 * Handles clicks on follow buttons in user lists, following or unfollowing a user for the
 * signed-in account and rolling the change back when the server does not confirm it. The button
 * carries the user and its follow state as tags, and unfollowing goes through a yes/no dialog.
 * Each path restyles the button, sends the request and updates the local following list. The
 * OkHttp callbacks pass the outcome to undoUnlessDone, which runs any undo on the UI thread. The
 * restyle methods keep the state tag in step, so the next click takes the other branch.
 */
package com.ralrivio.food.callback;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.ralrivio.food.R;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListFollowButtonsOnClickListener implements View.OnClickListener {
  private Activity mContext;

  public UserListFollowButtonsOnClickListener(Activity context) {
    mContext = context;
  }

  @Override
  public void onClick(final View v) {
    // The plain tag must hold the User, and the follow tag must hold a Boolean; unboxing a missing
    // flag fails.
    final User user = (User) v.getTag();
    final boolean isAlreadyFollowing = (Boolean) v.getTag(R.id.item_facebook_foodies_user_follow_button);
    if (isAlreadyFollowing) {//取消follow
      DialogHelper.showYesNoDialog(mContext, mContext.getString(R.string.unfollow), mContext.getString(R.string.unfollow_ask),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The button and the local following list are updated before any server reply;
                  // the callbacks put them back if the unfollow fails.
                  setButtonUnfollowed((Button) v);
                  try {
                    ApiCenter.getInstance().apiUnfollowUser(
                            LocalDataCenter.getInstance(mContext).getMe().getAccessToken(),
                            user.getUserId(),
                            new Callback() {
                              @Override
                              public void onFailure(Call call, IOException e) {
                                // followed is true here because the state to restore after a
                                // failed unfollow is following.
                                undoUnlessDone((Button) v, user, true, null);
                              }

                              @Override
                              public void onResponse(Call call, Response response) throws IOException {
                                undoUnlessDone((Button) v, user, true, response);
                              }
                            });
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                  // This runs on the UI thread before any undo can, because undoUnlessDone posts
                  // its changes there; so a failed unfollow re-adds the user after this removal.
                  LocalDataCenter.getInstance(mContext).getMe().removeFollowing(user);
                }
              });
    } else {//follow
      setButtonFollowed((Button) v);
      try {
        ApiCenter.getInstance().apiFollowUser(
                LocalDataCenter.getInstance(mContext).getMe().getAccessToken(),
                user.getUserId(),
                new Callback() {
                  @Override
                  public void onFailure(Call call, IOException e) {
                    // Passing false means a failed follow is undone by removing the user again and
                    // showing the follow button.
                    undoUnlessDone((Button) v, user, false, null);
                  }

                  @Override
                  public void onResponse(Call call, Response response) throws IOException {
                    undoUnlessDone((Button) v, user, false, response);
                  }
                });
      } catch (JSONException e) {
        e.printStackTrace();
      }
      LocalDataCenter.getInstance(mContext).getMe().addFollowing(user);
    }
  }

  /**
   * Called on OkHttp's thread with the reply to a follow or unfollow, or with null when the request
   * failed. Unless the server made the change, the local following list and the button, while it
   * still shows this user, go back to followed (or not) and the error is shown.
   */
  private void undoUnlessDone(final Button button, final User user, final boolean followed, final Response response) {
    // Starts as an empty object, so a null response or an unreadable body gives
    // optBoolean("success") false and counts as a failure. For example, {"success":true} returns
    // early, while {"success":false,"error":{...}} rolls back and passes the error object on.
    JSONObject reply = new JSONObject();
    try {
      if (response != null)
        reply = new JSONObject(response.body().string());
    } catch (IOException | JSONException e) {
      e.printStackTrace();
    }
    if (reply.optBoolean("success"))
      return;
    // Taken here so the Runnable needs only the parsed object; it is null when the reply has no
    // error object.
    final JSONObject errorObj = reply.optJSONObject("error");
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (followed)
          LocalDataCenter.getInstance(mContext).getMe().addFollowing(user);
        else
          LocalDataCenter.getInstance(mContext).getMe().removeFollowing(user);
        // This is an identity check on the plain tag. If the row's button was rebound to another
        // user in the meantime, only the local list is restored and the button is left alone.
        if (button.getTag() == user && followed)
          setButtonFollowed(button);
        else if (button.getTag() == user)
          setButtonUnfollowed(button);
        // A null response means the request itself failed, so a generic network error is shown
        // instead of the server's error.
        if (response == null)
          DialogHelper.showErrorDialog(mContext, mContext.getString(R.string.error), mContext.getString(R.string.network_error));
        else
          ApiErrorHandler.checkApiError(mContext, errorObj);
      }
    });
  }

  /**
   * Sets the state tag to true so that the next click on this button asks to unfollow.
   */
  private void setButtonFollowed(Button button) {
    button.setTag(R.id.item_facebook_foodies_user_follow_button, true);
    button.setBackground(mContext.getResources().getDrawable(R.drawable.background_gray_stroke_frame));
    button.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icon_following_gray), null, null, null);
    button.setTextColor(mContext.getResources().getColor(R.color.color_ddd));
    button.setText(mContext.getString(R.string.following));
  }

  private void setButtonUnfollowed(Button button) {
    button.setBackground(mContext.getResources().getDrawable(R.drawable.selector_orange_small_button));
    button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    button.setTextColor(Color.WHITE);
    button.setText(mContext.getString(R.string.follow));
    button.setTag(R.id.item_facebook_foodies_user_follow_button, false);
  }
}
