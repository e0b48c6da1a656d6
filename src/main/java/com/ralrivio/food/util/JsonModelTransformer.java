/*
 * Turns JSON returned by the server into the app's model objects (cards with their reviews and
 * photos, decks with their restaurants and followers, users with their decks) and unwraps the
 * server's response envelope. Each parser reads fields with the lenient opt* getters, so a missing
 * or mistyped field becomes 0, NaN or an empty string instead of an exception, and most string
 * fields are passed through StringHelper.checkDatabaseNull before storage. The parsers call one
 * another: a card pulls in reviews, a review pulls in photos, a deck pulls in restaurants and
 * followers, and a follower is parsed as a user whose own "decks" are parsed as decks again. How
 * deep that goes depends only on how deeply the JSON is nested. The methods keep no state, so
 * callers may use them in any order.
 */
package com.ralrivio.food.util;

import android.app.Activity;

import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so there is nothing to create or set up before calling
 * it.
 */
public class JsonModelTransformer {

	/**
	 * Builds a Card from a flat card object, taking restaurant details from the same object rather
	 * than from a nested restaurant. JSONException is declared, but every read here uses an opt*
	 * getter.
	 */
	public static Card getCardFromJson(JSONObject cardObj) throws JSONException {
		// optInt gives 0 for a missing or non-numeric "id", and 0 is then taken to mean "no id".
		// For example, {"card_id": 12} has no "id", so cardId becomes 0 and then 12. A real id of
		// 0 is also replaced by "card_id".
		int cardId = cardObj.optInt("id");
		if (cardId == 0) {
			cardId = cardObj.optInt("card_id");
		}
		int restaurantId = cardObj.optInt("restaurant_id");
		int ownerId = cardObj.optInt("owner_id");
		int priceRange = cardObj.optInt("price_range");
		int tasteRange = cardObj.optInt("taste_range");
		int lineupRange = cardObj.optInt("lineup_range");
		int envRange = cardObj.optInt("env_range");
		int serveRange = cardObj.optInt("serve_range");
		int isBanned = cardObj.optInt("banned");
		int isTerminated = cardObj.optInt("is_terminated");
		int cardOrder = cardObj.optInt("card_order_in_deck");
		int viewCount = cardObj.optInt("view_count");
        int reviewCount = cardObj.optInt("review_count");
        int priceTier = cardObj.optInt("price_tier");
        int recommendation = cardObj.optInt("recommendation");
        // An optional nested object that holds counts under the keys "1", "-1" and "-2". When it
        // is absent, all three counts below stay 0.
        JSONObject restaurantRecommendation = cardObj.optJSONObject("restaurant_recommendation");
        int restaurantGoodRecommendation = 0;
        int restaurantOkRecommendation = 0;
        int restaurantBadRecommendation = 0;
        if (restaurantRecommendation != null) {
            restaurantGoodRecommendation = restaurantRecommendation.optInt("1");
            restaurantOkRecommendation = restaurantRecommendation.optInt("-1");
            restaurantBadRecommendation = restaurantRecommendation.optInt("-2");
        }
		
		// optDouble gives NaN, not 0, for a missing or non-numeric coordinate, and casting to
		// float keeps it NaN. Code that reads these values must not treat NaN as a real position.
		float latitude = (float) cardObj.optDouble("latitude");
		float longitude = (float) cardObj.optDouble("longitude");
		
		String squareId = StringHelper.checkDatabaseNull(cardObj.optString("square_id"));
		String createdAt = StringHelper.checkDatabaseNull(cardObj.optString("created_at"));
		String updatedAt = StringHelper.checkDatabaseNull(cardObj.optString("updated_at"));
		
		String nameEn = StringHelper.checkDatabaseNull(cardObj.optString("name_en"));
		String nameTc = StringHelper.checkDatabaseNull(cardObj.optString("name_tc"));
		String nameSc = StringHelper.checkDatabaseNull(cardObj.optString("name_sc"));
		String addressEn = StringHelper.checkDatabaseNull(cardObj.optString("address_en"));
		String addressTc = StringHelper.checkDatabaseNull(cardObj.optString("address_tc"));
		String addressSc = StringHelper.checkDatabaseNull(cardObj.optString("address_sc"));
		String cityEn = StringHelper.checkDatabaseNull(cardObj.optString("city_en"));
		String cityTc = StringHelper.checkDatabaseNull(cardObj.optString("city_tc"));
		String citySC = StringHelper.checkDatabaseNull(cardObj.optString("city_sc"));
		String stateEn = StringHelper.checkDatabaseNull(cardObj.optString("state_en"));
		String stateTc = StringHelper.checkDatabaseNull(cardObj.optString("state_tc"));
		String stateSc = StringHelper.checkDatabaseNull(cardObj.optString("state_sc"));
		String countryEn = StringHelper.checkDatabaseNull(cardObj.optString("country_en"));
		String countryTc = StringHelper.checkDatabaseNull(cardObj.optString("country_tc"));
		String countrySc = StringHelper.checkDatabaseNull(cardObj.optString("country_sc"));
		String telephone = StringHelper.checkDatabaseNull(cardObj.optString("telephone"));
		String cardPhotoUrl = StringHelper.checkDatabaseNull(cardObj.optString("card_photo_url"));
		String openingHour = StringHelper.checkDatabaseNull(cardObj.optString("opening_hour"));
		String restaurantUrl = StringHelper.checkDatabaseNull(cardObj.optString("restaurant_url"));
		String restaurantCategory = StringHelper.checkDatabaseNull(cardObj.optString("restaurant_category"));
		Card card=  new Card(cardId, createdAt, updatedAt, null, nameEn, nameTc, nameSc, latitude, longitude, addressEn, addressTc, addressSc, 
				cityEn, cityTc, citySC, stateEn, stateTc, stateSc, countryEn, countryTc, countrySc, telephone, 
				restaurantId, squareId, ownerId, cardPhotoUrl, priceRange, tasteRange, lineupRange, envRange, serveRange, isBanned, isTerminated,
                viewCount, cardOrder, priceTier, openingHour, restaurantUrl, restaurantCategory, recommendation);
        // These values are not constructor parameters, so they are set after construction.
        // reviewCount is read from "review_count" and does not depend on the reviews attached
        // later by getFeedCardWithReviewsFromJson.
        card.setOwnerName(StringHelper.checkDatabaseNull(cardObj.optString("user_name")));
        card.setReviewCount(reviewCount);
        card.setRestaurantRecommendationGood(restaurantGoodRecommendation);
        card.setRestaurantRecommendationOk(restaurantOkRecommendation);
        card.setRestaurantRecommendationBad(restaurantBadRecommendation);
        return card;
	}
	
