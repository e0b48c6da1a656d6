package com.ralrivio.food;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrivio.food.fragment.DiscoveryFoodiesFragment;
import com.ralrivio.food.fragment.NewsFeedFragment;
import com.ralrivio.food.fragment.SearchRestSearchFragment;
import com.ralrivio.food.fragment.SettingFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SettingsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import backend.FoodServer;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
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

/**
 * Points the app at the replacement server in stubs/ and forgets the app's process-wide singletons,
 * which a real process would lose on restart, so each test starts as a fresh launch. Below: the
 * helpers the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static final OkHttpClient HTTP = new OkHttpClient();

    protected String serverUrl;

    @Before
    public void pointAppAtServer() throws Exception {
        serverUrl = FoodServer.start();
        ApiCenter.server_pro = serverUrl;
        forget(ApiCenter.class, "instance");
        forget(AppFlowController.class, "instance");
        forget(LocalDataCenter.class, "instance");
        forget(SettingsManager.class, "sharedManager");
        forget(Picasso.class, "singleton");
        forget(Glide.class, "glide");
        LocalDataCenter.needStaticUpdate = true;
    }

    /**
     * Lets the app's requests still under way answer inside this test, so that no answer reaches
     * the next test's fresh singletons.
     */
    @After
    public void finishAppRequests() throws Exception {
        final OkHttpClient client = appClient();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        idle(0);
    }

    /**
     * The server's state lasts only for one test class, so no class depends on what the classes
     * run before it made (popular decks, say), whatever order they run in.
     */
    @AfterClass
    public static void stopServer() {
        FoodServer.stop();
    }

    /** The HTTP client that ApiCenter sends the app's requests with. */
    protected static OkHttpClient appClient() throws Exception {
        return (OkHttpClient) clientField().get(ApiCenter.getInstance());
    }

    /** Sends the app's requests with this client from now on, e.g. one that holds answers back. */
    protected static void setAppClient(OkHttpClient client) throws Exception {
        clientField().set(ApiCenter.getInstance(), client);
    }

    private static Field clientField() throws Exception {
        Field field = ApiCenter.class.getDeclaredField("client");
        field.setAccessible(true);
        return field;
    }

    /** Waits for the app's requests to be answered while the main thread runs nothing. */
    protected static void awaitAnswersWithoutTheMainThread() throws Exception {
        OkHttpClient client = appClient();
        for (int i = 0; i < 1500 && client.dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Logs in as a visitor through the login screen's Skip button, starts MainActivity as the login
     * screen asks, waits for its tabs (built once read_profile answers) and closes the first-launch
     * walkthrough with its start button.
     */
    protected MainActivity startMainAsVisitor() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_skip_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> current() != null);
        closeWalkThrough(main);
        return main;
    }

    protected static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the main looper, moving its clock on so delayed work runs too, until the condition
     * holds: OkHttp answers on its own threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle(50);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Moves the main looper's clock on by millis and runs the work due by then. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // ---------------------------------------------------------------- the app's screens

    /** The screen on top of the current tab. */
    protected static Fragment current() {
        return AppFlowController.getInstance().getCurrentFragment();
    }

    protected static <T extends Fragment> T waitForScreen(final Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(current()) && current().getView() != null);
        return type.cast(current());
    }

    protected static void back(MainActivity main) {
        main.onBackPressed();
        idle(50);
    }

    protected static void closeWalkThrough(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.main_activity_walkthrough_view_pager)).setCurrentItem(2);
        main.findViewById(R.id.main_activity_walkthrough_start_button).performClick();
    }

    /** Launches the app again on the stored session: the login screen forwards it to MainActivity. */
    protected static MainActivity relaunch() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> current() != null);
        return main;
    }

    /** The session a Facebook login stored on an earlier run; the next launch reads it from storage. */
    protected static void storeSession(JSONObject login) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Me me = LocalDataCenter.getInstance(context).getMe();
        me.setAccessToken(login.getString("access_token"));
        me.setSocialToken(login.getString("social_token"));
        me.setName(login.getString("name"));
        me.setIsVistor(false);
        LocalDataCenter.getInstance(context).saveMeToPrefs(context);
        forget(LocalDataCenter.class, "instance");
    }

    /** The app's user. */
    protected static Me me() {
        return LocalDataCenter.getInstance(RuntimeEnvironment.getApplication()).getMe();
    }

    protected static UserProfileFragment openMyProfile(MainActivity main) throws Exception {
        main.findViewById(R.id.text_view_tab_item4).performClick();
        return waitForScreen(UserProfileFragment.class);
    }

    /** My profile's settings button, as a user reaches Settings. */
    protected static SettingFragment openSettings(MainActivity main) throws Exception {
        openMyProfile(main).getView().findViewById(R.id.tool_bar_right_option_button).performClick();
        return waitForScreen(SettingFragment.class);
    }

    /** The feed (tab 0's root) once its first page is shown. */
    protected static RecyclerView feedList() throws Exception {
        assertTrue(current() instanceof NewsFeedFragment);
        final RecyclerView list = current().getView().findViewById(R.id.fragment_news_feed_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Tab 2's root screen, the restaurant search. */
    protected static View openSearchTab(MainActivity main) throws Exception {
        main.findViewById(R.id.text_view_tab_item2).performClick();
        return waitForScreen(SearchRestSearchFragment.class).getView();
    }

    /** Types into the field one key at a time, then lets the search's 500 ms wait pass. */
    protected static void type(View screen, int field, String text) {
        EditText editText = screen.findViewById(field);
        editText.requestFocus();
        idle(0);
        for (char c : text.toCharArray()) {
            editText.append(String.valueOf(c));
        }
        idle(500);
    }

    /** Waits for the search's result list to show these names, in this order, from the server's answer. */
    protected static void assertResults(View search, String... expected) throws Exception {
        final RecyclerView list = search.findViewById(R.id.search_rest_recycler_result);
        final List<String> want = Arrays.asList(expected);
        try {
            waitFor(() -> list.getVisibility() == View.VISIBLE && want.equals(names(list)));
        } catch (AssertionError e) {
            assertEquals(want, names(list));
        }
    }

    /** The restaurant names a list of search results or recent restaurants shows. */
    protected static List<String> names(RecyclerView list) {
        idle(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.restName));
        }
        return names;
    }

    protected static DiscoveryFoodiesFragment openFoodies(MainActivity main) throws Exception {
        main.findViewById(R.id.text_view_tab_item3).performClick();
        waitFor(() -> current() instanceof DiscoveryFoodiesFragment
                && current().getView().findViewById(R.id.suggested_foodies_recycler_view) != null);
        return (DiscoveryFoodiesFragment) current();
    }

    /** Types the keyword in the foodies screen, presses Enter and waits for the answer (the pager is emptied until then). */
    protected static void searchFoodies(Fragment foodies, String keyword) throws Exception {
        EditText field = foodies.getView().findViewById(R.id.discovery_foodies_search_field);
        field.setText(keyword);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        final ViewPager pager = foodies.getView().findViewById(R.id.discovery_foodies_view_pager);
        assertNull(pager.getAdapter());
        waitFor(() -> pager.getAdapter() != null);
    }

    protected static UserProfileFragment waitForProfileOf(String name) throws Exception {
        waitFor(() -> current() instanceof UserProfileFragment && name.equals(text(current(), R.id.user_profile_txt_title_name)));
        return (UserProfileFragment) current();
    }

    /** The restaurant page on top once its photos, reviews and counts are shown. */
    protected static View waitForRestaurantPage() throws Exception {
        waitFor(() -> current() instanceof RestaurantDetailFragment
                && !text(current().getView(), R.id.restaurant_detail_review_count).isEmpty());
        idle(300);
        return current().getView();
    }

    /** The name the restaurant page on top shows in its title bar. */
    protected static String restaurantTitle() throws Exception {
        final android.support.design.widget.CollapsingToolbarLayout bar =
                waitForRestaurantPage().findViewById(R.id.restaurant_detail_collapsing_toolbar);
        waitFor(() -> bar.getTitle() != null && bar.getTitle().length() > 0);
        return bar.getTitle().toString();
    }

    // ---------------------------------------------------------------- views

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of a view of the fragment, or null while it has no views. */
    protected static String text(Fragment fragment, int id) {
        return fragment.getView() == null ? null : text(fragment.getView(), id);
    }

    /** Whether a TextView under root that is on screen shows this text, alone or within its text. */
    protected static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text) && root.isShown()) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The row at position, scrolled into view. */
    protected static View row(final RecyclerView list, final int position) throws Exception {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for a row of the list whose view textId shows text, and returns it. */
    protected static View row(final RecyclerView list, final int textId, final String text) throws Exception {
        final View[] found = new View[1];
        waitFor(() -> (found[0] = findRow(list, textId, text)) != null);
        return found[0];
    }

    /** Scrolls to each row of the list in turn and returns the first whose view textId shows text, or null. */
    protected static View findRow(RecyclerView list, int textId, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(0);
            for (int frame = 0; frame < 10 && list.findViewHolderForAdapterPosition(i) == null; frame++) {
                idle(16); // a row scrolled to is laid out on the next frame
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView label = holder == null ? null : (TextView) holder.itemView.findViewById(textId);
            if (label != null && text.equals(label.getText().toString())) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The text button on the right of a screen's toolbar (create, edit, apply, done). */
    protected static void tapOption(Fragment screen) {
        screen.getView().findViewById(R.id.tool_bar_right_option_text_button).performClick();
    }

    /** Taps a button of the alert dialog on top once it shows. */
    protected static void answerDialog(int button) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(0);
    }

    /** Picks an item of the list dialog on top once it shows. */
    protected static void chooseInDialog(int item) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        idle(0);
    }

    // ---------------------------------------------------------------- other users' data, over HTTP as the app sends it

    /** The server's answer to a JSON request, success or not. */
    protected JSONObject post(String path, JSONObject body) throws Exception {
        return post(path, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()));
    }

    protected JSONObject post(String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url(serverUrl + path).post(body).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A request that must succeed, its body given as keys and values. */
    protected JSONObject call(String path, Object... keysAndValues) throws Exception {
        JSONObject answer = post(path, json(keysAndValues));
        assertTrue(path + " " + answer, answer.optBoolean("success"));
        return answer;
    }

    protected static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /** A new visitor's access token. */
    protected String visitor() throws Exception {
        return call("api/user/login", "login_type", "visitor").getString("access_token");
    }

    /** Logs in a new user with the name and returns the access token. */
    protected String user(String name) throws Exception {
        String token = visitor();
        call("api/user/update_profile", "access_token", token, "name", name);
        return token;
    }

    protected long userId(String token) throws Exception {
        return call("api/user/read_profile", "access_token", token).getJSONObject("data").getJSONObject("user").getLong("id");
    }

    protected long createDeck(String token, String name) throws Exception {
        return call("api/deck/create", "access_token", token, "name", name, "theme_id", 1, "location_id", 1, "food_id", 1)
                .getJSONObject("data").getLong("id");
    }

    /** Another person's Facebook login: the answer (access_token, name, user_id) with the social_token it was sent. */
    protected JSONObject facebookUser(String name) throws Exception {
        String socialToken = "fb-" + UUID.randomUUID();
        return call("api/user/login", "device_id", "test", "login_type", "facebook", "preferred_lang", "en",
                "platform", "android", "social_token", socialToken, "name", name).put("social_token", socialToken);
    }

    /** A name no other test uses: the server lives as long as the test JVM. */
    protected static String unique(String name) {
        return name + Long.toString(System.nanoTime(), 36);
    }
}
