/*
 * Builds a new Restaurant from a Card by assigning the card's getter values straight to the
 * restaurant's public fields: names, address parts, coordinates, phone, photo, price tier, opening
 * hours, URL, category and the terminated flag. Nothing is validated or converted along the way.
 */
package com.ralrivio.food.model.factory;

import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.Restaurant;

public class RestaurantFactory
{
    /**
     * mCard must not be null. Restaurant fields that are not assigned here keep whatever the
     * no-argument constructor gives them.
     */
    public static Restaurant fromCard(Card mCard)
    {
        Restaurant restaurant = new Restaurant();
        restaurant.nameEn = mCard.getNameEn();
        restaurant.nameTc = mCard.getNameTc();
        restaurant.nameSc = mCard.getNameSc();
        restaurant.squareId = mCard.getSquareId();
        restaurant.restaurantId = mCard.getRestaurantId();
        restaurant.telephone = mCard.getTelephone();
        restaurant.addressEn = mCard.getAddressEn();
        restaurant.addressTc = mCard.getAddressTc();
        restaurant.addressSc = mCard.getAddressSc();
        restaurant.cityEn = mCard.getCityEn();
        restaurant.cityTc = mCard.getCityTc();
        restaurant.citySc = mCard.getCitySc();
        restaurant.stateEn = mCard.getStateEn();
        restaurant.stateTc = mCard.getStateTc();
        restaurant.stateSc = mCard.getStateSc();
        restaurant.countryEn = mCard.getCountryEn();
        restaurant.countryTc = mCard.getCountryTc();
        restaurant.countrySc = mCard.getCountrySc();
        restaurant.latitude = mCard.getLatitude();
        restaurant.longitude = mCard.getLongitude();
        // This is the only field whose source getter has a different name: photoUrl is taken from
        // getCardPhotoUrl.
        restaurant.photoUrl = mCard.getCardPhotoUrl();
        restaurant.isTerminated = mCard.getIsTerminated();
        restaurant.priceTier = mCard.getPriceTier();
        restaurant.openingHour = mCard.getOpeningHour();
        restaurant.restaurantUrl = mCard.getRestaurantUrl();
        restaurant.restaurantCategory = mCard.getRestaurantCategory();


        // Each call returns a separate Restaurant instance.
        return restaurant;
    }
}
