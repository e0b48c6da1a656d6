/*
 * Drives the app under Robolectric to each share action and checks the plain-text send intent it
 * starts. The first test seeds the server through its API with another user's deck, a review and
 * two followers, then walks from Discovery to that deck, its restaurant and the review. The second
 * starts from the fourth tab and shares the visitor's profile, the visitor's own deck and the app.
 * Each share must be checked with sharedText before the next one is made, because each call
 * consumes one started intent.
 */
package com.ralrivio.food;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.DiscoveryHomeFragment;
import com.ralrivio.food.fragment.SettingFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.util.LocalDataCenter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share a deck, a restaurant, a review, a profile or the app. Facebook's share dialog (the
 * Foodies invite) is tested in FoodiesJobsTest.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest extends AppTestBase {

    /**
     * Fails if nothing was started or if the intent is not an ACTION_SEND of type text/plain, then
     * returns its EXTRA_TEXT. Robolectric's getNextStartedActivity removes the intent it returns,
     * so consecutive calls see consecutive shares, and an intent left unread would come back in
     * place of the expected one.
     */
    static String sharedText(MainActivity main) {
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareDeckRestaurantAndReviewReachedFromDiscovery() throws Exception {
        // Another user's deck with one restaurant (Blue Wave Sushi, id 3) and a review of it,
        // followed by two more users so that it ranks among the popular decks.
        JSONObject owner = facebookUser("Sharer");
        String token = owner.getString("access_token");
        // The six-character random suffix keeps the name unique, because the deck's row is found
        // by its title and must match this deck only.
        String deckName = "Share me " + UUID.randomUUID().toString().substring(0, 6);
        long deckId = post("api/deck/create", new JSONObject().put("access_token", token).put("name", deckName)
                .put("theme_id", 1).put("location_id", 0).put("food_id", 0)).getJSONObject("data").getLong("id");
        post("api/deck/save_restaurant_to_deck", new JSONObject().put("access_token", token)
                .put("user_id", owner.getLong("user_id")).put("deck_id", deckId).put("restaurant_id", 3));
        long reviewId = post("api/card_review/new_create", new JSONObject().put("access_token", token)
                .put("restaurant_id", 3).put("name", "Fresh fish").put("description", "Good").put("emotion", 1))
                .getJSONObject("data").getLong("id");
        for (int i = 0; i < 2; i++) {
            post("api/social/follow_deck", new JSONObject().put("access_token", facebookUser("Fan").getString("access_token"))
                    .put("deck_id", deckId));
        }

        MainActivity main = startMainAsVisitor();
        // The first tab holds Discovery; the fragment and its view appear after the click returns,
        // hence the wait.
        main.findViewById(R.id.text_view_tab_item1).performClick();
        waitFor(() -> current() instanceof DiscoveryHomeFragment && current().getView() != null);
        RecyclerView decks = current().getView().findViewById(R.id.discovery_home_popular_deck_recycler_view);
        row(decks, R.id.inner_item_feed_follow_deck_title, deckName)
                .findViewById(R.id.inner_item_feed_follow_deck_card_view).performClick();
        waitFor(() -> current() instanceof DeckOverviewFragment && current().getView() != null);

        // Deck: the toolbar share button of someone else's deck.
        current().getView().findViewById(R.id.tool_bar_second_button).performClick();
        // Someone else's deck shares its name, a newline and a link ending in its id; for deck id
        // 12 the text ends in "/deck/12".
        assertEquals(deckName + "\nhttps://app.example/deck/" + deckId, sharedText(main));

        // Restaurant: its card in the deck, then the share action of the restaurant screen
        // (seed.json's restaurant 3 in Traditional Chinese, the first launch's language).
        RecyclerView cards = current().getView().findViewById(R.id.deck_detail_card_recycler_view);
        row(cards, R.id.item_card_in_deck_card_name, "藍浪壽司").performClick();
        waitFor(() -> current() instanceof RestaurantDetailFragment && current().getView() != null);
        Toolbar toolbar = current().getView().findViewById(R.id.restaurant_detail_toolbar);
        // The share item lives in the toolbar's menu, so it is fired through the menu by id rather
        // than by clicking a view.
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // The text has three lines: the name, the localized address label with a space and the
        // address, then the phone label with a space and the number.
        assertEquals("藍浪壽司\n" + main.getString(R.string.address) + " 潮汐街30號\n"
                + main.getString(R.string.phone) + " +852 2000 0003", sharedText(main));

        // Review: the share button of its row in the restaurant's reviews.
        RecyclerView reviews = current().getView().findViewById(R.id.restaurant_detail_review_list);
        row(reviews, R.id.card_detail_feed_title, "Fresh fish").findViewById(R.id.card_detail_feed_share_button).performClick();
        assertEquals("Fresh fish\nhttps://app.example/review/" + reviewId, sharedText(main));
    }

    @Test
    public void shareMyProfileMyDeckAndTheAppFromMyTab() throws Exception {
        MainActivity main = startMainAsVisitor();
        main.findViewById(R.id.text_view_tab_item4).performClick();
        waitFor(() -> current() != null && current().getView() != null);
        current().getView().findViewById(R.id.tool_bar_second_button).performClick();
        Me me = me();
        // The user name and the sdeck string are joined with nothing between them, followed by a
        // newline and a link ending in the user id.
        assertEquals(me.getName() + main.getString(R.string.sdeck) + "\nhttps://app.example/user/" + me.getUserId(),
                sharedText(main));

        // My own deck: its "more" menu holds the share item.
        Deck mine = LocalDataCenter.getInstance(main).getMyDeckList().getDecks().get(0);
        RecyclerView myDecks = current().getView().findViewById(R.id.user_profile_recycler_view);
        row(myDecks, R.id.deck_cell_deck_name, mine.getName()).performClick();
        waitFor(() -> current() instanceof DeckOverviewFragment && current().getView() != null);
        // On the visitor's own deck this toolbar button opens a list dialog instead of sharing at
        // once, unlike the other user's deck above.
        current().getView().findViewById(R.id.tool_bar_second_button).performClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1's label is checked before it is clicked, so a reordered menu fails here instead
        // of firing another action.
        assertEquals(main.getString(R.string.deck_share), menu.getAdapter().getItem(1).toString());
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        assertEquals(mine.getName() + "\nhttps://app.example/deck/" + mine.getDeckId(), sharedText(main));
        main.onBackPressed();
        waitFor(() -> !(current() instanceof DeckOverviewFragment));

        current().getView().findViewById(R.id.tool_bar_right_option_button).performClick();
        waitFor(() -> current() instanceof SettingFragment);
        current().getView().findViewById(R.id.setting_view_share_btn).performClick();
        // The app share is the app name and a fixed site address, not a link built from an id.
        assertEquals(main.getString(R.string.app_name) + "\nhttp://www.app-site.example/en/index.html", sharedText(main));
    }
}
