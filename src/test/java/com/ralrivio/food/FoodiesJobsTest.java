/*
 * Drives the foodies discovery screen end to end: suggested foodies found by search, friends
 * already on the app, and the Facebook invite share. Each test first prepares users through the
 * server API, then starts MainActivity either as a visitor or as a Facebook user and opens the
 * foodies fragment. From there it switches tabs, searches and clicks rows, and waits for views to
 * appear or change visibility. The Facebook session is set directly on the SDK. Changing its
 * permissions with facebookGrants and then searching again is what moves the Facebook tab between
 * its banner and its share offer.
 */
package com.ralrivio.food;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.ralrivio.food.fragment.DiscoveryFoodiesFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Discover foodies, invite Facebook friends. */
public class FoodiesJobsTest extends AppTestBase {

    /**
     * A returning Facebook user: the session the login screen stores after Facebook's dialog and
     * api/user/login (Facebook's own servers can't be reached here), then the app as it starts.
     */
    private static MainActivity startMainAsFacebookUser(JSONObject user, String name, String... permissions) throws Exception {
        // The order matters. The session and the SDK token both exist before relaunch, so the app
        // starts already logged in with those grants. The walkthrough is then closed so that later
        // clicks reach the tabs.
        storeSession(user);
        facebookGrants(name, permissions);
        MainActivity main = relaunch();
        closeWalkThrough(main);
        return main;
    }

    /** The Facebook SDK's session, as Facebook's login dialog leaves it, with the permissions granted. */
    private static void facebookGrants(String name, String... permissions) {
        // The expiry is one hour ahead (3600000 ms) and the refresh time is now, so the token
        // counts as current. No permissions are declined. The name goes into both the token string
        // and the user id, so each user's token differs.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + name, "0", "fb-id-" + name,
                Arrays.asList(permissions), Collections.<String>emptyList(), null,
                new Date(System.currentTimeMillis() + 3600000), new Date(), null));
    }

    @Test
    public void visitorFindsSuggestedFoodieBySearchSeesBindBannerAndOpensProfile() throws Exception {
        String name = unique("Suggested");
        JSONObject other = facebookUser(name);
        call("api/deck/add_restaurant_to_myfavourite_deck", "access_token", other.getString("access_token"), "restaurant_id", 1);

        MainActivity main = startMainAsVisitor();
        final DiscoveryFoodiesFragment foodies = openFoodies(main);
        final RecyclerView suggested = foodies.getView().findViewById(R.id.suggested_foodies_recycler_view);
        // More than one item means the count header plus at least one suggestion, as the count of
        // 2 for a single match shows below.
        waitFor(() -> suggested.getAdapter() != null && suggested.getAdapter().getItemCount() > 1);

        searchFoodies(foodies, name);
        // The unique name is searched for in the result rows, so the check passes only once the
        // search answer is shown, not the earlier suggestions.
        waitFor(() -> foodies.getView().findViewById(R.id.suggested_foodies_recycler_view) != null
                && findRow((RecyclerView) foodies.getView().findViewById(R.id.suggested_foodies_recycler_view),
                R.id.item_suggested_foodies_user_name, name) != null);
        RecyclerView list = foodies.getView().findViewById(R.id.suggested_foodies_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount()); // the count header and the one match
        // The header's count reflects the search: one match gives "1 " followed by the suggestions
        // string.
        assertEquals("1 " + main.getString(R.string.suggestions),
                ((TextView) list.findViewById(R.id.suggested_foodies_number)).getText().toString());

        ((TabLayout) foodies.getView().findViewById(R.id.discovery_foodies_tab_layout)).getTabAt(1).select();
        idle(0);
        // A visitor on the Facebook tab gets the bind banner instead of a friends list.
        assertEquals(View.VISIBLE, foodies.getView().findViewById(R.id.facebook_foodies_attraction_layer).getVisibility());
        assertEquals(View.GONE, foodies.getView().findViewById(R.id.facebook_foodies_content_layer).getVisibility());

        // The row is found by its name, so the click lands on the match and not on the count
        // header.
        findRow(list, R.id.item_suggested_foodies_user_name, name).findViewById(R.id.item_suggested_foodies_root).performClick();
        waitForProfileOf(name);
    }

    @Test
    public void facebookUserSeesFriendOnTheAppAndOpensProfile() throws Exception {
        String friend = unique("Friend");
        facebookUser(friend);
        String name = unique("Me");
        // The friend is created before this user starts, so the friend already exists when the
        // friends list loads. The user_friends grant is what lets friends be found.
        MainActivity main = startMainAsFacebookUser(facebookUser(name), name, "public_profile", "user_friends");

        final DiscoveryFoodiesFragment foodies = openFoodies(main);
        ((TabLayout) foodies.getView().findViewById(R.id.discovery_foodies_tab_layout)).getTabAt(1).select();
        // Waits for three things together: the friends list exists, its content layer is shown,
        // and it has a row with the friend's name.
        waitFor(() -> foodies.getView().findViewById(R.id.facebook_foodies_recycler_view) != null
                && foodies.getView().findViewById(R.id.facebook_foodies_content_layer).getVisibility() == View.VISIBLE
                && findRow((RecyclerView) foodies.getView().findViewById(R.id.facebook_foodies_recycler_view),
                R.id.item_facebook_foodies_user_name, friend) != null);

        RecyclerView friends = foodies.getView().findViewById(R.id.facebook_foodies_recycler_view);
        findRow(friends, R.id.item_facebook_foodies_user_name, friend).findViewById(R.id.item_facebook_foodies_root).performClick();
        waitForProfileOf(friend);
    }

    @Test
    public void facebookUserWithNoFriendsOnTheAppIsOfferedFacebooksShareDialogOnlyWithFriendsPermission() throws Exception {
        String name = unique("Lonely");
        // Only public_profile is granted, so the friends list cannot be read.
        MainActivity main = startMainAsFacebookUser(facebookUser(name), name, "public_profile");
        final DiscoveryFoodiesFragment foodies = openFoodies(main);
        ((TabLayout) foodies.getView().findViewById(R.id.discovery_foodies_tab_layout)).getTabAt(1).select();

        // Without user_friends nobody can be found: the banner asks to log in with Facebook again.
        searchFoodies(foodies, unique("nobody"));
        waitFor(() -> foodies.getView().findViewById(R.id.facebook_foodies_attraction_layer) != null
                && foodies.getView().findViewById(R.id.facebook_foodies_attraction_layer).getVisibility() == View.VISIBLE);
        // While the banner shows, the share offer stays hidden. The two layers replace each other.
        assertEquals(View.GONE, foodies.getView().findViewById(R.id.facebook_foodies_share_layer).getVisibility());

        // Adding user_friends and then searching again is what the test relies on to refresh the
        // tab. With the grant and still no friends found, the share offer appears.
        facebookGrants(name, "public_profile", "user_friends");
        searchFoodies(foodies, unique("nobody"));
        waitFor(() -> foodies.getView().findViewById(R.id.facebook_foodies_share_layer) != null
                && foodies.getView().findViewById(R.id.facebook_foodies_share_layer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, foodies.getView().findViewById(R.id.facebook_foodies_attraction_layer).getVisibility());

        // Grants INTERNET to the shadow application, as a device does at install, before the share
        // button starts Facebook's dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET); // at install
        foodies.getView().findViewById(R.id.facebook_foodies_share_layer_share_button).performClick();
        // The share button starts Facebook's own activity rather than any screen of the app.
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
    }
}
