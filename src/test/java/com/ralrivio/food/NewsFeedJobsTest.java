package com.ralrivio.food;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.NewsFeedFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.util.LocalDataCenter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news feed (tab 0): what other users did on the server, paging, pull to refresh and where
 * each item leads, and the visitor's Facebook banner.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFeedJobsTest extends AppTestBase {

    private MainActivity main;

    @Test
    public void feedShowsEachKindOfWhatUsersDidAndEachItemOpensItsScreen() throws Exception {
        String carl = user("Carl");
        long harbourPicks = createDeck(carl, "Harbour Picks");
        call("api/deck/save_restaurant_to_deck", "access_token", carl, "deck_id", harbourPicks, "restaurant_id", 3);
        String bea = user("Bea");
        long noodleTrail = createDeck(bea, "Noodle Trail");
        call("api/deck/save_restaurant_to_deck", "access_token", bea, "deck_id", noodleTrail, "restaurant_id", 1);
        call("api/card_review/new_create", "access_token", bea, "restaurant_id", 2, "name", "Silky broth", "description", "Worth the queue", "emotion", 1);
        call("api/social/follow_user", "access_token", bea, "target_user_id", userId(carl));
        call("api/social/follow_deck", "access_token", bea, "deck_id", harbourPicks);

        main = startMainAsVisitor();
        RecyclerView feed = feedList();
        ImageView logo = current().getView().findViewById(R.id.tool_bar_logo);
        assertTrue(logo.isShown() && logo.getDrawable() != null);
        // Newest first: followed a deck, followed a user, wrote a review, added a card.
        assertEquals(3, feed.getAdapter().getItemViewType(0));
        assertEquals(2, feed.getAdapter().getItemViewType(1));
        assertEquals(1, feed.getAdapter().getItemViewType(2));
        assertEquals(0, feed.getAdapter().getItemViewType(3));
        View followedDeck = row(feed, 0);
        assertEquals("Bea " + main.getString(R.string.started_following) + " Harbour Picks", text(followedDeck, R.id.item_feed_foodies_action).trim());
        assertEquals("Harbour Picks", text(followedDeck, R.id.inner_item_feed_follow_deck_title));
        View followedUser = row(feed, 1);
        assertEquals("Carl", text(followedUser, R.id.inner_item_feed_follow_user_name));
        View review = row(feed, 2);
        assertEquals("Silky broth", text(review, R.id.card_detail_feed_title));
        assertEquals("Worth the queue", text(review, R.id.card_detail_feed_message));
        View addedCard = row(feed, 3);
        assertEquals("Noodle Trail", text(addedCard, R.id.inner_item_feed_add_a_card_deck_name));
        assertEquals("金燈點心", text(addedCard, R.id.inner_item_feed_add_a_card_card_title)); // restaurant 1

        row(feed, 0).findViewById(R.id.inner_item_feed_follow_deck_card_view).performClick();
        final DeckOverviewFragment deck = waitForScreen(DeckOverviewFragment.class);
        waitFor(() -> "Harbour Picks".equals(text(deck.getView(), R.id.deck_detail_title)));
        backToFeed();
        row(feed, 1).findViewById(R.id.inner_item_feed_follow_user_root).performClick();
        final UserProfileFragment carlsProfile = waitForScreen(UserProfileFragment.class);
        waitFor(() -> "Carl".equals(text(carlsProfile.getView(), R.id.user_profile_txt_title_name)));
        backToFeed();
        row(feed, 2).findViewById(R.id.card_detail_feed_title).performClick();
        assertEquals("海港麵家", restaurantTitle()); // restaurant 2
        backToFeed();
        row(feed, 3).findViewById(R.id.inner_item_feed_add_a_card_card_view).performClick();
        assertEquals("金燈點心", restaurantTitle());
        backToFeed();
        // The deck a card went into opens with its followers: Bea follows Harbour Picks.
        row(feed, 4).findViewById(R.id.inner_item_feed_add_a_card_deck_name).performClick();
        assertEquals("1", text(waitForScreen(DeckOverviewFragment.class), R.id.deck_detail_follow_number));
    }

    @Test
    public void scrollingToTheEndLoadsOlderItemsPullingDownRefreshesAndAnErrorKeepsTheFeed() throws Exception {
        String pat = user("Pat");
        long everything = createDeck(pat, "Everything");
        for (int restaurant = 1; restaurant <= 8; restaurant++) {
            call("api/deck/save_restaurant_to_deck", "access_token", pat, "deck_id", everything, "restaurant_id", restaurant);
        }
        for (int restaurant = 1; restaurant <= 4; restaurant++) {
            call("api/card_review/new_create", "access_token", pat, "restaurant_id", restaurant, "name", "Visit " + restaurant, "description", "", "emotion", 0);
        }

        main = startMainAsVisitor();
        final RecyclerView feed = feedList();
        // A page holds ten items, then the loader: the four reviews and the last six cards.
        assertEquals(11, feed.getAdapter().getItemCount());
        assertEquals("Visit 4", text(row(feed, 0), R.id.card_detail_feed_title));
        assertEquals(10, feed.getAdapter().getItemViewType(10));

        // Older ones come after the last: the cards of restaurants 2 and 1.
        feed.scrollToPosition(0);
        waitFor(() -> {
            feed.scrollBy(0, 200);
            return feed.getAdapter().getItemCount() > 11;
        });
        assertEquals("海港麵家", text(row(feed, 10), R.id.inner_item_feed_add_a_card_card_title));
        assertEquals("金燈點心", text(row(feed, 11), R.id.inner_item_feed_add_a_card_card_title));

        call("api/card_review/new_create", "access_token", pat, "restaurant_id", 5, "name", "Late supper", "description", "", "emotion", -1);
        int shown = feed.getAdapter().getItemCount();
        pullDown(feed);
        // The answer is read on OkHttp's thread; the list on screen changes only on the main thread.
        awaitAnswersWithoutTheMainThread();
        assertEquals(shown, feed.getAdapter().getItemCount());
        waitFor(() -> "Late supper".equals(text(row(feed, 0), R.id.card_detail_feed_title)));
        assertEquals(11, feed.getAdapter().getItemCount());

        // The session ends on the server: the next refresh answers an error, shown, and the
        // items stay.
        call("api/user/logout", "access_token", me().getAccessToken());
        pullDown(feed);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("請重新登入。", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Late supper", text(row(feed, 0), R.id.card_detail_feed_title));
        assertEquals(11, feed.getAdapter().getItemCount());
    }

    @Test
    public void visitorBannerStartsFacebookLoginWhoseAnswerComesBackToTheFeed() throws Exception {
        main = startMainAsVisitor();
        View feed = current().getView();
        assertEquals(View.VISIBLE, feed.findViewById(R.id.facebook_foodies_attraction_layer).getVisibility());

        feed.findViewById(R.id.news_feed_attraction_layer_facebook_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());

        // Facebook's own screen can't log in here; backing out of it is answered to the feed's
        // callback.
        ShadowLog.clear();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        assertTrue(loggedDebug("facebook login canceled"));
        assertTrue(LocalDataCenter.getInstance(main).getMe().getIsVistor());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.facebook_foodies_attraction_layer).getVisibility());
    }

    // ------------------------------------------------------------------ the app

    /** The title of the restaurant page on top, once the page shows its details: leaving sooner races their answer. */
    private void backToFeed() throws Exception {
        main.onBackPressed();
        waitForScreen(NewsFeedFragment.class);
    }

    /** Back at the top of the feed, a finger drags it down and lets go. */
    private void pullDown(RecyclerView feed) throws Exception {
        row(feed, 0);
        SwipeRefreshLayout layout = current().getView().findViewById(R.id.fragment_news_feed_swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 20 + 60 * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 620, 0));
        assertTrue(layout.isRefreshing());
        // The spinner then slides into place; the end of that animation, which only a drawn frame
        // reports, is what starts the refresh.
        idle(1000);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getClass().getSimpleName().equals("CircleImageView")) {
                child.getClass().getMethod("onAnimationEnd").invoke(child);
            }
        }
    }

    private static boolean loggedDebug(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Debug")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
