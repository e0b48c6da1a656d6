/*
 * Callback interface through which fragments report events to the object that hosts them. The
 * events cover choosing a location, theme, dish, photos or discovery combination; the start and
 * end of loading, with a blocking flag; creating, editing or deleting a review; editing or
 * deleting a deck; a search press; a Facebook token refresh; and a language change.
 */
package com.ralrivio.food.callback;

import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.DiscoveryCombination;
import com.ralrivio.food.model.Food;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.model.Theme;

import java.util.ArrayList;

public interface OnFragmentInteractionListener {
  void onFragmentLocationSelect(Location location);

  void onFragmentThemeSelect(Theme theme);

  void onFragmentDishSelect(Food food);

  void onFragmentPhotoItemsSelect(ArrayList<CardReviewPhoto> selectedPhotos);

  void onFragmentFinishLoading(boolean isBlocking);

  void onFragmentStartLoading(boolean isBlocking);

  void onFragmentPhotoItemRemove(int position);

  void onFragmentReviewCreated(CardReview cardReview);

  void onFragmentReviewEdited(CardReview cardReview);

  void onFragmentReviewDeleted(CardReview cardReview);

  void onFragmentSearchPress();

  void onFacebookTokenRefresh();

  void onFragmentChangeLanguage();

  void onFragmentDeckEdit(Deck deck);

  void onFragmentDeckDeleted(Deck deck);

  void onCombinationSelect(DiscoveryCombination discoveryCombination);
}
