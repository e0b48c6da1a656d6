/*
 * Holds one restaurant card: timestamps, restaurant and owner ids, the restaurant's place and
 * contact details in three language variants (En, Tc, Sc), review scores and counts, and its sort
 * position inside a deck. The localized getters ask SettingsManager for the current language code
 * on every call and return the Tc field for "tc", the Sc field for "sc", and the En field for any
 * other code. The deck link and the review list are transient, so a card that is serialized and
 * read back has both as null. Owner name, owner photo, review count and the three recommendation
 * counts are not constructor parameters; they stay at their defaults until their setters run.
 */
package com.ralrivio.food.model;

import android.content.Context;

import com.ralrivio.food.util.SettingsManager;

import java.io.Serializable;
import java.util.ArrayList;

public class Card implements Serializable {
    /**
     * Deck.getCardById and Deck.deleteCard match cards by comparing this value.
     */
    public int cardId;
    // Time
    public String createdAt;
    /**
     * Timestamps are kept as the strings they were given; nothing here parses or checks them.
     */
    public String updatedAt;
    public String deletedAt;
    // Restaurant & owner
    public int restaurantId;
    public String squareId;
    public int ownerId;
    /**
     * The constructor does not set this field or ownerPhotoUrl, so both are null until
     * setOwnerName or setOwnerPhotoUrl is called.
     */
    public String ownerName;
    public String ownerPhotoUrl;
    // Image
    public String cardPhotoUrl;
    // Restaurant
    public String nameEn;
    /**
     * getName returns this variant for language code "tc" and nameSc for "sc".
     */
    public String nameTc;
    public String nameSc;
    /**
     * Coordinates are stored as float, not double, so the value keeps less precision than a double
     * would.
     */
    public float latitude;
    public float longitude;
    public String addressEn;
    public String addressTc;
    public String addressSc;
    public String cityEn;
    public String cityTc;
    public String citySc;
    public String stateEn;
    public String stateTc;
    public String stateSc;
    public String countryEn;
    public String countryTc;
    public String countrySc;
    public String telephone;
    public int priceTier;
    public String openingHour;
    public String restaurantUrl;
    public String restaurantCategory;
    // Review
    public int recommendation;
    /**
     * The Good, Ok and Bad counts are not constructor parameters; they read 0 until their setters
     * run.
     */
    public int restaurantRecommendationGood;
    public int restaurantRecommendationOk;
    public int restaurantRecommendationBad;
    public int priceRange;
    public int tasteRange;
    public int lineRange;
    public int envRange;
    public int serviceRange;
    /**
     * Ban and termination are stored as ints, not booleans; this class gives no meaning to any
     * particular value.
     */
    public int isBanned;
    public int isTerminated;
    // Count
    public int viewCount;
    /**
     * This count is set on its own through setReviewCount and is not derived from the size of
     * reviews; the two can differ.
     */
    public int reviewCount;
    // Order
    public int cardOrder;
    // Association
    private transient Deck deck;
    /**
     * Null until the first addReview call, and null again after deserialization because the field
     * is transient.
     */
    public transient ArrayList<CardReview> reviews;

    /**
     * Some parameter names differ from the fields they fill: lat and lon fill latitude and
     * longitude, tel fills telephone, restId fills restaurantId, sqId fills squareId, order fills
     * cardOrder, url fills restaurantUrl and category fills restaurantCategory. Because there are
     * many positional int and String parameters, swapping two of the same type still compiles, so
     * argument order must match this list exactly.
     */
    public Card(int cardId, String createdAt, String updatedAt, String deletedAt, String nameEn, String nameTc, String nameSc,
                float lat, float lon, String addressEn, String addressTc, String addressSc,
                String cityEn, String cityTc, String citySc, String stateEn, String stateTc, String stateSc, String countryEn, String countryTc, String countrySc, String tel,
                int restId, String sqId, int ownerId, String cardPhotoUrl,
                int priceRange, int tasteRange, int lineRange, int envRange, int serviceRange,
                int isBanned, int isTerminated,
                int viewCount, int order, int priceTier, String openingHour, String url, String category,
                int recommendation) {
        this.cardId = cardId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
        this.nameEn = nameEn;
        this.nameTc = nameTc;
        this.nameSc = nameSc;
        this.latitude = lat;
        this.longitude = lon;
        this.addressEn = addressEn;
        this.addressTc = addressTc;
        this.addressSc = addressSc;
        this.cityEn = cityEn;
        this.cityTc = cityTc;
        this.citySc = citySc;
        this.stateEn = stateEn;
        this.stateTc = stateTc;
        this.stateSc = stateSc;
        this.countryEn = countryEn;
        this.countryTc = countryTc;
        this.countrySc = countrySc;
        this.telephone = tel;
        this.restaurantId = restId;
        this.squareId = sqId;
        this.ownerId = ownerId;
        this.cardPhotoUrl = cardPhotoUrl;
        this.priceRange = priceRange;
        this.tasteRange = tasteRange;
        this.lineRange = lineRange;
        this.envRange = envRange;
        this.serviceRange = serviceRange;
        this.isBanned = isBanned;
        this.isTerminated = isTerminated;
        this.viewCount = viewCount;
        this.cardOrder = order;

        // These values are assigned after the block above, but they come from the same argument
        // list and there is no ordering dependency between the two blocks.
        this.priceTier = priceTier;
        this.openingHour = openingHour;
        this.restaurantUrl = url;
        this.restaurantCategory = category;
        this.recommendation = recommendation;
    }

