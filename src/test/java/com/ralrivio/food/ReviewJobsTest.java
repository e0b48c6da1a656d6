/*
 * Robolectric tests of writing, editing and deleting reviews through the app's screens, with the
 * server's records read back through post. FakeMediaStore stands in for the device's media store
 * under the "media" authority, backed by the static media list. addToMediaStore is the single way
 * pictures enter that list: setup, the provider's scan call and the MediaScannerConnection shadow
 * all use it, and each picture's URI is tied to its file so it can be read. thumbnailGate lets a
 * test slow thumbnail queries so the camera roll's loading can be watched step by step. Before
 * each test the statics are reset, two pictures are stored and storage read permission is granted.
 */
package com.ralrivio.food;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralrivio.food.fragment.MyCameraRollFragment;
import com.ralrivio.food.fragment.NewsFeedFragment;
import com.ralrivio.food.fragment.UserStatReviewsFragment;
import com.ralrivio.food.fragment.WriteReviewFragment;
import com.ralrivio.food.fragment.WriteReviewPhotosFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.CardReviewPhoto;
import com.ralrivio.food.util.LocalDataCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes decoding the stored JPEGs real. The shared state is static because
 * Robolectric creates the provider and the shadow itself, so neither can reach a test instance.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewJobsTest extends AppTestBase {

    /** The device's pictures, oldest first; a picture's MediaStore _ID is its place + 1. */
    static final List<File> media = new ArrayList<>();

    /** When set, each thumbnail look-up waits for a permit, as on a slow device. */
    static Semaphore thumbnailGate;

    /** The device's media store as the camera roll queries it: images newest first, no thumbnails. */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports that the provider started.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only _ID is given; the camera roll builds each picture's URI from that id.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            try {
                // Only thumbnail queries wait. tryAcquire gives up after 10 seconds without
                // failing and the query then goes on, so a missing permit slows the test but does
                // not stop it.
                if (thumbnailGate != null && uri.equals(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)) {
                    thumbnailGate.tryAcquire(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // An interrupted wait fails the test rather than returning a half-made answer.
                throw new AssertionError(e);
            }
            // Rows run from the highest id down, newest first; e.g. with two pictures the ids are
            // 2 then 1. Thumbnail queries always get an empty cursor.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (int id = media.size(); id >= 1; id--) {
                    cursor.addRow(new Object[]{id});
                }
            }
            return cursor;
        }

        /** scan_file: the platform turns a camera intent's file URI into the file's media store URI. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // arg is read as a file path; a file already stored gets its existing URI back instead
            // of a second entry.
            out.putParcelable(Intent.EXTRA_STREAM, addToMediaStore(new File(arg)));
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

    /** The system's media scanner: puts the scanned file into the media store and reports its URI. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScannerAddsToStore {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // The callback runs at once on the caller's thread, once per path, with that
                // file's store URI.
                callback.onScanCompleted(path, addToMediaStore(new File(path)));
            }
        }
    }

    /**
     * Each call writes a new 400×300 JPEG filled with one colour to a new temp file, so every call
     * makes a separate media entry.
     */
    static File picture(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 400, 300);
        File file = File.createTempFile("picture", ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Puts a picture into the media store, once, and returns its content URI. */
    static Uri addToMediaStore(final File file) {
        // File.equals compares paths, so storing the same file again returns its existing id, its
        // list index + 1.
        if (media.contains(file)) {
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(media.indexOf(file) + 1));
        }
        media.add(file);
        // The new id is the list size after adding, e.g. the third picture gets id 3.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(media.size()));
        // Opening the URI through the content resolver opens the file afresh each time, so later
        // changes to the file are what gets read.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        return uri;
    }

    @Before
    public void putPicturesInMediaStore() throws Exception {
        // The statics outlive each test, so they are cleared before the next one uses them.
        thumbnailGate = null;
        media.clear();
        // Registered under "media", the MediaStore authority, so the app's MediaStore queries and
        // calls reach FakeMediaStore.
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        // Two pictures of different colours, ids 1 and 2; id 2 is newest and is listed first.
        addToMediaStore(picture(0xcc3333));
        addToMediaStore(picture(0x3333cc));
        // The camera roll reads the store only with this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // ------------------------------------------------------------------ helpers

    /** The restaurant's reviews as the server keeps them. */
    JSONArray serverReviews(long restaurantId) throws Exception {
        // Read with the test user's token on each call, so it reflects the latest edits and
        // deletes.
        return post("api/restaurant/new_get", json("access_token", me().getAccessToken(), "restaurant_id", restaurantId))
                .getJSONObject("data").getJSONArray("reviews");
    }

    /**
     * Returns the first review with this exact name, or null if there is none.
     */
    static JSONObject reviewNamed(JSONArray reviews, String name) throws Exception {
        for (int i = 0; i < reviews.length(); i++) {
            if (reviews.getJSONObject(i).getString("name").equals(name)) return reviews.getJSONObject(i);
        }
        return null;
    }

    static void tapRow(RecyclerView list, int position, int viewId) throws Exception {
        row(list, position).findViewById(viewId).performClick();
        // Runs the main thread's pending work so the tap's effects are in place before the next
        // step.
        idle(0);
    }

    /** Searches by name on the search tab, as typed, and opens the first result. */
    static RestaurantDetailFragment openRestaurant(MainActivity main, String name) throws Exception {
        View search = openSearchTab(main);
        type(search, R.id.txt_search_rest_rest_name, name);
        final RecyclerView results = search.findViewById(R.id.search_rest_recycler_result);
        // Waits until results exist and at least one row is laid out, since the first child is
        // tapped next.
        waitFor(() -> results.getAdapter().getItemCount() > 0 && results.getChildCount() > 0);
        results.getChildAt(0).performClick();
        RestaurantDetailFragment detail = waitForScreen(RestaurantDetailFragment.class);
        final RecyclerView reviews = detail.getView().findViewById(R.id.restaurant_detail_review_list);
        // A review list with an adapter means the page has loaded its details.
        waitFor(() -> reviews.getAdapter() != null);
        return detail;
    }

    /** My review as another device of mine would have sent it: multipart, as ApiCenter sends it. */
    long createMyReview(long restaurantId, String name, int photos) throws Exception {
        // Built like ApiCenter's upload, but sent straight to the server, so the app first sees
        // the review when it loads the page.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("access_token", me().getAccessToken())
                .addFormDataPart("restaurant_id", String.valueOf(restaurantId))
                .addFormDataPart("name", name)
                .addFormDataPart("description", "First visit")
                .addFormDataPart("emotion", "1");
        JSONArray meta = new JSONArray();
        // Uses the first photos pictures of media; setup stores two, so asking for more throws.
        for (int i = 0; i < photos; i++) {
            meta.put(new JSONObject().put("photo_taste", 0).put("photo_price", 0));
            body.addFormDataPart("file_upload" + i, "image.jpg",
                    RequestBody.create(MediaType.parse("image/jpg"), Files.readAllBytes(media.get(i).toPath())));
        }
        body.addFormDataPart("review_photo", meta.toString());
        // Returns the review's id so a test can check an edit keeps it.
        return post("api/card_review/new_create", body.build()).getJSONObject("data").getLong("id");
    }

    /** Waits for the row of the restaurant's review list that shows this title. */
    static View reviewRow(RestaurantDetailFragment detail, String title) throws Exception {
        return row(detail.getView().findViewById(R.id.restaurant_detail_review_list), R.id.card_detail_feed_title, title);
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void writeReviewWithPhotosFromRestaurantPage() throws Exception {
        MainActivity main = startMainAsVisitor();
        RestaurantDetailFragment detail = openRestaurant(main, "sushi");
        // Kept to check later that the profile's review list names this restaurant.
        final String restaurant = restaurantTitle();
        detail.getView().findViewById(R.id.restaurant_detail_write_review_button).performClick();

        WriteReviewFragment write = waitForScreen(WriteReviewFragment.class);
        final RecyclerView strip = write.getView().findViewById(R.id.write_review_photo_recycler_view);
        // Position 0 of the strip is the add tile, which opens the camera roll.
        tapRow(strip, 0, R.id.item_review_photo_small_image);
        MyCameraRollFragment roll = waitForScreen(MyCameraRollFragment.class);
        final RecyclerView grid = roll.getView().findViewById(R.id.fragment_my_camera_roll_recycler_view);
        // Three items: the camera tile at position 0, then the two stored pictures.
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        // Positions 1 and 2 are the two pictures; position 0 would open the camera.
        tapRow(grid, 1, R.id.item_camera_roll_image);
        tapRow(grid, 2, R.id.item_camera_roll_image);
        tapOption(roll);

        write = waitForScreen(WriteReviewFragment.class);
        // The add tile plus the two chosen photos.
        assertEquals(3, strip.getAdapter().getItemCount());
        // Position 1 is the first chosen photo; its page receives the dish name, price and rating.
        tapRow(strip, 1, R.id.item_review_photo_small_image);
        WriteReviewPhotosFragment pages = waitForScreen(WriteReviewPhotosFragment.class);
        ((EditText) pages.getView().findViewById(R.id.write_review_photo_dish_name_text)).setText("Salmon roll");
        ((EditText) pages.getView().findViewById(R.id.write_review_photo_price_text)).setText("120");
        ((RatingBar) pages.getView().findViewById(R.id.write_review_photo_rating_bar)).setRating(4);
        tapOption(pages);

        write = waitForScreen(WriteReviewFragment.class);
        // nanoTime keeps the title unique, so the review can be found among older ones.
        String title = "Fresh fish " + System.nanoTime();
        ((EditText) write.getView().findViewById(R.id.write_review_title_edit_text)).setText(title);
        ((EditText) write.getView().findViewById(R.id.write_review_description_edit_text)).setText("Good rolls");
        // Good emotion is sent as 1, checked on the server below.
        write.getView().findViewById(R.id.write_review_emotion_good).performClick();
        tapOption(write);

        final RestaurantDetailFragment back = waitForScreen(RestaurantDetailFragment.class);
        final String shownTitle = title;
        waitFor(() -> shows(back.getView().findViewById(R.id.restaurant_detail_review_list), shownTitle));
        // Restaurant 3 is the one found by "sushi".
        JSONObject sent = reviewNamed(serverReviews(3), title);
        assertNotNull(sent);
        assertEquals("Good rolls", sent.getString("description"));
        assertEquals(1, sent.getInt("emotion"));
        JSONArray photos = sent.getJSONArray("photos");
        // Both photos were sent, and only the first carries the details typed on its page.
        assertEquals(2, photos.length());
        assertEquals("Salmon roll", photos.getJSONObject(0).getString("photo_name"));
        assertEquals(120, photos.getJSONObject(0).getInt("photo_price"));
        assertEquals(4, photos.getJSONObject(0).getInt("photo_taste"));

        // The feed loads when the app opens.
        main = relaunch();
        final View feed = waitForScreen(NewsFeedFragment.class).getView();
        waitFor(() -> shows(feed.findViewById(R.id.fragment_news_feed_recycler_view), shownTitle));

        idle(1000); // screen animations run out, as they would by the next tap
        // Tab 4 opens the user's profile.
        main.findViewById(R.id.text_view_tab_item4).performClick();
        final View profile = current().getView();
        waitFor(() -> "1".equals(((TextView) profile.findViewById(R.id.user_profile_review_number)).getText().toString()));
        profile.findViewById(R.id.user_profile_review_number_frame).performClick();
        final UserStatReviewsFragment mine = waitForScreen(UserStatReviewsFragment.class);
        // The user's review list shows both the review's title and the restaurant's name.
        waitFor(() -> shows(mine.getView(), shownTitle) && shows(mine.getView(), restaurant));
    }

    /** The camera roll grows as the device's pictures are read: each is added to the grid on the main thread, after the camera tile. */
    @Test
    public void cameraRollAddsEachPictureReadOnTheMainThread() throws Exception {
        MainActivity main = startMainAsVisitor();
        openRestaurant(main, "sushi").getView().findViewById(R.id.restaurant_detail_write_review_button).performClick();
        WriteReviewFragment write = waitForScreen(WriteReviewFragment.class);
        // No permits at first, so every thumbnail query blocks until the test releases one.
        thumbnailGate = new Semaphore(0);
        try {
            tapRow(write.getView().findViewById(R.id.write_review_photo_recycler_view), 0, R.id.item_review_photo_small_image);
            final RecyclerView grid = waitForScreen(MyCameraRollFragment.class).getView().findViewById(R.id.fragment_my_camera_roll_recycler_view);
            final List<String> told = new ArrayList<>();
            // Records each insert and change the adapter reports, to check how pictures are added.
            grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int start, int count) {
                    told.add("inserted " + start);
                }

                @Override
                public void onItemRangeChanged(int start, int count, Object payload) {
                    told.add("changed " + start);
                }
            });
            for (int read = 1; read <= 2; read++) {
                // One permit lets one picture's thumbnail query finish.
                thumbnailGate.release();
                Thread.sleep(300); // the picture is read, the main thread is not run
                // Taken before the main thread runs: the count is still read (the camera tile plus
                // the pictures added so far), so the picture read off the main thread has not yet
                // reached the adapter.
                assertEquals(read, grid.getAdapter().getItemCount());
                final int shown = read;
                // Once the main thread runs, the picture is added: e.g. after the first read the
                // count goes from 1 to 2.
                waitFor(() -> grid.getAdapter().getItemCount() == shown + 1);
                // Makes sure the new row can be laid out and bound.
                row(grid, read);
            }
            // Each picture is inserted after the camera tile at its own position, with no change
            // notices.
            assertEquals(Arrays.asList("inserted 1", "inserted 2"), told);
        } finally {
            // Plenty of permits so no query left blocked can hang later work.
            thumbnailGate.release(100);
        }
    }

    @Test
    public void editMyReview() throws Exception {
        MainActivity main = startMainAsVisitor();
        String title = "Ramen " + System.nanoTime();
        // Restaurant 5 is the one found by "ramen"; the review gets both stored pictures.
        long reviewId = createMyReview(5, title, 2);
        // Kept to check which photo stays and to compare photo ids after the edit.
        JSONArray photosBefore = reviewNamed(serverReviews(5), title).getJSONArray("photos");

        RestaurantDetailFragment detail = openRestaurant(main, "ramen");
        reviewRow(detail, title).findViewById(R.id.card_detail_feed_more_button).performClick();
        chooseInDialog(0); // edit
        WriteReviewFragment write = waitForScreen(WriteReviewFragment.class);
        EditText titleField = write.getView().findViewById(R.id.write_review_title_edit_text);
        assertEquals(title, titleField.getText().toString());
        final RecyclerView strip = write.getView().findViewById(R.id.write_review_photo_recycler_view);
        // The add tile plus the review's two photos.
        assertEquals(3, strip.getAdapter().getItemCount());

        // remove the first photo on the photo pages
        tapRow(strip, 1, R.id.item_review_photo_small_image);
        WriteReviewPhotosFragment pages = waitForScreen(WriteReviewPhotosFragment.class);
        final ViewPager pager = pages.getView().findViewById(R.id.write_review_photo_view_pager);
        waitFor(() -> pager.getChildCount() > 0);
        // Deletes the first photo's page.
        pager.getChildAt(0).findViewById(R.id.write_review_photo_pager_delete_button).performClick();
        idle(0);
        int shown = 0;
        // Only fragments whose view sits in the pager are counted, so a page's fragment still
        // listed by the manager but not shown is left out.
        for (Fragment page : pages.getChildFragmentManager().getFragments()) {
            if (page.getView() != null && page.getView().getParent() == pager) {
                // The page's photo is passed in its arguments under "param1"; it must be the
                // second original photo.
                CardReviewPhoto photo = (CardReviewPhoto) page.getArguments().getSerializable("param1");
                assertEquals(photosBefore.getJSONObject(1).getString("photo_url"), photo.getUrl());
                shown++;
            }
        }
        assertEquals(1, shown); // the page left shows the photo left
        tapOption(pages);
        write = waitForScreen(WriteReviewFragment.class);
        // The add tile plus the one photo left.
        assertEquals(2, strip.getAdapter().getItemCount());

        // add one from the camera roll
        tapRow(strip, 0, R.id.item_review_photo_small_image);
        MyCameraRollFragment roll = waitForScreen(MyCameraRollFragment.class);
        final RecyclerView grid = roll.getView().findViewById(R.id.fragment_my_camera_roll_recycler_view);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        // Position 1 is the newest picture, right after the camera tile.
        tapRow(grid, 1, R.id.item_camera_roll_image);
        tapOption(roll);
        write = waitForScreen(WriteReviewFragment.class);
        // The add tile, the kept photo and the new one.
        assertEquals(3, strip.getAdapter().getItemCount());

        final String changed = "Ramen again " + System.nanoTime();
        titleField.setText(changed);
        ((EditText) write.getView().findViewById(R.id.write_review_description_edit_text)).setText("Better broth");
        tapOption(write);

        RestaurantDetailFragment back = waitForScreen(RestaurantDetailFragment.class);
        // The row updates with the new title and description.
        assertTrue(shows(reviewRow(back, changed), "Better broth"));
        JSONObject edited = reviewNamed(serverReviews(5), changed);
        // The same id shows the review was edited, not made again.
        assertEquals(reviewId, edited.getLong("id"));
        JSONArray photos = edited.getJSONArray("photos");
        assertEquals(2, photos.length());
        // The kept photo keeps its id and comes first; the added one gets a higher id, so it was
        // uploaded as a new photo.
        assertEquals(photosBefore.getJSONObject(1).getLong("id"), photos.getJSONObject(0).getLong("id"));
        assertTrue(photos.getJSONObject(1).getLong("id") > photosBefore.getJSONObject(1).getLong("id"));
    }

    @Test
    public void deleteMyReviewAfterYesOrNo() throws Exception {
        MainActivity main = startMainAsVisitor();
        final String title = "Pasta " + System.nanoTime();
        // No photos: the review has only a title and a description.
        createMyReview(6, title, 0);
        main.findViewById(R.id.text_view_tab_item4).performClick();
        idle(1000); // the profile reloads 400 ms after its tab shows
        final TextView reviewCount = current().getView().findViewById(R.id.user_profile_review_number);
        // The profile shows one review before the delete.
        waitFor(() -> "1".equals(reviewCount.getText().toString()));

        // Lets screen animations run out before the next tap.
        idle(1000);
        final RestaurantDetailFragment detail = openRestaurant(main, "pasta");
        reviewRow(detail, title).findViewById(R.id.card_detail_feed_more_button).performClick();
        chooseInDialog(1); // delete
        // Cancelling leaves the review both on the page and on the server.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shows(detail.getView(), title));
        assertNotNull(reviewNamed(serverReviews(6), title));

        reviewRow(detail, title).findViewById(R.id.card_detail_feed_more_button).performClick();
        chooseInDialog(1);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the row leaves the list and the server no longer has the review.
        waitFor(() -> !shows(detail.getView().findViewById(R.id.restaurant_detail_review_list), title));
        assertNull(reviewNamed(serverReviews(6), title));

        idle(1000);
        main.findViewById(R.id.text_view_tab_item4).performClick();
        idle(1000);
        final TextView countAfter = current().getView().findViewById(R.id.user_profile_review_number);
        // The profile count drops to 0 once the profile reloads.
        waitFor(() -> "0".equals(countAfter.getText().toString()));
    }

    /** A review needs a title, a description or a photo: with none the app refuses; a photo just taken is enough. */
    @Test
    @Config(shadows = MediaScannerAddsToStore.class)
    public void emptyReviewIsRefusedAndCameraPhotoAloneIsSent() throws Exception {
        // A camera app is registered for ACTION_IMAGE_CAPTURE; an implicit activity start resolves
        // only activities whose filter includes CATEGORY_DEFAULT.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);

        MainActivity main = startMainAsVisitor();
        RestaurantDetailFragment detail = openRestaurant(main, "burger");
        detail.getView().findViewById(R.id.restaurant_detail_write_review_button).performClick();
        WriteReviewFragment write = waitForScreen(WriteReviewFragment.class);
        // With no title, description or photo, sending shows the refusal dialog.
        tapOption(write);
        idle(0);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertTrue(shows(refusal.getWindow().getDecorView(), main.getString(R.string.error_review_content)));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After the dialog is dismissed, the write screen is still the current one.
        assertSame(write, current());

        final RecyclerView strip = write.getView().findViewById(R.id.write_review_photo_recycler_view);
        tapRow(strip, 0, R.id.item_review_photo_small_image);
        MyCameraRollFragment roll = waitForScreen(MyCameraRollFragment.class);
        final RecyclerView grid = roll.getView().findViewById(R.id.fragment_my_camera_roll_recycler_view);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        tapRow(grid, 0, R.id.item_camera_roll_image); // the camera tile
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The output URI is expected to come from addToMediaStore, so its last segment is an _ID,
        // the list index + 1; e.g. id 3 gives media.get(2).
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = media.get(Integer.parseInt(output.getLastPathSegment()) - 1);
        // Writes a picture into that file as a camera would; the stream supplier opens the file
        // only when it is read.
        Files.copy(picture(0x33cc33).toPath(), taken.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Reports success to the activity, as the camera app would on finishing.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The camera tile plus three pictures, the one just taken among them.
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
        tapRow(grid, 1, R.id.item_camera_roll_image); // the new picture comes first
        tapOption(roll);
        write = waitForScreen(WriteReviewFragment.class);
        // The add tile plus the one photo just taken.
        assertEquals(2, strip.getAdapter().getItemCount());
        // A photo alone is enough content, so this send is accepted.
        tapOption(write);

        waitForScreen(RestaurantDetailFragment.class);
        final long me = LocalDataCenter.getInstance(main).getMe().getUserId();
        // Polls restaurant 4's reviews for the test user's review and passes once it is there with
        // exactly one photo; until it appears, the check is false.
        waitFor(() -> {
            JSONArray reviews = serverReviews(4);
            for (int i = 0; i < reviews.length(); i++) {
                if (reviews.getJSONObject(i).getLong("user_id") == me) {
                    return reviews.getJSONObject(i).getJSONArray("photos").length() == 1;
                }
            }
            return false;
        });
    }
}
