/*
 * Backs a restaurant detail screen: it works out which restaurant to show from one of four
 * starting points (a restaurant, a card, a card id, or a card id plus a review to open), then
 * loads that restaurant's photos, reviews and recommendation votes from the API. It also tracks
 * which of the user's decks hold the restaurant. start has to run before the other methods,
 * because it sets the activity, the local data center and the current user that they rely on.
 * OkHttp callbacks write the results into shared fields (restaurant, photos, review lists, vote
 * counters, deck index) and then run the Runnables that were passed to start. The like, dislike
 * and save-to-favourite actions change local state and send the change to the server.
 */
package com.ralrivio.food.fragment.restaurant;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewHeader;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.RestaurantPhoto;
import com.ralrivio.food.model.factory.RestaurantFactory;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantDetailViewModel {

    /**
     * These values are the integers sent to the recommendation API, and their string forms are the
     * keys read from the recommendations object. Each toggle moves between INDEX_OK and one end
     * value.
     */
    public static final int INDEX_DISLIKE = -1;
    public static final int INDEX_OK = 0;
    public static final int INDEX_LIKE = 1;

    private Activity activityContext;
    private Runnable reviewStatsCallback;
    private LocalDataCenter localDataCenter;
    private Me me;

    /**
     * Each constructor sets one of restaurant, sourceCard and cardId. loadInitialData checks them
     * in that order and fills restaurant from the first one that is present.
     */
    private Restaurant restaurant = null;
    private Card sourceCard = null;
    private Card matchingCard = null;
    private Long cardId = null;

    /**
     * Stays null until a details response has been parsed, so getRestaurantPhotos returns null
     * before detailsCallback has run.
     */
    private List<RestaurantPhoto> restaurantPhotos;
    private List<CardReview> allReviews = new ArrayList<>();
    private List<CardReview> followingReviews = new ArrayList<>();
    private List<CardReview> otherReviews = new ArrayList<>();
    /**
     * Maps a deck id to whether that deck holds the current restaurant. It is rebuilt after the
     * details load and updated for a single deck when a save succeeds.
     */
    private SparseBooleanArray restaurantInDeckIndex = new SparseBooleanArray();

    /**
     * Starts neutral. It is then set from the server's recommendations or changed locally by the
     * toggles.
     */
    private int myRecommendationIndex = INDEX_OK;
    /**
     * The four counters never include my own vote. getOtherLikeCount and getOtherDislikeCount add
     * it back.
     */
    private int followingLikeCount = 0;
    private int followingDislikeCount = 0;
    private int otherLikeCount = 0;
    private int otherDislikeCount = 0;

    /**
     * Set when the details response yields no data object. The details callback still runs, so the
     * screen can check dataHasDefect.
     */
    private boolean dataDefect = false;
    /**
     * Only the card-and-review constructor sets this. While it is true, start posts a view stat
     * for viewReviewId, and reviewAlreadyViewed clears it.
     */
    private boolean viewReview = false;
    private long viewReviewId;

    /**
     * Opens the page from a card id and marks reviewId to be shown and counted as viewed.
     */
    public RestaurantDetailViewModel(long cardId, long reviewId) {
        Debug.log("From cardId " + cardId);
        this.cardId = cardId;
        this.viewReview = true;
        this.viewReviewId = reviewId;
    }

    public RestaurantDetailViewModel(Card card) {
        Debug.log("From card " + card);
        this.sourceCard = card;
    }

    public RestaurantDetailViewModel(Restaurant restaurant) {
        Debug.log("From restaurant " + restaurant);
        this.restaurant = restaurant;
    }

    /**
     * A null cardId leaves no source at all, so loadInitialData runs nothing and start never
     * reaches initialCallback.
     */
    public RestaurantDetailViewModel(Long cardId) {
        Debug.log("From cardId " + cardId);
        this.cardId = cardId;
    }

    /**
     * OkHttp runs its callbacks on a worker thread, so detailsCallback never runs on the caller's
     * thread. initialCallback does too whenever the restaurant had to be fetched by card id. The
     * stats are posted only after loadInitialData because they need a restaurant id, and the deck
     * index is built after the details load because it runs in the same step as detailsCallback.
     * reviewStatsCallback runs when the reviews' like and view counts come, after the details.
     */
    public void start(Activity context, Runnable initialCallback, final Runnable detailsCallback, Runnable reviewStatsCallback) {
        // localDataCenter and me must be set before loadInitialData, because fetchCardDetails and
        // every stat call read me's access token.
        activityContext = context;
        this.reviewStatsCallback = reviewStatsCallback;
        localDataCenter = LocalDataCenter.getInstance(context);
        me = localDataCenter.getMe();

        loadInitialData(new Runnable() {
            @Override public void run() {
                postViewRestaurantStat();
                if (viewReview) {
                    postViewReviewStat();
                }
                initialCallback.run();
                fetchRestaurantDetails(new Runnable() {
                    @Override public void run() {
                        // The deck index is built before detailsCallback, so
                        // isRestaurantSavedAnyDeck gives a current answer once the screen reacts.
                        updateAllDeckIndex(getMyDecks());
                        detailsCallback.run();
                    }
                });
            }
        });
    }

    public Me getMe() {
        return me;
    }

    /**
     * Retrieve the restaurant of this fragment
     * @return restaurant
     */
    public Restaurant getRestaurant() {
        return restaurant;
    }

    /**
     * Retrieve a list of photos from the data source
     * @return a list of photos
     */
    public List<RestaurantPhoto> getRestaurantPhotos() {
        return restaurantPhotos;
    }

    /**
     * The users recommendation index. See INDEX constants for possible values
     * @return 1 for a like, -1 for a dislike, 0 for neutral
     */
    public int getMyRecommendationIndex() {
        return myRecommendationIndex;
    }

    /**
     * Return a list of reviews from your following
     * @return Card Review List
     */
    public List<CardReview> getFollowingReviews() {
        return followingReviews;
    }

    /**
     * Return a list of reviews from users you are not following
     * @return Card Review List
     */
    public List<CardReview> getOtherReviews() {
        return otherReviews;
    }

    /**
     * The amount of likes from your following
     * @return Number of likes from your following
     */
    public int getFollowingLikeCount() {
        return followingLikeCount;
    }

    public int getFollowingDislikeCount() {
        return followingDislikeCount;
    }

    /**
     * My own like is left out of the counters, so it is added here and a toggle shows at once. For
     * example, otherLikeCount 4 with index LIKE returns 5. The following counts never include it.
     */
    public int getOtherLikeCount() {
        return myRecommendationIndex == INDEX_LIKE ? otherLikeCount + 1 : otherLikeCount;
    }

    public int getOtherDislikeCount() {
        return myRecommendationIndex == INDEX_DISLIKE ? otherDislikeCount + 1 : otherDislikeCount;
    }

    public boolean dataHasDefect() {
        return dataDefect;
    }

    public Card getMatchingCard() {
        return matchingCard;
    }

    /**
     * Reads the deck list from LocalDataCenter on every call, so it reflects whatever that cache
     * currently holds.
     */
    public List<Deck> getMyDecks() {
        return localDataCenter.getMyDeckList().getDecks();
    }

    public boolean shouldViewReview() {
        return viewReview;
    }

    public long getViewReviewId() {
        return viewReviewId;
    }

    /**
     * Call this once the review has been opened, so shouldViewReview returns false afterwards and
     * the review is not opened again.
     */
    public void reviewAlreadyViewed() {
        viewReview = false;
    }

    /**
     * Checks in the indexed decks to see whether the restaurant currently being viewed is included in any deck.
     * Note that new decks created after this view is initialized will not be counted.
     * @return Whether the restaurant is in any deck
     */
    public boolean isRestaurantSavedAnyDeck() {
        // Returns false when the index is empty, for example before the details have loaded or
        // when the user has no decks.
        boolean restaurantInADeck = false;
        for (int i = 0; i < restaurantInDeckIndex.size(); i++) {
            if (restaurantInDeckIndex.valueAt(i)) {
                restaurantInADeck = true;
                break;
            }
        }
        return restaurantInADeck;
    }

    /**
     * listener runs only when the server reports success with a positive deck id, and it runs on
     * the OkHttp thread. A network failure, a JSON error or an unsuccessful reply is only logged
     * or passed to the error handler. The outer catch covers a JSONException thrown while the
     * request is built.
     */
    public void saveToFav(final SaveToDeckListener callback) {
        try {
            ApiCenter.getInstance().apiSaveRestaurantToFavouriteDeck(me.getAccessToken(), restaurant.getRestaurantId(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Debug.log(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    try {
                        int deckId = parseSaveToDeckResponse(resp);
                        // parseSaveToDeckResponse returns -1 on failure, and 0 when deck_id is
                        // missing. Both are skipped here.
                        if (deckId > 0) {
                            // The local deck and the index are updated before the listener runs,
                            // so the listener already sees the restaurant as saved.
                            updateLocalDeck(deckId);
                            callback.onSavedToDeck(deckId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    response.body().close();
                }
            });
        } catch (JSONException e) {
            Debug.log(e.getMessage());
        }
    }

    /**
     * The local index changes and the callback runs right away on the caller's thread, without
     * waiting for the server. A failed request is only logged and the index is not rolled back.
     * From LIKE the index goes to OK; from OK or DISLIKE it goes to LIKE.
     */
    public void toggleLike(Runnable callback) {
        int recommendationIndex = myRecommendationIndex == INDEX_LIKE ? INDEX_OK : INDEX_LIKE;
        myRecommendationIndex = recommendationIndex;
        updateRecommendationStatus(recommendationIndex);
        callback.run();
    }

    /**
     * Mirrors toggleLike: DISLIKE goes to OK, and OK or LIKE goes to DISLIKE. The new index is
     * sent to the server without waiting for it.
     */
    public void toggleDislike(Runnable callback) {
        int recommendationIndex = myRecommendationIndex == INDEX_DISLIKE ? INDEX_OK : INDEX_DISLIKE;
        myRecommendationIndex = recommendationIndex;
        updateRecommendationStatus(recommendationIndex);
        callback.run();
    }

    /**
     * The callback runs on the caller's thread when a restaurant is already known. When the
     * restaurant has to be fetched by card id, it runs on the OkHttp thread. If the fetch fails or
     * no source is set, it never runs.
     */
    private void loadInitialData(Runnable callback) {
        if (restaurant != null) {
            callback.run();
        } else if (sourceCard != null) {
            restaurant = RestaurantFactory.fromCard(sourceCard);
            // A restaurant id of 0 means the card did not carry the restaurant, so it is loaded
            // through the card id and the fetched card replaces restaurant.
            if (restaurant.getRestaurantId() == 0) {
                fetchCardDetails(sourceCard.getCardId(), callback);
            } else {
                callback.run();
            }
        } else if (cardId != null) {
            fetchCardDetails(cardId, callback);
        }
    }

    /**
     * Records a view of the restaurant. The reply is only logged and is not read.
     */
    private void postViewRestaurantStat() {
        try {
            ApiCenter.getInstance().apiViewRestaurant(me.getAccessToken(), restaurant.getRestaurantId(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Debug.log("apiViewRestaurant onFailure jsonObj");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    Debug.log("apiViewRestaurant onResponse jsonObj " + resp);
                    response.body().close();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a view of viewReviewId. start calls this only when viewReview is true, and the reply
     * is only logged.
     */
    private void postViewReviewStat() {
        try {
            ApiCenter.getInstance().apiViewReview(me.getAccessToken(), viewReviewId, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Debug.log("apiViewReview onFailure jsonObj");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    Debug.log("apiViewReview onResponse jsonObj " + resp);
                    response.body().close();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback runs after any HTTP response, whether or not its data parsed, but not on
     * onFailure. A JSONException partway through the parse skips the remaining steps, yet the
     * callback still runs with the fields that were already set.
     */
    private void fetchRestaurantDetails(final Runnable callback) {
        Debug.log("Fetching restaurant, ID: " + restaurant.getRestaurantId());
        try {
            ApiCenter.getInstance().apiRestGetDetail(me.getAccessToken(), restaurant.getRestaurantId(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Debug.log("apiRestGetDetail onFailure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    JSONObject dataObj = JsonModelTransformer.getJSONObjectFromResponse(activityContext, resp);
                    if (dataObj != null) {
                        JSONArray photoArray = dataObj.optJSONArray("photos");
                        JSONArray reviewArray = dataObj.optJSONArray("reviews");
                        JSONObject recommendationsObject = dataObj.optJSONObject("recommendations");
                        try {
                            // A missing photos array gives an empty list, not null.
                            restaurantPhotos = parseRestaurantPhotos(photoArray);
                            allReviews = parseReviews(reviewArray);
                            // The reviews are split before the stats are requested. The stats then
                            // update the same review objects that both lists hold.
                            splitReviews(allReviews);
                            // This sends a separate request. Its reply arrives later on its own
                            // callback, which runs reviewStatsCallback after this response has
                            // finished.
                            getReviewsSocialData(allReviews);
                            splitRecommendations(recommendationsObject);
                            // Searches the locally cached decks, not the response, for a card of
                            // this restaurant.
                            matchingCard = findMatchingCard();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        dataDefect = true;
                    }
                    response.body().close();
                    callback.run();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback runs only when the reply contains a parsable "card" object. A failure or a
     * missing card leaves restaurant unchanged and runs nothing further. The id is cast to int for
     * the API call.
     */
    private void fetchCardDetails(long card_id, final Runnable callback) {
        Debug.log("Fetching card, ID: " + card_id);
        try {
            ApiCenter.getInstance().apiGetCardReviewWithDeckByCard(me.getAccessToken(), (int)card_id, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Debug.log(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    try {
                        JSONObject dataObj = JsonModelTransformer.getJSONObjectFromResponse(activityContext, resp);
                        if (dataObj != null) {
                            JSONObject cardObj = dataObj.getJSONObject("card");
                            Card card = JsonModelTransformer.getCardFromJson(cardObj);
                            restaurant = RestaurantFactory.fromCard(card);
                            // The callback runs before the body is closed, so start's chain of
                            // requests begins inside this response handler.
                            callback.run();
                        }
                    } catch (JSONException e) {
                        Debug.log(e.getMessage());
                    }
                    response.body().close();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element has to be an object. A non-object makes getJSONObject throw, which stops the
     * whole details parse. A missing photo_id becomes 0.
     */
    private List<RestaurantPhoto> parseRestaurantPhotos(JSONArray photoArray) throws JSONException {
        List<RestaurantPhoto> photos = new ArrayList<>();
        if (photoArray != null) {
            for (int i = 0; i < photoArray.length(); i++) {
                JSONObject photoJsonObject = photoArray.getJSONObject(i);
                RestaurantPhoto photo = new RestaurantPhoto();
                photo.setPhotoId(photoJsonObject.optLong("photo_id"));
                photo.setSquareId(StringHelper.checkDatabaseNull(photoJsonObject.optString("square_id")));
                photo.setSquarePhotoId(StringHelper.checkDatabaseNull(photoJsonObject.optString("square_photo_id")));
                photo.setPhotoUrl(StringHelper.checkDatabaseNull(photoJsonObject.optString("photo_url")));
                photos.add(photo);
            }
        }
        return photos;
    }

    /**
     * Unlike the photo parser, this skips entries that are not objects instead of throwing.
     */
    private List<CardReview> parseReviews(JSONArray reviewArray) throws JSONException {
        List<CardReview> reviews = new ArrayList<>();
        if (reviewArray != null) {
            for (int i = 0; i < reviewArray.length(); i++) {
                JSONObject reviewObj = reviewArray.optJSONObject(i);
                if (reviewObj != null) {
                    CardReview review = JsonModelTransformer.getReviewFromJson(reviewObj);
                    reviews.add(review);
                }
            }
        }
        return reviews;
    }

    /**
     * Returns the first card, in deck order and then card order, whose restaurant id matches, or
     * null when no local card matches.
     */
    private Card findMatchingCard() {
        ArrayList<Deck> localDeckList = localDataCenter.getMyDeckList().getDecks();
        for (Deck localDeck: localDeckList) {
            ArrayList<Card> localCardList = localDeck.getCards();
            for (Card card: localCardList) {
                if (card.getRestaurantId() == restaurant.getRestaurantId()) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * The object's keys are the index constants as strings, "1" and "-1". My own id changes
     * myRecommendationIndex but no counter. The counters start from zero on each call, so a reload
     * of the page does not add to the previous totals. If my id appears in both arrays, the dislike
     * wins because that array is read second.
     */
    private void splitRecommendations(JSONObject recommendationsObject) {
        if (recommendationsObject != null) {
            // The reset happens only when a recommendations object is present. If it is missing,
            // the counters keep their earlier values.
            followingLikeCount = followingDislikeCount = otherLikeCount = otherDislikeCount = 0;
            int recommendingUsersCount;
            int notRecommendingUsersCount;
            JSONArray recommendingArray = recommendationsObject.optJSONArray(String.valueOf(INDEX_LIKE));
            JSONArray notRecommendingArray = recommendationsObject.optJSONArray(String.valueOf(INDEX_DISLIKE));
            // A missing array counts as zero users.
            recommendingUsersCount = recommendingArray != null ? recommendingArray.length() : 0;
            notRecommendingUsersCount = notRecommendingArray != null ? notRecommendingArray.length() : 0;
            Debug.log("I am " + me.getUserId());
            if (recommendingArray != null) {
                // Check whether any of your following has recommended this restaurant
                for (int i = 0; i < recommendingUsersCount; i++) {
                    long userId = recommendingArray.optLong(i);
                    Debug.log("Recommended by " + userId);
                    if (userId == me.getUserId()) {
                        // myRecommendationIndex is never reset in this method, so when my id is in
                        // neither array it keeps its current value.
                        myRecommendationIndex = INDEX_LIKE;
                    } else if (me.isFollowingUser(userId)) {
                        followingLikeCount++;
                    } else {
                        otherLikeCount++;
                    }
                }
            }
            if (notRecommendingArray != null) {
                // Check whether any of your following has not recommended this restaurant
                for (int i = 0; i < notRecommendingUsersCount; i++) {
                    long userId = notRecommendingArray.optLong(i);
                    if (userId == me.getUserId()) {
                        myRecommendationIndex = INDEX_DISLIKE;
                    } else if (me.isFollowingUser(userId)) {
                        followingDislikeCount++;
                    } else {
                        otherDislikeCount++;
                    }
                }
            }
        }
    }

    /**
     * Both lists are cleared first so that a reload replaces them. Each review lands in exactly
     * one list, while allReviews still holds all of them.
     */
    private void splitReviews(List<CardReview> reviews) {
        followingReviews.clear();
        otherReviews.clear();

        for (CardReview review: reviews) {
            if (me.isFollowingUser(review.getUserId())) {
                followingReviews.add(review);
            } else {
                otherReviews.add(review);
            }
        }
    }

    /**
     * No request is sent when there are no reviews, so reviewStatsCallback never runs in that
     * case. A failed request is ignored silently.
     */
    private void getReviewsSocialData(final List<CardReview> reviews) throws JSONException {
        JSONArray ids = new JSONArray();
        for (CardReview review: reviews) {
            ids.put(review.getReviewId());
        }
        if (ids.length() != 0) {
            ApiCenter.getInstance().apiGetReviewsStat(me.getAccessToken(), ids, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    JSONObject dataObject = JsonModelTransformer.getJSONObjectFromResponse(activityContext, resp);
                    if (dataObject != null) {
                        addSocialDataToReviews(reviews, dataObject);
                        // Runs only when a data object was parsed, and runs on the OkHttp thread.
                        reviewStatsCallback.run();
                    }
                    response.body().close();
                }
            });
        }
    }

    /**
     * Builds review-id-to-count maps from the two arrays and writes counts only onto reviews that
     * have an entry. CardReviewHeader items are skipped. For example, {review_id 5, like_count 3}
     * sets review 5's like count to 3 and leaves the others unchanged.
     */
    private void addSocialDataToReviews(List<CardReview> reviews, JSONObject dataObject) {
        JSONArray likesArray = dataObject.optJSONArray("review_likes");
        JSONArray viewsArray = dataObject.optJSONArray("review_views");
        SparseIntArray reviewLikesMap = new SparseIntArray();
        if (likesArray != null) {
            int likesLength = likesArray.length();
            for (int i = 0; i < likesLength; i++) {
                JSONObject likeObj = likesArray.optJSONObject(i);
                reviewLikesMap.append(likeObj.optInt("review_id"), likeObj.optInt("like_count"));
            }
        }
        SparseIntArray reviewViewsMap = new SparseIntArray();
        if (viewsArray != null) {
            int viewsLength = viewsArray.length();
            for (int i = 0; i < viewsLength; i++) {
                JSONObject likeObj = viewsArray.optJSONObject(i);
                reviewViewsMap.append(likeObj.optInt("review_id"), likeObj.optInt("view_count"));
            }
        }
        for (CardReview cardReview: reviews) {
            if (!(cardReview instanceof CardReviewHeader)) {
                // The default of -1 tells a missing entry apart from a real count of zero, so
                // reviews without stats keep their current values.
                int likeCount = reviewLikesMap.get((int)cardReview.getReviewId(), -1);
                if (likeCount != -1) {
                    cardReview.setLikeCount(likeCount);
                }
                int viewCount = reviewViewsMap.get((int)cardReview.getReviewId(), -1);
                if (viewCount != -1) {
                    cardReview.setViewCount(viewCount);
                }
            }
        }
    }

    /**
     * Sends the new index to the server. A value of 0 clears my vote there.
     */
    private void updateRecommendationStatus(int index) {
        try {
            ApiCenter.getInstance().apiEditRestaurantRecommendation(me.getAccessToken(), restaurant.getRestaurantId(), index, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Debug.log("callApiToRecommend onFailure jsonObj");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    Debug.log("callApiToRecommend onResponse jsonObj " + resp);
                    response.body().close();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The index is cleared first, so decks that are no longer in the list do not keep stale
     * entries.
     */
    private void updateAllDeckIndex(List<Deck> deckList) {
        restaurantInDeckIndex.clear();
        for (Deck deck: deckList) {
            updateDeckIndex(deck);
        }
    }

    private void updateDeckIndex(Deck deck) {
        // put replaces any earlier entry for the same deck id.
        restaurantInDeckIndex.put(deck.getDeckId(), isRestaurantInDeck(restaurant, deck));
    }

    /**
     * Compares by restaurant id only. The parameter shadows the restaurant field.
     */
    private boolean isRestaurantInDeck(Restaurant restaurant, Deck deck) {
        Debug.log(String.format("Checking Restaurant: %s (%s) in Deck: %s",
                restaurant.getNameEn(),
                String.valueOf(restaurant.getRestaurantId()),
                deck.getName())
        );
        List<Restaurant> restaurants = deck.getRestaurants();
        for (Restaurant deckRestaurant: restaurants) {
            Debug.log("Deck restaurant: " + deckRestaurant.getRestaurantId());
            if (restaurant.getRestaurantId() == deckRestaurant.getRestaurantId()) return true;
        }
        return false;
    }

    /**
     * On success this returns deck_id, or 0 if it is missing. Otherwise it hands the error object
     * to ApiErrorHandler and returns -1. A body that is not JSON throws, and saveToFav catches it.
     */
    private int parseSaveToDeckResponse(String resp) throws JSONException {
        JSONObject jsonObj = new JSONObject(resp);
        if (jsonObj.optBoolean("success")) {
            return jsonObj.optInt("deck_id");
        } else {
            JSONObject errorObj = jsonObj.optJSONObject("error");
            ApiErrorHandler.checkApiError(activityContext, errorObj);
        }
        return -1;
    }

    /**
     * Adds the restaurant to the cached deck so that later index rebuilds include it. An unknown
     * deck id changes neither the deck nor the index.
     */
    private void updateLocalDeck(int deckId) {
        Deck deck = findDeckById(getMyDecks(), deckId);
        if (deck != null) {
            deck.getRestaurants().add(restaurant);
            updateDeckIndex(deck);
        }
    }

    /**
     * Returns the first deck with that id, or null.
     */
    private Deck findDeckById(List<Deck> deckList, int deckId) {
        for (Deck deck: deckList) {
            if (deck.getDeckId() == deckId) return deck;
        }
        return null;
    }
}
