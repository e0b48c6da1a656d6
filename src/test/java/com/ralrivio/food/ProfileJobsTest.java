/*
 * Robolectric tests that drive the app as a visitor through profile screens while a test server
 * holds the data. makeOwner seeds another user, her deck, reviews and fans through API calls;
 * openProfileOf reaches her page through the foodies search; tests then tap views and wait, with
 * tapAndAwait and laidOut, for the next fragment and its filled list. For the picture tests,
 * installCamera must run first: it grants storage rights, registers a camera app and installs
 * Media as the media store. Media shares its state with the tests through static fields, and
 * served fetches an uploaded picture back from the server to check its colour.
 */
package com.ralrivio.food;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.DeckStatFollowersFragment;
import com.ralrivio.food.fragment.SettingEditProfileFragment;
import com.ralrivio.food.fragment.SettingEditProfileIntroFragment;
import com.ralrivio.food.fragment.SettingEditProfileNameFragment;
import com.ralrivio.food.fragment.UserPictureViewerFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.UserStatFollowersFragment;
import com.ralrivio.food.fragment.UserStatFollowingDecksFragment;
import com.ralrivio.food.fragment.UserStatFollowingFoodiesFragment;
import com.ralrivio.food.fragment.UserStatFollowingsFragment;
import com.ralrivio.food.fragment.UserStatReviewsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** View a profile, followers and followings, a user's reviews, edit name and intro, change pictures. */
public class ProfileJobsTest extends AppTestBase {

    /**
     * Used twice: makeOwner stores it as the owner's quote on the server, and the edit test types
     * it as my intro; both tests compare it with the profile's description text.
     */
    private static final String INTRO = "Noodles every day";

    /**
     * Another user (returned: her name) with an intro, her favourite deck holding a restaurant,
     * two reviews, three fans who follow her and her deck; she follows the first fan and the
     * second fan's deck. Fans' names are in fans.
     */
    private String makeOwner(String[] fans) throws Exception {
        // The returned name is what openProfileOf searches for and what the tests wait to see as
        // the profile title.
        String name = unique("Owner");
        JSONObject owner = facebookUser(name);
        String token = owner.getString("access_token");
        call("api/user/update_profile", "access_token", token, "name", name, "quote", INTRO);
        // The favourite deck's id comes from this call's answer. All three fans follow this deck,
        // which is why her deck overview later counts 3 followers.
        long deck = call("api/deck/add_restaurant_to_myfavourite_deck", "access_token", token, "restaurant_id", 1).getLong("deck_id");
        // Restaurant 1 is reviewed first and restaurant 2 second, so the review list, newest
        // first, puts Crisp above Silky.
        call("api/card_review/new_create", "access_token", token, "restaurant_id", 1,
                "name", "Silky", "description", "Soft rice rolls.", "emotion", 1);
        call("api/card_review/new_create", "access_token", token, "restaurant_id", 2,
                "name", "Crisp", "description", "Good crackling.", "emotion", 0);
        // Fills fans[0] to fans[2], so the caller's array needs at least three slots. Each fan
        // follows both the owner and her deck, giving 3 followers on each.
        for (int i = 0; i < 3; i++) {
            fans[i] = unique("Fan");
            JSONObject fan = facebookUser(fans[i]);
            String fanToken = fan.getString("access_token");
            call("api/social/follow_user", "access_token", fanToken, "target_user_id", owner.getLong("user_id"));
            call("api/social/follow_deck", "access_token", fanToken, "deck_id", deck);
            // She follows fan 0, a user, and the favourite deck that fan 1 makes below, so her
            // following count is 2: one per followings tab. Fan 2 gets nothing extra.
            if (i == 0) {
                call("api/social/follow_user", "access_token", token, "target_user_id", fan.getLong("user_id"));
            } else if (i == 1) {
                // Fan 1's favourite deck also holds a restaurant (3), so it is created and listed
                // under the same name, My Favourites.
                long fanDeck = call("api/deck/add_restaurant_to_myfavourite_deck", "access_token", fanToken, "restaurant_id", 3)
                        .getLong("deck_id");
                call("api/social/follow_deck", "access_token", token, "deck_id", fanDeck);
            }
        }
        return name;
    }