	/**
	 * Parses the card through getCardFromJson, then attaches any reviews found on the same object,
	 * so feed cards reach the caller with their reviews already linked.
	 */
	public static Card getFeedCardWithReviewsFromJson(JSONObject cardObj) throws JSONException {
		Card card = getCardFromJson(cardObj);
		// reviews may come under either "reviews" or "review"
		JSONArray reviewArray = cardObj.optJSONArray("reviews");
		// "reviews" wins if both keys are present. If neither key is present, the card is returned
		// with no reviews added.
		if (reviewArray == null) {
			reviewArray = cardObj.optJSONArray("review");
		}
		if (reviewArray != null) {
			int len = reviewArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject reviewObj = reviewArray.optJSONObject(i);
				// Entries that are not JSON objects are skipped rather than failing the whole
				// card.
				if (reviewObj != null) {
					CardReview review = getReviewFromJson(reviewObj);
					// Each review gets a reference back to its card, as well as being added to the
					// card's review list.
					review.setCard(card);
					card.addReview(review);
				}
			}
		}
		return card;
	}
	
	/**
	 * Declares no checked exception because every read uses an opt* getter. A review missing
	 * everything still comes back as an object with zero ids and empty fields.
	 */
	public static CardReview getReviewFromJson(JSONObject reviewObj) {
		long reviewId =  reviewObj.optLong("id");
		// The same id fallback as for cards: a missing or zero "id" falls back to "review_id".
		if (reviewId == 0L) {
			reviewId = reviewObj.optLong("review_id");
		}
		String createdAt = StringHelper.checkDatabaseNull(reviewObj.optString("created_at"));
		String updatedAt = StringHelper.checkDatabaseNull(reviewObj.optString("updated_at"));
		long userId = reviewObj.optLong("user_id");
		long cardId = reviewObj.optLong("card_id");
		String reviewName = StringHelper.checkDatabaseNull(reviewObj.optString("name"));
		String restaurantNameTC= StringHelper.checkDatabaseNull(reviewObj.optString("name_tc"));
		String restaurantNameSC= StringHelper.checkDatabaseNull(reviewObj.optString("name_sc"));
		String restaurantNameEN= StringHelper.checkDatabaseNull(reviewObj.optString("name_en"));
		String reviewDescription = StringHelper.checkDatabaseNull(reviewObj.optString("description"));
		int emotion = reviewObj.optInt("emotion");
		String userName = StringHelper.checkDatabaseNull(reviewObj.optString("user_name"));
		String userProfilePic = StringHelper.checkDatabaseNull(reviewObj.optString("profile_pic"));
		JSONArray photoArray = reviewObj.optJSONArray("photos"); 
		CardReview cardReview = new CardReview();
		cardReview.setReviewId(reviewId);
		cardReview.setCreatedAt(createdAt);
		cardReview.setUpdatedAt(updatedAt);
		cardReview.setUserId(userId);
		cardReview.setCardId(cardId);
		cardReview.setName(reviewName);
		cardReview.setRestaurantNameEN(restaurantNameEN);
		cardReview.setRestaurantNameTC(restaurantNameTC);
		cardReview.setRestaurantNameSC(restaurantNameSC);
		cardReview.setDescription(reviewDescription);
		cardReview.setUserName(userName);
		cardReview.setUserPicUrl(userProfilePic);
		// Every review built here is marked as not a comment, whatever the JSON contains.
		cardReview.setIsComment(false);
		cardReview.setEmotion(emotion);
		
		// Photos are optional. Non-object entries in "photos" are skipped, and each remaining
		// photo is parsed by getReviewPhotoFromJson in array order.
		if (photoArray != null) {
			int len = photoArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject photoObj = photoArray.optJSONObject(i);
				if (photoObj != null) {
					CardReviewPhoto photo = getReviewPhotoFromJson(photoObj);
					cardReview.addPhoto(photo);
				}
			}
		}
		
		return cardReview;
	}
	
	/**
	 * Maps one photo object to a CardReviewPhoto. Unlike cards and reviews, there is no fallback
	 * key for the id, so a missing "id" leaves photoId at 0.
	 */
	public static CardReviewPhoto getReviewPhotoFromJson(JSONObject photoObj) {
		long photoId = photoObj.optLong("id");
		String photoCreatedAt = StringHelper.checkDatabaseNull(photoObj.optString("created_at"));
		String photoUpdatedAt = StringHelper.checkDatabaseNull(photoObj.optString("updated_at"));
		String photoName= StringHelper.checkDatabaseNull(photoObj.optString("photo_name"));
		String photoDescription = StringHelper.checkDatabaseNull(photoObj.optString("description"));
		int photoPrice = photoObj.optInt("photo_price");
		int photoTaste = photoObj.optInt("photo_taste");
		String photoUrl = StringHelper.checkDatabaseNull(photoObj.optString("photo_url"));
		long photoReviewId = photoObj.optLong("review_id");
		
		CardReviewPhoto cardReviewPhoto = new CardReviewPhoto();
		cardReviewPhoto.setPhotoId(photoId);
		cardReviewPhoto.setCreatedAt(photoCreatedAt);
		cardReviewPhoto.setUpdatedAt(photoUpdatedAt);
		cardReviewPhoto.setPhotoName(photoName);
		cardReviewPhoto.setPhotoDescription(photoDescription);
		cardReviewPhoto.setPhotoPrice(photoPrice);
		// The "photo_taste" value is stored as the photo's rating.
		cardReviewPhoto.setPhotoRating(photoTaste);
		cardReviewPhoto.setUrl(photoUrl);
		cardReviewPhoto.setReviewId(photoReviewId);
		
		return cardReviewPhoto;
	}
	
	/**
	 * Builds a Deck, including its parsed restaurants and followers. The "card" array is handed to
	 * the constructor unparsed, as a raw JSONArray.
	 */
	public static Deck getDeckFromJson(JSONObject deckObj) throws JSONException {
		int id = deckObj.optInt("id");
		if (id == 0) {
			id = deckObj.optInt("deck_id");
		}
		int userId = deckObj.optInt("user_id");
		int viewCount = deckObj.optInt("view_count");
		int themeId = deckObj.optInt("theme_id");
		int locationId = deckObj.optInt("location_id");
		int foodId = deckObj.optInt("food_id");
		String createdAt = StringHelper.checkDatabaseNull(deckObj.optString("created_at"));
		String updatedAt = StringHelper.checkDatabaseNull(deckObj.optString("updated_at"));
        String deletedAt = StringHelper.checkDatabaseNull(deckObj.optString("deleted_at"));
		String name = StringHelper.checkDatabaseNull(deckObj.optString("name"));
		String photoUrl = StringHelper.checkDatabaseNull(deckObj.optString("photo_url"));
		int deckOrder = deckObj.optInt("deck_order");
		int isPrivate = deckObj.optInt("is_private");
       	int isBanned = deckObj.optInt("banned");
        JSONArray restaurantArray = deckObj.optJSONArray("restaurant");
        JSONArray cardArray = deckObj.optJSONArray("card");
		
		List<Restaurant> restaurants = new ArrayList<Restaurant>();
        if (restaurantArray != null) {
            // Each restaurant is handled on its own. An element that is not an object makes
            // getJSONObject throw; the exception is caught and logged, and the loop goes on to the
            // next element, so one bad entry does not lose the deck.
            for (int i = 0; i < restaurantArray.length(); i++) {
                try {
                    JSONObject jsonObj = restaurantArray.getJSONObject(i);
                    // isNull is true for a missing "id" or a JSON null "id", so such placeholder
                    // entries are left out of the list.
                    if (!jsonObj.isNull("id")) {
                        Restaurant r = getRestaurantFromJson(jsonObj);
                        restaurants.add(r);
                    }
                }
                catch (JSONException e)
                {
                    Debug.log(e.getMessage());
                }
            }
        }
        Deck deck = new Deck(id, userId, name, viewCount, themeId, locationId, foodId, deckOrder, photoUrl, isBanned, isPrivate, createdAt, updatedAt, deletedAt, cardArray, restaurants);
        deck.setUserName(StringHelper.checkDatabaseNull(deckObj.optString("user_name")));
        deck.setUserPic(StringHelper.checkDatabaseNull(deckObj.optString("profile_pic")));
        deck.setDeckDescription(StringHelper.checkDatabaseNull(deckObj.optString("deck_description")));
        deck.setCardCount(deckObj.optInt("card_count"));
        deck.setFollowerCount(deckObj.optInt("follower_count"));
        // Followers come from this deck's own "followers" array. The result is null, not empty,
        // when that array is absent, and each follower may in turn carry decks of its own.
        deck.setFollowers(JsonModelTransformer.getDeckFollowersFromJson(deckObj));
		return deck;
	}
	
	/**
	 * Returns an empty list, never null, even when the array is null. Callers such as
	 * getUserFromJson can store the result without checking it.
	 */
	public static ArrayList<Deck> getDeckListFromJson(JSONArray jsonArray) throws JSONException {
		ArrayList<Deck> list = null;
		if (jsonArray != null) {
			list = new ArrayList<Deck>();
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject deckObj = jsonArray.optJSONObject(i);
				if (deckObj != null) {
					// A JSONException from a deck's follower parsing is not caught here, so it
					// ends the whole list rather than skipping that deck.
					Deck deck = getDeckFromJson(deckObj);
					list.add(deck);
				}
			}
		} else {
			list = new ArrayList<Deck>();
		}
		return list;
	}
	
	/**
	 * Copies a venue object field by field into a new Restaurant. Only the last three strings go
	 * through checkDatabaseNull; the others are stored exactly as optString returns them, which is
	 * "" when a key is missing.
	 */
	public static Restaurant getRestaurantFromJson(JSONObject venueObj)
    {
        Restaurant rest = new Restaurant();
        // Read as a long, while cards and decks read their ids with optInt.
        rest.restaurantId = venueObj.optLong("id");
        rest.squareId = venueObj.optString("square_id");
        rest.nameEn = venueObj.optString("name_en");
        rest.nameTc = venueObj.optString("name_tc");
        rest.nameSc = venueObj.optString("name_sc");
        rest.telephone = venueObj.optString("telephone");
        rest.addressEn = venueObj.optString("address_en");
        rest.addressTc = venueObj.optString("address_tc");
        rest.addressSc = venueObj.optString("address_sc");
        rest.cityEn = venueObj.optString("city_en");
        rest.cityTc = venueObj.optString("city_tc");
        rest.citySc = venueObj.optString("city_sc");
        rest.stateEn = venueObj.optString("state_en");
        rest.stateTc = venueObj.optString("state_tc");
        rest.stateSc = venueObj.optString("state_sc");
        rest.countryEn = venueObj.optString("country_en");
        rest.countryTc = venueObj.optString("country_tc");
        rest.countrySc = venueObj.optString("country_sc");
        // As in getCardFromJson, a missing coordinate becomes NaN after the float cast.
        rest.latitude = (float)venueObj.optDouble("latitude");
        rest.longitude = (float)venueObj.optDouble("longitude");
        rest.photoUrl = venueObj.optString("photo_url");
        rest.isTerminated = venueObj.optInt("is_terminated");
        rest.priceTier = venueObj.optInt("price_tier");
        rest.openingHour = StringHelper.checkDatabaseNull(venueObj.optString("opening_hour"));
        rest.restaurantUrl = StringHelper.checkDatabaseNull(venueObj.optString("restaurant_url"));
        rest.restaurantCategory = StringHelper.checkDatabaseNull(venueObj.optString("restaurant_category"));
		
        return rest;
    }
	
	/**
	 * Used both for top-level users and for entries in follower and following arrays. Only "quote"
	 * goes through checkDatabaseNull; the other strings are kept as optString returns them.
	 */
	public static User getUserFromJson(JSONObject userObject) throws JSONException {
		User viewingUser = new User();
		viewingUser.setUserId(userObject.optInt("id"));
		viewingUser.setName(userObject.optString("name"));
		viewingUser.setFacebookName(userObject.optString("facebook_name"));
		viewingUser.setEmail(userObject.optString("email"));
		viewingUser.setGender(userObject.optString("gender"));
		viewingUser.setAgeRange(userObject.optString("age_range"));
		viewingUser.setTelephone(userObject.optString("telephone"));
		viewingUser.setProfilePic(userObject.optString("profile_pic"));
		viewingUser.setBannerPic(userObject.optString("banner_pic"));
		viewingUser.setQuote(StringHelper.checkDatabaseNull(userObject.optString("quote")));
		viewingUser.setIsVisitor(userObject.optInt("is_visitor"));
		viewingUser.setCreatedAt(userObject.optString("created_at"));
		viewingUser.setUpdatedAt(userObject.optString("updated_at"));
		viewingUser.setDeletedAt(userObject.optString("deleted_at"));
		
		viewingUser.setDeckCount(userObject.optInt("deck_count"));
		viewingUser.setFollowerCount(userObject.optInt("follower_count"));
		
		JSONArray deckArray = userObject.optJSONArray("decks");
		// Parses the nested "decks" through getDeckListFromJson, so a user without that key gets
		// an empty deck list rather than null.
		viewingUser.setDecks(getDeckListFromJson(deckArray));
		
		return viewingUser;
	}
	
	/**
	 * Reads the "followers" array of a deck object. Returns null when the object or the array is
	 * missing, and a list, possibly empty, otherwise.
	 */
	public static ArrayList<User> getDeckFollowersFromJson(JSONObject jsonObject) throws JSONException {
		ArrayList<User> users = null;
		if (jsonObject != null) {
			JSONArray followerArray = jsonObject.optJSONArray("followers");
			if (followerArray != null) {
				users = new ArrayList<User>();
				int len = followerArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject followerObj = followerArray.optJSONObject(i);
					if (followerObj != null) {
						User user = getUserFromJson(followerObj);
                        // Follower entries may use "user_id" and "user_name" instead of "id" and
                        // "name". getUserFromJson leaves 0 and "" in that case, and those values
                        // trigger the fallbacks. For example, {"user_id": 7, "user_name": "A"}
                        // yields id 7 and name "A".
                        if (user.getUserId() == 0)
                            user.setUserId(followerObj.optLong("user_id"));
                        if (user.getName() == null || user.getName().equals(""))
                            user.setName(followerObj.optString("user_name"));
						users.add(user);
					}
				}
			}
		}
		return users;
	}

	/**
	 * Reads the singular "follower" key and, unlike getDeckFollowersFromJson, has no fallback to
	 * "user_id" or "user_name". Returns null when the object or the array is missing.
	 */
	public static ArrayList<User> getFollowersFromJson(JSONObject jsonObject) throws JSONException {
		ArrayList<User> users = null;
		if (jsonObject != null) {
			JSONArray followerArray = jsonObject.optJSONArray("follower");
			if (followerArray != null) {
				users = new ArrayList<User>();
				int len = followerArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject followerObj = followerArray.optJSONObject(i);
					if (followerObj != null) {
						User user = getUserFromJson(followerObj);
						users.add(user);
					}
				}
			}
		}
		return users;
	}
	
	/**
	 * Same shape as getFollowersFromJson but reads the "following" key. It also returns null
	 * rather than an empty list when the data is absent.
	 */
	public static ArrayList<User> getFollowingsFromJson(JSONObject jsonObject) throws JSONException {
		ArrayList<User> users = null;
		if (jsonObject != null) {
			JSONArray followerArray = jsonObject.optJSONArray("following");
			if (followerArray != null) {
				users = new ArrayList<User>();
				int len = followerArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject followingObj = followerArray.optJSONObject(i);
					if (followingObj != null) {
						User user = getUserFromJson(followingObj);
						users.add(user);
					}
				}
			}
		}
		return users;
	}
	
	/**
	 * Parses decks exactly as getDeckListFromJson does, except that a null array gives null
	 * instead of an empty list. Callers must check for null.
	 */
	public static ArrayList<Deck> getLikingDecksFromJson(JSONArray jsonArray) throws JSONException {
		ArrayList<Deck> list = null;
		if (jsonArray != null) {
			list = new ArrayList<Deck>();
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject deckObj = jsonArray.optJSONObject(i);
				if (deckObj != null) {
					Deck deck = getDeckFromJson(deckObj);
					list.add(deck);
				}
			}
		}
		return list;
	}
	
	/**
	 * Parses each object entry with getCardFromJson only, so these cards carry no attached
	 * reviews. A null array gives null.
	 */
	public static ArrayList<Card> getLikingCardsFromJson(JSONArray jsonArray) throws JSONException {
		ArrayList<Card> list = null;
		if (jsonArray != null) {
			list = new ArrayList<Card>();
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject cardObj = jsonArray.optJSONObject(i);
				if (cardObj != null) {
					Card card = getCardFromJson(cardObj);
					list.add(card);
				}
			}
		}
		return list;
	}
	
	/**
	 * Liked reviews have the same shape as any review array, so this simply delegates.
	 */
	public static ArrayList<CardReview> getLikingReviewsFromJson(JSONArray jsonArray) throws JSONException {
		return getReviewArrayFromJson(jsonArray);
	}

	
	
	/**
	 * Builds reviews without linking them to a card, so unlike getFeedCardWithReviewsFromJson no
	 * card reference is set. A null array gives null.
	 */
	public static ArrayList<CardReview> getReviewArrayFromJson(JSONArray jsonArray) throws JSONException {
		ArrayList<CardReview> list = null;
		if (jsonArray != null) {
			list = new ArrayList<CardReview>();
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject reviewObj = jsonArray.optJSONObject(i);
				if (reviewObj != null) {
					CardReview review = getReviewFromJson(reviewObj);
					list.add(review);
				}
			}
		}
		return list;
	}
	
	/**
	 * Unwraps the response envelope and returns its "data" object only when "success" is true and
	 * "data" is an object. Every other outcome returns null, so a null result does not tell the
	 * caller which failure happened.
	 */
	public static JSONObject getJSONObjectFromResponse(Activity context, String responseString) {
		JSONObject jsonObj = null;
		Debug.log("jsonObj " + responseString);
		try {
			jsonObj = new JSONObject(responseString);
			// optBoolean gives false when "success" is missing, so a response without that key is
			// treated as a failure.
			boolean success = jsonObj.optBoolean("success");
			JSONObject object = jsonObj.optJSONObject("data");
			if (success && object != null) {
				return object;
			} else {
				// Errors are reported to ApiErrorHandler only when success is false, and errorObj
				// may be null if "error" is absent. A successful response that lacks "data"
				// returns null without reporting anything.
				if (!success){
					JSONObject errorObj = jsonObj.optJSONObject("error");
					ApiErrorHandler.checkApiError(context, errorObj);
				}
			}
		} catch (JSONException e) {
			// Text that is not valid JSON only prints a stack trace, and the method falls through
			// to return null.
			e.printStackTrace();
		}
		
		return null;
	}

}
