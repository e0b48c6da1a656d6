/*
 * Drives the discovery tab through the real screens under Robolectric, with native graphics. Most
 * tests first seed server data through API calls made with fresh visitor tokens, then start the
 * main activity as a visitor, open the tab, click through fragments and assert on their views. The
 * fields are filled by makeOthersActivity and read only by tests that call it first; JUnit builds
 * a new instance per test, so restaurantNames never carries names over. Server answers and
 * fragment changes arrive later than the clicks, so steps are separated by waitFor conditions and
 * idle delays. The private helpers find lists, pager pages and hand-recycled rows, and return null
 * from page lookups while a page is not ready.
 */
package com.ralrivio.food;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.DiscoverResultFragment;
import com.ralrivio.food.fragment.DiscoveryFilterFragment;
import com.ralrivio.food.fragment.DiscoveryHomeFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.util.GoogleFormHelper;
import com.ralrivio.food.util.LocalDataCenter;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Discovery (tab 1): the home screen, nearby restaurants, the filter screen with its results, and
 * the theme suggestion form. Real bitmaps: the restaurant screen blurs its header picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoveryJobsTest extends AppTestBase {

    /** Another user's public deck (Date Night, Central, Dim Sum) with two restaurants and a liked review. */
    private String deckName;
    /**
     * Title of the review that makeOthersActivity creates; tests find its row by this text.
     */
    private String reviewTitle;
    /**
     * Traditional-Chinese names of the seeded deck's restaurants, in the order the server's
     * new_get returns them; tests use the first entry or all of them.
     */
    private final List<String> restaurantNames = new ArrayList<>();

    /**
     * Seeds one deck with theme 1, location 1 and food 2 holding restaurants 1 and 3, plus a
     * review on restaurant 1. Three further visitors each follow the deck and like the review, so
     * the tests expect "3" for both counts.
     */
    private void makeOthersActivity() throws Exception {
        String owner = visitor();
        // The nanoTime suffix keeps titles distinct from decks and reviews made by earlier tests
        // on the same server, so row lookups by title find this test's items.
        deckName = "Dim sum walk " + System.nanoTime();
        reviewTitle = "Best har gow " + System.nanoTime();
        long deckId = call("api/deck/create", "access_token", owner, "name", deckName,
                "theme_id", 1, "location_id", 1, "food_id", 2).getJSONObject("data").getLong("id");
        // Restaurant ids 1 and 3 are both saved to the deck; restaurant 1 is also the one reviewed
        // below.
        for (int restaurant : new int[]{1, 3}) {
            call("api/deck/save_restaurant_to_deck", "access_token", owner, "deck_id", deckId, "restaurant_id", restaurant);
        }
        // Names are read back from the server rather than written here, because rows are matched
        // against the name_tc text the app shows.
        JSONArray restaurants = call("api/deck/new_get", "access_token", owner, "deck_id", deckId).getJSONArray("restaurant");
        for (int i = 0; i < restaurants.length(); i++) {
            restaurantNames.add(restaurants.getJSONObject(i).getString("name_tc"));
        }
        long reviewId = call("api/card_review/new_create", "access_token", owner, "restaurant_id", 1,
                "name", reviewTitle, "description", "Light and fresh.", "emotion", 1).getJSONObject("data").getLong("id");
        // Each pass uses a new visitor, so every follow and like counts once; the loop count is
        // the "3" asserted later.
        for (int i = 0; i < 3; i++) {
            String fan = visitor();
            call("api/social/follow_deck", "access_token", fan, "deck_id", deckId);
            call("api/social/like_review", "access_token", fan, "review_id", reviewId);
        }
    }

    /**
     * Throws if the fragment has no view yet or the id is not a RecyclerView; callers reach it
     * only after the screen is shown.
     */
    private static RecyclerView list(Fragment fragment, int id) {
        return (RecyclerView) fragment.getView().findViewById(id);
    }

    /** Starts the app, opens the discovery tab and waits for get_v2's answer. */
    private DiscoveryHomeFragment openDiscovery(MainActivity main) throws Exception {
        main.findViewById(R.id.text_view_tab_item1).performClick();
        // Both checks are needed: right after the click the current fragment may still be the
        // previous one, and the adapter is still null until the data has come back.
        waitFor(() -> current() instanceof DiscoveryHomeFragment
                && list(current(), R.id.discovery_home_popular_deck_recycler_view).getAdapter() != null);
        return (DiscoveryHomeFragment) current();
    }

    @Test
    public void homeShowsLibraryRollsAndPopularActivityAndOpensTheirScreens() throws Exception {
        // Seeds first so the home screen's first load already includes this deck and review.
        makeOthersActivity();
        MainActivity main = startMainAsVisitor();
        DiscoveryHomeFragment home = openDiscovery(main);
        LocalDataCenter data = LocalDataCenter.getInstance(main);
        View view = home.getView();

        // The theme, district and food rolls share one area; clicking a frame switches which of
        // them is shown.
        RecyclerView themes = list(home, R.id.fragment_discovery_home_revamped_theme_recycler_view);
        RecyclerView districts = list(home, R.id.fragment_discovery_home_revamped_district_recycler_view);
        RecyclerView foods = list(home, R.id.fragment_discovery_home_revamped_food_recycler_view);
        assertEquals(View.VISIBLE, themes.getVisibility());
        // Serves as the check that theme 1's name is listed; the returned row is not used.
        row(themes, R.id.item_discovery_home_roll_title, data.getThemeList().getThemeById(1).getName(main));
        view.findViewById(R.id.fragment_discovery_home_revamped_district_frame).performClick();
        assertEquals(View.VISIBLE, districts.getVisibility());
        // The theme roll is hidden as INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, themes.getVisibility());
        row(districts, R.id.item_discovery_home_roll_title, data.getLocationList().getLocationById(1).getName(main));
        view.findViewById(R.id.fragment_discovery_home_revamped_food_frame).performClick();
        assertEquals(View.VISIBLE, foods.getVisibility());
        row(foods, R.id.item_discovery_home_roll_title, data.getFoodList().getFoodById(2).getName(main));

        // The review's likes come from get_reviews_stat after get_v2.
        RecyclerView reviews = list(home, R.id.discovery_home_popular_review_recycler_view);
        waitFor(() -> {
            View review = findRow(reviews, R.id.item_user_stat_review_title, reviewTitle);
            // The like count is compared as text.
            return review != null && "3".equals(text(review, R.id.item_user_stat_review_like_number));
        });
        // The review's restaurant 1 sits in the seeded deck, whose name the review row shows.
        assertEquals(deckName, text(findRow(reviews, R.id.item_user_stat_review_title, reviewTitle), R.id.item_user_stat_review_deck_name));

        // A theme opens its results, a popular deck its overview, a popular card its restaurant.
        view.findViewById(R.id.fragment_discovery_home_revamped_theme_frame).performClick();
        // The theme frame was clicked just before so that the theme roll is visible again after
        // the food roll; then theme 1's row is opened.
        row(themes, R.id.item_discovery_home_roll_title, data.getThemeList().getThemeById(1).getName(main)).performClick();
        // Gives the fragment transaction time to replace the home screen.
        idle(500);
        Fragment results = current();
        assertTrue(results instanceof DiscoverResultFragment);
        // Waits until the results pager has built its first page, then goes back to home.
        waitFor(() -> resultPage(results, 0) != null);
        back(main);

        // The click goes to the card view inside the row, not to the row itself.
        row(list(home, R.id.discovery_home_popular_deck_recycler_view), R.id.inner_item_feed_follow_deck_title, deckName)
                .findViewById(R.id.inner_item_feed_follow_deck_card_view).performClick();
        idle(0);
        assertTrue(current() instanceof DeckOverviewFragment);
        // The three follows from makeOthersActivity.
        assertEquals("3", text(current(), R.id.deck_detail_follow_number));
        back(main);

        // Opens the first seeded restaurant from the popular cards list.
        row(list(home, R.id.discovery_home_popular_recycler_view), R.id.item_nearby_card_card_name, restaurantNames.get(0))
                .performClick();
        idle(0);
        assertTrue(current() instanceof RestaurantDetailFragment);
    }

    @Test
    public void locationFixAsksNearbyCardsForItsPlace() throws Exception {
        makeOthersActivity();
        MainActivity main = startMainAsVisitor();
        DiscoveryHomeFragment home = openDiscovery(main);
        View layer = home.getView().findViewById(R.id.discovery_home_enable_location_services_layer);
        View enable = home.getView().findViewById(R.id.discovery_home_enable_location_services_button);
        RecyclerView nearby = list(home, R.id.discovery_home_nearby_recycler_view);
        // The prompt to enable location services shows until permission is granted.
        assertEquals(View.VISIBLE, layer.getVisibility());

        // Denied: the button can be pressed again.
        enable.performClick();
        // Robolectric records the permission request instead of showing a system dialog, so the
        // result is passed to the activity by hand below.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The button stays disabled while a request is pending, which stops a second request from
        // being made.
        assertFalse(enable.isEnabled());
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(enable.isEnabled());

        enable.performClick();
        request = shadowOf(main).getLastRequestedPermission();
        // The grant is set on the application before the granted result is delivered, so later
        // permission checks also pass.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Central, where the deck's restaurants are.
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(22.282);
        fix.setLongitude(114.158);
        // The fix is passed straight to the activity's location callback.
        main.onLocationChanged(fix);
        // Waits for the list to be both shown and filled with the answer for this place.
        waitFor(() -> nearby.getVisibility() == View.VISIBLE && nearby.getAdapter().getItemCount() > 0);
        row(nearby, R.id.item_nearby_card_card_name, restaurantNames.get(0));
        assertEquals(View.GONE, layer.getVisibility());
        // The fix is also stored in LocalDataCenter; the latitude must match to within 1e-9.
        assertEquals(22.282, LocalDataCenter.getInstance(main).getmLocation().getLatitude(), 1e-9);
    }

    @Test
    public void filterChoicesShowTheDecksAndRestaurantsOfTheirCombination() throws Exception {
        makeOthersActivity();
        MainActivity main = startMainAsVisitor();
        DiscoveryHomeFragment home = openDiscovery(main);
        LocalDataCenter data = LocalDataCenter.getInstance(main);
        // The advanced search button opens the filter screen.
        home.getView().findViewById(R.id.discovery_home_top_advanced_search_button).performClick();
        idle(500);
        DiscoveryFilterFragment filter = (DiscoveryFilterFragment) current();
        View view = filter.getView();

        String theme = data.getThemeList().getThemeById(1).getName(main);
        // Picks theme 1 by its shown name; assertChip then checks that the chip shows that name
        // and the "any" placeholder is gone.
        row(list(filter, R.id.layout_theme_all_theme_recycler_view), R.id.item_square_theme_name, theme).performClick();
        assertChip(view, R.id.discovery_filter_selected_theme_button, R.id.discovery_filter_any_theme_button, theme);

        // The typed text reaches the location lists through their broadcast.
        String location = data.getLocationList().getLocationById(1).getName(main);
        view.findViewById(R.id.discovery_filter_location_button).performClick();
        ((EditText) view.findViewById(R.id.choosing_district_edittext)).setText(location);
        // Lets the broadcast that carries the typed text be delivered to the location pages.
        idle(0);
        // Page 0 is the "ALL" page; the typed name must narrow it to exactly one location.
        RecyclerView all = locationPage(filter, 0);
        assertEquals(1, all.getAdapter().getItemCount());
        // The click goes to the row's click area, not to the row.
        row(all, R.id.location_name, location).findViewById(R.id.location_click_view).performClick();
        assertChip(view, R.id.discovery_filter_selected_location_button, R.id.discovery_filter_any_location_button, location);

        String food = data.getFoodList().getFoodById(2).getName(main);
        view.findViewById(R.id.discovery_filter_dish_button).performClick();
        // Row 0 of the cuisine list is the "all" entry, labelled with R.string.all.
        assertEquals(main.getString(R.string.all), text(row(list(filter, R.id.cuisine_pager_recycler_view), 0), R.id.item_cuisine_all_text));
        ((EditText) view.findViewById(R.id.choosing_cuisine_edittext)).setText(food);
        ViewGroup tags = view.findViewById(R.id.cuisine_pager_flex_box);
        // Typing food 2's name filters the tag box, and the first remaining tag is taken as that
        // food.
        tags.getChildAt(0).findViewById(R.id.item_food_tag).performClick();
        assertChip(view, R.id.discovery_filter_selected_dish_button, R.id.discovery_filter_any_dish_button, food);

        // Clearing a choice empties its chip; the search goes on without it.
        view.findViewById(R.id.discovery_filter_selected_dish_button).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.discovery_filter_selected_dish_button).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.discovery_filter_any_dish_button).getVisibility());

        // The toolbar's right text button applies the filter and opens the results.
        view.findViewById(R.id.tool_bar_right_option_text_button).performClick();
        idle(500);
        Fragment results = current();
        assertTrue(results instanceof DiscoverResultFragment);
        // Waits for the first page and for its adapter, which is set only once results arrive.
        waitFor(() -> resultPage(results, 0) != null && resultPage(results, 0).getAdapter() != null);
        // Theme and location carry over to the result buttons; the cleared dish is not checked.
        assertEquals(theme, text(results.getView(), R.id.discovery_result_theme_button));
        assertEquals(location, text(results.getView(), R.id.discovery_result_location_button));
        row(resultPage(results, 0), R.id.item_popular_deck_card_name, deckName);
        ((ViewPager) results.getView().findViewById(R.id.discovery_result_view_pager)).setCurrentItem(1);
        idle(0);
        for (String restaurant : restaurantNames) {
            // Both of the deck's restaurants must be among the recommended restaurants.
            row(resultPage(results, 1), R.id.item_restaurant_recommended_restaurant_name, restaurant);
        }
    }

    @Test
    public void turningTheScreenWhileResultsWaitToSearchKeepsTheAppRunning() throws Exception {
        MainActivity main = startMainAsVisitor();
        DiscoveryHomeFragment home = openDiscovery(main);
        String theme = LocalDataCenter.getInstance(main).getThemeList().getThemeById(1).getName(main);
        // No data is seeded; only theme 1's row and the results screen's start matter here.
        row(list(home, R.id.fragment_discovery_home_revamped_theme_recycler_view), R.id.item_discovery_home_roll_title, theme)
                .performClick();
        // idle(0) keeps the clock short of the 400 ms search delay, so the search is still pending
        // when the activity is rebuilt.
        idle(0);
        assertTrue(current() instanceof DiscoverResultFragment);
        // The results screen is replaced (its old copy detached) before its 400 ms wait to search ends.
        main.recreate();
        // Runs the clock past the pending search; the test passes as long as nothing throws.
        idle(500);
    }

    /**
     * A chosen filter shows its chip with the chosen name and hides its "any" button.
     */
    private static void assertChip(View view, int chipId, int anyId, String name) {
        Button chip = view.findViewById(chipId);
        assertEquals(View.VISIBLE, chip.getVisibility());
        assertEquals(name, chip.getText().toString());
        assertEquals(View.GONE, view.findViewById(anyId).getVisibility());
    }

    /** The location list of the filter's district page (0 is "ALL"). */
    private static RecyclerView locationPage(Fragment filter, int page) {
        ViewPager pager = filter.getView().findViewById(R.id.choosing_district_view_pager);
        // Asks the pager's adapter for the fragment at that page; the cast relies on the adapter
        // holding fragments.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        return list(fragment, R.id.location_pager_recycler_view);
    }

    /**
     * Returns null while the pager has no adapter, so waitFor conditions can call it before
     * results arrive.
     */
    private static Fragment resultFragment(Fragment results, int page) {
        ViewPager pager = results.getView().findViewById(R.id.discovery_result_view_pager);
        return pager.getAdapter() == null ? null : (Fragment) pager.getAdapter().instantiateItem(pager, page);
    }

    private static RecyclerView resultPage(Fragment results, int page) {
        Fragment fragment = resultFragment(results, page);
        // Also null until the page fragment has a view, so it can be called repeatedly in waitFor
        // without throwing.
        return fragment == null || fragment.getView() == null ? null : list(fragment, R.id.discovery_result_pager_recycler_view);
    }

    @Test
    public void filterRefusesNoChoiceAndEmptyResultsOfferSearchingAgain() throws Exception {
        MainActivity main = startMainAsVisitor();
        DiscoveryHomeFragment home = openDiscovery(main);
        home.getView().findViewById(R.id.discovery_home_top_advanced_search_button).performClick();
        idle(500);
        Fragment filter = current();
        View apply = filter.getView().findViewById(R.id.tool_bar_right_option_text_button);

        // Applying with no theme, location or dish chosen shows an error dialog instead of opening
        // results.
        apply.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.error_select_at_least_one_description),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // Dismissing the dialog leaves the filter screen in place.
        assertTrue(current() instanceof DiscoveryFilterFragment);

        // No deck has this theme.
        String theme = LocalDataCenter.getInstance(main).getThemeList().getThemeById(4).getName(main);
        row(list(filter, R.id.layout_theme_all_theme_recycler_view), R.id.item_square_theme_name, theme).performClick();
        apply.performClick();
        idle(500);
        Fragment results = current();
        waitFor(() -> resultPage(results, 0) != null);
        View page = resultFragment(results, 0).getView();
        // The empty layer shows on the deck page when the search finds no deck.
        assertEquals(View.VISIBLE, page.findViewById(R.id.card_detail_pager_empty_attraction_layer).getVisibility());
        page.findViewById(R.id.discovery_result_search_again_button).performClick();
        idle(0);
        // Search again returns to the same filter instance, compared by identity.
        assertTrue(current() == filter);
    }

    @Test
    public void suggestThemeOpensTheFormAddress() throws Exception {
        MainActivity main = startMainAsVisitor();
        DiscoveryHomeFragment home = openDiscovery(main);
        home.getView().findViewById(R.id.discovery_home_top_advanced_search_button).performClick();
        idle(500);
        View suggest = current().getView().findViewById(R.id.layout_theme_suggest_button);

        // No browser here serves Custom Tabs: a chooser of ACTION_VIEW.
        suggest.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(GoogleFormHelper.getSuggestThemeUrl(), view.getDataString());

        // A browser that serves Custom Tabs gets the address as a Custom Tab.
        ResolveInfo browser = new ResolveInfo();
        // An activity in this package that answers http view intents marks it as a browser.
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
        ResolveInfo service = new ResolveInfo();
        // A service in the same package that answers the Custom Tabs connection action marks that
        // browser as serving Custom Tabs.
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.browser";
        service.serviceInfo.name = "CustomTabs";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.example.browser"), service);
        // The second click finds that browser and starts the address as a Custom Tab instead of a
        // chooser.
        suggest.performClick();
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(GoogleFormHelper.getSuggestThemeUrl(), tab.getDataString());
        // EXTRA_SESSION is the extra that marks the intent as a Custom Tabs intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    // ---------------------------------------------------------------- rows, lists and loading of home and filter

    /** A review by the owner on restaurant 1, kept in a public deck of theirs and liked four times (above the others' three). */
    private String likedReview(String owner) throws Exception {
        String title = unique("Review ");
        long deckId = createDeck(owner, unique("Deck "));
        // Restaurant 1 is put in the deck before the review on it is written.
        call("api/deck/save_restaurant_to_deck", "access_token", owner, "deck_id", deckId, "restaurant_id", 1);
        long reviewId = call("api/card_review/new_create", "access_token", owner, "restaurant_id", 1,
                "name", title, "description", "Good.", "emotion", 1).getJSONObject("data").getLong("id");
        for (int i = 0; i < 4; i++) {
            // Every like comes from a new visitor, so all four count.
            call("api/social/like_review", "access_token", visitor(), "review_id", reviewId);
        }
        return title;
    }

    /** Another user's public Family Dinner deck with the first restaurants and five followers. */
    private String deckWithCards(int cards) throws Exception {
        // cards gives how many restaurants, ids 1 to cards, are saved; theme 5 groups these decks
        // for the results test.
        String owner = visitor();
        String name = unique("Family table ");
        long deckId = call("api/deck/create", "access_token", owner, "name", name,
                "theme_id", 5, "location_id", 1, "food_id", 2).getJSONObject("data").getLong("id");
        for (int restaurant = 1; restaurant <= cards; restaurant++) {
            call("api/deck/save_restaurant_to_deck", "access_token", owner, "deck_id", deckId, "restaurant_id", restaurant);
        }
        for (int i = 0; i < 5; i++) {
            // Each follow comes from a new visitor.
            call("api/social/follow_deck", "access_token", visitor(), "deck_id", deckId);
        }
        return name;
    }

    /** A row of the list bound to the item at from, once its picture in slot has loaded, then to the item at to: a recycled row. */
    @SuppressWarnings("unchecked")
    private static View recycledRow(RecyclerView list, int from, int to, int slot) throws Exception {
        // Raw adapter types are used, hence the unchecked suppression.
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder of the from item's view type, kept apart from the rows the list itself
        // shows.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(from));
        adapter.bindViewHolder(holder, from);
        ImageView image = holder.itemView.findViewById(slot);
        // Waits until the from item's real picture has loaded into slot, not just the placeholder.
        waitFor(() -> image.getDrawable() != null && !showsPlaceholder(image));
        // Rebinding the same holder to the to item is what recycling does; if that item has no
        // picture for slot, the placeholder should show again.
        adapter.bindViewHolder(holder, to);
        return holder.itemView;
    }

    private static boolean showsPlaceholder(ImageView image) {
        // Drawables loaded from the same resource share a constant state, so comparing states
        // tells whether the placeholder is shown. A null drawable counts as no placeholder.
        Drawable placeholder = image.getContext().getDrawable(R.drawable.bg_placeholder_deck_cover_photo);
        return image.getDrawable() != null && image.getDrawable().getConstantState() == placeholder.getConstantState();
    }

    /** The first food tag of the cuisine list's row at position. */
    private static View firstFoodTag(RecyclerView cuisines, int position) throws Exception {
        // Looked up again on each call, because rebinding may replace the tag views in the box.
        return ((ViewGroup) row(cuisines, position).findViewById(R.id.item_cuisine_food_flexbox)).getChildAt(0)
                .findViewById(R.id.item_food_tag);
    }

    @Test
    public void popularReviewShowsItsAuthorsNameAsWritten() throws Exception {
        // The angle brackets check that the name is shown as text, exactly as written.
        String title = likedReview(user("Mo <Chef>"));
        DiscoveryHomeFragment home = openDiscovery(startMainAsVisitor());
        View review = row(list(home, R.id.discovery_home_popular_review_recycler_view), R.id.item_user_stat_review_title, title);
        // The action line begins with the author's name and a space.
        assertTrue(text(review, R.id.item_feed_foodies_action).startsWith("Mo <Chef> "));
    }

    @Test
    public void longPressOnAPopularReviewOffersSharingWithoutOpeningTheRestaurant() throws Exception {
        // The review's title is unique, so its row can be found directly.
        String title = likedReview(visitor());
        DiscoveryHomeFragment home = openDiscovery(startMainAsVisitor());
        View frame = row(list(home, R.id.discovery_home_popular_review_recycler_view), R.id.item_user_stat_review_title, title)
                .findViewById(R.id.item_user_stat_review_review_frame);
        long down = SystemClock.uptimeMillis();
        // A press at (5, 5) inside the frame.
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Runs the clock past the long-press timeout, plus 100 ms, so the long-press callback
        // fires before the finger lifts.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        // The lift keeps the same down time, so it ends the same gesture.
        frame.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The long press must not also count as a click that would open the restaurant.
        assertTrue(current() == home);
    }

    @Test
    public void clearedDishLeavesNoFoodTagHighlighted() throws Exception {
        MainActivity main = startMainAsVisitor();
        openDiscovery(main).getView().findViewById(R.id.discovery_home_top_advanced_search_button).performClick();
        idle(500);
        Fragment filter = current();
        filter.getView().findViewById(R.id.discovery_filter_dish_button).performClick();
        RecyclerView cuisines = list(filter, R.id.cuisine_pager_recycler_view);
        // The last cuisine row is used, and its first food tag is picked.
        int last = cuisines.getAdapter().getItemCount() - 1;
        // The row's cuisine button is clicked before its food tag is picked.
        row(cuisines, last).findViewById(R.id.item_cuisine_cuisine_button).performClick();
        firstFoodTag(cuisines, last).performClick();
        idle(0);
        // The chosen tag shows as selected.
        assertTrue(firstFoodTag(cuisines, last).isSelected());

        // Clearing the dish chip must also remove the highlight from the tag in the list.
        filter.getView().findViewById(R.id.discovery_filter_selected_dish_button).performClick();
        idle(0);
        assertFalse(firstFoodTag(cuisines, last).isSelected());
    }

    @Test
    public void aNewFixLeavesTheShownNearbyCardsAloneUntilTheirListIsRebuilt() throws Exception {
        makeOthersActivity();
        MainActivity main = startMainAsVisitor();
        // Permission is granted before the tab opens, so no request flow is needed.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RecyclerView nearby = list(openDiscovery(main), R.id.discovery_home_nearby_recycler_view);
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(22.282);
        fix.setLongitude(114.158);
        main.onLocationChanged(fix);
        waitFor(() -> nearby.getAdapter().getItemCount() > 0);
        // Keeps the adapter that shows the first answer, to check that it stays unchanged.
        RecyclerView.Adapter shown = nearby.getAdapter();
        int count = shown.getItemCount();

        // Far from every restaurant. The main thread, busy, runs nothing until the answer is read.
        fix.setLatitude(0);
        fix.setLongitude(0);
        main.onLocationChanged(fix);
        awaitAnswersWithoutTheMainThread();
        // The shown adapter keeps its item count after the new answer is read.
        assertEquals(count, shown.getItemCount());
        // The new answer comes in a new adapter, with zero items.
        waitFor(() -> nearby.getAdapter() != shown);
        assertEquals(0, nearby.getAdapter().getItemCount());
    }

    @Test
    public void recycledPopularDeckRowShowsNoPictureOfItsLastDeck() throws Exception {
        // Deck two has a second picture and deck one has none; the popular list shows both.
        String two = deckWithCards(2);
        String one = deckWithCards(1);
        RecyclerView decks = list(openDiscovery(startMainAsVisitor()), R.id.discovery_home_popular_deck_recycler_view);
        // Adapter positions of the two decks' rows.
        int from = decks.getChildAdapterPosition(row(decks, R.id.inner_item_feed_follow_deck_title, two));
        int to = decks.getChildAdapterPosition(row(decks, R.id.inner_item_feed_follow_deck_title, one));
        // Slot image_2 holds the second card's picture, which only the two-card deck has.
        View row = recycledRow(decks, from, to, R.id.inner_item_feed_follow_deck_image_2);
        // After rebinding to the one-card deck, that slot must fall back to the placeholder.
        assertTrue(showsPlaceholder(row.findViewById(R.id.inner_item_feed_follow_deck_image_2)));
    }

    @Test
    public void recycledResultDeckRowShowsNoPictureOfItsLastDeck() throws Exception {
        // Deck three has a third card and deck one lacks it; both are theme 5 decks.
        String three = deckWithCards(3);
        String one = deckWithCards(1);
        MainActivity main = startMainAsVisitor();
        DiscoveryHomeFragment home = openDiscovery(main);
        // Theme 5's results list these decks.
        String theme = LocalDataCenter.getInstance(main).getThemeList().getThemeById(5).getName(main);
        row(list(home, R.id.fragment_discovery_home_revamped_theme_recycler_view), R.id.item_discovery_home_roll_title, theme).performClick();
        idle(500);
        Fragment results = current();
        waitFor(() -> resultPage(results, 0) != null);
        RecyclerView decks = resultPage(results, 0);
        int from = decks.getChildAdapterPosition(row(decks, R.id.item_popular_deck_card_name, three));
        int to = decks.getChildAdapterPosition(row(decks, R.id.item_popular_deck_card_name, one));
        // Slot image_3 holds the third card's picture, which only the three-card deck has, so
        // after rebinding it must show the placeholder.
        View row = recycledRow(decks, from, to, R.id.item_discovery_home_popular_card_image_3);
        assertTrue(showsPlaceholder(row.findViewById(R.id.item_discovery_home_popular_card_image_3)));
    }
}