    public Deck getDeck() {
        return deck;
    }

    public void setDeck(Deck deck) {
        this.deck = deck;
    }

    /**
     * The list is created on first use. Duplicates are appended again, and a null review is added
     * as an element.
     */
    public void addReview(CardReview review) {
        if (reviews == null) {
            reviews = new ArrayList<>();
        }
        reviews.add(review);
    }

    /**
     * Returns the card's own list, not a copy, so changes the caller makes are seen by the card.
     * Returns null if addReview was never called.
     */
    public ArrayList<CardReview> getReviews() {
        return reviews;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerPhotoUrl() {
        return ownerPhotoUrl;
    }

    public void setOwnerPhotoUrl(String ownerPhotoUrl) {
        this.ownerPhotoUrl = ownerPhotoUrl;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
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

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameTc() {
        return nameTc;
    }

    public void setNameTc(String nameTc) {
        this.nameTc = nameTc;
    }

    public String getNameSc() {
        return nameSc;
    }

    public void setNameSc(String nameSc) {
        this.nameSc = nameSc;
    }

    public String getAddressEn() {
        return addressEn;
    }

    public void setAddressEn(String addressEn) {
        this.addressEn = addressEn;
    }

    public String getAddressTc() {
        return addressTc;
    }

    public void setAddressTc(String addressTc) {
        this.addressTc = addressTc;
    }

    public String getAddressSc() {
        return addressSc;
    }

    public void setAddressSc(String addressSc) {
        this.addressSc = addressSc;
    }

    public String getCityEn() {
        return cityEn;
    }

    public void setCityEn(String cityEn) {
        this.cityEn = cityEn;
    }

    public String getCityTc() {
        return cityTc;
    }

    public void setCityTc(String cityTc) {
        this.cityTc = cityTc;
    }

    public String getCitySc() {
        return citySc;
    }

    public void setCitySc(String citySc) {
        this.citySc = citySc;
    }

    public String getStateEn() {
        return stateEn;
    }

    public void setStateEn(String stateEn) {
        this.stateEn = stateEn;
    }

    public String getStateTc() {
        return stateTc;
    }

    public void setStateTc(String stateTc) {
        this.stateTc = stateTc;
    }

    public String getStateSc() {
        return stateSc;
    }

    public void setStateSc(String stateSc) {
        this.stateSc = stateSc;
    }

    public String getCountryEn() {
        return countryEn;
    }

    public void setCountryEn(String countryEn) {
        this.countryEn = countryEn;
    }

    public String getCountryTc() {
        return countryTc;
    }

    public void setCountryTc(String countryTc) {
        this.countryTc = countryTc;
    }

    public String getCountrySc() {
        return countrySc;
    }

    public void setCountrySc(String countrySc) {
        this.countrySc = countrySc;
    }

    /**
     * The value returned by getLanguageCodeForApiError must not be null, because equals is called
     * on it. Only exact, case-sensitive matches count: "sc" returns nameSc, while "SC" or "en"
     * both return nameEn. There is no fallback to English when the chosen variant is null.
     */
    public String getName(Context context) {
        String languageCode = SettingsManager.getInstance(context).getLanguageCodeForApiError();
        if (languageCode.equals("tc")) {
            return getNameTc();
        } else if (languageCode.equals("sc")) {
            return getNameSc();
        } else {
            return getNameEn();
        }
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    /**
     * Uses the same language rule as getName, applied to the three address variants.
     */
    public String getAddress(Context context) {
        String languageCode = SettingsManager.getInstance(context).getLanguageCodeForApiError();
        if (languageCode.equals("tc")) {
            return getAddressTc();
        } else if (languageCode.equals("sc")) {
            return getAddressSc();
        } else {
            return getAddressEn();
        }
    }

    /**
     * Uses the same language rule as getName, applied to the three city variants.
     */
    public String getCity(Context context) {
        String languageCode = SettingsManager.getInstance(context).getLanguageCodeForApiError();
        if (languageCode.equals("tc")) {
            return getCityTc();
        } else if (languageCode.equals("sc")) {
            return getCitySc();
        } else {
            return getCityEn();
        }
    }

    /**
     * Uses the same language rule as getName, applied to the three state variants.
     */
    public String getState(Context context) {
        String languageCode = SettingsManager.getInstance(context).getLanguageCodeForApiError();
        if (languageCode.equals("tc")) {
            return getStateTc();
        } else if (languageCode.equals("sc")) {
            return getStateSc();
        } else {
            return getStateEn();
        }
    }

    /**
     * Uses the same language rule as getName, applied to the three country variants.
     */
    public String getCountry(Context context) {
        String languageCode = SettingsManager.getInstance(context).getLanguageCodeForApiError();
        if (languageCode.equals("tc")) {
            return getCountryTc();
        } else if (languageCode.equals("sc")) {
            return getCountrySc();
        } else {
            return getCountryEn();
        }
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public int getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(int restaurantId) {
        this.restaurantId = restaurantId;
    }

    public String getSquareId() {
        return squareId;
    }

    public void setSquareId(String squareId) {
        this.squareId = squareId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getCardPhotoUrl() {
        return cardPhotoUrl;
    }

    public void setCardPhotoUrl(String cardPhotoUrl) {
        this.cardPhotoUrl = cardPhotoUrl;
    }

    public int getPriceRange() {
        return priceRange;
    }

    public void setPriceRange(int priceRange) {
        this.priceRange = priceRange;
    }

    public int getTasteRange() {
        return tasteRange;
    }

    public void setTasteRange(int tasteRange) {
        this.tasteRange = tasteRange;
    }

    public int getLineRange() {
        return lineRange;
    }

    public void setLineRange(int lineRange) {
        this.lineRange = lineRange;
    }

    public int getEnvRange() {
        return envRange;
    }

    public void setEnvRange(int envRange) {
        this.envRange = envRange;
    }

    public int getServiceRange() {
        return serviceRange;
    }

    public void setServiceRange(int serviceRange) {
        this.serviceRange = serviceRange;
    }

    public int getIsBanned() {
        return isBanned;
    }

    public void setIsBanned(int isBanned) {
        this.isBanned = isBanned;
    }

    public int getIsTerminated() {
        return isTerminated;
    }

    public void setIsTerminated(int isTerminated) {
        this.isTerminated = isTerminated;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * Changing this value does not re-sort any deck the card is already in; Deck sorts only while
     * building its list.
     */
    public int getCardOrder() {
        return cardOrder;
    }

    public void setCardOrder(int cardOrder) {
        this.cardOrder = cardOrder;
    }

    public int getPriceTier() {
        return priceTier;
    }

    public void setPriceTier(int priceTier) {
        this.priceTier = priceTier;
    }

    public String getOpeningHour() {
        return openingHour;
    }

    public void setOpeningHour(String openingHour) {
        this.openingHour = openingHour;
    }

    public String getRestaurantUrl() {
        return restaurantUrl;
    }

    public void setRestaurantUrl(String restaurantUrl) {
        this.restaurantUrl = restaurantUrl;
    }

    public String getRestaurantCategory() {
        return restaurantCategory;
    }

    public void setRestaurantCategory(String restaurantCategory) {
        this.restaurantCategory = restaurantCategory;
    }

    public int getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(int recommendation) {
        this.recommendation = recommendation;
    }

    public int getRestaurantRecommendationGood() {
        return restaurantRecommendationGood;
    }

    public void setRestaurantRecommendationGood(int restaurantRecommendationGood) {
        this.restaurantRecommendationGood = restaurantRecommendationGood;
    }

    public int getRestaurantRecommendationOk() {
        return restaurantRecommendationOk;
    }

    public void setRestaurantRecommendationOk(int restaurantRecommendationOk) {
        this.restaurantRecommendationOk = restaurantRecommendationOk;
    }

    public int getRestaurantRecommendationBad() {
        return restaurantRecommendationBad;
    }

    public void setRestaurantRecommendationBad(int restaurantRecommendationBad) {
        this.restaurantRecommendationBad = restaurantRecommendationBad;
    }
}
