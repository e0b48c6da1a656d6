package com.ralrivio.food;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.fragment.AddToDeckFragment;
import com.ralrivio.food.fragment.CreatingDeckFragment;
import com.ralrivio.food.fragment.DeckOverviewFragment;
import com.ralrivio.food.fragment.DiscoveryFilterFragment;
import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.restaurant.RestaurantDetailFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.list.MyDeckList;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.LocalDataCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Decks: create (J23), add a restaurant from its page (J17), view (J24), edit and delete (J25,
 * J26), drag to reorder the restaurants of a deck (J27) and the decks of my profile (J28).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeckJobsTest extends AppTestBase {

    private static final OkHttpClient HTTP = new OkHttpClient();

    private MainActivity main;
    private String token;

    @Test
    public void createDeckFromProfileAfterRefusingAnEmptyNameAndNoTag() throws Exception {
        start();
        RecyclerView grid = openProfile().getView().findViewById(R.id.user_profile_recycler_view);
        // With three decks or fewer the grid leads with the "add" cell.
        click(row(grid, 0));
        CreatingDeckFragment editor = waitForScreen(CreatingDeckFragment.class);

        tapOption(editor);
        assertRefusal(R.string.fill_in_deck_name);
        ((EditText) editor.getView().findViewById(R.id.creating_deck_name_edit_text)).setText("Weekend Brunch");
        tapOption(editor);
        assertRefusal(R.string.fill_select_tag);

        editor.getView().findViewById(R.id.creating_deck_theme_row).performClick();
        pickThemeLocationAndDishThenApply();
        assertEquals(editor, current());
        String theme = text(editor.getView(), R.id.creating_deck_theme_text);
        String location = text(editor.getView(), R.id.creating_deck_district_text);
        String dish = text(editor.getView(), R.id.creating_deck_dish_text);
        assertFalse(theme.isEmpty() || location.isEmpty() || dish.isEmpty());

        tapOption(editor);
        await(() -> current() instanceof UserProfileFragment && shows(getString(R.string.successfully_added_restaurant)));
        JSONObject created = serverDeck("Weekend Brunch");
        LocalDataCenter data = LocalDataCenter.getInstance(main);
        assertEquals(theme, data.getThemeList().getThemeById(created.getInt("theme_id")).getName(main));
        assertEquals(location, data.getLocationList().getLocationById(created.getInt("location_id")).getName(main));
        assertEquals(dish, data.getFoodList().getFoodById(created.getInt("food_id")).getName(main));
        assertTrue(deckNames().contains("Weekend Brunch"));
        rowWithText(grid, R.id.deck_cell_deck_name, "Weekend Brunch");
    }

    @Test
    public void addRestaurantFromItsPageToMyDeckThenToANewDeck() throws Exception {
        start();
        addRestaurant(createDeck("Noodle Spots", 0), 2);
        long dateIdeas = createDeck("Date Ideas", 0);
        RecyclerView grid = openProfile().getView().findViewById(R.id.user_profile_recycler_view);
        click(rowWithText(grid, R.id.deck_cell_deck_name, "Noodle Spots"));
        DeckOverviewFragment overview = waitForScreen(DeckOverviewFragment.class);
        click(row(overview.getView().findViewById(R.id.deck_detail_card_recycler_view), 0));
        final RestaurantDetailFragment page = waitForScreen(RestaurantDetailFragment.class);

        // The restaurant is already in a deck, so the bookmark opens the deck picker.
        await(() -> wishlist(page).isChecked());
        tapWishlist(page);
        AddToDeckFragment picker = waitForScreen(AddToDeckFragment.class);
        click(rowWithText(picker.getView().findViewById(R.id.add_to_deck_recycler_view), R.id.item_add_to_deck_deck_title, "Date Ideas"));
        await(() -> current() == page && shows(getString(R.string.added_to_deck_name, "Date Ideas")));
        assertEquals(Arrays.asList(2L), restaurantIds(dateIdeas));

        tapWishlist(page);
        picker = waitForScreen(AddToDeckFragment.class);
        click(row(picker.getView().findViewById(R.id.add_to_deck_recycler_view), 0));
        CreatingDeckFragment editor = waitForScreen(CreatingDeckFragment.class);
        ((EditText) editor.getView().findViewById(R.id.creating_deck_name_edit_text)).setText("Late Night");
        editor.getView().findViewById(R.id.creating_deck_theme_row).performClick();
        DiscoveryFilterFragment filter = waitForScreen(DiscoveryFilterFragment.class);
        click(row(filter.getView().findViewById(R.id.layout_theme_all_theme_recycler_view), 0));
        tapOption(filter);
        await(() -> current() == editor);
        tapOption(editor);
        await(() -> current() == page && shows(getString(R.string.added_to_deck_name, "Late Night")));
        assertEquals(Arrays.asList(2L), restaurantIds(serverDeck("Late Night").getLong("id")));
    }

    @Test
    public void viewDeckShowsItsRestaurantsFollowersAndBlurredHeader() throws Exception {
        start();
        long deckId = createDeck("Tea Trail", 1);
        addRestaurant(deckId, 8);
        addRestaurant(deckId, 1);
        String follower = post("api/user/login", json("login_type", "visitor")).getString("access_token");
        post("api/social/follow_deck", json("access_token", follower, "deck_id", deckId));

        RecyclerView grid = openProfile().getView().findViewById(R.id.user_profile_recycler_view);
        click(rowWithText(grid, R.id.deck_cell_deck_name, "Tea Trail"));
        DeckOverviewFragment overview = waitForScreen(DeckOverviewFragment.class);
        View view = overview.getView();
        assertEquals("Tea Trail", text(view, R.id.deck_detail_title));
        assertEquals(getString(R.string.restaurant_count, 2), text(view, R.id.deck_detail_card_number));
        assertEquals(restaurantNames(deckId), restaurantRows(view));
        assertEquals("1", text(view, R.id.deck_detail_follow_number));
        assertEquals(View.VISIBLE, view.findViewById(R.id.deck_detail_user_1).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.deck_detail_user_2).getVisibility());
        final ImageView header = view.findViewById(R.id.deck_detail_blur_bg);
        await(() -> header.getDrawable() instanceof BitmapDrawable);
        assertTrue(header.getColorFilter() != null);
    }

    @Test
    public void editDeckThenDeleteItOnlyAfterYes() throws Exception {
        start();
        long deckId = createDeck("Old Name", 1);
        RecyclerView grid = openProfile().getView().findViewById(R.id.user_profile_recycler_view);
        click(rowWithText(grid, R.id.deck_cell_deck_name, "Old Name"));
        DeckOverviewFragment overview = waitForScreen(DeckOverviewFragment.class);

        chooseFromMoreMenu(overview, 0);
        CreatingDeckFragment editor = waitForScreen(CreatingDeckFragment.class);
        EditText name = editor.getView().findViewById(R.id.creating_deck_name_edit_text);
        assertEquals("Old Name", name.getText().toString());
        name.setText("New Name");
        tapOption(editor);
        await(() -> current() == overview);
        assertEquals("New Name", text(overview.getView(), R.id.deck_detail_title));
        assertEquals("New Name", serverDeck(deckId).getString("name"));

        chooseFromMoreMenu(overview, 2);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(overview, current());
        assertTrue(deckNames().contains("New Name"));

        chooseFromMoreMenu(overview, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> current() instanceof UserProfileFragment);
        assertFalse(deckNames().contains("New Name"));
        assertEquals(null, LocalDataCenter.getInstance(main).getMyDeckList().getDeckById((int) deckId));
    }

    @Test
    public void draggingRestaurantsInMyDeckSendsTheOrderAndItIsKeptOnReopening() throws Exception {
        start();
        long deckId = createDeck("Ramen Run", 0);
        addRestaurant(deckId, 1);
        addRestaurant(deckId, 2);
        addRestaurant(deckId, 3);
        RecyclerView grid = openProfile().getView().findViewById(R.id.user_profile_recycler_view);
        click(rowWithText(grid, R.id.deck_cell_deck_name, "Ramen Run"));
        DeckOverviewFragment overview = waitForScreen(DeckOverviewFragment.class);
        List<String> before = restaurantRows(overview.getView());

        drag(overview.getView().findViewById(R.id.deck_detail_card_recycler_view), 0, 2);
        List<String> dragged = Arrays.asList(before.get(1), before.get(2), before.get(0));
        assertEquals(dragged, restaurantRows(overview.getView()));
        await(() -> restaurantIds(deckId).equals(Arrays.asList(2L, 3L, 1L)));

        MyDeckList shown = LocalDataCenter.getInstance(main).getMyDeckList();
        main.onBackPressed();
        await(() -> current() instanceof UserProfileFragment && LocalDataCenter.getInstance(main).getMyDeckList() != shown);
        settle();
        click(rowWithText(grid, R.id.deck_cell_deck_name, "Ramen Run"));
        DeckOverviewFragment reopened = waitForScreen(DeckOverviewFragment.class);
        assertNotEquals(overview, reopened);
        assertEquals(dragged, restaurantRows(reopened.getView()));
    }

    @Test
    public void draggingMyDecksSendsTheOrderKeptOnReopeningButTheAddCellStaysFirst() throws Exception {
        start();
        createDeck("Second", 0);
        createDeck("Third", 0);
        RecyclerView grid = openProfile().getView().findViewById(R.id.user_profile_recycler_view);
        rowWithText(grid, R.id.deck_cell_deck_name, "Third");
        List<String> before = deckNames();
        assertEquals(3, before.size());

        // Rows: 0 the "add" cell, then the three decks. Nothing moves onto the "add" cell.
        drag(grid, 1, 0);
        assertEquals(before, localDeckNames());

        drag(grid, 3, 1);
        final List<String> dragged = Arrays.asList(before.get(2), before.get(0), before.get(1));
        assertEquals(dragged, localDeckNames());
        await(() -> deckNames().equals(dragged));

        MyDeckList shown = LocalDataCenter.getInstance(main).getMyDeckList();
        main.findViewById(R.id.text_view_tab_item0).performClick();
        main.findViewById(R.id.text_view_tab_item4).performClick();
        await(() -> LocalDataCenter.getInstance(main).getMyDeckList() != shown);
        settle();
        assertEquals(dragged, localDeckNames());
        assertEquals(dragged.get(0), text(row(grid, 1).itemView, R.id.deck_cell_deck_name));
    }

    // ---------------------------------------------------------------- the app

    private void start() throws Exception {
        main = startMainAsVisitor();
        token = LocalDataCenter.getInstance(main).getMe().getAccessToken();
    }

    private UserProfileFragment openProfile() throws Exception {
        main.findViewById(R.id.text_view_tab_item4).performClick();
        return waitForScreen(UserProfileFragment.class);
    }

    private static Fragment current() {
        return AppFlowController.getInstance().getCurrentFragment();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForScreen(final Class<T> type) throws Exception {
        await(() -> type.isInstance(current()) && current().getView() != null);
        return (T) current();
    }

    /** The text button on the right of a screen's toolbar (create, edit, apply). */
    private static void tapOption(Fragment screen) {
        screen.getView().findViewById(R.id.tool_bar_right_option_text_button).performClick();
    }

    private void assertRefusal(int message) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());
    }

    private static void answer(int button) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** The owner's "more" button opens the deck's context menu; picks the item at index. */
    private static void chooseFromMoreMenu(DeckOverviewFragment overview, int index) throws Exception {
        overview.getView().findViewById(R.id.tool_bar_second_button).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, index, index);
    }

    /** On the filter screen opened from the deck editor: a theme, a location and a dish, then Apply. */
    private void pickThemeLocationAndDishThenApply() throws Exception {
        DiscoveryFilterFragment filter = waitForScreen(DiscoveryFilterFragment.class);
        View view = filter.getView();
        click(row(view.findViewById(R.id.layout_theme_all_theme_recycler_view), 0));
        view.findViewById(R.id.discovery_filter_location_button).performClick();
        row(view.findViewById(R.id.location_pager_recycler_view), 0).itemView.findViewById(R.id.location_click_view).performClick();
        view.findViewById(R.id.discovery_filter_dish_button).performClick();
        view.findViewById(R.id.item_food_tag).performClick();
        tapOption(filter);
    }

    private static MenuItem wishlist(RestaurantDetailFragment page) {
        View toolbar = page.getView().findViewById(R.id.restaurant_detail_toolbar);
        return ((android.support.v7.widget.Toolbar) toolbar).getMenu().findItem(R.id.action_wishlist);
    }

    private static void tapWishlist(RestaurantDetailFragment page) throws Exception {
        await(() -> page.getView().findViewById(R.id.action_wishlist) != null);
        page.getView().findViewById(R.id.action_wishlist).performClick();
    }

    /**
     * Drags the row at from to the row at to as ItemTouchHelper does: the drag starts on the
     * helper the screen attached, the callback moves it one neighbour at a time, and lifting the
     * finger drops it.
     */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        RecyclerView.ViewHolder dragged = row(list, from);
        helper.startDrag(dragged);
        int step = from < to ? 1 : -1;
        for (int position = from; position != to; position += step) {
            if (!callback.onMove(list, dragged, row(list, position + step))) {
                break;
            }
            await(() -> true);
        }
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        await(() -> true);
    }

    /** The profile swaps in its reloaded deck list on the UI thread right after reading it. */
    private static void settle() throws Exception {
        Thread.sleep(300);
        await(() -> true);
    }

    /**
     * waitFor that also lets the app's clock run, so its delayed work (the profile reloads 400 ms
     * after it shows again) and its screen animations happen.
     */
    private static void await(final Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            return condition.call();
        });
    }

    private static RecyclerView.ViewHolder row(final RecyclerView list, final int position) throws Exception {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static RecyclerView.ViewHolder rowWithText(final RecyclerView list, final int textId, final String text) throws Exception {
        final RecyclerView.ViewHolder[] found = new RecyclerView.ViewHolder[1];
        await(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null && holder.itemView.findViewById(textId) != null
                        && text.equals(text(holder.itemView, textId))) {
                    found[0] = holder;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void click(RecyclerView.ViewHolder holder) {
        holder.itemView.performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> restaurantRows(View overview) throws Exception {
        RecyclerView list = overview.findViewById(R.id.deck_detail_card_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(list, i).itemView, R.id.item_card_in_deck_card_name));
        }
        return names;
    }

    private List<String> localDeckNames() {
        List<String> names = new ArrayList<>();
        for (Deck deck : LocalDataCenter.getInstance(main).getMyDeckList().getDecks()) {
            names.add(deck.getName());
        }
        return names;
    }

    /** Whether some text on screen contains this. */
    private boolean shows(String wanted) {
        return shows(main.getWindow().getDecorView(), wanted);
    }

    private static boolean shows(View view, String wanted) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(wanted)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getString(int id, Object... args) {
        return main.getString(id, args);
    }

    // ---------------------------------------------------------------- the server, as given data

    private long createDeck(String name, int themeId) throws Exception {
        return post("api/deck/create", json("access_token", token, "name", name, "theme_id", themeId))
                .getJSONObject("data").getLong("id");
    }

    private void addRestaurant(long deckId, long restaurantId) throws Exception {
        assertTrue(post("api/deck/save_restaurant_to_deck",
                json("access_token", token, "deck_id", deckId, "restaurant_id", restaurantId)).getBoolean("success"));
    }

    /** My decks as read_profile gives them, in their order. */
    private JSONArray serverDecks() throws Exception {
        return post("api/user/read_profile", json("access_token", token)).getJSONObject("data").getJSONArray("new_deck");
    }

    private List<String> deckNames() throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray decks = serverDecks();
        for (int i = 0; i < decks.length(); i++) {
            names.add(decks.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private JSONObject serverDeck(String name) throws Exception {
        JSONArray decks = serverDecks();
        for (int i = 0; i < decks.length(); i++) {
            if (decks.getJSONObject(i).getString("name").equals(name)) {
                return decks.getJSONObject(i);
            }
        }
        throw new AssertionError("no deck " + name);
    }

    private JSONObject serverDeck(long deckId) throws Exception {
        return post("api/deck/new_get", json("access_token", token, "deck_id", deckId));
    }

    private List<Long> restaurantIds(long deckId) throws Exception {
        JSONArray restaurants = serverDeck(deckId).getJSONArray("restaurant");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < restaurants.length(); i++) {
            ids.add(restaurants.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    private List<String> restaurantNames(long deckId) throws Exception {
        JSONArray restaurants = serverDeck(deckId).getJSONArray("restaurant");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < restaurants.length(); i++) {
            names.add(JsonModelTransformer.getRestaurantFromJson(restaurants.getJSONObject(i)).getName(main));
        }
        return names;
    }

    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        Request request = new Request.Builder().url(serverUrl + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
