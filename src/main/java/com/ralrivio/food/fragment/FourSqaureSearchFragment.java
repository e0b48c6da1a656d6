/*
 * Runs a keyword venue search and lists the results. The button reads the text field and calls
 * search, which builds a JSON request with the stored user's access token and sends it through
 * ApiCenter. The callback parses the "venues" array into Restaurant objects on the network thread,
 * then hands the finished list to the adapter on the UI thread. The adapter is created in
 * onCreateView and shared by the click path and the callback, so a search can only start after the
 * view exists.
 */
package com.ralrivio.food.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.SearchRestaurantRecyclerViewAdapter;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.JsonModelTransformer;
import com.ralrivio.food.util.LocalDataCenter;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain restaurant search for TestFQActivity: a keyword, a search button and the venues found,
 * with no location filter. It needs no OnFragmentInteractionListener host.
 */
public class FourSqaureSearchFragment extends Fragment {

    private EditText keywordEditText;
    /**
     * Built empty in onCreateView and filled only by successful search responses through
     * updateDataSource.
     */
    private SearchRestaurantRecyclerViewAdapter adapter;

    public FourSqaureSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_four_sqaure_search, container, false);
        keywordEditText = (EditText) view.findViewById(R.id.four_sqaure_search_edittext);
        Button searchButton = (Button) view.findViewById(R.id.four_sqaure_search_button);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.four_sqaure_search_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new SearchRestaurantRecyclerViewAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed, an empty string included; nothing trims or
                // checks it.
                search(keywordEditText.getText().toString());
            }
        });
        return view;
    }

    /**
     * The same request as the app's restaurant search, without a location (0, 0, radius 0).
     */
    private void search(String keyword) {
        try {
            JSONObject params = new JSONObject();
            // getMe() is dereferenced directly, so a stored user must exist before any search is
            // started.
            params.put("access_token", LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken());
            params.put("key", keyword);
            params.put("latitude", 0.0);
            params.put("longitude", 0.0);
            params.put("radius", 0);
            ApiCenter.getInstance().apiRestSearch(params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is only logged, and the list keeps whatever it showed
                    // before.
                    Debug.log("apiRestSearch onFailure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, and this reads all of it into memory on the
                    // callback thread.
                    String jsonString = response.body().string();
                    Debug.log("apiRestSearch onResponse jsonObj " + jsonString);
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        JSONArray venues = jsonObj.optJSONArray("venues");
                        // A reply whose "success" is false or missing, or that has no "venues"
                        // array, is dropped silently; for example {"success":true} alone returns
                        // here and leaves the list unchanged.
                        if (!jsonObj.optBoolean("success") || venues == null) {
                            return;
                        }
                        final ArrayList<Restaurant> restaurants = new ArrayList<>();
                        for (int i = 0; i < venues.length(); i++) {
                            // Entries are converted in array order, so the list shows venues in
                            // the order the server sent them.
                            restaurants.add(JsonModelTransformer.getRestaurantFromJson(venues.optJSONObject(i)));
                        }
                        // The response arrives on a network thread, and the list is shown on the
                        // UI thread while the screen is still there.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is fully built before it is posted, so the adapter
                                    // receives one complete update.
                                    adapter.updateDataSource(restaurants);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON is only logged, with no change to the
                        // screen.
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            // If building the request fails, it is only logged and no request is sent.
            e.printStackTrace();
        }
    }
}
