package com.ralrivio.food.model;

import com.ralrivio.food.util.JsonModelTransformer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One news feed item: what a user did. The type says which objects it carries: 0 added a card
 * (card and deck), 1 wrote a review (review), 2 followed a user (followed_user), 3 followed a deck
 * (followed_deck). Objects of the other types stay null.
 */
public class Feed {
    private long feedId;
    private int typeId;
    // Actor
    private long userId;
    private String userName;
    /**
     * A full picture URL or a server picture path.
     */
    private String userPic;
    // Time, also the paging cursor together with feedId
    private String createdAt;
    private String updatedAt;
    // Type 0
    private Card cardAdded;
    private Deck deckCardAddedTo;
    // Type 1
    private CardReview reviewWritten;
    // Type 2
    private User userFollowed;
    // Type 3
    private Deck deckFollowed;

    /**
     * Keys: id, type_id, user_id, user_name, profile_pic, created_at, updated_at, and the objects
     * card, deck, review, followed_user, followed_deck, each parsed when present.
     */
    public Feed(JSONObject feedObj) throws JSONException {
        feedId = feedObj.optLong("id");
        typeId = feedObj.optInt("type_id");
        userId = feedObj.optLong("user_id");
        userName = feedObj.optString("user_name");
        userPic = feedObj.optString("profile_pic");
        createdAt = feedObj.optString("created_at");
        updatedAt = feedObj.optString("updated_at");

        JSONObject cardObj = feedObj.optJSONObject("card");
        if (cardObj != null) {
            cardAdded = JsonModelTransformer.getCardFromJson(cardObj);
        }
        JSONObject deckObj = feedObj.optJSONObject("deck");
        if (deckObj != null) {
            deckCardAddedTo = JsonModelTransformer.getDeckFromJson(deckObj);
        }
        JSONObject reviewObj = feedObj.optJSONObject("review");
        if (reviewObj != null) {
            reviewWritten = JsonModelTransformer.getReviewFromJson(reviewObj);
        }
        JSONObject userObj = feedObj.optJSONObject("followed_user");
        if (userObj != null) {
            userFollowed = JsonModelTransformer.getUserFromJson(userObj);
        }
        JSONObject followedDeckObj = feedObj.optJSONObject("followed_deck");
        if (followedDeckObj != null) {
            deckFollowed = JsonModelTransformer.getDeckFromJson(followedDeckObj);
        }
    }

    public long getFeedId() {
        return feedId;
    }

    public int getTypeId() {
        return typeId;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPic() {
        return userPic;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Card getCardAdded() {
        return cardAdded;
    }

    public Deck getDeckCardAddedTo() {
        return deckCardAddedTo;
    }

    public CardReview getReviewWritten() {
        return reviewWritten;
    }

    public User getUserFollowed() {
        return userFollowed;
    }

    public Deck getDeckFollowed() {
        return deckFollowed;
    }
}
