/*
 * Handles clicks on follow buttons in a deck list, switching a deck between followed and not
 * followed for the signed-in user. Each click reads the deck and its current state from the
 * button's tags. Unfollowing first asks through a yes/no dialog, while following happens at once.
 * In both cases the button is restyled first, the request is sent with the stored access token,
 * and the deck is then added to or removed from the local user's following decks.
 * setButtonFollowed and setButtonUnfollowed also rewrite the state tag, so the next click takes
 * the other branch.
 */
package com.ralrivio.food.callback;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.ralrivio.food.R;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class DeckListFollowButtonsOnClickListener implements View.OnClickListener {
  /**
   * Used for the confirmation dialog, for strings and resources, and to reach the local data
   * store.
   */
  private Activity mContext;

  public DeckListFollowButtonsOnClickListener(Activity context) {
    mContext = context;
  }

  @Override
  public void onClick(final View v) {
    // The button's plain tag must hold the Deck, and the tag under
    // item_facebook_foodies_user_follow_button must hold a Boolean; a missing state tag fails when
    // it is unboxed.
    final Deck deck = (Deck) v.getTag();
    final boolean isAlreadyFollowing = (Boolean) v.getTag(R.id.item_facebook_foodies_user_follow_button);
    if (isAlreadyFollowing) {//取消follow
      DialogHelper.showYesNoDialog(mContext, mContext.getString(R.string.unfollow), mContext.getString(R.string.unfollow_ask),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The button is restyled before the request goes out, so the row shows the
                  // change without waiting for the server.
                  setButtonUnfollowed((Button) v);
                  try {
                    ApiCenter.getInstance().apiUnfollowDeck(
                            LocalDataCenter.getInstance(mContext).getMe().getAccessToken(),
                            deck.getDeckId(),
                            new Callback() {
                              @Override
                              public void onFailure(Call call, IOException e) {

                              }

                              @Override
                              public void onResponse(Call call, Response response) throws IOException {
                                // The reply is only closed to release the connection; its content
                                // does not change the button or the local following decks.
                                response.close();
                              }
                            });
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                  LocalDataCenter.getInstance(mContext).getMe().removeFollowingDeck(deck);
                }
              });
    } else {//follow
      setButtonFollowed((Button) v);
      try {
        ApiCenter.getInstance().apiFollowDeck(
                LocalDataCenter.getInstance(mContext).getMe().getAccessToken(),
                deck.getDeckId(),
                new Callback() {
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
      LocalDataCenter.getInstance(mContext).getMe().addFollowingDeck(deck);
    }
  }

  /**
   * Sets the state tag to true so that the next click on this button asks to unfollow instead of
   * following again.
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
