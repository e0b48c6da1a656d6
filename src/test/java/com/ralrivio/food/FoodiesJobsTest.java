package com.ralrivio.food;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.ralrivio.food.fragment.DiscoveryFoodiesFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J30 discover foodies, J31 invite Facebook friends. */
public class FoodiesJobsTest extends AppTestBase {

    // ---- other users' data, made on the server the way the app sends it

    static JSONObject post(String url, JSONObject body) throws Exception {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Logs a Facebook user in on the server, as the login screen does; returns the answer (access_token, user_id). */
    static JSONObject facebookUser(String server, String name) throws Exception {
        return succeeded(post(server + "api/user/login", new JSONObject().put("login_type", "facebook")
                .put("social_token", "fb-" + name).put("name", name).put("preferred_lang", "en")));
    }

    static JSONObject call(String server, String path, JSONObject user, JSONObject body) throws Exception {
        return succeeded(post(server + path, body.put("access_token", user.getString("access_token"))));
    }

    static JSONObject succeeded(JSONObject answer) {
        assertTrue(answer.toString(), answer.optBoolean("success"));
        return answer;
    }

    /**
     * Waits as waitFor does, but lets the app's clock run meanwhile, so the screens' delayed
     * requests (postDelayed) are made as on a device.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A name no other test uses: the server lives as long as the test JVM. */
    static String unique(String name) {
        return name + Long.toString(System.nanoTime(), 36);
    }

    /**
     * A returning Facebook user: the session the login screen stores after Facebook's dialog and
     * api/user/login (Facebook's own servers can't be reached here), then the app as it starts.
     */
    static MainActivity startMainAsFacebookUser(JSONObject user, String name, String... permissions) throws Exception {
        Me me = LocalDataCenter.getInstance(RuntimeEnvironment.getApplication()).getMe();
        me.setAccessToken(user.getString("access_token"));
        me.setSocialToken("fb-" + name);
        me.setName(name);
        me.setIsVistor(false);
        LocalDataCenter.getInstance(RuntimeEnvironment.getApplication()).saveMeToPrefs(RuntimeEnvironment.getApplication());
        facebookGrants(name, permissions);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await(() -> AppFlowController.getInstance().getCurrentFragment() != null);
        ((ViewPager) main.findViewById(R.id.main_activity_walkthrough_view_pager)).setCurrentItem(2);
        main.findViewById(R.id.main_activity_walkthrough_start_button).performClick();
        return main;
    }

    /** The Facebook SDK's session, as Facebook's login dialog leaves it, with the permissions granted. */
    static void facebookGrants(String name, String... permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + name, "0", "fb-id-" + name,
                Arrays.asList(permissions), Collections.<String>emptyList(), null,
                new Date(System.currentTimeMillis() + 3600000), new Date(), null));
    }

    // ---- the foodies screen

    static DiscoveryFoodiesFragment openFoodies(MainActivity main) throws Exception {
        main.findViewById(R.id.text_view_tab_item3).performClick();
        await(() -> AppFlowController.getInstance().getCurrentFragment() instanceof DiscoveryFoodiesFragment
                && AppFlowController.getInstance().getCurrentFragment().getView()
                .findViewById(R.id.suggested_foodies_recycler_view) != null);
        return (DiscoveryFoodiesFragment) AppFlowController.getInstance().getCurrentFragment();
    }

    /** Types the keyword, presses Enter and waits for the answer (the pager is emptied until then). */
    static void search(Fragment foodies, String keyword) throws Exception {
        EditText field = foodies.getView().findViewById(R.id.discovery_foodies_search_field);
        field.setText(keyword);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        final ViewPager pager = foodies.getView().findViewById(R.id.discovery_foodies_view_pager);
        assertNull(pager.getAdapter());
        await(() -> pager.getAdapter() != null);
    }

    /** The row (its clickable root) showing name in the given list, or null. */
    static View row(RecyclerView list, int nameId, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(nameId);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static UserProfileFragment waitForProfileOf(String name) throws Exception {
        await(() -> AppFlowController.getInstance().getCurrentFragment() instanceof UserProfileFragment
                && ((TextView) AppFlowController.getInstance().getCurrentFragment().getView()
                .findViewById(R.id.user_profile_txt_title_name)).getText().toString().equals(name));
        return (UserProfileFragment) AppFlowController.getInstance().getCurrentFragment();
    }

    @Test
    public void visitorFindsSuggestedFoodieBySearchSeesBindBannerAndOpensProfile() throws Exception {
        String name = unique("Suggested");
        JSONObject other = facebookUser(serverUrl, name);
        call(serverUrl, "api/deck/add_restaurant_to_myfavourite_deck", other, new JSONObject().put("restaurant_id", 1));

        MainActivity main = startMainAsVisitor();
        final DiscoveryFoodiesFragment foodies = openFoodies(main);
        final RecyclerView suggested = foodies.getView().findViewById(R.id.suggested_foodies_recycler_view);
        await(() -> suggested.getAdapter() != null && suggested.getAdapter().getItemCount() > 1);

        search(foodies, name);
        await(() -> foodies.getView().findViewById(R.id.suggested_foodies_recycler_view) != null
                && row((RecyclerView) foodies.getView().findViewById(R.id.suggested_foodies_recycler_view),
                R.id.item_suggested_foodies_user_name, name) != null);
        RecyclerView list = foodies.getView().findViewById(R.id.suggested_foodies_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount()); // the count header and the one match
        assertEquals("1 " + main.getString(R.string.suggestions),
                ((TextView) list.findViewById(R.id.suggested_foodies_number)).getText().toString());

        ((TabLayout) foodies.getView().findViewById(R.id.discovery_foodies_tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, foodies.getView().findViewById(R.id.facebook_foodies_attraction_layer).getVisibility());
        assertEquals(View.GONE, foodies.getView().findViewById(R.id.facebook_foodies_content_layer).getVisibility());

        row(list, R.id.item_suggested_foodies_user_name, name).findViewById(R.id.item_suggested_foodies_root).performClick();
        waitForProfileOf(name);
    }

    @Test
    public void facebookUserSeesFriendOnTheAppAndOpensProfile() throws Exception {
        String friend = unique("Friend");
        facebookUser(serverUrl, friend);
        String name = unique("Me");
        MainActivity main = startMainAsFacebookUser(facebookUser(serverUrl, name), name, "public_profile", "user_friends");

        final DiscoveryFoodiesFragment foodies = openFoodies(main);
        ((TabLayout) foodies.getView().findViewById(R.id.discovery_foodies_tab_layout)).getTabAt(1).select();
        await(() -> foodies.getView().findViewById(R.id.facebook_foodies_recycler_view) != null
                && foodies.getView().findViewById(R.id.facebook_foodies_content_layer).getVisibility() == View.VISIBLE
                && row((RecyclerView) foodies.getView().findViewById(R.id.facebook_foodies_recycler_view),
                R.id.item_facebook_foodies_user_name, friend) != null);

        RecyclerView friends = foodies.getView().findViewById(R.id.facebook_foodies_recycler_view);
        row(friends, R.id.item_facebook_foodies_user_name, friend).findViewById(R.id.item_facebook_foodies_root).performClick();
        waitForProfileOf(friend);
    }

    @Test
    public void facebookUserWithNoFriendsOnTheAppIsOfferedFacebooksShareDialogOnlyWithFriendsPermission() throws Exception {
        String name = unique("Lonely");
        MainActivity main = startMainAsFacebookUser(facebookUser(serverUrl, name), name, "public_profile");
        final DiscoveryFoodiesFragment foodies = openFoodies(main);
        ((TabLayout) foodies.getView().findViewById(R.id.discovery_foodies_tab_layout)).getTabAt(1).select();

        // Without user_friends nobody can be found: the banner asks to log in with Facebook again.
        search(foodies, unique("nobody"));
        await(() -> foodies.getView().findViewById(R.id.facebook_foodies_attraction_layer) != null
                && foodies.getView().findViewById(R.id.facebook_foodies_attraction_layer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, foodies.getView().findViewById(R.id.facebook_foodies_share_layer).getVisibility());

        facebookGrants(name, "public_profile", "user_friends");
        search(foodies, unique("nobody"));
        await(() -> foodies.getView().findViewById(R.id.facebook_foodies_share_layer) != null
                && foodies.getView().findViewById(R.id.facebook_foodies_share_layer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, foodies.getView().findViewById(R.id.facebook_foodies_attraction_layer).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET); // at install
        foodies.getView().findViewById(R.id.facebook_foodies_share_layer_share_button).performClick();
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
    }
}
