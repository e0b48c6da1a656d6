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
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.DeckStatFollowersFragment;
import com.ralrivio.food.fragment.SettingEditProfileFragment;
import com.ralrivio.food.fragment.SettingEditProfileIntroFragment;
import com.ralrivio.food.fragment.SettingEditProfileNameFragment;
import com.ralrivio.food.fragment.SettingFragment;
import com.ralrivio.food.fragment.UserPictureViewerFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.UserStatFollowersFragment;
import com.ralrivio.food.fragment.UserStatFollowingDecksFragment;
import com.ralrivio.food.fragment.UserStatFollowingFoodiesFragment;
import com.ralrivio.food.fragment.UserStatFollowingsFragment;
import com.ralrivio.food.fragment.UserStatReviewsFragment;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;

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

import static com.ralrivio.food.FoodiesJobsTest.await;
import static com.ralrivio.food.FoodiesJobsTest.call;
import static com.ralrivio.food.FoodiesJobsTest.facebookUser;
import static com.ralrivio.food.FoodiesJobsTest.openFoodies;
import static com.ralrivio.food.FoodiesJobsTest.post;
import static com.ralrivio.food.FoodiesJobsTest.row;
import static com.ralrivio.food.FoodiesJobsTest.search;
import static com.ralrivio.food.FoodiesJobsTest.unique;
import static com.ralrivio.food.FoodiesJobsTest.waitForProfileOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32 view a profile, J34 followers and followings, J35 a user's reviews, J36 edit name and intro, J37 change pictures. */
public class ProfileJobsTest extends AppTestBase {

    private static final String INTRO = "Noodles every day";

    /**
     * Another user (returned: her name) with an intro, her favourite deck holding a restaurant,
     * two reviews, three fans who follow her and her deck; she follows the first fan and the
     * second fan's deck. Fans' names are in fans.
     */
    private String makeOwner(String[] fans) throws Exception {
        String name = unique("Owner");
        JSONObject owner = facebookUser(serverUrl, name);
        call(serverUrl, "api/user/update_profile", owner, new JSONObject().put("name", name).put("quote", INTRO));
        long deck = call(serverUrl, "api/deck/add_restaurant_to_myfavourite_deck", owner,
                new JSONObject().put("restaurant_id", 1)).getLong("deck_id");
        call(serverUrl, "api/card_review/new_create", owner, new JSONObject().put("restaurant_id", 1)
                .put("name", "Silky").put("description", "Soft rice rolls.").put("emotion", 1));
        call(serverUrl, "api/card_review/new_create", owner, new JSONObject().put("restaurant_id", 2)
                .put("name", "Crisp").put("description", "Good crackling.").put("emotion", 0));
        for (int i = 0; i < 3; i++) {
            fans[i] = unique("Fan");
            JSONObject fan = facebookUser(serverUrl, fans[i]);
            call(serverUrl, "api/social/follow_user", fan, new JSONObject().put("target_user_id", owner.getLong("user_id")));
            call(serverUrl, "api/social/follow_deck", fan, new JSONObject().put("deck_id", deck));
            if (i == 0) {
                call(serverUrl, "api/social/follow_user", owner, new JSONObject().put("target_user_id", fan.getLong("user_id")));
            } else if (i == 1) {
                long fanDeck = call(serverUrl, "api/deck/add_restaurant_to_myfavourite_deck", fan,
                        new JSONObject().put("restaurant_id", 3)).getLong("deck_id");
                call(serverUrl, "api/social/follow_deck", owner, new JSONObject().put("deck_id", fanDeck));
            }
        }
        return name;
    }

