/*
 * Exercises the like and follow buttons of the feed, the restaurant page, a user profile and a
 * deck. After each toggle it checks that the label and count change at once, that the cached Me
 * lists change at once, and that the server's profile, read again over HTTP on every poll, catches
 * up. Each test seeds the server through call, starts as a visitor and stores the activity in
 * main. Unfollowing a user or a deck raises a confirmation that answer checks and answers. One
 * test breaks the network and then the session, and expects the change rolled back and an error
 * dialog shown.
 */
package com.ralrivio.food;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.CardReview;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Likes and follows: like a review in the feed and on the review, follow a user from a list and
 * from the profile, follow a deck from a list and from the deck.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialJobsTest extends AppTestBase {

    /**
     * Assigned by each test right after starting; answer reads the expected question through it,
     * so it must be set first.
     */
    private MainActivity main;

    @Test
    public void likeAndUnlikeAReviewInTheFeedAndOnTheReview() throws Exception {
        String bea = user("Bea");
        final long review = call("api/card_review/new_create", "access_token", bea, "restaurant_id", 6,
                "name", "Pasta night", "description", "", "emotion", 1).getJSONObject("data").getLong("id");

        main = startMainAsVisitor();
        RecyclerView feed = feedList();
        final View item = row(feed, 0);
        Button like = item.findViewById(R.id.card_detail_feed_like_button);
        assertEquals(main.getString(R.string.like), like.getText().toString());
        // The count arrives after the row is drawn, so it is polled for rather than read once.
        waitFor(() -> "0".equals(text(item, R.id.card_detail_feed_like_number)));

        // The label and count change before any reply, so they are asserted without waiting; only
        // the server's copy is polled.
        like.performClick();
        assertEquals(main.getString(R.string.liked), like.getText().toString());
        assertEquals("1", text(item, R.id.card_detail_feed_like_number));
        assertTrue(ids(me().getLikingReviews()).contains(review));
        waitFor(() -> serverIds("user_liked_review").contains(review));
        // Lets the like request finish and give back its connection before the restaurant page
        // starts its own requests.
        waitFor(SocialJobsTest::connectionsReleased);

        item.findViewById(R.id.card_detail_feed_title).performClick();
        RestaurantDetailFragment page = waitForScreen(RestaurantDetailFragment.class);
        final RecyclerView reviews = page.getView().findViewById(R.id.restaurant_detail_review_list);
        waitFor(() -> reviews.getAdapter() != null && reviews.getAdapter().getItemCount() > 0);
        // The review's row is drawn again when its counts come.
        waitFor(() -> "1".equals(text(row(reviews, 0), R.id.card_detail_feed_like_number)));
        final View onPage = row(reviews, 0);
        assertEquals("Pasta night", text(onPage, R.id.card_detail_feed_title));
        Button likeOnPage = onPage.findViewById(R.id.card_detail_feed_like_button);
        assertEquals(main.getString(R.string.liked), likeOnPage.getText().toString());

        // Liked from the feed, the review starts here at Liked with 1, so this click unlikes it
        // and the count drops to 0.
        likeOnPage.performClick();
        assertEquals(main.getString(R.string.like), likeOnPage.getText().toString());
        assertEquals("0", text(onPage, R.id.card_detail_feed_like_number));
        assertFalse(ids(me().getLikingReviews()).contains(review));
        waitFor(() -> !serverIds("user_liked_review").contains(review));
    }

    @Test
    public void followAndUnfollowAUserFromTheFeedAndFromTheirProfile() throws Exception {
        String carl = user("Carl");
        final long carlId = userId(carl);
        String bea = user("Bea");
        final long beaId = userId(bea);
        // Bea following Carl puts a follow-user item first in the feed: its name shows Carl, while
        // its picture opens Bea's profile.
        call("api/social/follow_user", "access_token", bea, "target_user_id", carlId);

        main = startMainAsVisitor();
        View item = row(feedList(), 0);
        assertEquals("Carl", text(item, R.id.inner_item_feed_follow_user_name));
        Button follow = item.findViewById(R.id.inner_item_feed_follow_user_follow_button);
        assertEquals(main.getString(R.string.follow), follow.getText().toString());

        follow.performClick();
        assertEquals(main.getString(R.string.following), follow.getText().toString());
        assertTrue(ids(me().getFollowings()).contains(carlId));
        waitFor(() -> serverFollowings().contains(carlId));
        // A second click on Following only raises the unfollow question; the positive answer is
        // what reverts the label and list.
        follow.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.follow), follow.getText().toString());
        assertFalse(ids(me().getFollowings()).contains(carlId));
        waitFor(() -> !serverFollowings().contains(carlId));

        item.findViewById(R.id.item_feed_foodies_pic).performClick();
        final UserProfileFragment profile = waitForScreen(UserProfileFragment.class);
        final Button option = profile.getView().findViewById(R.id.tool_bar_right_option_text_button);
        // The option button stays hidden until the profile loads, so its visibility is polled for.
        waitFor(() -> option.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.follow), option.getText().toString());

        option.performClick();
        assertEquals(main.getString(R.string.following), option.getText().toString());
        assertTrue(ids(me().getFollowings()).contains(beaId));
        waitFor(() -> serverFollowings().contains(beaId));
        option.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.follow), option.getText().toString());
        assertFalse(ids(me().getFollowings()).contains(beaId));
        waitFor(() -> !serverFollowings().contains(beaId));
    }

    @Test
    public void aFollowTheNetworkLosesOrAnUnfollowTheServerRefusesIsUndoneAndTold() throws Exception {
        final long carlId = userId(user("Carl"));
        call("api/social/follow_user", "access_token", user("Bea"), "target_user_id", carlId);
        main = startMainAsVisitor();
        final Button follow = row(feedList(), 0).findViewById(R.id.inner_item_feed_follow_user_follow_button);

        // Port 0 lets the system pick a free port; closing the socket leaves an address that
        // refuses connections, so the follow fails as a network error.
        ServerSocket closed = new ServerSocket(0);
        ApiCenter.domain = "http://localhost:" + closed.getLocalPort() + "/";
        closed.close();
        follow.performClick();
        // The label went to Following on click and returns to Follow once the request fails.
        waitFor(() -> main.getString(R.string.follow).equals(follow.getText().toString()));
        assertFalse(ids(me().getFollowings()).contains(carlId));
        waitForError(main.getString(R.string.network_error));
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        ApiCenter.domain = serverUrl;
        follow.performClick();
        waitFor(() -> serverFollowings().contains(carlId));
        // Logs the session out on the server directly, so the app still sends a token the server
        // now refuses.
        post("api/user/logout", json("access_token", me().getAccessToken()));
        follow.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The unfollow is applied locally, then undone when the server refuses, leaving Following
        // and the cached entry in place.
        waitFor(() -> main.getString(R.string.following).equals(follow.getText().toString()));
        assertTrue(ids(me().getFollowings()).contains(carlId));
        // The same request sent directly gives the refusal's message, picked by the app's API
        // error language code, which the dialog must show word for word.
        JSONObject refused = post("api/social/unfollow_user", json("access_token", me().getAccessToken(), "target_user_id", carlId));
        waitForError(refused.getJSONObject("error").getJSONObject("msg").getString(SettingsManager.getInstance(main).getLanguageCodeForApiError()));
    }

    @Test
    public void followADeckFromTheFeedAndUnfollowItOnlyOnYesThenTheSameFromTheDeck() throws Exception {
        String carl = user("Carl");
        final long dimSum = createDeck(carl, "Dim Sum Sundays");
        // Carl's deck gets a restaurant and Bea follows it, which puts a follow-deck item for it
        // first in the feed.
        call("api/deck/save_restaurant_to_deck", "access_token", carl, "deck_id", dimSum, "restaurant_id", 1);
        String bea = user("Bea");
        call("api/social/follow_deck", "access_token", bea, "deck_id", dimSum);

        main = startMainAsVisitor();
        View item = row(feedList(), 0);
        assertEquals("Dim Sum Sundays", text(item, R.id.inner_item_feed_follow_deck_title));
        Button follow = item.findViewById(R.id.inner_item_feed_follow_deck_follow_button);
        assertEquals(main.getString(R.string.follow), follow.getText().toString());

        follow.performClick();
        assertEquals(main.getString(R.string.following), follow.getText().toString());
        assertTrue(deckIds(me().getFollowingDecks()).contains(dimSum));
        waitFor(() -> serverIds("user_following_deck").contains(dimSum));
        waitFor(SocialJobsTest::connectionsReleased);
        // Unfollowing asks first; No leaves it followed.
        follow.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.following), follow.getText().toString());
        assertTrue(deckIds(me().getFollowingDecks()).contains(dimSum));
        follow.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.follow), follow.getText().toString());
        assertFalse(deckIds(me().getFollowingDecks()).contains(dimSum));
        waitFor(() -> !serverIds("user_following_deck").contains(dimSum));
        // Lets the unfollow finish and release its connection before the deck screen loads.
        waitFor(SocialJobsTest::connectionsReleased);

        item.findViewById(R.id.inner_item_feed_follow_deck_card_view).performClick();
        final DeckOverviewFragment deck = waitForScreen(DeckOverviewFragment.class);
        final Button option = deck.getView().findViewById(R.id.tool_bar_right_option_text_button);
        waitFor(() -> option.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.follow), option.getText().toString());

        option.performClick();
        assertEquals(main.getString(R.string.following), option.getText().toString());
        assertTrue(deckIds(me().getFollowingDecks()).contains(dimSum));
        waitFor(() -> serverIds("user_following_deck").contains(dimSum));
        option.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.follow), option.getText().toString());
        assertFalse(deckIds(me().getFollowingDecks()).contains(dimSum));
        waitFor(() -> !serverIds("user_following_deck").contains(dimSum));
    }

    // ------------------------------------------------------------------ the app

    /** Answers the unfollow question, after checking it is the one asked. */
    private void answer(int button) throws Exception {
        // The newest dialog must be a support AlertDialog that is showing the unfollow question.
        // The wait for it to close keeps the caller's next assertion from running while it is
        // still up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.unfollow_ask), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /** Waits for the error dialog the app shows with this message. */
    private static void waitForError(String message) throws Exception {
        // Polls because the dialog comes only after the failed request returns; the instanceof
        // check avoids a cast failure while another kind of dialog is the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    /** Whether the app's requests are done and have given back their connections, as a reply's body closed does. */
    private static boolean connectionsReleased() throws Exception {
        // With two pooled connections and one idle this is false; with none running and both idle,
        // true. An empty pool counts as released.
        OkHttpClient client = appClient();
        return client.dispatcher().runningCallsCount() == 0
                && client.connectionPool().idleConnectionCount() == client.connectionPool().connectionCount();
    }

    /**
     * Users map to user ids, and anything else is cast to CardReview, so an item of another type
     * throws ClassCastException. A null list gives an empty list.
     */
    private static List<Long> ids(List<? extends Object> items) {
        List<Long> ids = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                ids.add(item instanceof User ? ((User) item).getUserId() : ((CardReview) item).getReviewId());
            }
        }
        return ids;
    }

    private static List<Long> deckIds(List<Deck> decks) {
        List<Long> ids = new ArrayList<>();
        if (decks != null) {
            for (Deck deck : decks) {
                // The cast makes each element a Long, so contains with a long id compares Long
                // with Long.
                ids.add((long) deck.getDeckId());
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ the server, over HTTP

    /** The ids in a list of the app user's profile as the server holds it. */
    private List<Long> serverIds(String key) throws Exception {
        // Each call makes a fresh request, so every waitFor poll sees the server's latest state.
        return idsOf(myProfile().getJSONArray(key));
    }

    private List<Long> serverFollowings() throws Exception {
        // Followed users sit under user_relationships.following, not in a top-level array.
        return idsOf(myProfile().getJSONObject("user_relationships").getJSONArray("following"));
    }

    private JSONObject myProfile() throws Exception {
        // Uses the app's current access token, so it reads the profile of whoever the app is
        // logged in as.
        return call("api/user/read_profile", "access_token", me().getAccessToken()).getJSONObject("data");
    }

    private static List<Long> idsOf(JSONArray array) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each element must be an object with an id; getLong throws JSONException otherwise.
            ids.add(array.getJSONObject(i).getLong("id"));
        }
        return ids;
    }
}
