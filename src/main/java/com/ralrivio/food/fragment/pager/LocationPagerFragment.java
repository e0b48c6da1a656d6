/*
 * Shows the locations of one district from the location list in LocalDataCenter. The district is
 * chosen in initViews, and the tapped location is reported to the host listener. The view is built
 * once, and two local broadcast receivers are registered with it. The filter receiver rebuilds the
 * adapter data by name with the same district rule. The empty receiver clears the adapter's
 * selected location. onDestroy unregisters the receivers that onCreateView registered.
 */
package com.ralrivio.food.fragment.pager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.LocationPagerRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.model.list.LocationList;
import com.ralrivio.food.util.Constants;
import com.ralrivio.food.util.LocalDataCenter;

import java.util.ArrayList;

/**
 * The locations of one district. District 0 is the synthetic "ALL" district, which lists every
 * location. The list follows the filter text and selection clears that the search screens
 * broadcast.
 */
public class LocationPagerFragment extends Fragment {
    /**
     * Key for the district id.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Key for the location to show as selected.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Key for the action state that is passed on to the adapter.
     */
    private static final String ARG_PARAM3 = "param3";

    /**
     * actionState is 1 when editing a deck, 0 when creating one, and anything else for discovery.
     */
    public static LocationPagerFragment newInstance(int districtId, Location currentLocation, int actionState) {
        // currentLocation is stored serialized, so the page holds its own copy of what was passed
        // in.
        LocationPagerFragment fragment = new LocationPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, districtId);
        args.putSerializable(ARG_PARAM2, currentLocation);
        args.putInt(ARG_PARAM3, actionState);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The district id; 0 selects every location, and any other value selects that district.
     */
    private int mDistrictId;
    private Location mCurrentLocation;
    private int mActionState;
    /**
     * Cached root view; it is non-null once the first onCreateView has run.
     */
    private View mView;
    /**
     * Shared with both receivers, which update it in place instead of building a new adapter.
     */
    private LocationPagerRecyclerViewAdapter adapter;
    private OnFragmentInteractionListener mListener;

    /**
     * Kept as fields so that onDestroy can unregister the same instances.
     */
    private BroadcastReceiver filterReceiver;
    private BroadcastReceiver emptyReceiver;

    public LocationPagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDistrictId = getArguments().getInt(ARG_PARAM1);
            mCurrentLocation = (Location) getArguments().getSerializable(ARG_PARAM2);
            mActionState = getArguments().getInt(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused when the page is recreated, so the receivers are
        // registered once too.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_location_pager, container, false);
            initViews(mView);
            registerReceivers();
        }
        return mView;
    }

    private void initViews(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.location_pager_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        LocationList locationList = LocalDataCenter.getInstance(getActivity()).getLocationList();
        ArrayList<Location> locations;
        // For example, district 0 lists all locations, while district 3 lists only the locations
        // that getLocationsInDistrict(3) returns.
        if (mDistrictId == 0) {
            locations = locationList.getLocations();
        } else {
            locations = locationList.getLocationsInDistrict(mDistrictId);
        }
        // mListener is already set by onAttach, because attaching comes before view creation.
        adapter = new LocationPagerRecyclerViewAdapter(getActivity(), locations, mCurrentLocation, mActionState, mListener);
        recyclerView.setAdapter(adapter);
    }

    private void registerReceivers() {
        filterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An empty key matches every name, which resets the filter.
                String filterKey = intent.getStringExtra(Constants.BROADCAST_KEY_STRING_LOCATION_FILTER);
                LocationList locationList = LocalDataCenter.getInstance(context).getLocationList();
                // Uses the same district rule as initViews, so the filter narrows within this
                // page's district and does not widen it.
                if (mDistrictId == 0) {
                    adapter.updateDataSource(locationList.getLocationsWithName(filterKey));
                } else {
                    adapter.updateDataSource(locationList.getLocationsInDistrictWithName(mDistrictId, filterKey));
                }
            }
        };
        emptyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The selection was cleared elsewhere, so no row stays ticked.
                if (intent.getBooleanExtra(Constants.BROADCAST_KEY_STRING_LOCATION_EMPTY, false)) {
                    // Clearing the adapter's current location and refreshing every row removes the
                    // tick without rebuilding the data.
                    adapter.currentLocation = null;
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(filterReceiver, new IntentFilter(Constants.BROADCAST_KEY_ACTION_LOCATION_FILTER));
        broadcastManager.registerReceiver(emptyReceiver, new IntentFilter(Constants.BROADCAST_KEY_ACTION_LOCATION_EMPTY));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // filterReceiver is null when no view was created, and then nothing was registered. Both
        // receivers are registered together, so checking one of them covers both.
        if (filterReceiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            broadcastManager.unregisterReceiver(filterReceiver);
            broadcastManager.unregisterReceiver(emptyReceiver);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter reports taps to the listener without a null check, so the host activity
        // must implement it.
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
        // Drops the activity reference; the adapter keeps the listener that it was given.
        mListener = null;
    }
}
