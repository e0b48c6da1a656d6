/*
 * Robolectric tests that drive the restaurant search tab through its views: typing into the name
 * and location fields, reading the result rows, the empty-state layer, error dialogs and the
 * recently viewed list. The UI tests open the search tab of a main activity with AppTestBase
 * helpers, then click views and compare what they show. The last test uses RecentRestaurantList
 * directly, with no screen, to check its order and size limit. pickLocation finds the location
 * page the pager is showing and taps its only remaining row.
 */
package com.ralrivio.food;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.fragment.SearchRestSearchFragment;
import com.ralrivio.food.fragment.pager.LocationPagerFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.list.RecentRestaurantList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Restaurant search (tab 2): by name, by location, both; no match; recently viewed. Real
 * bitmaps: a result opens the restaurant screen, which blurs its header picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobsTest extends AppTestBase {

    @Test
    public void searchesByNameByLocationAndBoth() throws Exception {
        View search = openSearchTab(startMainAsVisitor());

        type(search, R.id.txt_search_rest_rest_name, "noodle");
        // The name filter alone gives these two rows; the location step below narrows this same
        // list.
        assertResults(search, "Harbour Noodle House", "Night Market Noodles");
        // Each result shows the restaurant's picture.
        RecyclerView list = search.findViewById(R.id.search_rest_recycler_result);
        // The image view's drawable is set only once the picture has loaded, which needs the
        // native graphics mode declared on the class.
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);

        // The filter "mong" must leave exactly one location, whose label is then checked and
        // tapped.
        pickLocation(search, "mong", "旺角");
        assertEquals("旺角", ((TextView) search.findViewById(R.id.txt_search_rest_location)).getText().toString());
        // Name and location together leave only the noodle shop in that location.
        assertResults(search, "Night Market Noodles");

        // Clearing the name leaves the location alone as the search.
        search.findViewById(R.id.btn_search_rest_close_name).performClick();
        // With only the location set, a restaurant without "noodle" in its name comes back too.
        assertResults(search, "Olive Tree Pasta", "Night Market Noodles");
    }

    @Test
    public void noMatchShowsEmptyLayerAndSuggestLinkAndAnErrorAnswerItsMessage() throws Exception {
        MainActivity main = startMainAsVisitor();
        View search = openSearchTab(main);

        type(search, R.id.txt_search_rest_rest_name, "zzz");
        waitFor(() -> search.findViewById(R.id.search_rest_empty_state).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.search_rest_recycler_result).getVisibility());
        search.findViewById(R.id.search_rest_empty_state_suggest_button).performClick();
        Intent suggest = shadowOf(main).getNextStartedActivity();
        // The suggest tap may start the view intent directly or wrapped in a chooser; taking the
        // inner intent lets both cases pass the same checks.
        if (Intent.ACTION_CHOOSER.equals(suggest.getAction())) {
            suggest = suggest.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_VIEW, suggest.getAction());
        assertTrue(suggest.getDataString().startsWith("https://docs.google.com/forms/"));

        // The session ends on the server: the next search gets an error answer.
        post("api/user/logout", json("access_token", me().getAccessToken()));
        // The current latest dialog is kept so the wait below can tell a newly shown dialog from
        // one shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        type(search, R.id.txt_search_rest_rest_name, "q");
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the text of the server's error answer as it is given.
        assertEquals("請重新登入。", message.getText().toString());
    }

    @Test
    public void viewedRestaurantsAreListedAndKeptAcrossARestart() throws Exception {
        // The test starts from login and skip instead of the usual helper so that it keeps the
        // ActivityController, which it needs later to pause, stop and destroy the activity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_skip_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        waitFor(() -> current() != null);
        closeWalkThrough(first.get());

        View search = openSearchTab(first.get());
        type(search, R.id.txt_search_rest_rest_name, "sushi");
        assertResults(search, "Blue Wave Sushi");
        ((RecyclerView) search.findViewById(R.id.search_rest_recycler_result)).getChildAt(0).performClick();
        // A filled review count shows that the detail screen has loaded, so the visit is recorded
        // before going back.
        waitFor(() -> current() instanceof RestaurantDetailFragment
                && ((TextView) current().getView().findViewById(R.id.restaurant_detail_review_count)).length() > 0);
        first.get().onBackPressed();
        waitFor(() -> current() instanceof SearchRestSearchFragment);
        // Clearing the name field is what brings back the history list in place of results.
        search.findViewById(R.id.btn_search_rest_close_name).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_rest_history_container).getVisibility());
        assertEquals(Arrays.asList("Blue Wave Sushi"), names(search.findViewById(R.id.fragment_search_recent_search_recycler_view)));

        // A restart: the activity stops, the process forgets everything, the app starts again.
        first.pause().stop().destroy();
        // The restart drops what was held in memory, so the app is pointed at the test server
        // again before the relaunch.
        pointAppAtServer();
        View history = openSearchTab(relaunch());
        // The list shows while the name field is focused and empty.
        EditText name = history.findViewById(R.id.txt_search_rest_rest_name);
        name.requestFocus();
        // Typing a letter and then clearing it with the close button leaves the field focused and
        // empty, the state in which the history list is shown.
        name.append("s");
        history.findViewById(R.id.btn_search_rest_close_name).performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.search_rest_history_container).getVisibility());
        // The restaurant viewed before the restart is still the only entry, here shown under a
        // different name string than in the search result.
        assertEquals(Arrays.asList("藍浪壽司"), names(history.findViewById(R.id.fragment_search_recent_search_recycler_view)));
    }

    @Test
    public void recentListMovesARevisitToTheTopAndKeepsTheTenNewest() {
        RecentRestaurantList recent = new RecentRestaurantList();
        for (long id = 1; id <= 11; id++) {
            // Eleven additions are one more than the limit, so the oldest, id 1, is dropped.
            recent.addRestaurant(restaurant(id));
        }
        // Re-adding id 5 moves it to the front instead of adding a second copy, giving 5, then 11
        // down to 6, then 4, 3, 2.
        recent.addRestaurant(restaurant(5));
        List<Long> ids = new ArrayList<>();
        for (Restaurant r : recent.getRestaurants()) {
            ids.add(r.getRestaurantId());
        }
        assertEquals(Arrays.asList(5L, 11L, 10L, 9L, 8L, 7L, 6L, 4L, 3L, 2L), ids);
    }

    // ---------------------------------------------------------------- helpers

    private static Restaurant restaurant(long id) {
        // Only the id is set, as the recent list test compares ids alone.
        Restaurant r = new Restaurant();
        r.restaurantId = id;
        return r;
    }

    /** Types a filter into the location field and taps the one location left in the first (all) page. */
    private static void pickLocation(View search, String filter, String name) throws Exception {
        type(search, R.id.txt_search_rest_location, filter);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_rest_location_container).getVisibility());
        ViewPager pager = search.findViewById(R.id.search_rest_location_view_pager);
        // Rows are read from the first page, so the pager must still be on it.
        assertEquals(0, pager.getCurrentItem());
        Fragment searchFragment = current();
        RecyclerView locations = null;
        // The child fragments include every pager page; the first LocationPagerFragment whose view
        // sits directly in the pager is used, and the null check stops later matches from
        // replacing it.
        for (Fragment page : searchFragment.getChildFragmentManager().getFragments()) {
            if (page instanceof LocationPagerFragment && page.getView().getParent() != null
                    && pager.indexOfChild(page.getView()) >= 0 && locations == null) {
                locations = page.getView().findViewById(R.id.location_pager_recycler_view);
            }
        }
        // The result is copied to a final local so that the lambda below can capture it.
        final RecyclerView rows = locations;
        // Both the adapter count and the laid-out child count must be one, so that getChildAt(0)
        // is the single row.
        waitFor(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        assertEquals(name, ((TextView) rows.getChildAt(0).findViewById(R.id.location_name)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.location_click_view).performClick();
        idle(0);
    }
}
