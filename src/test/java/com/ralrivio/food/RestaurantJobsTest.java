/*
 * Robolectric tests that drive MainActivity as a visitor through a restaurant's page and check
 * what it shows against the server's own answers, fetched with post. Most tests reach the page
 * through openRestaurant, which searches on the search tab and taps the single result. The crashes
 * list and the answers latch are shared with holdAnswers. holdAnswers swaps the app's HTTP
 * dispatcher for a one-thread executor whose first task blocks on the latch, so every later app
 * request queues until the latch counts down. Native graphics mode gives real bitmaps, which the
 * page needs because it blurs its header picture.
 */
package com.ralrivio.food;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.RestaurantPhotoViewerFragment;
import com.ralrivio.food.fragment.RestaurantPhotosFragment;
import com.ralrivio.food.fragment.WriteReviewFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.fragment.review.ReviewDetailFragment;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A restaurant's page, opened from the search tab: info, photos, reviews and recommendation counts,
 * call / website / map / Foursquare, recommend, save to favourites, a review's photos in full; the
 * page opened from a card, left before its answers come and rotated; my reviews' menu after a
 * delete. Real bitmaps: the page blurs its header picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestaurantJobsTest extends AppTestBase {

    /**
     * Filled on the executor thread in afterExecute and read on the test thread at the end, so a
     * copy-on-write list is used and needs no locking.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * Count of one: the first task holdAnswers queues waits on it, and a single countDown releases
     * every request queued behind it. JUnit makes a new instance for each test, so each test gets
     * a fresh latch.
     */
    private final CountDownLatch answers = new CountDownLatch(1);

    @Test
    public void pageShowsInfoPhotosReviewsAndRecommendationCounts() throws Exception {
        // A second user's access token, so the review and the like below are not the test user's
        // own.
        String other = visitor();
        String title = "Ramen " + UUID.randomUUID();
        writeReview(other, 5, title, new String[] {"Tonkotsu", "98", "4", "Creamy"}, new String[] {"Gyoza", "38", "3", "Crisp"});
        // Adds that user's like (1) to restaurant 5 before the expected counts are read below.
        post("api/restaurant/edit_restaurant_recommendation", json("access_token", other, "restaurant_id", 5, "recommendation", 1));
        // Expected values come from the server's answer rather than fixed numbers, so they hold
        // whatever data other tests have left behind.
        JSONObject server = post("api/restaurant/new_get", json("access_token", other, "restaurant_id", 5)).getJSONObject("data");
        int photos = server.getJSONArray("photos").length();
        int reviews = server.getJSONArray("reviews").length();

        MainActivity main = startMainAsVisitor();
        View page = openRestaurant(main, "ramen", "Little Ramen Corner");
        assertEquals("小拉麵角", ((CollapsingToolbarLayout) page.findViewById(R.id.restaurant_detail_collapsing_toolbar)).getTitle().toString());
        // The description is city, category and price joined by " · ", with the price text made
        // from price_tier by StringHelper.getPriceFromTier.
        assertEquals("香港 · " + server.getString("restaurant_category") + " · " + StringHelper.getPriceFromTier(main, server.getInt("price_tier")),
                text(page, R.id.restaurant_detail_description));
        assertEquals("+852 2000 0005", text(page, R.id.restaurant_detail_telephone_text));
        assertEquals("http://restaurant-5.example/", text(page, R.id.restaurant_detail_link_text));
        assertEquals(server.getString("opening_hour"), text(page, R.id.restaurant_detail_time_text));
        // Reviews: the visitor follows no one, so all are public; the new one is listed.
        assertEquals(main.getString(R.string.review_count, reviews), text(page, R.id.restaurant_detail_review_count));
        assertEquals(main.getString(R.string.public_count, reviews), text(page, R.id.restaurant_detail_review_filter_public));
        assertNotNull(reviewRow(page, title));
        // recommendations maps "1" and "-1" to arrays of user ids, so each count is the length of
        // its array.
        int likes = server.getJSONObject("recommendations").getJSONArray("1").length();
        int dislikes = server.getJSONObject("recommendations").getJSONArray("-1").length();
        assertCounts(page, likes, dislikes);

        // Photos: the second thumbnail opens the viewer at the second photo.
        assertEquals(photos + " " + main.getString(R.string.photos), text(page, R.id.restaurant_detail_photo_3_text));
        page.findViewById(R.id.restaurant_detail_photo_2).performClick();
        // viewerPosition also checks that the viewer pages through all the photos, not just the
        // tapped one.
        assertEquals(1, viewerPosition(photos));
        main.onBackPressed();
        // Reassigned so the asserts that follow read the page shown after back, not the view held
        // before the viewer opened.
        page = waitForRestaurantPage();
        // Back on the page, which loads again: the counts are the same.
        assertCounts(page, likes, dislikes);

        // "N photos" opens all of them; the fifth opens the viewer at the fifth.
        page.findViewById(R.id.restaurant_detail_photo_3_text).performClick();
        waitFor(() -> current() instanceof RestaurantPhotosFragment);
        final RecyclerView grid = current().getView().findViewById(R.id.fragment_restaurant_photos_recycler_view);
        // The grid binds its rows asynchronously; waiting for position 4 also requires the
        // restaurant to have at least five photos.
        waitFor(() -> grid.findViewHolderForAdapterPosition(4) != null);
        assertEquals(photos, grid.getAdapter().getItemCount());
        // The click goes to the card view inside the row, which is the view that opens the viewer.
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.item_restaurant_photo_card_view).performClick();
        assertEquals(4, viewerPosition(photos));
    }

    @Test
    public void callWebsiteMapAndFoursquareCarryTheRestaurantsNumberAddressAndLinks() throws Exception {
        MainActivity main = startMainAsVisitor();
        View page = openRestaurant(main, "burger", "Maple Burger Bar");

        // The number is dialled, not called: ACTION_DIAL with a tel: URI whose scheme-specific
        // part is the number exactly as displayed.
        page.findViewById(R.id.restaurant_detail_telephone_text).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        assertEquals("+852 2000 0004", call.getData().getSchemeSpecificPart());

        page.findViewById(R.id.restaurant_detail_link_text).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://restaurant-4.example/", site.getDataString());

        page.findViewById(R.id.restaurant_detail_location_text).performClick();
        // viewed unwraps a chooser if the app used one, so this holds either way.
        String map = viewed(shadowOf(main).getNextStartedActivity());
        // Trailing digits are allowed after each coordinate because the app may format more
        // decimals, e.g. geo:22.28031,114.1834?z=17&q=22.28031,114.1834 (name); z=17 is the zoom
        // and the label in parentheses is the restaurant's name.
        assertTrue(map, map.matches("geo:22\\.2803\\d*,114\\.183\\d*\\?z=17&q=22\\.2803\\d*,114\\.183\\d* \\(楓葉漢堡吧\\)"));

        page.findViewById(R.id.restaurant_detail_footer).performClick();
        // The footer opens the restaurant's Foursquare venue page, with an empty ref parameter.
        assertEquals("https://foursquare.com/v/sq0004?ref=", viewed(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void recommendingChangesTheCountsOnScreenAndOnTheServerAndASecondTapTakesItBack() throws Exception {
        MainActivity main = startMainAsVisitor();
        View page = openRestaurant(main, "tea", "Garden Tea Room");
        // The user id is what myVote looks for in the server's recommendation arrays.
        long me = me().getUserId();
        // Starting counts are read off the screen so each assert is relative, whatever votes
        // restaurant 8 already has.
        int likes = Integer.parseInt(text(page, R.id.restaurant_detail_public_like_count));
        int dislikes = Integer.parseInt(text(page, R.id.restaurant_detail_public_dislike_count));

        page.findViewById(R.id.restaurant_detail_like_button).performClick();
        // The screen is checked first; waitFor then polls the server until it records the vote.
        assertCounts(page, likes + 1, dislikes);
        waitFor(() -> myVote(8, me) == 1);

        // A second tap on the same button takes the like back, so the server reports no vote (0).
        page.findViewById(R.id.restaurant_detail_like_button).performClick();
        assertCounts(page, likes, dislikes);
        waitFor(() -> myVote(8, me) == 0);

        page.findViewById(R.id.restaurant_detail_dislike_button).performClick();
        assertCounts(page, likes, dislikes + 1);
        waitFor(() -> myVote(8, me) == -1);

        // From a dislike straight to a like: one count moves to the other.
        page.findViewById(R.id.restaurant_detail_like_button).performClick();
        // Likes go up by one and dislikes fall back to where they started.
        assertCounts(page, likes + 1, dislikes);
        waitFor(() -> myVote(8, me) == 1);
    }

    @Test
    public void savingPutsTheRestaurantInMyFavouritesDeck() throws Exception {
        MainActivity main = startMainAsVisitor();
        View page = openRestaurant(main, "lantern", "Golden Lantern Dim Sum");
        // The wishlist item's checked state shows whether the restaurant is saved; the visitor
        // starts with it unsaved.
        MenuItem save = ((Toolbar) page.findViewById(R.id.restaurant_detail_toolbar)).getMenu().findItem(R.id.action_wishlist);
        assertFalse(save.isChecked());

        ((Toolbar) page.findViewById(R.id.restaurant_detail_toolbar)).getMenu().performIdentifierAction(R.id.action_wishlist, 0);
        // Polled because the item is checked only once the save's answer has come back.
        waitFor(save::isChecked);
        // The snackbar is looked up inside the page's own view tree, so it is attached within the
        // page.
        TextView snackbar = page.findViewById(R.id.snackbar_text);
        assertEquals(main.getString(R.string.saved_to_fav) + "\n" + main.getString(R.string.view_fav), snackbar.getText().toString());

        String token = me().getAccessToken();
        // new_deck lists the user's decks; index 0 is expected to be the favourites deck.
        JSONArray decks = post("api/user/read_profile", json("access_token", token)).getJSONObject("data").getJSONArray("new_deck");
        JSONObject favourites = decks.getJSONObject(0);
        assertEquals("My Favourites", favourites.getString("name"));
        // Restaurant 1 is the one found by "lantern".
        assertEquals(1, favourites.getJSONArray("restaurant").getJSONObject(0).getLong("id"));

        // The snackbar opens that deck.
        snackbar.performClick();
        waitFor(() -> current() instanceof DeckOverviewFragment);
    }

    @Test
    public void aSaveAnsweredWithAnErrorShowsTheMessageAndLeavesItUnsaved() throws Exception {
        MainActivity main = startMainAsVisitor();
        View page = openRestaurant(main, "harbour", "Harbour Noodle House");
        // Logging out on the server leaves the app holding a token that is no longer valid, so the
        // next save gets an error answer.
        post("api/user/logout", json("access_token", me().getAccessToken()));

        // Kept so a newly shown dialog can be told apart from any dialog shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        Toolbar toolbar = page.findViewById(R.id.restaurant_detail_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_wishlist, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("請重新登入。", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the error the item stays unchecked and no snackbar is added to the page.
        assertFalse(toolbar.getMenu().findItem(R.id.action_wishlist).isChecked());
        assertEquals(null, page.findViewById(R.id.snackbar_text));
    }

    @Test
    public void aReviewPhotoOpensTheReviewInFullAtThatPhoto() throws Exception {
        String title = "Pasta " + UUID.randomUUID();
        final String other = visitor();
        // Two photos; the review id is later used to read its view count from the server.
        final long review = writeReview(other, 6, title,
                new String[] {"Truffle tagliatelle", "168", "5", "Silky"}, new String[] {"Tiramisu", "58", "4", "Light and boozy"}).getLong("id");

        MainActivity main = startMainAsVisitor();
        View page = openRestaurant(main, "pasta", "Olive Tree Pasta");
        View row = reviewRow(page, title);
        assertEquals("Worth the queue.", text(row, R.id.card_detail_feed_message));
        ViewPager photos = row.findViewById(R.id.card_detail_feed_review_photo_view_pager);
        // The pager's children are not ordered by photo position, so the second photo's image is
        // found by the position stored in its tag.
        View second = null;
        for (int i = 0; i < photos.getChildCount(); i++) {
            View image = photos.getChildAt(i).findViewById(R.id.card_detail_feed_review_photo_pager_image);
            // Integer.valueOf(1).equals copes with an image that has no tag. If no page carries
            // position 1, second stays null and the click below throws.
            if (Integer.valueOf(1).equals(image.getTag(R.id.card_detail_feed_review_photo_pager_image))) {
                second = image;
            }
        }
        second.performClick();

        waitFor(() -> current() instanceof ReviewDetailFragment);
        View detail = current().getView();
        // The title ends with the photo's place and the photo count, here 2 of 2.
        assertEquals(title + " (2/2)", text(detail, R.id.tool_bar_title));
        assertEquals("Tiramisu", text(detail, R.id.photo_review_detail_photo_name));
        // The price is shown with a "$" prefix on the stored integer.
        assertEquals("$58", text(detail, R.id.photo_review_detail_price));
        assertEquals("Light and boozy", text(detail, R.id.photo_review_detail_description));
        assertEquals(4, (int) ((android.widget.RatingBar) detail.findViewById(R.id.photo_review_detail_rating_bar)).getRating());
        assertEquals("香港 · 橄欖樹意粉", text(detail, R.id.photo_review_detail_restaurant_info));
        ViewPager pager = detail.findViewById(R.id.photo_review_detail_photo_view_pager);
        // The pager opens at index 1, the tapped second photo.
        assertEquals(1, pager.getCurrentItem());
        // Opening it counts as a view on the server.
        waitFor(() -> post("api/card_review/get_reviews_stat", json("access_token", other, "review_ids", new JSONArray().put(review)))
                .getJSONObject("data").getJSONArray("review_views").getJSONObject(0).getInt("view_count") == 1);

        // Paging back shows the first photo's details.
        pager.setCurrentItem(0);
        // Asserted straight after setCurrentItem, with no wait, so the texts update as the page
        // changes.
        assertEquals(title + " (1/2)", text(detail, R.id.tool_bar_title));
        assertEquals("Truffle tagliatelle", text(detail, R.id.photo_review_detail_photo_name));
        assertEquals("$168", text(detail, R.id.photo_review_detail_price));
        assertEquals("Silky", text(detail, R.id.photo_review_detail_description));
    }

    @Test
    public void aCardMissingItsRestaurantOpensItsPageAndLeavingPagesBeforeTheirAnswersComeIsSafe() throws Exception {
        // No photos are passed, so the varargs array is empty; card_id is the card the server made
        // for the review.
        long card = writeReview(visitor(), 4, "Burger " + UUID.randomUUID()).getLong("card_id");
        MainActivity main = startMainAsVisitor();
        // A card that carries its id alone: the page loads the rest of it.
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(
                RestaurantDetailFragment.fromCard(JsonModelTransformer.getCardFromJson(json("id", card))));
        // This is the burger restaurant's name seen in the map test, so the card belongs to
        // restaurant 4.
        assertEquals("楓葉漢堡吧", restaurantTitle());

        // Saved, then left before the save's answer comes; opened by card id, as the feed does,
        // then left before the card's answer comes.
        ExecutorService answering = holdAnswers();
        final Fragment saved = current();
        ((Toolbar) saved.getView().findViewById(R.id.restaurant_detail_toolbar)).getMenu().performIdentifierAction(R.id.action_wishlist, 0);
        back(main);
        // fromCardId is given only the id, so the page has to ask the server for the card, and
        // that request is also held.
        AppFlowController.getInstance().nextFragmentRegardlessOfBackStack(RestaurantDetailFragment.fromCardId(card));
        // Runs the main thread's pending work so the new fragment is the current screen before it
        // is read.
        idle(0);
        final Fragment opened = current();
        assertTrue(opened instanceof RestaurantDetailFragment);
        back(main);
        // Both pages must be detached from the activity before any of their answers is let
        // through.
        waitFor(() -> saved.getActivity() == null && opened.getActivity() == null);
        // Releases the blocked first task; the held requests then run one at a time, and their
        // callbacks reach pages that are already detached.
        answers.countDown();
        finishAppRequests();
        // The executor has one thread and a FIFO queue, so this empty task finishes only after
        // every earlier task has run; the 30-second bound stops a hang.
        answering.submit(() -> null).get(30, TimeUnit.SECONDS);
        // Any throwable recorded by afterExecute while answering the detached pages fails the test
        // here.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void aRotationOnTheRestaurantPageDoesNotCrashTheApp() throws Exception {
        MainActivity main = startMainAsVisitor();
        openRestaurant(main, "burger", "Maple Burger Bar");
        // The activity is made again, and the page with it from the state it saved.
        main.recreate();
        // Passes once the current fragment is attached to an activity other than the old one,
        // which shows the page came back with the new activity.
        waitFor(() -> current() != null && current().getActivity() != main);
    }

    @Test
    public void afterADeleteTheMoreButtonOfAnotherOfMyReviewsEditsThatReview() throws Exception {
        MainActivity main = startMainAsVisitor();
        String[] titles = {"Tea " + UUID.randomUUID(), "Tea " + UUID.randomUUID()};
        // Both reviews are the test user's own, on restaurant 8, the one found by "tea".
        writeReview(me().getAccessToken(), 8, titles[0]);
        writeReview(me().getAccessToken(), 8, titles[1]);
        View page = openRestaurant(main, "tea", "Garden Tea Room");
        RecyclerView list = page.findViewById(R.id.restaurant_detail_review_list);
        // upper is the index of the title whose row sits higher in the list, e.g. adapter
        // positions 2 and 0 give upper = 1.
        int upper = list.getChildAdapterPosition(reviewRow(page, titles[0])) < list.getChildAdapterPosition(reviewRow(page, titles[1])) ? 0 : 1;

        reviewRow(page, titles[upper]).findViewById(R.id.card_detail_feed_more_button).performClick();
        chooseInDialog(1); // delete
        // The positive button confirms the delete.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits until the deleted review's row has left the list.
        waitFor(() -> !shows(list, titles[upper]));
        // The other row moved up without being bound again.
        reviewRow(page, titles[1 - upper]).findViewById(R.id.card_detail_feed_more_button).performClick();
        chooseInDialog(0); // edit
        WriteReviewFragment write = waitForScreen(WriteReviewFragment.class);
        // The edit form opens with the remaining review's title, which shows the moved row's
        // button acts on its own review.
        assertEquals(titles[1 - upper], text(write.getView(), R.id.write_review_title_edit_text));
    }

    // ---------------------------------------------------------------- helpers

    /** Searches by name in tab 2, taps the one result and waits for the page's details. */
    private static View openRestaurant(MainActivity main, String keyword, String name) throws Exception {
        // openSearchTab and type come from the shared base; assertResults checks that the search
        // lists this name.
        View search = openSearchTab(main);
        type(search, R.id.txt_search_rest_rest_name, keyword);
        assertResults(search, name);
        ((RecyclerView) search.findViewById(R.id.search_rest_recycler_result)).getChildAt(0).performClick();
        return waitForRestaurantPage();
    }

    /** The review list's row with this title, or null. */
    private static View reviewRow(View page, String title) {
        // findRow returns null when no row has this title.
        return findRow(page.findViewById(R.id.restaurant_detail_review_list), R.id.card_detail_feed_title, title);
    }

    /** The photo viewer on top: it pages through all the photos and shows this one. */
    private static int viewerPosition(int photos) throws Exception {
        waitFor(() -> current() instanceof RestaurantPhotoViewerFragment);
        ViewPager pager = current().getView().findViewById(R.id.fragment_restaurant_photo_viewer_view_pager);
        assertEquals(photos, pager.getAdapter().getCount());
        return pager.getCurrentItem();
    }

    /** The address of a view intent, opened directly or through the chooser. */
    private static String viewed(Intent intent) {
        // The app may wrap a view intent in a chooser; the real intent then sits in EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static void assertCounts(View page, int likes, int dislikes) {
        // Lets 300 ms of pending main-thread work run first, so the counts read are the settled
        // ones.
        idle(300);
        assertEquals(String.valueOf(likes), text(page, R.id.restaurant_detail_public_like_count));
        assertEquals(String.valueOf(dislikes), text(page, R.id.restaurant_detail_public_dislike_count));
    }

    /** My recommendation of the restaurant as the server has it: 1, -1, or 0 for none. */
    private int myVote(long restaurant, long me) throws Exception {
        // Reads the server's current state on every call, so waitFor can poll it until it changes.
        String token = me().getAccessToken();
        JSONObject votes = post("api/restaurant/new_get", json("access_token", token, "restaurant_id", restaurant))
                .getJSONObject("data").getJSONObject("recommendations");
        // The like list is checked before the dislike list; a user found in neither gets 0.
        for (String vote : new String[] {"1", "-1"}) {
            JSONArray users = votes.getJSONArray(vote);
            for (int i = 0; i < users.length(); i++) {
                if (users.getLong(i) == me) {
                    return Integer.parseInt(vote);
                }
            }
        }
        return 0;
    }

    /**
     * Writes a review with photos as ApiCenter.apiCreateReview sends it: multipart, one JPEG part
     * file_upload<i> per photo and their details in review_photo. Each photo is {name, price,
     * rating, description}. Returns the review as the server answers it (id, card_id...).
     */
    private JSONObject writeReview(String token, long restaurantId, String title, String[]... photos) throws Exception {
        // The form fields are the same ones the app sends when it creates a review.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("access_token", token)
                .addFormDataPart("restaurant_id", String.valueOf(restaurantId))
                .addFormDataPart("name", title)
                .addFormDataPart("description", "Worth the queue.")
                .addFormDataPart("emotion", "1");
        JSONArray details = new JSONArray();
        for (int i = 0; i < photos.length; i++) {
            // Each photo's details sit at the same index as its file_upload part. The order is
            // {name, price, rating, description}, so index 1 becomes photo_price and index 2
            // becomes photo_taste; a non-numeric price or rating throws NumberFormatException.
            details.put(json("photo_name", photos[i][0], "description", photos[i][3],
                    "photo_taste", Integer.parseInt(photos[i][2]), "photo_price", Integer.parseInt(photos[i][1])));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A blank 40×30 bitmap compressed as JPEG at quality 70; native graphics mode makes
            // these real JPEG bytes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
            body.addFormDataPart("file_upload" + i, "image.jpg", RequestBody.create(MediaType.parse("image/jpg"), jpeg.toByteArray()));
        }
        // The details go in one JSON array string after all the file parts.
        body.addFormDataPart("review_photo", details.toString());
        JSONObject answer = post("api/card_review/new_create", body.build());
        // The whole answer is the failure message, so a rejected review shows the server's reason.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * From here on the app's requests are answered one at a time, and only once answers counts
     * down, as over a slow network. What an answer's callback throws is kept in crashes.
     */
    private ExecutorService holdAnswers() throws Exception {
        // Core and maximum size are one and the queue is unbounded, so requests run one at a time
        // in the order they were queued.
        ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            protected void afterExecute(Runnable task, Throwable thrown) {
                // OkHttp's Dispatcher hands each call to execute, so an exception escaping a
                // call's callback reaches this hook as thrown and is kept.
                if (thrown != null) crashes.add(thrown);
            }
        };
        // This first task holds the only thread until the latch counts down, so every request
        // queued after it waits.
        executor.execute(() -> {
            try {
                answers.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, since the exception clears it.
                Thread.currentThread().interrupt();
            }
        });
        // A new client is built from the app's current one with only the dispatcher changed, then
        // installed for the app's later requests.
        setAppClient(appClient().newBuilder().dispatcher(new Dispatcher(executor)).build());
        return executor;
    }
}
