package com.ralrivio.food.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A review (or comment) a user wrote on a card. Two reviews are equal when their review ids are,
 * which the lists rely on to drop duplicates and to find an item again.
 */
public class CardReview implements Serializable {
    private long reviewId;
    // Time
    private String createdAt;
    private String updatedAt;
    // Author
    private long userId;
    private String userName;
    private String userPicUrl;
    // Card and restaurant
    private long cardId;
    private String restaurantNameEN;
    private String restaurantNameTC;
    private String restaurantNameSC;
    /**
     * Set only when the review was parsed inside its card.
     */
    private Card card;
    // Content
    private String name;
    private String description;
    private boolean isComment;
    /**
     * 1 good, -1 bad, anything else none.
     */
    private int emotion;
    /**
     * Never null; photos keep the order they were added in.
     */
    private ArrayList<CardReviewPhoto> photoList = new ArrayList<>();
    // Count
    private int likeCount;
    private int viewCount;

    public CardReview() {
    }

    public long getReviewId() {
        return reviewId;
    }

    public void setReviewId(long reviewId) {
        this.reviewId = reviewId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPicUrl() {
        return userPicUrl;
    }

    public void setUserPicUrl(String userPicUrl) {
        this.userPicUrl = userPicUrl;
    }

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public void setRestaurantNameEN(String restaurantNameEN) {
        this.restaurantNameEN = restaurantNameEN;
    }

    public void setRestaurantNameTC(String restaurantNameTC) {
        this.restaurantNameTC = restaurantNameTC;
    }

    public void setRestaurantNameSC(String restaurantNameSC) {
        this.restaurantNameSC = restaurantNameSC;
    }

    /**
     * Same language rule as Card.getName: "tc" and "sc" pick those names, any other code English.
     */
    public String getRestaurantName(String languageCode) {
        if (languageCode.equals("tc")) {
            return restaurantNameTC;
        } else if (languageCode.equals("sc")) {
            return restaurantNameSC;
        } else {
            return restaurantNameEN;
        }
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isComment() {
        return isComment;
    }

    public void setIsComment(boolean isComment) {
        this.isComment = isComment;
    }

    public int getEmotion() {
        return emotion;
    }

    public void setEmotion(int emotion) {
        this.emotion = emotion;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<CardReviewPhoto> getPhotoList() {
        return photoList;
    }

    public void addPhoto(CardReviewPhoto photo) {
        photoList.add(photo);
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return reviewId == ((CardReview) o).reviewId;
    }

    @Override
    public int hashCode() {
        return (int) (reviewId ^ (reviewId >>> 32));
    }
}
