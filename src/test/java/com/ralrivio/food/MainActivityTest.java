/*
 * Exercises MainActivity flows: restoring a saved session, a session the server has dropped, the
 * walkthrough, tab navigation with its back stack, logout, and deep links. Users, decks and
 * follows are created through the server API with post and token. storeSession then saves a
 * session, and resume launches LoginActivity, which forwards to MainActivity. Assertions read
 * LocalDataCenter, the view pager and the fragment that current returns. The private helpers at
 * the end relaunch the app, find the app's own error dialog, search decks by name, create decks
 * and build token request bodies.
 */
package com.ralrivio.food;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.DiscoveryFoodiesFragment;
import com.ralrivio.food.fragment.DiscoveryHomeFragment;
import com.ralrivio.food.fragment.NewsFeedFragment;
import com.ralrivio.food.fragment.SearchRestSearchFragment;
import com.ralrivio.food.fragment.SettingFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.MyPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Indexed by tab position 0 to 4. The tab test pairs each index with the root fragment of the
     * same position.
     */
    private static final int[] TABS = {R.id.text_view_tab_item0, R.id.text_view_tab_item1,
            R.id.text_view_tab_item2, R.id.text_view_tab_item3, R.id.text_view_tab_item4};

    @Test
    public void savedSessionOpensMainAndReadProfileFillsMeLibrariesTabsAndPushToken() throws Exception {
        // Amy follows only Ben and his one deck, so her followings list has exactly one entry and
        // her followed decks include his.
        JSONObject ben = facebookUser("Ben");
        long bensDeck = createDeck(ben, "Noodle crawl");
        JSONObject amy = facebookUser("Amy");
        long amyId = amy.getLong("user_id");
        createDeck(amy, "Lunch spots");
        post("api/social/follow_user", token(amy).put("target_user_id", ben.getLong("user_id")));
        post("api/social/follow_deck", token(amy).put("deck_id", bensDeck));
        storeSession(amy);

        // Amy's session is stored, so the relaunch goes straight to MainActivity, whose profile
        // read fills Me.
        MainActivity main = resume().get();

        Me me = LocalDataCenter.getInstance(main).getMe();
        assertEquals(amyId, me.getUserId());
        assertEquals("Amy", me.getName());
        // The picture paths are built from the user id. For id 42 they are
        // uploads/image/profile/basic/42 and uploads/image/profile/banner/42.
        assertEquals("uploads/image/profile/basic/" + amyId, me.getProfilePic());
        assertEquals("uploads/image/profile/banner/" + amyId, me.getBannerPic());
        assertTrue(hasDeck(LocalDataCenter.getInstance(main).getMyDeckList().getDecks(), "Lunch spots"));
        assertEquals(1, me.getFollowings().size());
        assertEquals(ben.getLong("user_id"), me.getFollowings().get(0).getUserId());
        assertTrue(hasDeck(me.getFollowingDecks(), "Noodle crawl"));
        // The districts are ALL plus the three served, as on the visitor login.
        assertEquals(4, LocalDataCenter.getInstance(main).getDistrictList().getDistricts().size());
        assertFalse(LocalDataCenter.getInstance(main).getThemeList().getThemes().isEmpty());
        // One page per tab, five in all, and the feed tab is the one shown first.
        assertEquals(5, ((ViewPager) main.findViewById(R.id.main_activity_fragment_view_pager)).getAdapter().getCount());
        assertTrue(current() instanceof NewsFeedFragment);
        // The instance token reaches the server through update_push_token.
        waitFor(() -> post("api/user/read_profile", token(amy)).getJSONObject("data").getJSONObject("user").getInt("push_enable") == 1);
    }

    @Test
    public void savedSessionTheServerNoLongerKnowsShowsItsErrorAndNoTabs() throws Exception {
        JSONObject amy = facebookUser("Amy");
        storeSession(amy);
        // Logging out on the server invalidates the token while the app still holds it locally.
        post("api/user/logout", token(amy));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // MainActivity is built from the intent the login screen forwarded, as happens on a real
        // relaunch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> errorDialog() != null);

        AlertDialog dialog = errorDialog();
        // The exact message text the app shows when the server rejects a stored session.
        assertEquals("請重新登入。", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A null adapter means the tabs were never built after the failed profile read.
        assertNull(((ViewPager) main.findViewById(R.id.main_activity_fragment_view_pager)).getAdapter());
    }

    @Test
    public void walkthroughShowsOnFirstLaunchClosesByStartAndShowsAgainFromSettings() throws Exception {
        // A fresh visitor login counts as the first launch, so the walkthrough is shown.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_skip_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> current() != null);

        View walkThrough = main.findViewById(R.id.main_activity_walkthrough_container);
        ViewPager pages = (ViewPager) main.findViewById(R.id.main_activity_walkthrough_view_pager);
        View start = main.findViewById(R.id.main_activity_walkthrough_start_button);
        assertEquals(View.VISIBLE, walkThrough.getVisibility());
        // Three pages. The start button stays hidden until the last one.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(View.GONE, start.getVisibility());
        // The first-launch flag is already cleared once the walkthrough has been shown.
        assertFalse(MyPreference.getFirstLaunch(main));
        // Index 2 is the last of the three pages, and reaching it reveals the start button.
        pages.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(View.GONE, walkThrough.getVisibility());

        SettingFragment settings = openSettings(main);
        // A visitor is offered the Facebook bind instead of logout.
        assertEquals(View.GONE, settings.getView().findViewById(R.id.setting_logout_btn).getVisibility());
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.setting_bind_facebook_btn).getVisibility());
        // Reopening the walkthrough resets it to page 0 with the start button hidden again.
        settings.getView().findViewById(R.id.setting_view_walkthrough_btn).performClick();
        assertEquals(View.VISIBLE, walkThrough.getVisibility());
        assertEquals(0, pages.getCurrentItem());
        assertEquals(View.GONE, start.getVisibility());
    }

    @Test
    public void tabTapShowsItsPageAndColoursItsButtonAndBackPopsInsideTheTab() throws Exception {
        MainActivity main = startMainAsVisitor();
        Class<?>[] roots = {NewsFeedFragment.class, DiscoveryHomeFragment.class, SearchRestSearchFragment.class,
                DiscoveryFoodiesFragment.class, UserProfileFragment.class};
        int selected = main.getResources().getColor(R.color.colorPrimaryDark);
        int other = main.getResources().getColor(R.color.color_666);
        // Tab 0 comes last, so the starting tab is also checked after it has been left.
        for (int tab : new int[]{1, 2, 3, 4, 0}) {
            main.findViewById(TABS[tab]).performClick();
            waitFor(() -> true);
            assertEquals(roots[tab], current().getClass());
            for (int i = 0; i < TABS.length; i++) {
                Button button = (Button) main.findViewById(TABS[i]);
                // Exactly the clicked button is selected and drawn in the dark primary colour.
                // Every other button is grey.
                assertEquals(i == tab, button.isSelected());
                assertEquals(i == tab ? selected : other, button.getCurrentTextColor());
            }
        }

        // A screen pushed in the profile tab hides the tab bar; back pops it inside that tab.
        View tabBar = main.findViewById(R.id.main_activity_tab_bar);
        openSettings(main);
        // A screen pushed over a tab's root hides the tab bar.
        assertEquals(View.GONE, tabBar.getVisibility());
        // Back pops only the pushed screen and does not finish the activity.
        main.onBackPressed();
        waitFor(() -> true);
        assertEquals(UserProfileFragment.class, current().getClass());
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        assertTrue(main.findViewById(TABS[4]).isSelected());
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutFromSettingsEndsTheSessionAndReturnsToLogin() throws Exception {
        JSONObject amy = facebookUser("Amy");
        storeSession(amy);
        MainActivity main = resume().get();
        closeWalkThrough(main);

        SettingFragment settings = openSettings(main);
        View logout = settings.getView().findViewById(R.id.setting_logout_btn);
        assertEquals(View.VISIBLE, logout.getVisibility());
        // Logout starts LoginActivity and finishes MainActivity. Checking the server afterwards
        // confirms the token was ended there too.
        logout.performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The old token fails once the server has processed the logout.
        waitFor(() -> !post("api/user/read_profile", token(amy)).getBoolean("success"));
        // The next launch finds no stored session and stays on the login screen.
        forget(LocalDataCenter.class, "instance");
        // With the cached data dropped and no stored session, the login screen does not forward
        // anywhere.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void deepLinksOpenThatProfileAndThatDeck() throws Exception {
        JSONObject ben = facebookUser("Ben");
        long bensDeck = createDeck(ben, "Noodle crawl");
        JSONObject amy = facebookUser("Amy");
        storeSession(amy);
        ActivityController<MainActivity> controller = resume();
        closeWalkThrough(controller.get());
        // A link with no host, or with no numeric id, opens nothing.
        for (String link : new String[]{"ralrivio_user_schema:view_user", "ralrivio_user_schema://view_user?id=ben",
                "ralrivio_user_schema://view_deck?user_name=Ben"}) {
            // Each malformed link arrives through onNewIntent. None of them may push a screen,
            // which the check after the idle confirms.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        idle(100);
        assertTrue(current() instanceof NewsFeedFragment);

        // A numeric id opens that user's profile. The title name proves the right user was loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("ralrivio_user_schema://view_user?id=" + ben.getLong("user_id"))));
        waitFor(() -> current() instanceof UserProfileFragment && "Ben".equals(text(current(), R.id.user_profile_txt_title_name)));

        // A deck link carries the deck id. The deck's title proves the right deck opened.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("ralrivio_user_schema://view_deck?id=" + bensDeck + "&user_name=Ben")));
        waitFor(() -> current() instanceof DeckOverviewFragment && "Noodle crawl".equals(text(current(), R.id.deck_detail_title)));
        // Both opened inside the current tab, over its feed.
        controller.get().onBackPressed();
        // Two backs pop the deck and then the profile, leaving the feed that both were pushed
        // over.
        controller.get().onBackPressed();
        waitFor(() -> current() instanceof NewsFeedFragment);
    }

    // ---------------------------------------------------------------- helpers

    /** Relaunches the app on the stored session: the login screen forwards to MainActivity at once. */
    private ActivityController<MainActivity> resume() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a stored session the login screen forwards at once, without any click.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Built from the forwarded intent, as a real relaunch would be. Waiting for the first
        // fragment means the tabs are ready before the test goes on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor(() -> current() != null);
        return controller;
    }

    /** The app's own error dialog; Play services, missing here, shows one of its own. */
    private static AlertDialog errorDialog() {
        // Only an AlertDialog counts, which skips Play services' dialog. It returns null when none
        // has been shown, which waitFor keeps checking.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * True on the first deck with that name, and false for an empty list.
     */
    private static boolean hasDeck(Iterable<Deck> decks, String name) {
        for (Deck deck : decks) {
            if (name.equals(deck.getName())) {
                return true;
            }
        }
        return false;
    }

    private long createDeck(JSONObject owner, String name) throws Exception {
        // The new deck's id is read from data.id in the create answer.
        return post("api/deck/create", token(owner).put("name", name)).getJSONObject("data").getLong("id");
    }

    private static JSONObject token(JSONObject login) throws Exception {
        // A new object on each call, so when callers add fields with put, the stored login object
        // is not changed.
        return new JSONObject().put("access_token", login.getString("access_token"));
    }
}
