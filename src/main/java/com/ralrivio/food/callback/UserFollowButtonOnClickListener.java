/*
 * Click listener built around a single User kept in displayUser; a click calls no further code.
 */
package com.ralrivio.food.callback;

import android.view.View;

import com.ralrivio.food.model.User;

public class UserFollowButtonOnClickListener implements View.OnClickListener {
  private User displayUser;

  public UserFollowButtonOnClickListener(User user) {
    displayUser = user;
  }

  @Override
  public void onClick(View v) {
  }
}
