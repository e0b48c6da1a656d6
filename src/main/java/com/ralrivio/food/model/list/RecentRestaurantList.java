/*
 * Keeps up to ten restaurants with the most recently added first and no two entries sharing a
 * restaurantId. addRestaurant is the only mutator, and getRestaurants returns copies.
 */
package com.ralrivio.food.model.list;

import com.ralrivio.food.model.Restaurant;

import java.io.Serializable;
import java.util.ArrayList;

public class RecentRestaurantList implements Serializable
{
    private static final long serialVersionUID = 5148492620201875393L;
    private final ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();

    public ArrayList<Restaurant> getRestaurants()
    {
        return new ArrayList<Restaurant>(restaurants);
    }

    public void addRestaurant(Restaurant newRestaurant)
    {
        //clear the older if existed
        for (Restaurant restaurant : restaurants)
        {
            // Removing the earlier entry with the same id makes a re-added restaurant move to the
            // front instead of appearing twice. The break avoids ConcurrentModificationException.
            if (restaurant.getRestaurantId() == newRestaurant.getRestaurantId())
            {
                restaurants.remove(restaurant);
                break;
            }
        }

        //move to top
        restaurants.add(0, newRestaurant);

        //remove if > 10
        if (restaurants.size() > 10)
        {
            // Each add grows the list by at most one, so trimming a single item holds the cap; an
            // eleventh distinct restaurant evicts the oldest.
            restaurants.remove(restaurants.size() - 1);
        }

    }
}
