/*
 * Holds a user's deck: ids, owner display data, counters, flags, timestamps, followers, and two
 * views of its contents, a list of Restaurant objects and a deprecated list of Card objects. The
 * constructor stores the restaurant list it is given as is and builds the card list from JSON with
 * initCards. Each card built there gets a back-reference to this deck, and the first card with a
 * photo fills in the deck photo if none was passed. The card list is then sorted with
 * CardOrderComparator in reverse. Both content lists are transient, so after deserialization they
 * are null. Any method that adds to or reads them will then throw NullPointerException until a
 * setter restores them.
 */
package com.ralrivio.food.model;

import com.ralrivio.food.model.comparator.CardOrderComparator;
import com.ralrivio.food.model.factory.RestaurantFactory;
import com.ralrivio.food.util.JsonModelTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deck implements Serializable {

    private int deckId;
    private int userId;
    private String userName;
    private String name;
    private String userPic;
    private int viewCount;
    private int themeId;
    private int locationId;
    private int foodId;
    private int deckOrder;
    private String photoUrl;
    private int isBanned;
    private int isPrivate;
    private String createdAt;
    private String updatedAt;
    private String deletedAt;
    /**
     * Set separately through setCardCount and not kept in step with the size of cards.
     */
    private int cardCount;
    private int followerCount;
    private String deckDescription;
    /**
     * Null until setFollowers is called; the constructor never fills it.
     */
    private ArrayList<User> followers;
    /**
     * The deck keeps the very list passed to the constructor or to setRestaurants, so changes made
     * through addRestaurant are visible to whoever else holds that list.
     */
    private transient List<Restaurant> restaurants;
    // <deprecated>
    @Deprecated
    private transient ArrayList<Card> cards;

    public Deck(int deckId, int userId, String name, int viewCount, int themeId, int locationId,
                int foodId, int deckOrder, String photoUrl, int isBanned, int isPrivate,
                String createdAt, String updatedAt, String deletedAt, JSONArray cardsArray,
                List<Restaurant> restaurants) {
        this.deckId = deckId;
        this.userId = userId;
        this.name = name;
        this.viewCount = viewCount;
        this.themeId = themeId;
        this.locationId = locationId;
        this.foodId = foodId;
        this.deckOrder = deckOrder;
        // This is assigned before initCards runs, so a photo URL passed in here takes priority
        // over any card photo.
        this.photoUrl = photoUrl;
        this.isBanned = isBanned;
        this.isPrivate = isPrivate;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
        this.restaurants = restaurants;

        // Must run after photoUrl is assigned, because initCards fills in the photo only while
        // photoUrl is still null.
        initCards(cardsArray);
    }

    public ArrayList<User> getFollowers() {
        return followers;
    }

    public void setFollowers(ArrayList<User> followers) {
        this.followers = followers;
    }

    @Deprecated
    public void initCards(JSONArray jsonArray) {
        // Each call replaces the whole card list; earlier cards are dropped. A null array leaves
        // an empty list, and no sort is done.
        cards = new ArrayList<Card>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    // Any JSONException in this block skips only the current element. Cards that
                    // failed are neither added nor linked to this deck.
                    Card card = JsonModelTransformer.getFeedCardWithReviewsFromJson(jsonObj);
                    card.setDeck(this);
                    cards.add(card);
                    // The photo is chosen in JSON order, before sorting. Example: the deck photo
                    // is null and the cards' photos are null, "b" and "c" in that order, so
                    // photoUrl becomes "b".
                    if (photoUrl == null && card.getCardPhotoUrl() != null) {
                        photoUrl = card.getCardPhotoUrl();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The list is sorted once, after every element has been added. reverseOrder flips the
            // comparator, so cards end up in the reverse of the order CardOrderComparator defines.
            reorderCards();
        }
    }

    private void initCardsToRestaurant(JSONArray jsonArray) {
        for (Card card : cards) {
            restaurants.add(RestaurantFactory.fromCard(card));
        }
    }

    @Deprecated
    private void reorderCards() {
        Collections.sort(cards, Collections.reverseOrder(new CardOrderComparator()));
    }

    private void reorderCards(List<Card> cards) {
        Collections.sort(cards, Collections.reverseOrder(new CardOrderComparator()));
    }

    public int getDeckId() {
        return deckId;
    }

    public void setDeckId(int deckId) {
        this.deckId = deckId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getFoodId() {
        return foodId;
    }

    public void setFoodId(int foodId) {
        this.foodId = foodId;
    }

    public int getDeckOrder() {
        return deckOrder;
    }

    public void setDeckOrder(int deckOrder) {
        this.deckOrder = deckOrder;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getIsBanned() {
        return isBanned;
    }

    public void setIsBanned(int isBanned) {
        this.isBanned = isBanned;
    }

    public int getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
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

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getDeckDescription() {
        return deckDescription;
    }

    public void setDeckDescription(String deckDescription) {
        this.deckDescription = deckDescription;
    }

    public int getCardCount() {
        return cardCount;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    @Deprecated
    public ArrayList<Card> getCards() {
        return cards;
    }

    @Deprecated
    public Card getCardById(int cardId) {
        Card card = null;
        for (int i = 0; i < cards.size(); i++) {
            Card currentCard = cards.get(i);
            if (cardId == currentCard.getCardId()) {
                card = currentCard;
                break;
            }
        }
        return card;
    }

    @Deprecated
    public void setCards(ArrayList<Card> cards) {
        this.cards = cards;
    }

    @Deprecated
    public void addCard(Card card) {
        if (card != null) {
            cards.add(0, card);
            if (photoUrl == null && card.getCardPhotoUrl() != null
                    ) {
                photoUrl = card.getCardPhotoUrl();
            }
        }
    }

    @Deprecated
    public void deleteCard(Card card) {
        if (card != null) {
            Iterator<Card> iterator = cards.iterator();
            while (iterator.hasNext()) {
                Card currentCard = iterator.next();
                if (currentCard.getCardId() == card.getCardId()) {
                    cards.remove(currentCard);
                    break;
                }
            }
        }
    }

    /**
     * Returns the deck's own list, not a copy.
     */
    public List<Restaurant> getRestaurants() {
        return restaurants;
    }

    public void setRestaurants(List<Restaurant> restaurants) {
        this.restaurants = restaurants;
    }

    /**
     * The restaurant list must not be null; it is never created here, and it becomes null after
     * deserialization.
     */
    public void addRestaurant(Restaurant restaurant) {
        restaurants.add(restaurant);
    }
}
