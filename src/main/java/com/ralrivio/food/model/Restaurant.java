/*
 * Holds one restaurant as mutable Serializable data: an id, contact and web fields, English,
 * traditional and simplified variants of the name, address, city, state and country, coordinates,
 * price tier, opening hours, a category and three recommendation counts. The five context-taking
 * getters pick a language variant by asking SettingsManager for the current language code on each
 * call, so their output follows the setting at call time and nothing is cached. All other members
 * are plain accessors over public fields, so data can be written directly or through setters with
 * the same effect and no validation.
 */
package com.ralrivio.food.model;

import android.content.Context;
import android.text.SpannableString;

import com.ralrivio.food.util.SettingsManager;

import java.io.Serializable;

/**
 * A restaurant with localized names and addresses.
 */
public class Restaurant implements Serializable {
	// Identification
    public long restaurantId;
    public String squareId;
    public String telephone;
    public String nameEn;
    public String nameTc;
    public String nameSc;
    /**
     * Marked transient, so Java serialization skips it: a deserialized Restaurant holds null here
     * until setSpannedName is called again, while every other field survives the round trip.
     */
    public transient SpannableString spannedName;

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

    /**
     * Plain doubles that stay 0.0 until assigned, so an unset position reads as 0,0 rather than as
     * missing.
     */
    public double latitude;
    public double longitude;

    public String photoUrl;
    /**
     * Starts at 0 on a newly constructed object; as a non-transient field its current value is
     * kept through serialization.
     */
    public int isTerminated = 0;

    public int priceTier;
    public String openingHour;
    public String restaurantUrl;

    /**
     * Three independent counters, each 0 until set; nothing here keeps them in step with each
     * other or derives a total.
     */
    public int restaurantRecommendationGood;
    public int restaurantRecommendationOk;
    public int restaurantRecommendationBad;

    public String restaurantCategory;


    /**
     * Chooses the name by exact, case-sensitive match on the language code: "tc" gives nameTc,
     * "sc" gives nameSc, and any other code, such as "en", falls through to nameEn. There is no
     * fallback between languages, so if the matching field was never set the result is null even
     * when another language has a value.
     */
    public String getName(Context context) {
        String lang = SettingsManager.getInstance(context).getLanguageCodeForApiError();

        if (lang.equals("tc")) {
            return this.getNameTc();
        } else if (lang.equals("sc")) {
            return this.getNameSc();
        } else {
            return this.getNameEn();
        }
    }

    /**
     * Same selection rule as getName applied to the address fields: with code "sc" this returns
     * addressSc, with "tc" addressTc, otherwise addressEn.
     */
    public String getAddress(Context context) {
        String lang = SettingsManager.getInstance(context).getLanguageCodeForApiError();

        if (lang.equals("tc")) {
            return this.getAddressTc();
        } else if (lang.equals("sc")) {
            return this.getAddressSc();
        } else {
            return this.getAddressEn();
        }
    }

    /**
     * Selects cityTc, citySc or cityEn by the same code match as getName; the code is fetched
     * afresh, so two calls may differ if the setting changed in between.
     */
    public String getCity(Context context) {
        String lang = SettingsManager.getInstance(context).getLanguageCodeForApiError();

        if (lang.equals("tc")) {
            return this.getCityTc();
        } else if (lang.equals("sc")) {
            return this.getCitySc();
        } else {
            return this.getCityEn();
        }
    }

    /**
     * Selects the state variant by the same "tc"/"sc"/other rule as getName.
     */
    public String getState(Context context) {
        String lang = SettingsManager.getInstance(context).getLanguageCodeForApiError();

        if (lang.equals("tc")) {
            return this.getStateTc();
        } else if (lang.equals("sc")) {
            return this.getStateSc();
        } else {
            return this.getStateEn();
        }
    }

    /**
     * Selects the country variant by the same rule; any unrecognised language code yields
     * countryEn.
     */
    public String getCountry(Context context) {
        String lang = SettingsManager.getInstance(context).getLanguageCodeForApiError();

        if (lang.equals("tc")) {
            return this.getCountryTc();
        } else if (lang.equals("sc")) {
            return this.getCountrySc();
        } else {
            return this.getCountryEn();
        }
    }

    /**
     * Accessors from here on read and write the same public fields directly, with no checks, so a
     * value set here is visible to code reading the field and vice versa.
     */
    public long getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(long restaurantId) {
        this.restaurantId = restaurantId;
    }

    public String getSquareId() {
        return squareId;
    }

    public void setSquareId(String squareId) {
        this.squareId = squareId;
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

    /**
     * Returns null for a deserialized object or when nothing was stored, because the field is
     * transient.
     */
    public SpannableString getSpannedName() {
        return spannedName;
    }

    /**
     * Stores the given object as is; it is not derived from nameEn, nameTc or nameSc, so later
     * name changes do not update it.
     */
    public void setSpannedName(SpannableString spannedName) {
        this.spannedName = spannedName;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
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

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getIsTerminated() {
        return isTerminated;
    }

    public void setIsTerminated(int isTerminated) {
        this.isTerminated = isTerminated;
    }

    public int getPriceTier() {
        return priceTier;
    }

    /**
     * Accepts any int, including negatives; no tier range is enforced.
     */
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
