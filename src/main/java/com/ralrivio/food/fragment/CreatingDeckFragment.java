/*
 * Lets the user create a new deck or edit an existing one by giving it a name and tagging it with
 * up to one theme, one district and one dish type. newCreateInstance and newEditInstance put
 * either a restaurant or a deck into the arguments along with a mode flag; onCreate reads them,
 * and in edit mode initViews fills the form from locally held lists. The tag rows open a filter
 * screen with the shared combination, and setTheme, setDistrict and setDishType keep the current
 * tag, its label and the combination in step. The toolbar button validates the form and posts it
 * to the API; after a create, the returned deck is stored locally and, when a restaurant was
 * passed in, that restaurant is saved into the new deck before navigating back.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.DiscoveryCombination;
import com.ralrivio.food.model.Food;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.Theme;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.StringHelper;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link CreatingDeckFragment#newCreateInstance} factory method to
 * create an instance of this fragment.
 */
public class CreatingDeckFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys: param1 holds the restaurant for create mode, param2 the deck for edit mode, and
     * param3 the boolean editing flag.
     */
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * Cached root view; inflation, initViews and the creation of the combination happen only once
     * per fragment instance.
     */
    private View mView;
    private OnFragmentInteractionListener mListener;
    /**
     * Decides the toolbar title, which operation the option button runs, the analytics screen name
     * and the action state sent to the filter screen.
     */
    private boolean isEditing;
    /**
     * Set only by newEditInstance; in create mode it is null, and initViews and
     * updateDeckOperation read it only on edit paths.
     */
    private Deck editingDeck;
    private EditText newDeckName;
    private RecyclerView recyclerView;

    /* Deck Tag */
    private DiscoveryCombination combination;
    /**
     * The selected tags; null means no tag of that kind, and it is sent to the API as id 0.
     */
    private Theme currentTheme;
    private Location currentDistrict;
    private Food currentDishType;
    private TextView themeName;
    private TextView districtName;
    private TextView dishTypeName;

    /**
     * Set only by newCreateInstance; when non-null, createDeckOperation follows a successful
     * create by saving this restaurant into the new deck.
     */
    private Restaurant addingRestaurant;

    public CreatingDeckFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CreatingDeckFragment.
     */
    public static CreatingDeckFragment newCreateInstance(Restaurant restaurant) {
        // ARG_PARAM2 is left unset, so editingDeck reads back as null in onCreate.
        CreatingDeckFragment fragment = new CreatingDeckFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, restaurant);
        args.putBoolean(ARG_PARAM3, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ARG_PARAM1 is left unset, so addingRestaurant reads back as null and an edit never saves a
     * restaurant.
     */
    public static CreatingDeckFragment newEditInstance(Deck deck) {
        CreatingDeckFragment fragment = new CreatingDeckFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM2, deck);
        args.putBoolean(ARG_PARAM3, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, isEditing stays false and both objects stay null, so the screen
        // behaves like a plain create.
        if (getArguments() != null) {
            isEditing = getArguments().getBoolean(ARG_PARAM3);
            addingRestaurant = (Restaurant) getArguments().getSerializable(ARG_PARAM1);
            editingDeck = (Deck) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Because initViews runs only here, the combination and any tags chosen earlier are kept
        // when the cached view is handed out again.
        if (mView == null) {
            // Inflate the layout for this fragment
            mView = inflater.inflate(R.layout.fragment_creating_deck, container, false);
            initViews(mView);
        }
        configBars(mView);
        UIConfig.setupHideKeyboardListener(mView, getActivity());
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen-view hit is sent on every resume, named after the current mode.
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        if (isEditing) {
            mTracker.setScreenName("Edit Deck");
        } else {
            mTracker.setScreenName("Create Deck");
        }
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void configBars(View view) {
        Toolbar toolBar = view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        // The cancel button does the same in both modes; only the title and the option button's
        // text and action differ.
        if (!isEditing) {
            configToolBar(true, getString(R.string.new_deck));
            configCancelButton(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppFlowController.getInstance().backTransaction();
                }
            });
            configOptionTextButton(true, getString(R.string.create), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createDeckOperation();
                }
            });
        } else {
            configToolBar(true, getString(R.string.edit_deck));
            configCancelButton(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppFlowController.getInstance().backTransaction();
                }
            });
            configOptionTextButton(true, getString(R.string.edit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDeckOperation();
                }
            });
        }
        configTabBar();
    }

    private void initViews(View view) {
        newDeckName = view.findViewById(R.id.creating_deck_name_edit_text);
        themeName = view.findViewById(R.id.creating_deck_theme_text);
        districtName = view.findViewById(R.id.creating_deck_district_text);
        dishTypeName = view.findViewById(R.id.creating_deck_dish_text);
        // The text flags capitalise the first letter of each word the user types into the deck
        // name.
        newDeckName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Ids of 0 mean that no tag is chosen; in create mode the combination stays at this value
        // until a setter changes it.
        combination = new DiscoveryCombination(0, 0, 0);
        if (isEditing) {
            newDeckName.setText(editingDeck.getName());

            // The deck stores only ids, so the Theme, Location and Food objects are looked up in
            // LocalDataCenter's lists; the null checks below leave a label untouched when a lookup
            // returns null.
            currentTheme = LocalDataCenter.getInstance(getActivity()).getThemeList()
                    .getThemeById(editingDeck.getThemeId());
            currentDistrict = LocalDataCenter.getInstance(getActivity()).getLocationList()
                    .getLocationById(editingDeck.getLocationId());
            currentDishType = LocalDataCenter.getInstance(getActivity()).getFoodList()
                    .getFoodById(editingDeck.getFoodId());

            // Both the ids and the objects are copied into the combination so that the filter
            // screen opens with the deck's existing tags.
            combination.setThemeId(editingDeck.getThemeId());
            combination.setLocationId(editingDeck.getLocationId());
            combination.setFoodId(editingDeck.getFoodId());
            combination.setmTheme(currentTheme);
            combination.setmLocation(currentDistrict);
            combination.setmFood(currentDishType);

            if (currentTheme != null) {
                themeName.setText(currentTheme.getName(getActivity()));
            }

            if (currentDistrict != null) {
                districtName.setText(currentDistrict.getName(getActivity()));
            }

            if (currentDishType != null) {
                dishTypeName.setText(currentDishType.getName(getActivity()));
            }
        }

        // action state: 1 when editing, 0 when creating; filter type: 0 theme, 1 district, 2 dish
        view.findViewById(R.id.creating_deck_theme_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at click time, giving 1 in edit mode and 0 in create mode, as
                // the comment above describes.
                int actionState;
                if (isEditing) {
                    actionState = 1;
                } else {
                    actionState = 0;
                }
                // Pushes the filter screen on the theme filter (type 0), handing it the
                // combination this fragment also keeps.
                AppFlowController.getInstance().nextFragment(
                        DiscoveryFilterFragment.newInstance(combination, actionState, 0));
            }
        });

        view.findViewById(R.id.creating_deck_district_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int actionState;
                if (isEditing) {
                    actionState = 1;
                } else {
                    actionState = 0;
                }
                // Same as the theme row, but opens the filter on districts (type 1).
                AppFlowController.getInstance().nextFragment(
                        DiscoveryFilterFragment.newInstance(combination, actionState, 1));
            }
        });

        view.findViewById(R.id.creating_deck_dish_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int actionState;
                if (isEditing) {
                    actionState = 1;
                } else {
                    actionState = 0;
                }
                // Same as the theme row, but opens the filter on dish types (type 2).
                AppFlowController.getInstance().nextFragment(
                        DiscoveryFilterFragment.newInstance(combination, actionState, 2));
            }
        });
    }

    /**
     * Needs initViews to have run, since themeName and combination are created there; null clears
     * the label and sets the id to 0, and any other theme shows its localised name and stores its
     * id.
     */
    public void setTheme(Theme theme) {
        currentTheme = theme;
        if (theme == null) {
            themeName.setText("");
            combination.setmTheme(theme);
            combination.setThemeId(0);
        } else {
            themeName.setText(theme.getName(getActivity()));
            combination.setmTheme(theme);
            combination.setThemeId(theme.getId());
        }
    }

    /**
     * Follows the same pattern as setTheme for the district: null gives an empty label and
     * location id 0.
     */
    public void setDistrict(Location district) {
        currentDistrict = district;
        if (district == null) {
            districtName.setText("");
            combination.setmLocation(district);
            combination.setLocationId(0);
        } else {
            districtName.setText(district.getName(getActivity()));
            combination.setmLocation(district);
            combination.setLocationId(district.getId());
        }
    }

    /**
     * Follows the same pattern as setTheme for the dish type: null gives an empty label and food
     * id 0.
     */
    public void setDishType(Food dish) {
        currentDishType = dish;
        if (dish == null) {
            dishTypeName.setText("");
            combination.setmFood(dish);
            combination.setFoodId(0);
        } else {
            dishTypeName.setText(dish.getName(getActivity()));
            combination.setmFood(dish);
            combination.setFoodId(dish.getId());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once rather
        // than on the first callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Checks the form in order: an empty name is rejected first, then a form with none of the
     * three tags; at least one tag is needed. For example, the name "Brunch" with only district 5
     * chosen sends theme_id 0, location_id 5 and food_id 0.
     */
    private void updateDeckOperation() {
        String deckName = newDeckName.getText().toString();
        if (deckName == null || deckName.equals("")) {
            DialogHelper.showErrorDialog(getActivity(), getString(R.string.incomplete_info),
                    getString(R.string.fill_in_deck_name));
        } else {
            if (currentTheme == null && currentDistrict == null && currentDishType == null) {
                DialogHelper.showErrorDialog(getActivity(), getString(R.string.incomplete_info),
                        getString(R.string.fill_select_tag));
            } else {
                int themeId = 0, locationId = 0, dishId = 0;
                if (currentTheme != null) {
                    themeId = currentTheme.getId();
                }
                if (currentDistrict != null) {
                    locationId = currentDistrict.getId();
                }
                if (currentDishType != null) {
                    dishId = currentDishType.getId();
                }

                // editingDeck is changed in place before the request is sent, so the object later
                // given to onFragmentDeckEdit already holds the new name and ids.
                editingDeck.setName(deckName);
                editingDeck.setThemeId(themeId);
                editingDeck.setLocationId(locationId);
                editingDeck.setFoodId(dishId);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("access_token",
                            LocalDataCenter.getInstance(getActivity())
                                    .getMe()
                                    .getAccessToken());
                    jsonObject.put("name", deckName);
                    jsonObject.put("theme_id", themeId);
                    jsonObject.put("location_id", locationId);
                    jsonObject.put("food_id", dishId);
                    // deck_id, deck_order and is_private are copied from the existing deck, so the
                    // request sends them back unchanged.
                    jsonObject.put("deck_id", editingDeck.getDeckId());
                    jsonObject.put("deck_order", editingDeck.getDeckOrder());
                    jsonObject.put("is_private", editingDeck.getIsPrivate());
                    // The loading indicator is shown before the call; each callback path that
                    // passes the active check hides it again.
                    mListener.onFragmentStartLoading(true);
                    // OkHttp calls these callbacks on a background thread, so dialogs and
                    // navigation go through runOnUiThread, and the active, attached and listener
                    // checks skip all work once the screen has gone away.
                    ApiCenter.getInstance().apiEditDeck(jsonObject, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (isActive && getActivity() != null && mListener !=null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.onFragmentFinishLoading(true);
                                        DialogHelper.showErrorDialog(getActivity(), getString(R.string.error),
                                                getString(R.string.network_error));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener !=null) {
                                mListener.onFragmentFinishLoading(true);
                                // An OkHttp response body can be read only once, so it is read
                                // into a string that is both logged and parsed.
                                String responseString = response.body().string();
                                Debug.log("apiEditDeck onResponse jsonObj " + responseString);
                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    // optBoolean gives false when "success" is absent, so such a
                                    // reply takes the error branch and its "error" object goes to
                                    // ApiErrorHandler.
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mListener.onFragmentDeckEdit(editingDeck);
                                            }
                                        });
                                    } else {
                                        JSONObject errorObj = jsonObj.optJSONObject("error");
                                        ApiErrorHandler.checkApiError(getActivity(), errorObj);
                                    }
                                } catch (JSONException exception) {
                                    // A reply that is not valid JSON is only printed; by this
                                    // point the loading indicator has already been hidden.
                                    exception.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same validation and id mapping as updateDeckOperation, but sends only the token,
     * the name and the three tag ids, because the server assigns the rest.
     */
    private void createDeckOperation() {
        String deckName = newDeckName.getText().toString();
        if (deckName == null || deckName.equals("")) {
            DialogHelper.showErrorDialog(getActivity(), getString(R.string.incomplete_info),
                    getString(R.string.fill_in_deck_name));
        } else {
            if (currentTheme == null && currentDistrict == null && currentDishType == null) {
                DialogHelper.showErrorDialog(getActivity(), getString(R.string.incomplete_info),
                        getString(R.string.fill_select_tag));
            } else {
                int themeId = 0, locationId = 0, dishId = 0;
                if (currentTheme != null) {
                    themeId = currentTheme.getId();
                }
                if (currentDistrict != null) {
                    locationId = currentDistrict.getId();
                }
                if (currentDishType != null) {
                    dishId = currentDishType.getId();
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("access_token",
                            LocalDataCenter.getInstance(getActivity())
                                    .getMe()
                                    .getAccessToken());
                    jsonObject.put("name", deckName);
                    jsonObject.put("theme_id", themeId);
                    jsonObject.put("location_id", locationId);
                    jsonObject.put("food_id", dishId);
                    // The loading indicator is hidden in the failure path and again as soon as any
                    // response arrives, before its body is parsed.
                    mListener.onFragmentStartLoading(true);
                    ApiCenter.getInstance().apiCreateDeck(jsonObject, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (isActive && getActivity() != null && mListener !=null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.onFragmentFinishLoading(true);
                                        DialogHelper.showErrorDialog(getActivity(), getString(R.string.error),
                                                getString(R.string.network_error));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (isActive && getActivity() != null && mListener !=null) {
                                mListener.onFragmentFinishLoading(true);
                                String responseString = response.body().string();
                                Debug.log("apiCreateDeck onResponse jsonObj " + responseString);
                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        // id, user_id and view_count are read with getInt, so a
                                        // missing value throws JSONException, which is caught
                                        // below before any deck is stored; the other fields use
                                        // optInt or optString and fall back to defaults.
                                        JSONObject deckObj = jsonObj.optJSONObject("data");
                                        int deckId = deckObj.getInt("id");
                                        int userId = deckObj.getInt("user_id");
                                        int viewCount = deckObj.getInt("view_count");
                                        int themeId = deckObj.optInt("theme_id");
                                        int locationId = deckObj.optInt("location_id");
                                        int foodId = deckObj.optInt("food_id");
                                        int deckOrder = deckObj.optInt("deck_order");
                                        String created_at =
                                                StringHelper.checkDatabaseNull(deckObj.optString("created_at"));
                                        String updated_at =
                                                StringHelper.checkDatabaseNull(deckObj.optString("updated_at"));
                                        String name = StringHelper.checkDatabaseNull(deckObj.optString("name"));
                                        String photo_url =
                                                StringHelper.checkDatabaseNull(deckObj.optString("photo_url"));

                                        // The new deck is built from the server's values rather
                                        // than the form's, and it starts with an empty list.
                                        final Deck deck = new Deck(deckId, userId, name, viewCount, themeId,
                                                locationId, foodId, deckOrder, photo_url, 0, 0,
                                                created_at, updated_at, null, null, new ArrayList<>());
                                        // The deck is added to the locally held list straight
                                        // away, whether or not a restaurant still has to be saved
                                        // into it.
                                        LocalDataCenter.getInstance(getActivity()).getMyDeckList().addDeck(deck);

                                        // With no restaurant to add, the user goes back to the
                                        // profile with the new deck; otherwise navigation waits
                                        // for the second request.
                                        if (addingRestaurant == null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppFlowController.getInstance().backTransactionToUserProfile(deck);
                                                }
                                            });
                                        } else {
                                            // Still on the background thread; this only starts
                                            // another asynchronous request and does not block.
                                            addRestaurantToDeckOperation(deck, addingRestaurant);
                                        }
                                    } else {
                                        JSONObject errorObj = jsonObj.optJSONObject("error");
                                        ApiErrorHandler.checkApiError(getActivity(), errorObj);
                                    }
                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves the restaurant into the new deck using the stored user's token and id, and navigates
     * back once this succeeds. Network failures are only logged, so in that case no navigation
     * takes place and no dialog is shown.
     */
    private void addRestaurantToDeckOperation(final Deck deck, final Restaurant restaurant) {
        Me me = LocalDataCenter.getInstance(getContext()).getMe();
        try {
            // The surrounding catch compiles only because apiSaveRestaurantToDeck declares
            // JSONException; such an error is logged and no request callback runs.
            ApiCenter.getInstance().apiSaveRestaurantToDeck(me.getAccessToken(),
                    deck.getDeckId(), me.getUserId(), restaurant.getRestaurantId(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Debug.log(e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String responseString = response.body().string();
                            try {
                                JSONObject jsonObj = new JSONObject(responseString);
                                boolean success = jsonObj.optBoolean("success");
                                if (success) {
                                    // The restaurant is added to the in-memory deck before
                                    // navigating, so the deck passed to backUntilAddDeckTrigger
                                    // already contains it.
                                    deck.addRestaurant(restaurant);
                                    // Once the user has left this screen the fragment has no
                                    // activity to go back with.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Goes back through the stack to the screen that
                                            // started the add-to-deck flow, handing it the updated
                                            // deck.
                                            AppFlowController.getInstance().backUntilAddDeckTrigger(
                                                    deck);
                                        }
                                    });
                                } else {
                                    JSONObject errorObj = jsonObj.optJSONObject(
                                            "error");
                                    // Errors reported by the server are handed to ApiErrorHandler
                                    // with the current activity, which may be null if the screen
                                    // has already closed.
                                    ApiErrorHandler.checkApiError(getActivity(), errorObj);
                                }
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }

                        }
                    });
        } catch (JSONException e) {
            Debug.log(e.getMessage());
        }
    }
}