    /** Her profile as a visitor reaches it: the foodies tab, a search for her name, her row. */
    private UserProfileFragment openProfileOf(String name) throws Exception {
        MainActivity main = startMainAsVisitor();
        final Fragment foodies = openFoodies(main);
        search(foodies, name);
        await(() -> row((RecyclerView) foodies.getView().findViewById(R.id.suggested_foodies_recycler_view),
                R.id.item_suggested_foodies_user_name, name) != null);
        row((RecyclerView) foodies.getView().findViewById(R.id.suggested_foodies_recycler_view),
                R.id.item_suggested_foodies_user_name, name).findViewById(R.id.item_suggested_foodies_root).performClick();
        return waitForProfileOf(name);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static <T extends Fragment> T tapAndAwait(View view, final Class<T> screen) throws Exception {
        view.performClick();
        await(() -> screen.isInstance(AppFlowController.getInstance().getCurrentFragment())
                && AppFlowController.getInstance().getCurrentFragment().getView() != null);
        return screen.cast(AppFlowController.getInstance().getCurrentFragment());
    }

    private static RecyclerView laidOut(Fragment fragment, int id) throws Exception {
        final RecyclerView list = fragment.getView().findViewById(id);
        await(() -> list.getChildCount() > 0);
        return list;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void back(MainActivity main) throws Exception {
        main.onBackPressed();
        await(() -> true);
    }

    @Test
    public void myProfileTabShowsMyPageAndMyFullSizePicture() throws Exception {
        MainActivity main = startMainAsVisitor();
        String name = LocalDataCenter.getInstance(main).getMe().getName();
        JSONObject fan = facebookUser(serverUrl, unique("Fan"));
        call(serverUrl, "api/social/follow_user", fan, new JSONObject().put("target_user_id", LocalDataCenter.getInstance(main).getMe().getUserId()));

        main.findViewById(R.id.text_view_tab_item4).performClick();
        await(() -> AppFlowController.getInstance().getCurrentFragment() instanceof UserProfileFragment
                && text(AppFlowController.getInstance().getCurrentFragment(), R.id.user_profile_follower_number).equals("1"));
        UserProfileFragment profile = (UserProfileFragment) AppFlowController.getInstance().getCurrentFragment();
        assertEquals(name, text(profile, R.id.user_profile_txt_title_name));
        assertEquals("1", text(profile, R.id.user_profile_deck_number)); // the favourite deck every user has
        assertEquals("0", text(profile, R.id.user_profile_review_number));
        assertEquals("0", text(profile, R.id.user_profile_following_number));

        // No reviews yet: a tap on the count says so and opens nothing.
        profile.getView().findViewById(R.id.user_profile_review_number_frame).performClick();
        await(() -> shows(main.getWindow().getDecorView(), main.getString(R.string.no_review)));
        assertTrue(AppFlowController.getInstance().getCurrentFragment() == profile);

        final UserPictureViewerFragment viewer = tapAndAwait(profile.getView().findViewById(R.id.user_profile_img_pic), UserPictureViewerFragment.class);
        assertEquals(name, text(viewer, R.id.tool_bar_title));
        await(() -> ((ImageView) viewer.getView().findViewById(R.id.fragment_user_picture_image_view)).getDrawable() != null);
    }

    @Test
    public void anotherUsersProfileShowsHerPageAndHerReviewsUnderMonthHeaders() throws Exception {
        String name = makeOwner(new String[3]);
        UserProfileFragment profile = openProfileOf(name);
        assertEquals(INTRO, text(profile, R.id.user_profile_txt_desc_name));
        assertEquals("3", text(profile, R.id.user_profile_follower_number));
        assertEquals("2", text(profile, R.id.user_profile_following_number)); // a user and a deck
        assertEquals("1", text(profile, R.id.user_profile_deck_number));
        assertEquals("2", text(profile, R.id.user_profile_review_number));
        RecyclerView decks = laidOut(profile, R.id.user_profile_recycler_view);
        assertEquals("My Favourites", ((TextView) decks.getChildAt(0).findViewById(R.id.deck_cell_deck_name)).getText().toString());

        UserStatReviewsFragment reviews = tapAndAwait(profile.getView().findViewById(R.id.user_profile_review_number_frame), UserStatReviewsFragment.class);
        RecyclerView list = laidOut(reviews, R.id.fragment_user_stat_reviews_recycler_view);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(reviews.getString(R.string.this_month), ((TextView) header.findViewById(R.id.item_review_header_month_year)).getText().toString());
        assertEquals("2 " + reviews.getString(R.string.reviews), ((TextView) header.findViewById(R.id.item_review_header_count)).getText().toString());
        assertEquals("Crisp", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_user_stat_review_title)).getText().toString());
        assertEquals("Silky", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_user_stat_review_title)).getText().toString());
    }

    @Test
    public void followersAndFollowingsOfAUserAndFollowersOfHerDeck() throws Exception {
        String[] fans = new String[3];
        String name = makeOwner(fans);
        UserProfileFragment profile = openProfileOf(name);
        MainActivity main = (MainActivity) profile.getActivity();

        UserStatFollowersFragment followers = tapAndAwait(profile.getView().findViewById(R.id.user_profile_follower_frame), UserStatFollowersFragment.class);
        RecyclerView list = laidOut(followers, R.id.fragment_user_stat_followers_recycler_view);
        for (String fan : fans) {
            assertTrue(fan, row(list, R.id.item_facebook_foodies_user_name, fan) != null);
        }
        row(list, R.id.item_facebook_foodies_user_name, fans[2]).findViewById(R.id.item_facebook_foodies_root).performClick();
        waitForProfileOf(fans[2]);
        back(main);
        back(main);

        UserStatFollowingsFragment followings = tapAndAwait(profile.getView().findViewById(R.id.user_profile_following_frame), UserStatFollowingsFragment.class);
        TabLayout tabs = followings.getView().findViewById(R.id.fragment_user_stat_following_tab_layout);
        assertEquals(main.getString(R.string.foodies) + " (1)", tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.deck) + " (1)", tabs.getTabAt(1).getText().toString());
        Fragment users = null, decks = null;
        for (Fragment page : followings.getChildFragmentManager().getFragments()) {
            if (page instanceof UserStatFollowingFoodiesFragment) users = page;
            if (page instanceof UserStatFollowingDecksFragment) decks = page;
        }
        assertTrue(row(laidOut(users, R.id.user_stat_following_page_recycler_view), R.id.item_facebook_foodies_user_name, fans[0]) != null);
        tabs.getTabAt(1).select();
        assertTrue(row(laidOut(decks, R.id.user_stat_following_page_recycler_view), R.id.item_popular_deck_card_name, "My Favourites") != null);
        back(main);

        RecyclerView deckGrid = laidOut(profile, R.id.user_profile_recycler_view);
        final DeckOverviewFragment deck = tapAndAwait(deckGrid.getChildAt(0), DeckOverviewFragment.class);
        await(() -> deck.getView().findViewById(R.id.deck_detail_user_number).getVisibility() == View.VISIBLE);
        assertEquals("3", text(deck, R.id.deck_detail_follow_number));
        DeckStatFollowersFragment deckFollowers = tapAndAwait(deck.getView().findViewById(R.id.deck_detail_user_number), DeckStatFollowersFragment.class);
        RecyclerView deckList = laidOut(deckFollowers, R.id.fragment_user_stat_followers_recycler_view);
        for (String fan : fans) {
            assertTrue(fan, row(deckList, R.id.item_facebook_foodies_user_name, fan) != null);
        }
    }

    private static UserProfileFragment myProfile(MainActivity main) throws Exception {
        main.findViewById(R.id.text_view_tab_item4).performClick();
        await(() -> AppFlowController.getInstance().getCurrentFragment() instanceof UserProfileFragment);
        return (UserProfileFragment) AppFlowController.getInstance().getCurrentFragment();
    }

    private static SettingEditProfileFragment openEditProfile(MainActivity main) throws Exception {
        UserProfileFragment profile = myProfile(main);
        SettingFragment settings = tapAndAwait(profile.getView().findViewById(R.id.tool_bar_right_option_button), SettingFragment.class);
        return tapAndAwait(settings.getView().findViewById(R.id.setting_edit_profile_btn), SettingEditProfileFragment.class);
    }

    @Test
    public void editMyNameAndIntroShowsThemOnMyProfileAndAnErrorAnswerShowsItsMessage() throws Exception {
        MainActivity main = startMainAsVisitor();
        SettingEditProfileFragment edit = openEditProfile(main);

        SettingEditProfileNameFragment nameScreen = tapAndAwait(edit.getView().findViewById(R.id.setting_edit_profile_name_btn), SettingEditProfileNameFragment.class);
        ((EditText) nameScreen.getView().findViewById(R.id.setting_edit_profile_name_edtxt)).setText("  ");
        nameScreen.getView().findViewById(R.id.tool_bar_right_option_text_button).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        JSONObject expected = post(serverUrl + "api/user/update_profile", new JSONObject()
                .put("access_token", LocalDataCenter.getInstance(main).getMe().getAccessToken()).put("name", "  "));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expected.getJSONObject("error").getJSONObject("msg").getString("tc"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        assertTrue(AppFlowController.getInstance().getCurrentFragment() instanceof SettingEditProfileNameFragment);

        String name = unique("Renamed");
        ((EditText) nameScreen.getView().findViewById(R.id.setting_edit_profile_name_edtxt)).setText(name);
        nameScreen.getView().findViewById(R.id.tool_bar_right_option_text_button).performClick();
        await(() -> AppFlowController.getInstance().getCurrentFragment() == edit && text(edit, R.id.setting_edit_profile_name_txt).equals(name));

        SettingEditProfileIntroFragment introScreen = tapAndAwait(edit.getView().findViewById(R.id.setting_edit_profile_intro_btn), SettingEditProfileIntroFragment.class);
        ((EditText) introScreen.getView().findViewById(R.id.setting_edit_profile_intro_edtxt)).setText(INTRO);
        introScreen.getView().findViewById(R.id.tool_bar_right_option_text_button).performClick();
        await(() -> AppFlowController.getInstance().getCurrentFragment() == edit && text(edit, R.id.setting_edit_profile_intro_txt).equals(INTRO));

        back(main);
        back(main);
        await(() -> AppFlowController.getInstance().getCurrentFragment() instanceof UserProfileFragment);
        UserProfileFragment profile = (UserProfileFragment) AppFlowController.getInstance().getCurrentFragment();
        JSONObject stored = post(serverUrl + "api/user/read_profile", new JSONObject()
                .put("access_token", LocalDataCenter.getInstance(main).getMe().getAccessToken())).getJSONObject("data").getJSONObject("user");
        assertEquals(name, stored.getString("name"));
        assertEquals(INTRO, stored.getString("quote"));
        await(() -> text(profile, R.id.user_profile_txt_title_name).equals(name) && text(profile, R.id.user_profile_txt_desc_name).equals(INTRO));
    }

    /**
     * The system's media store: the gallery's one picture, found by its file path, and the scan
     * that turns a camera's output file into a content Uri (Intent does it for ACTION_IMAGE_CAPTURE).
     */
    public static class Media extends ContentProvider {
        static String path;
        static String scanned;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8"));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    private static void writePicture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private static boolean shows(Drawable drawable, int color) {
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return near(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), color);
    }

    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 24 && Math.abs(Color.green(pixel) - Color.green(color)) < 24
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
    }

    private boolean served(String path, int color) throws Exception {
        try (InputStream in = new URL(serverUrl + path + "/2.jpg").openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap != null && near(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), color);
        }
    }

    private static void pick(View button, int item) throws Exception {
        button.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void changeMyPictureFromTheGalleryAndMyCoverWithTheCameraShowsThemOnMyProfile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "com.example.camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(Media.class, "media");
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "blue.jpg");
        writePicture(picked, Color.BLUE);
        Media.path = picked.getAbsolutePath();

        MainActivity main = startMainAsVisitor();
        final String picturePath = LocalDataCenter.getInstance(main).getMe().getProfilePic();
        final String coverPath = LocalDataCenter.getInstance(main).getMe().getBannerPic();
        SettingEditProfileFragment edit = openEditProfile(main);

        pick(edit.getView().findViewById(R.id.setting_edit_profile_img_btn), 1); // choose from library
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        Intent pickIntent = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        await(() -> served(picturePath, Color.BLUE));

        pick(edit.getView().findViewById(R.id.setting_edit_cover_img_btn), 0); // take photo
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(output.getScheme().equals("file") ? output.getPath() : Media.scanned), Color.GREEN);
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        await(() -> served(coverPath, Color.GREEN));

        back(main);
        back(main);
        await(() -> AppFlowController.getInstance().getCurrentFragment() instanceof UserProfileFragment);
        final Fragment profile = AppFlowController.getInstance().getCurrentFragment();
        await(() -> shows(((ImageView) profile.getView().findViewById(R.id.user_profile_top_background)).getDrawable(), Color.GREEN));
        // The profile's own avatar is cut to a circle, which only a real canvas paints: the full-size viewer shows it whole.
        final UserPictureViewerFragment viewer = tapAndAwait(profile.getView().findViewById(R.id.user_profile_img_pic), UserPictureViewerFragment.class);
        await(() -> shows(((ImageView) viewer.getView().findViewById(R.id.fragment_user_picture_image_view)).getDrawable(), Color.BLUE));
    }
}
