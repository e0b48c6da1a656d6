/*
 * Builds plain-text share messages for a user, deck, restaurant or review and starts an
 * ACTION_SEND intent with them from the given activity, so any app that accepts text/plain can
 * receive them. Each method creates its own intent, sets the text and the text/plain type, and
 * starts it, so no state is shared between calls. The user, deck and review messages pair a name
 * with a link that ends in the item's id. The restaurant message has no link and adds address and
 * phone lines only when those values are present.
 */
package com.ralrivio.food.util;

import android.app.Activity;
import android.content.Intent;

import com.ralrivio.food.R;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.User;

public class SharingHelper {
    public static void shareUser(Activity context, User user) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The name is joined directly to the R.string.sdeck text with no separator, so any spacing
        // has to come from the resource itself. A newline and then the link ending in the user id
        // follow.
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                user.getName() + context.getResources().getString(R.string.sdeck) + "\n"
                        + "https://app.example/user/" + user.getUserId());
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }

    public static void shareDeck(Activity context, Deck deck) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                deck.getName() + "\n" + "https://app.example/deck/" + deck.getDeckId());
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }

    public static void shareRestaurant(Activity context, Restaurant restaurant) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // These flags mark which optional fields are non-null and non-empty, and they pick one of
        // four message layouts. For example, an address of "1 Main St" with a phone of "" gives
        // the name, a newline, the address label, a space and "1 Main St".
        boolean getAddress = false;
        boolean getPhone = false;
        if (restaurant.getAddress(context) != null && !restaurant.getAddress(context).equals("")) {
            getAddress = true;
        }
        if (restaurant.getTelephone() != null && !restaurant.getTelephone().equals("")) {
            getPhone = true;
        }
        if (getAddress && getPhone) {
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    restaurant.getName(context) + "\n"
                    + context.getResources().getString(R.string.address) + " "
                    + restaurant.getAddress(context) + "\n"
                    + context.getResources().getString(R.string.phone) + " "
                    + restaurant.getTelephone());
        } else if (getAddress) {
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    restaurant.getName(context) + "\n"
                    + context.getResources().getString(R.string.address) + " "
                    + restaurant.getAddress(context));
        } else if (getPhone) {
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    restaurant.getName(context) + "\n"
                    + context.getResources().getString(R.string.phone) + " "
                    + restaurant.getTelephone());
        } else {
            // When neither field is present, the message is the restaurant name alone, with no
            // labels.
            sendIntent.putExtra(Intent.EXTRA_TEXT, restaurant.getName(context));
        }
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }

    public static void shareReview(Activity context, CardReview review) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                review.getName() + "\n" + "https://app.example/review/" + review.getReviewId());
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }

}
