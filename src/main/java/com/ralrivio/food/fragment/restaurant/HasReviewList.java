package com.ralrivio.food.fragment.restaurant;

import com.ralrivio.food.model.CardReview;

/**
 * A screen with a review list, told by the review editor what it created, changed or deleted.
 */
public interface HasReviewList {
    void onReviewAdded(CardReview review);

    void onReviewChanged(CardReview review);

    void onReviewRemoved(CardReview review);
}
