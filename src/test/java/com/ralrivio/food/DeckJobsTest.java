/*
 * Robolectric tests that drive the app's deck screens as a visitor and check each result twice: on
 * screen and in what the test server returns over HTTP. Each test calls start() first, which
 * launches MainActivity and keeps the visitor's access token in token. The server helpers at the
 * bottom post with that same token, so decks and restaurants made there belong to the app's user
 * and appear on its screens. Drags go through the ItemTouchHelper the screen attached, whose
 * callback is read by reflection. Text on screen is matched against the app's own string
 * resources, formatted through main.
 */
package com.ralrivio.food;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.LocalDataCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Decks: create, add a restaurant from its page, view, edit and delete, drag to reorder the
 * restaurants of a deck and the decks of my profile.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeckJobsTest extends AppTestBase {

    /**
     * The activity that start() launches; each test sets it again, and the helpers that read views
     * or resources need it set.
     */
    private MainActivity main;
    /**
     * The access token that the app stored for its visitor. Posting with it makes the server-side
     * decks the app user's own.
     */
    private String token;

    @Test
    public void createDeckFromProfileAfterRefusingAnEmptyNameAndNoTag() throws Exception {
        start();
        RecyclerView grid = openMyProfile(main).getView().findViewById(R.id.user_profile_recycler_view);
        // With three decks or fewer the grid leads with the "add" cell.
        row(grid, 0).performClick();
        CreatingDeckFragment editor = waitForScreen(CreatingDeckFragment.class);

        // The first tap, with an empty name, must be refused for the name. Only after a name is
        // typed is the missing tag refused, so the name is checked first.
        tapOption(editor);
        assertRefusal(R.string.fill_in_deck_name);
        ((EditText) editor.getView().findViewById(R.id.creating_deck_name_edit_text)).setText("Weekend Brunch");
        tapOption(editor);
        assertRefusal(R.string.fill_select_tag);

        // The theme row opens the filter screen, where the theme, location and dish are all
        // picked.
        editor.getView().findViewById(R.id.creating_deck_theme_row).performClick();
        pickThemeLocationAndDishThenApply();
        // Apply returns to the same editor instance, which now shows the three picks.
        assertEquals(editor, current());
        String theme = text(editor.getView(), R.id.creating_deck_theme_text);
        String location = text(editor.getView(), R.id.creating_deck_district_text);
        String dish = text(editor.getView(), R.id.creating_deck_dish_text);
        assertFalse(theme.isEmpty() || location.isEmpty() || dish.isEmpty());

        tapOption(editor);
        // The profile shows the "added" message once the deck is saved; the deck is then looked up
        // on the server by its name.
        waitFor(() -> current() instanceof UserProfileFragment && shows(getString(R.string.successfully_added_restaurant)));
        JSONObject created = serverDeck("Weekend Brunch");
        LocalDataCenter data = LocalDataCenter.getInstance(main);
        // The server's ids, turned into names through the app's local lists, must equal what the
        // editor showed, so the picks were sent as chosen.
        assertEquals(theme, data.getThemeList().getThemeById(created.getInt("theme_id")).getName(main));
        assertEquals(location, data.getLocationList().getLocationById(created.getInt("location_id")).getName(main));
        assertEquals(dish, data.getFoodList().getFoodById(created.getInt("food_id")).getName(main));
        assertTrue(deckNames().contains("Weekend Brunch"));
        // Waits until the grid itself lists the new deck.
        row(grid, R.id.deck_cell_deck_name, "Weekend Brunch");
    }

    @Test
    public void addRestaurantFromItsPageToMyDeckThenToANewDeck() throws Exception {
        start();
        // Theme 0 only; the id is kept so the deck's restaurant ids can be read back from the
        // server.
        long dateIdeas = createDeck("Date Ideas", 0);
        // Restaurant 2 goes into Noodle Spots first, so the page's bookmark is already checked and
        // opens the deck picker.
        final RestaurantDetailFragment page = openPageFromDeck(createDeck("Noodle Spots", 0), 2);
        tapWishlist(page);
        AddToDeckFragment picker = waitForScreen(AddToDeckFragment.class);
        row(picker.getView().findViewById(R.id.add_to_deck_recycler_view), R.id.item_add_to_deck_deck_title, "Date Ideas").performClick();
        waitFor(() -> current() == page && shows(getString(R.string.added_to_deck_name, "Date Ideas")));
        // Exactly one restaurant, id 2, is now in Date Ideas.
        assertEquals(Arrays.asList(2L), restaurantIds(dateIdeas));

        // The same page's picker now makes a new deck; the save below creates it and adds
        // restaurant 2 to it.
        CreatingDeckFragment editor = newDeckEditor(page, "Late Night");
        tapOption(editor);
        waitFor(() -> current() == page && shows(getString(R.string.added_to_deck_name, "Late Night")));
        assertEquals(Arrays.asList(2L), restaurantIds(serverDeck("Late Night").getLong("id")));
    }

    /** The "added" message of a restaurant page opens the deck by its id: being mine, it has my edit menu. */
    @Test
    public void myDeckOpenedFromTheAddedMessageHasTheOwnersMenu() throws Exception {
        start();
        createDeck("Date Ideas", 0);
        RestaurantDetailFragment page = openPageFromDeck(createDeck("Noodle Spots", 0), 2);
        tapWishlist(page);
        AddToDeckFragment picker = waitForScreen(AddToDeckFragment.class);
        row(picker.getView().findViewById(R.id.add_to_deck_recycler_view), R.id.item_add_to_deck_deck_title, "Date Ideas").performClick();
        waitFor(() -> current() == page && shows(getString(R.string.added_to_deck_name, "Date Ideas")));
        // Tapping the message's text opens the deck it names.
        main.findViewById(R.id.snackbar_text).performClick();
        DeckOverviewFragment overview = waitForScreen(DeckOverviewFragment.class);
        waitFor(() -> "Date Ideas".equals(text(overview, R.id.deck_detail_title)));
        // Index 0 of the owner's menu is edit; the editor comes up filled with this deck's name.
        chooseFromMoreMenu(overview, 0);
        assertEquals("Date Ideas", ((EditText) waitForScreen(CreatingDeckFragment.class).getView().findViewById(R.id.creating_deck_name_edit_text)).getText().toString());
    }

    /** Leaving the new deck's editor while the restaurant is still being saved to it: the app goes on and the deck has it. */
    @Test
    public void leavingTheNewDeckEditorBeforeTheRestaurantIsSaved() throws Exception {
        start();
        RestaurantDetailFragment page = openPageFromDeck(createDeck("Noodle Spots", 0), 2);
        CreatingDeckFragment editor = newDeckEditor(page, "Late Night");

        // The save waits, as on a slow network, until the user has left the editor.
        CountDownLatch saving = new CountDownLatch(1), left = new CountDownLatch(1);
        // The app's client is swapped for a copy whose interceptor holds back
        // save_restaurant_to_deck until the user has left, for at most 10 seconds.
        setAppClient(appClient().newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("save_restaurant_to_deck")) {
                saving.countDown();
                try {
                    left.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interceptor may throw only IOException, so the interruption is passed on
                    // as one.
                    throw new InterruptedIOException();
                }
            }
            return chain.proceed(chain.request());
        }).build());
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on OkHttp's callback threads are collected here instead of going
        // unseen, so the test can assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            tapOption(editor);
            // The save has reached the interceptor, so the request is under way before the user
            // goes back.
            waitFor(() -> saving.getCount() == 0);
            main.onBackPressed();
            // The editor is detached from its activity before its answer is released.
            waitFor(() -> editor.getActivity() == null);
            left.countDown();
            // Waits for the released call to finish and runs the main-thread work it posted.
            finishAppRequests();
            Thread.sleep(300); // a callback's exception reaches the handler just after its call is done
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            // Releases the held call again in case an assertion failed first, so no OkHttp thread
            // stays blocked; the old handler is restored either way.
            left.countDown();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Leaving early must not lose the save: the server's deck holds restaurant 2.
        assertEquals(Arrays.asList(2L), restaurantIds(serverDeck("Late Night").getLong("id")));
    }

    @Test
    public void viewDeckShowsItsRestaurantsFollowersAndBlurredHeader() throws Exception {
        start();
        long deckId = createDeck("Tea Trail", 1);
        addRestaurant(deckId, 8);
        addRestaurant(deckId, 1);
        // A second visitor follows the deck, so the count reads 1 and only the first follower slot
        // is filled.
        String follower = visitor();
        post("api/social/follow_deck", json("access_token", follower, "deck_id", deckId));

        RecyclerView grid = openMyProfile(main).getView().findViewById(R.id.user_profile_recycler_view);
        row(grid, R.id.deck_cell_deck_name, "Tea Trail").performClick();
        DeckOverviewFragment overview = waitForScreen(DeckOverviewFragment.class);
        View view = overview.getView();
        assertEquals("Tea Trail", text(view, R.id.deck_detail_title));
        assertEquals(getString(R.string.restaurant_count, 2), text(view, R.id.deck_detail_card_number));
        // The rows must list the server's restaurants in the server's order.
        assertEquals(restaurantNames(deckId), restaurantRows(view));
        assertEquals("1", text(view, R.id.deck_detail_follow_number));
        assertEquals(View.VISIBLE, view.findViewById(R.id.deck_detail_user_1).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.deck_detail_user_2).getVisibility());
        final ImageView header = view.findViewById(R.id.deck_detail_blur_bg);
        // The header image loads asynchronously; once it is a bitmap, a colour filter must be set
        // on it.
        waitFor(() -> header.getDrawable() instanceof BitmapDrawable);
        assertTrue(header.getColorFilter() != null);
    }

    @Test
    public void editDeckThenDeleteItOnlyAfterYes() throws Exception {
        start();
        long deckId = createDeck("Old Name", 1);
        RecyclerView grid = openMyProfile(main).getView().findViewById(R.id.user_profile_recycler_view);
        row(grid, R.id.deck_cell_deck_name, "Old Name").performClick();
        DeckOverviewFragment overview = waitForScreen(DeckOverviewFragment.class);

        // Index 0 of the more menu opens the editor on this deck.
        chooseFromMoreMenu(overview, 0);
        CreatingDeckFragment editor = waitForScreen(CreatingDeckFragment.class);
        EditText name = editor.getView().findViewById(R.id.creating_deck_name_edit_text);
        assertEquals("Old Name", name.getText().toString());
        name.setText("New Name");
        tapOption(editor);
        // Saving returns to the same overview instance, which shows the new name.
        waitFor(() -> current() == overview);
        assertEquals("New Name", text(overview.getView(), R.id.deck_detail_title));
        assertEquals("New Name", serverDeck(deckId).getString("name"));

        // Index 2 is delete. "No" keeps the deck, on screen and on the server.
        chooseFromMoreMenu(overview, 2);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(overview, current());
        assertTrue(deckNames().contains("New Name"));

        chooseFromMoreMenu(overview, 2);
        // "Yes" deletes it and returns to the profile. The local deck list no longer finds the id.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> current() instanceof UserProfileFragment);
        assertFalse(deckNames().contains("New Name"));
        assertEquals(null, LocalDataCenter.getInstance(main).getMyDeckList().getDeckById((int) deckId));
    }

    @Test
    public void draggingRestaurantsInMyDeckSendsTheOrderAndItIsKeptOnReopening() throws Exception {
        start();
        // Restaurants 1, 2 and 3 are added in that order, so the rows start as 1, 2, 3.
        long deckId = createDeck("Ramen Run", 0);
        addRestaurant(deckId, 1);
        addRestaurant(deckId, 2);
        addRestaurant(deckId, 3);
        RecyclerView grid = openMyProfile(main).getView().findViewById(R.id.user_profile_recycler_view);
        row(grid, R.id.deck_cell_deck_name, "Ramen Run").performClick();
        DeckOverviewFragment overview = waitForScreen(DeckOverviewFragment.class);
        List<String> before = restaurantRows(overview.getView());

        // Moving row 0 to row 2 takes the first restaurant to the end: 1, 2, 3 becomes 2, 3, 1 on
        // screen and then on the server.
        drag(overview.getView().findViewById(R.id.deck_detail_card_recycler_view), 0, 2);
        List<String> dragged = Arrays.asList(before.get(1), before.get(2), before.get(0));
        assertEquals(dragged, restaurantRows(overview.getView()));
        waitFor(() -> restaurantIds(deckId).equals(Arrays.asList(2L, 3L, 1L)));

        // The list object is kept so the wait below holds until the profile has swapped in a
        // reloaded list.
        MyDeckList shown = LocalDataCenter.getInstance(main).getMyDeckList();
        main.onBackPressed();
        waitFor(() -> current() instanceof UserProfileFragment && LocalDataCenter.getInstance(main).getMyDeckList() != shown);
        settle();
        row(grid, R.id.deck_cell_deck_name, "Ramen Run").performClick();
        DeckOverviewFragment reopened = waitForScreen(DeckOverviewFragment.class);
        // A new overview instance is opened, so its order comes from the reloaded data, not from
        // the dragged adapter.
        assertNotEquals(overview, reopened);
        assertEquals(dragged, restaurantRows(reopened.getView()));
    }

    @Test
    public void draggingMyDecksSendsTheOrderKeptOnReopeningButTheAddCellStaysFirst() throws Exception {
        start();
        createDeck("Second", 0);
        createDeck("Third", 0);
        RecyclerView grid = openMyProfile(main).getView().findViewById(R.id.user_profile_recycler_view);
        row(grid, R.id.deck_cell_deck_name, "Third");
        List<String> before = deckNames();
        // The server gives three decks for this visitor, which the grid shows after the "add"
        // cell.
        assertEquals(3, before.size());

        // Rows: 0 the "add" cell, then the three decks. Nothing moves onto the "add" cell.
        drag(grid, 1, 0);
        // Dragging the first deck onto the "add" cell is refused, so the local order is unchanged.
        assertEquals(before, localDeckNames());

        // Row 3 (the third deck) moved to row 1: with decks a, b, c the order becomes c, a, b.
        drag(grid, 3, 1);
        final List<String> dragged = Arrays.asList(before.get(2), before.get(0), before.get(1));
        assertEquals(dragged, localDeckNames());
        waitFor(() -> deckNames().equals(dragged));

        MyDeckList shown = LocalDataCenter.getInstance(main).getMyDeckList();
        // Leaving the profile tab and coming back makes the profile read its decks again; the wait
        // holds until that new list replaces the old one.
        main.findViewById(R.id.text_view_tab_item0).performClick();
        main.findViewById(R.id.text_view_tab_item4).performClick();
        waitFor(() -> LocalDataCenter.getInstance(main).getMyDeckList() != shown);
        settle();
        assertEquals(dragged, localDeckNames());
        // The first deck shows at row 1, after the "add" cell, which stays at row 0.
        assertEquals(dragged.get(0), text(row(grid, 1), R.id.deck_cell_deck_name));
    }

    // ---------------------------------------------------------------- the app

    private void start() throws Exception {
        main = startMainAsVisitor();
        token = LocalDataCenter.getInstance(main).getMe().getAccessToken();
    }

    /** Opens the restaurant's page from the deck, on my profile, after adding it there. */
    private RestaurantDetailFragment openPageFromDeck(long deckId, long restaurantId) throws Exception {
        addRestaurant(deckId, restaurantId);
        RecyclerView grid = openMyProfile(main).getView().findViewById(R.id.user_profile_recycler_view);
        // The deck's cell is found by the name that the server gives for the id.
        row(grid, R.id.deck_cell_deck_name, serverDeck(deckId).getString("name")).performClick();
        DeckOverviewFragment overview = waitForScreen(DeckOverviewFragment.class);
        // The deck's first restaurant row opens that restaurant's page.
        row(overview.getView().findViewById(R.id.deck_detail_card_recycler_view), 0).performClick();
        final RestaurantDetailFragment page = waitForScreen(RestaurantDetailFragment.class);
        // The restaurant is already in a deck, so the bookmark opens the deck picker.
        waitFor(() -> wishlist(page).isChecked());
        return page;
    }

    /** The restaurant page's deck picker opens a new deck's editor: named, and given the first theme. */
    private CreatingDeckFragment newDeckEditor(RestaurantDetailFragment page, String name) throws Exception {
        tapWishlist(page);
        AddToDeckFragment picker = waitForScreen(AddToDeckFragment.class);
        // Row 0 of the picker is the entry for a new deck, not an existing one.
        row(picker.getView().findViewById(R.id.add_to_deck_recycler_view), 0).performClick();
        CreatingDeckFragment editor = waitForScreen(CreatingDeckFragment.class);
        ((EditText) editor.getView().findViewById(R.id.creating_deck_name_edit_text)).setText(name);
        editor.getView().findViewById(R.id.creating_deck_theme_row).performClick();
        DiscoveryFilterFragment filter = waitForScreen(DiscoveryFilterFragment.class);
        // The first theme row is picked, since a deck needs a tag before it can be saved.
        row(filter.getView().findViewById(R.id.layout_theme_all_theme_recycler_view), 0).performClick();
        tapOption(filter);
        // Apply on the filter returns to the same editor.
        waitFor(() -> current() == editor);
        return editor;
    }

    private void assertRefusal(int message) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text must be the refusal message given.
        assertEquals(getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismisses the refusal and waits until it is gone, so the next wait cannot match this
        // same dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /** The owner's "more" button opens the deck's context menu; picks the item at index. */
    private static void chooseFromMoreMenu(DeckOverviewFragment overview, int index) throws Exception {
        // The menu is a framework android.app.AlertDialog, not the support one the other dialogs
        // use.
        overview.getView().findViewById(R.id.tool_bar_second_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The item is clicked by position with no row view.
        menu.getListView().performItemClick(null, index, index);
    }

    /** On the filter screen opened from the deck editor: a theme, a location and a dish, then Apply. */
    private void pickThemeLocationAndDishThenApply() throws Exception {
        DiscoveryFilterFragment filter = waitForScreen(DiscoveryFilterFragment.class);
        View view = filter.getView();
        row(view.findViewById(R.id.layout_theme_all_theme_recycler_view), 0).performClick();
        // The location tab shows a list whose first row is chosen through its click view; the dish
        // tab's first food tag is then tapped.
        view.findViewById(R.id.discovery_filter_location_button).performClick();
        row(view.findViewById(R.id.location_pager_recycler_view), 0).findViewById(R.id.location_click_view).performClick();
        view.findViewById(R.id.discovery_filter_dish_button).performClick();
        view.findViewById(R.id.item_food_tag).performClick();
        tapOption(filter);
    }

    /**
     * The bookmark's menu item; it is checked when the restaurant is already in one of my decks.
     */
    private static MenuItem wishlist(RestaurantDetailFragment page) {
        View toolbar = page.getView().findViewById(R.id.restaurant_detail_toolbar);
        return ((android.support.v7.widget.Toolbar) toolbar).getMenu().findItem(R.id.action_wishlist);
    }

    private static void tapWishlist(RestaurantDetailFragment page) throws Exception {
        // The item's view exists only once the toolbar menu is laid out.
        waitFor(() -> page.getView().findViewById(R.id.action_wishlist) != null);
        page.getView().findViewById(R.id.action_wishlist).performClick();
    }

    /**
     * Drags the row at from to the row at to as ItemTouchHelper does: the drag starts on the
     * helper the screen attached, the callback moves it one neighbour at a time, and lifting the
     * finger drops it.
     */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        // ItemTouchHelper attaches itself as an item decoration; if there are several, the last
        // one found is used.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        // The helper's callback is private, so it is read by reflection to call onMove directly.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        RecyclerView.ViewHolder dragged = list.getChildViewHolder(row(list, from));
        helper.startDrag(dragged);
        // Each onMove swaps with one neighbour. From 3 to 1 the step is -1, moving past row 2 and
        // then onto row 1. A refused move, such as onto the "add" cell, ends the drag where it is.
        int step = from < to ? 1 : -1;
        for (int position = from; position != to; position += step) {
            if (!callback.onMove(list, dragged, list.getChildViewHolder(row(list, position + step)))) {
                break;
            }
            // Runs the main looper once so the moved rows are laid out before the next row is
            // looked up.
            waitFor(() -> true);
        }
        long now = SystemClock.uptimeMillis();
        // Lifting the finger ends the drag; the tests then expect the new order to reach the
        // server.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> true);
    }

    /** The profile swaps in its reloaded deck list on the UI thread right after reading it. */
    private static void settle() throws Exception {
        // The sleep lets the profile's background read finish; idle then runs the swap it posts to
        // the UI thread.
        Thread.sleep(300);
        idle(50);
    }

    private static List<String> restaurantRows(View overview) throws Exception {
        RecyclerView list = overview.findViewById(R.id.deck_detail_card_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is scrolled into view first, so rows that were off screen are read too.
            names.add(text(row(list, i), R.id.item_card_in_deck_card_name));
        }
        return names;
    }

    private List<String> localDeckNames() {
        List<String> names = new ArrayList<>();
        // The order that the app holds in memory, unlike deckNames(), which asks the server.
        for (Deck deck : LocalDataCenter.getInstance(main).getMyDeckList().getDecks()) {
            names.add(deck.getName());
        }
        return names;
    }

    /** Whether some text on screen contains this. */
    private boolean shows(String wanted) {
        // Searches the whole window, so snackbar text counts too.
        return shows(main.getWindow().getDecorView(), wanted);
    }

    private String getString(int id, Object... args) {
        return main.getString(id, args);
    }

    // ---------------------------------------------------------------- the server, as given data

    private long createDeck(String name, int themeId) throws Exception {
        // Only a theme is sent, unlike the base class's createDeck. A refused create shows up as a
        // missing "data" key.
        return post("api/deck/create", json("access_token", token, "name", name, "theme_id", themeId))
                .getJSONObject("data").getLong("id");
    }

    private void addRestaurant(long deckId, long restaurantId) throws Exception {
        assertTrue(post("api/deck/save_restaurant_to_deck",
                json("access_token", token, "deck_id", deckId, "restaurant_id", restaurantId)).getBoolean("success"));
    }

    /** My decks as read_profile gives them, in their order. */
    private JSONArray serverDecks() throws Exception {
        // The profile's new_deck array, in the order the server keeps.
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
        // Fails the test when the server has no deck of that name.
        throw new AssertionError("no deck " + name);
    }

    private JSONObject serverDeck(long deckId) throws Exception {
        // The answer carries the deck's own fields, such as name and restaurant, at its top level.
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
            // Names are made through the app's model, the same way the app's rows show them.
            names.add(JsonModelTransformer.getRestaurantFromJson(restaurants.getJSONObject(i)).getName(main));
        }
        return names;
    }

}