    /** Her profile as a visitor reaches it: the foodies tab, a search for her name, her row. */
    private UserProfileFragment openProfileOf(String name) throws Exception {
        // Each call starts a fresh MainActivity as a visitor, so a test must call this before it
        // touches any other screen.
        MainActivity main = startMainAsVisitor();
        final Fragment foodies = openFoodies(main);
        searchFoodies(foodies, name);
        // Picks the row whose name text equals the searched name and taps its root view, which
        // opens that user's profile.
        row((RecyclerView) foodies.getView().findViewById(R.id.suggested_foodies_recycler_view),
                R.id.item_suggested_foodies_user_name, name).findViewById(R.id.item_suggested_foodies_root).performClick();
        return waitForProfileOf(name);
    }

    /**
     * The click runs first and the wait follows, so the returned fragment is the one the tap
     * opened and not the screen it was tapped on.
     */
    private static <T extends Fragment> T tapAndAwait(View view, Class<T> screen) throws Exception {
        view.performClick();
        return waitForScreen(screen);
    }

    /**
     * Lists fill only after the server answers, so reading rows before the first child is laid out
     * would find none.
     */
    private static RecyclerView laidOut(Fragment fragment, int id) throws Exception {
        final RecyclerView list = fragment.getView().findViewById(id);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void myProfileTabShowsMyPageAndMyFullSizePicture() throws Exception {
        MainActivity main = startMainAsVisitor();
        String name = me().getName();
        // A new fan follows me, so my follower count becomes 1. Waiting for that 1 below shows the
        // profile is reading server data and not a blank first layout.
        JSONObject fan = facebookUser(unique("Fan"));
        call("api/social/follow_user", "access_token", fan.getString("access_token"), "target_user_id", me().getUserId());

        // The fourth tab item is the one that opens my own profile.
        main.findViewById(R.id.text_view_tab_item4).performClick();
        waitFor(() -> current() instanceof UserProfileFragment && text(current(), R.id.user_profile_follower_number).equals("1"));
        UserProfileFragment profile = (UserProfileFragment) current();
        assertEquals(name, text(profile, R.id.user_profile_txt_title_name));
        assertEquals("1", text(profile, R.id.user_profile_deck_number)); // the favourite deck every user has
        assertEquals("0", text(profile, R.id.user_profile_review_number));
        assertEquals("0", text(profile, R.id.user_profile_following_number));

        // No reviews yet: a tap on the count says so and opens nothing.
        profile.getView().findViewById(R.id.user_profile_review_number_frame).performClick();
        // Waits until some view in the window shows the no_review text. The check that follows
        // proves the same profile is still on top.
        waitFor(() -> shows(main.getWindow().getDecorView(), main.getString(R.string.no_review)));
        assertTrue(current() == profile);

        // The round profile picture opens the full-size viewer, whose toolbar carries my name.
        final UserPictureViewerFragment viewer = tapAndAwait(profile.getView().findViewById(R.id.user_profile_img_pic), UserPictureViewerFragment.class);
        assertEquals(name, text(viewer, R.id.tool_bar_title));
        waitFor(() -> ((ImageView) viewer.getView().findViewById(R.id.fragment_user_picture_image_view)).getDrawable() != null);
    }

    @Test
    public void anotherUsersProfileShowsHerPageAndHerReviewsUnderMonthHeaders() throws Exception {
        // Her fans' names aren't needed here, so a throwaway array receives them.
        String name = makeOwner(new String[3]);
        UserProfileFragment profile = openProfileOf(name);
        assertEquals(INTRO, text(profile, R.id.user_profile_txt_desc_name));
        // 3 followers, 2 followings (a user and a deck), 1 deck and 2 reviews all come from what
        // makeOwner created.
        assertEquals("3", text(profile, R.id.user_profile_follower_number));
        assertEquals("2", text(profile, R.id.user_profile_following_number)); // a user and a deck
        assertEquals("1", text(profile, R.id.user_profile_deck_number));
        assertEquals("2", text(profile, R.id.user_profile_review_number));
        RecyclerView decks = laidOut(profile, R.id.user_profile_recycler_view);
        assertEquals("My Favourites", ((TextView) decks.getChildAt(0).findViewById(R.id.deck_cell_deck_name)).getText().toString());

        // The reviews screen only opens when there are reviews; compare my empty profile above,
        // which shows no_review and stays put.
        UserStatReviewsFragment reviews = tapAndAwait(profile.getView().findViewById(R.id.user_profile_review_number_frame), UserStatReviewsFragment.class);
        RecyclerView list = laidOut(reviews, R.id.fragment_user_stat_reviews_recycler_view);
        // Position 0 is the month header, covering both reviews because both were written in the
        // current month; the reviews follow at positions 1 and 2.
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(reviews.getString(R.string.this_month), ((TextView) header.findViewById(R.id.item_review_header_month_year)).getText().toString());
        assertEquals("2 " + reviews.getString(R.string.reviews), ((TextView) header.findViewById(R.id.item_review_header_count)).getText().toString());
        assertEquals("Crisp", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_user_stat_review_title)).getText().toString());
        assertEquals("Silky", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_user_stat_review_title)).getText().toString());

        // Each row shows its restaurant and deck, also for a restaurant reviewed without saving
        // it first, and both the row and its restaurant strip open that restaurant's page.
        View crisp = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("海港麵家", text(crisp, R.id.item_user_stat_review_restaurant_name)); // restaurant 2
        assertEquals("My Favourites", text(crisp, R.id.item_user_stat_review_deck_name));
        // A long press offers to share the review, and opens nothing.
        longPress(crisp.findViewById(R.id.item_user_stat_review_review_frame));
        // The long press left its share dialog as the latest dialog; its first item must be the
        // card_share text.
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(reviews.getString(R.string.card_share), share.getListView().getAdapter().getItem(0).toString());
        assertTrue(current() == reviews);
        share.dismiss();
        // A plain tap on the same frame opens the restaurant page instead.
        crisp.findViewById(R.id.item_user_stat_review_review_frame).performClick();
        assertEquals("海港麵家", restaurantTitle());
        back((MainActivity) reviews.getActivity());
        // After coming back, the reviews screen is looked up and its list laid out again instead
        // of reusing the old rows.
        list = laidOut(waitForScreen(UserStatReviewsFragment.class), R.id.fragment_user_stat_reviews_recycler_view);
        // Position 2 is Silky, restaurant 1; tapping its restaurant strip opens that restaurant's
        // page.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_user_stat_review_restaurant_frame).performClick();
        assertEquals("金燈點心", restaurantTitle());
    }

    @Test
    public void followersAndFollowingsOfAUserAndFollowersOfHerDeck() throws Exception {
        // makeOwner fills this array, so it holds all three fan names by the time the lists are
        // checked.
        String[] fans = new String[3];
        String name = makeOwner(fans);
        UserProfileFragment profile = openProfileOf(name);
        MainActivity main = (MainActivity) profile.getActivity();

        UserStatFollowersFragment followers = tapAndAwait(profile.getView().findViewById(R.id.user_profile_follower_frame), UserStatFollowersFragment.class);
        RecyclerView list = laidOut(followers, R.id.fragment_user_stat_followers_recycler_view);
        for (String fan : fans) {
            assertTrue(fan, findRow(list, R.id.item_facebook_foodies_user_name, fan) != null);
        }
        // Opens fan 2's profile from the followers list. The two backs that follow leave his
        // profile and then the followers list, landing on the owner's profile again.
        findRow(list, R.id.item_facebook_foodies_user_name, fans[2]).findViewById(R.id.item_facebook_foodies_root).performClick();
        waitForProfileOf(fans[2]);
        back(main);
        back(main);

        UserStatFollowingsFragment followings = tapAndAwait(profile.getView().findViewById(R.id.user_profile_following_frame), UserStatFollowingsFragment.class);
        TabLayout tabs = followings.getView().findViewById(R.id.fragment_user_stat_following_tab_layout);
        // Each tab label carries its count: one followed user (fan 0) and one followed deck (fan
        // 1's).
        assertEquals(main.getString(R.string.foodies) + " (1)", tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.deck) + " (1)", tabs.getTabAt(1).getText().toString());
        Fragment users = null, decks = null;
        // The tab pages are child fragments, found here by type and not by position.
        for (Fragment page : followings.getChildFragmentManager().getFragments()) {
            if (page instanceof UserStatFollowingFoodiesFragment) users = page;
            if (page instanceof UserStatFollowingDecksFragment) decks = page;
        }
        assertTrue(findRow(laidOut(users, R.id.user_stat_following_page_recycler_view), R.id.item_facebook_foodies_user_name, fans[0]) != null);
        // The decks tab is selected before its list is waited on.
        tabs.getTabAt(1).select();
        assertTrue(findRow(laidOut(decks, R.id.user_stat_following_page_recycler_view), R.id.item_popular_deck_card_name, "My Favourites") != null);
        back(main);

        // The first cell of her deck grid is her favourite deck, the one all three fans follow.
        RecyclerView deckGrid = laidOut(profile, R.id.user_profile_recycler_view);
        final DeckOverviewFragment deck = tapAndAwait(deckGrid.getChildAt(0), DeckOverviewFragment.class);
        // The follower count is read only once the follower-number view is visible, which marks
        // the deck's data as shown.
        waitFor(() -> deck.getView().findViewById(R.id.deck_detail_user_number).getVisibility() == View.VISIBLE);
        assertEquals("3", text(deck, R.id.deck_detail_follow_number));
        DeckStatFollowersFragment deckFollowers = tapAndAwait(deck.getView().findViewById(R.id.deck_detail_user_number), DeckStatFollowersFragment.class);
        RecyclerView deckList = laidOut(deckFollowers, R.id.fragment_user_stat_followers_recycler_view);
        for (String fan : fans) {
            assertTrue(fan, findRow(deckList, R.id.item_facebook_foodies_user_name, fan) != null);
        }
    }

    /** A finger held on the row past the long-press time, then lifted. */
    private static void longPress(View row) {
        // Both events share t as their down time. The finger is held for the long-press timeout
        // plus 100 ms of idle time, so the long press fires before ACTION_UP.
        long t = SystemClock.uptimeMillis();
        row.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        row.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // The extra idle time lets the long-press handler finish and its dialog appear before the
        // caller reads it.
        idle(500);
    }

    @Test
    public void leavingAProfileAsSoonAsItOpensIsSafe() throws Exception {
        MainActivity main = startMainAsVisitor();
        String name = unique("Fan");
        // A new user follows me, so my follower list holds exactly one row, his.
        call("api/social/follow_user", "access_token", facebookUser(name).getString("access_token"), "target_user_id", me().getUserId());
        final UserProfileFragment profile = openMyProfile(main);
        waitFor(() -> "1".equals(text(profile, R.id.user_profile_follower_number)));
        Fragment followers = tapAndAwait(profile.getView().findViewById(R.id.user_profile_follower_frame), UserStatFollowersFragment.class);
        row(laidOut(followers, R.id.fragment_user_stat_followers_recycler_view), R.id.item_facebook_foodies_user_name, name)
                .findViewById(R.id.item_facebook_foodies_root).performClick();
        // Runs the profile's transaction right away, so the back press below comes before that
        // profile's delayed request for its page.
        followers.getFragmentManager().executePendingTransactions();
        assertTrue(current() instanceof UserProfileFragment);
        main.onBackPressed();
        idle(1000); // past the 400 ms after which the profile asks for his page
        // Back must land on the same followers fragment, with the app still running after the
        // delayed request time has passed.
        assertTrue(current() == followers);
    }

    /**
     * Only a picture loaded by Glide counts as a photo; a placeholder or empty slot is not a
     * GlideDrawable.
     */
    private static boolean showsPhoto(View row, int slot) {
        return ((ImageView) row.findViewById(slot)).getDrawable() instanceof GlideDrawable;
    }

    @Test
    public void aFollowedDeckOfOneCardShowsNoPicturesOfTheDeckItsRowShowedBefore() throws Exception {
        MainActivity main = startMainAsVisitor();
        String owner = user(unique("Keeper"));
        for (int d = 0; d < 8; d++) {
            long deck = createDeck(owner, "Deck " + d);
            for (int restaurant = 1; restaurant <= (d == 0 ? 3 : 1); restaurant++) {
                call("api/deck/save_restaurant_to_deck", "access_token", owner, "deck_id", deck, "restaurant_id", restaurant);
            }
            call("api/social/follow_deck", "access_token", me().getAccessToken(), "deck_id", deck);
        }
        final UserProfileFragment profile = openMyProfile(main);
        waitFor(() -> "8".equals(text(profile, R.id.user_profile_following_number)));
        UserStatFollowingsFragment followings = tapAndAwait(profile.getView().findViewById(R.id.user_profile_following_frame), UserStatFollowingsFragment.class);
        ((TabLayout) followings.getView().findViewById(R.id.fragment_user_stat_following_tab_layout)).getTabAt(1).select();
        // The decks page is found among the child fragments, as in the followers test.
        Fragment decks = null;
        for (Fragment page : followings.getChildFragmentManager().getFragments()) {
            if (page instanceof UserStatFollowingDecksFragment) decks = page;
        }
        RecyclerView list = laidOut(decks, R.id.user_stat_following_page_recycler_view);
        // The first row waits until its third slot shows a photo. The check below requires that
        // rows 1 to 7, the one-card decks, show no photo in slots 2 and 3.
        final View full = row(list, 0);
        waitFor(() -> showsPhoto(full, R.id.item_discovery_home_popular_card_image_3));
        // Scrolled down, the rows of the first decks are bound again to the later ones.
        for (int i = 1; i < 8; i++) {
            View row = row(list, i);
            assertTrue(!showsPhoto(row, R.id.item_discovery_home_popular_card_image_2) && !showsPhoto(row, R.id.item_discovery_home_popular_card_image_3));
        }
    }

    /**
     * Edit profile is reached from the settings screen through its edit-profile button.
     */
    private static SettingEditProfileFragment openEditProfile(MainActivity main) throws Exception {
        return tapAndAwait(openSettings(main).getView().findViewById(R.id.setting_edit_profile_btn), SettingEditProfileFragment.class);
    }

    @Test
    public void editMyNameAndIntroShowsThemOnMyProfileAndAnErrorAnswerShowsItsMessage() throws Exception {
        MainActivity main = startMainAsVisitor();
        SettingEditProfileFragment edit = openEditProfile(main);

        SettingEditProfileNameFragment nameScreen = tapAndAwait(edit.getView().findViewById(R.id.setting_edit_profile_name_btn), SettingEditProfileNameFragment.class);
        ((EditText) nameScreen.getView().findViewById(R.id.setting_edit_profile_name_edtxt)).setText("  ");
        tapOption(nameScreen);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Sends the same blank name straight to the server, so the expected message text comes
        // from the server's own error answer, not from a copy kept in the test.
        JSONObject expected = post("api/user/update_profile", json("access_token", me().getAccessToken(), "name", "  "));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expected.getJSONObject("error").getJSONObject("msg").getString("tc"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // After the error dialog closes, the name screen stays on top, keeping what was typed.
        assertTrue(current() instanceof SettingEditProfileNameFragment);

        String name = unique("Renamed");
        ((EditText) nameScreen.getView().findViewById(R.id.setting_edit_profile_name_edtxt)).setText(name);
        tapOption(nameScreen);
        // A valid name saves and returns to the edit screen, which must show the new name.
        waitFor(() -> current() == edit && text(edit, R.id.setting_edit_profile_name_txt).equals(name));

        SettingEditProfileIntroFragment introScreen = tapAndAwait(edit.getView().findViewById(R.id.setting_edit_profile_intro_btn), SettingEditProfileIntroFragment.class);
        ((EditText) introScreen.getView().findViewById(R.id.setting_edit_profile_intro_edtxt)).setText(INTRO);
        tapOption(introScreen);
        waitFor(() -> current() == edit && text(edit, R.id.setting_edit_profile_intro_txt).equals(INTRO));

        back(main);
        // Two back presses lead from the edit screen to a profile screen, as the wait below
        // checks.
        back(main);
        UserProfileFragment profile = waitForScreen(UserProfileFragment.class);
        // The stored name and quote are read back from the server, independent of what the screen
        // shows.
        JSONObject stored = post("api/user/read_profile", json("access_token", me().getAccessToken())).getJSONObject("data").getJSONObject("user");
        assertEquals(name, stored.getString("name"));
        assertEquals(INTRO, stored.getString("quote"));
        waitFor(() -> text(profile, R.id.user_profile_txt_title_name).equals(name) && text(profile, R.id.user_profile_txt_desc_name).equals(INTRO));
    }

    /**
     * The system's media store: the gallery's one picture, found by its file path, and the scan
     * that turns a camera's output file into a content Uri (Intent does it for ACTION_IMAGE_CAPTURE).
     */
    public static class Media extends ContentProvider {
        /**
         * Static, so the test can set and read them on the provider instance that Robolectric
         * creates. path must be set before the gallery result is delivered.
         */
        static String path;
        static String scanned;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query, whatever its Uri, returns one row whose DATA column is path, so the
            // gallery's content Uri resolves to the picture file the test wrote.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records the path it was asked to scan, so a test can write the camera's output there
            // when the output Uri isn't a file Uri. It answers with a content Uri in EXTRA_STREAM.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8"));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not stored: insert returns null, and delete and update below report 0
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Creates missing parent directories, then writes a solid 300 by 200 picture of one colour as
     * a JPEG at quality 95.
     */
    private static void writePicture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /**
     * Anything that isn't a plain bitmap drawable counts as not showing the colour, so waits keep
     * polling while a placeholder is shown.
     */
    private static boolean shows(Drawable drawable, int color) {
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Only the centre pixel is sampled; for a solid colour it stands for the whole picture.
        return near(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), color);
    }

    /**
     * Each channel may differ by up to 23, which absorbs JPEG rounding: pure blue read back as (0,
     * 0, 250) differs by 0, 0 and 5 and passes.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 24 && Math.abs(Color.green(pixel) - Color.green(color)) < 24
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
    }

    private boolean served(String path, int color) throws Exception {
        // The server keeps a user's picture as 2.jpg under the path that me() reported before the
        // change.
        try (InputStream in = new URL(serverUrl + path + "/2.jpg").openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A response that doesn't decode as an image yields null and counts as not served yet.
            return bitmap != null && near(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), color);
        }
    }

    /** Storage rights granted, a camera app and the media store. */
    private static void installCamera() {
        // Storage read and write rights are granted, so the picture pickers can work with files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "com.example.camera";
        // A resolvable activity for ACTION_IMAGE_CAPTURE lets the app find a camera app and start
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Registered under the media authority, so MediaStore content Uris reach Media.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    @Test
    public void changeMyPictureFromTheGalleryAndMyCoverWithTheCameraShowsThemOnMyProfile() throws Exception {
        installCamera();
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "blue.jpg");
        // The gallery picture is blue so it can be told apart from the green cover taken with the
        // camera.
        writePicture(picked, Color.BLUE);
        Media.path = picked.getAbsolutePath();

        MainActivity main = startMainAsVisitor();
        // Both paths are read before any change, because served checks the files at these paths.
        final String picturePath = me().getProfilePic();
        final String coverPath = me().getBannerPic();
        SettingEditProfileFragment edit = openEditProfile(main);

        edit.getView().findViewById(R.id.setting_edit_profile_img_btn).performClick();
        chooseInDialog(1); // choose from library
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The gallery request arrives wrapped, with the actual ACTION_PICK intent inside as
        // EXTRA_INTENT.
        Intent pickIntent = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // The picked content Uri resolves, through Media.query, to the blue file.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        waitFor(() -> served(picturePath, Color.BLUE));

        edit.getView().findViewById(R.id.setting_edit_cover_img_btn).performClick();
        chooseInDialog(0); // take photo
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's output is either a file Uri, written directly, or a content Uri, in which
        // case the test writes to the path Media recorded for it.
        writePicture(new File(output.getScheme().equals("file") ? output.getPath() : Media.scanned), Color.GREEN);
        // No data comes back, as from a camera given an output Uri; the app must read the file it
        // named itself.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        waitFor(() -> served(coverPath, Color.GREEN));

        back(main);
        back(main);
        final Fragment profile = waitForScreen(UserProfileFragment.class);
        // The cover is checked on the profile's top background, which shows it uncropped.
        waitFor(() -> shows(((ImageView) profile.getView().findViewById(R.id.user_profile_top_background)).getDrawable(), Color.GREEN));
        // The profile's own avatar is cut to a circle, which only a real canvas paints: the full-size viewer shows it whole.
        final UserPictureViewerFragment viewer = tapAndAwait(profile.getView().findViewById(R.id.user_profile_img_pic), UserPictureViewerFragment.class);
        waitFor(() -> shows(((ImageView) viewer.getView().findViewById(R.id.fragment_user_picture_image_view)).getDrawable(), Color.BLUE));
    }

    @Test
    public void anUnreadableCameraPhotoEndsTheLoadingAndOneTakenAcrossARebuildOfTheScreensGoesUp() throws Exception {
        installCamera();
        final MainActivity main = startMainAsVisitor();
        final String coverPath = me().getBannerPic();
        SettingEditProfileFragment edit = openEditProfile(main);
        // Each picture button is tried in turn with a camera result that has no file behind it.
        for (int button : new int[] {R.id.setting_edit_profile_img_btn, R.id.setting_edit_cover_img_btn}) {
            edit.getView().findViewById(button).performClick();
            chooseInDialog(0); // take photo; the camera writes nothing
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            // The progress layer must already be gone right after each failed result, without
            // waiting.
            assertEquals(View.GONE, main.findViewById(R.id.main_progress_layer).getVisibility());
        }

        edit.getView().findViewById(R.id.setting_edit_cover_img_btn).performClick();
        chooseInDialog(0);
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written before the rebuild, as a camera would while the app is in the
        // background.
        writePicture(new File(output.getScheme().equals("file") ? output.getPath() : Media.scanned), Color.GREEN);
        // The device turns while the camera is open: the app's screens are rebuilt from their saved state.
        main.recreate();
        // Waits until the top fragment belongs to the new activity that the rebuild created.
        waitFor(() -> current() != null && current().getActivity() != main);
        // The result, with the original request code, goes to the rebuilt activity, which must
        // still know where the camera wrote its photo.
        shadowOf(current().getActivity()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        // The cover only reaches the server if the output location survived the rebuild.
        waitFor(() -> served(coverPath, Color.GREEN));
    }
}
