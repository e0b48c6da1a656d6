/*
 * Lets the user pick a location grouped by district. It shows one tab per district from
 * LocalDataCenter and a ViewPager whose pages come from SearchLocationPagerAdapter, which is given
 * the same district list, the current location and the action state. Tab taps move the pager, and
 * page changes move the tab selection. This class does not filter by itself: each change to the
 * search text goes out as a local broadcast carrying the filter string, which is empty once the
 * field is cleared. The toolbar's clear option reports a null location to the host. The view is
 * inflated once and reused.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.SearchLocationPagerAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.District;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.util.Constants;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;

import java.util.ArrayList;

public class ChoosingDistrictFragment extends BaseFragment implements TextWatcher {

    private Location currentDistrict;
    private int actionState;
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View mView;

    private EditText locationEditText;
    private ImageButton locationNameClearBtn;
    private ViewPager locationViewPager;


    public ChoosingDistrictFragment() {
        // Required empty public constructor
    }


    public static ChoosingDistrictFragment newInstance(Location param1, int state) {
        ChoosingDistrictFragment fragment = new ChoosingDistrictFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentDistrict = (Location) getArguments().getSerializable(ARG_PARAM1);
            actionState = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_choosing_district, container, false);

            initViews(mView);
        }
        configBars(mView);
        UIConfig.setupHideKeyboardListener(mView, getActivity());
        return mView;
    }

    private void configBars(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        configToolBar(true, getString(R.string.district));
        configBackButton(true, false);
        // Clearing reports null as the selected location to the host listener.
        configOptionTextButton(true, getString(R.string.clear), R.color.colorPrimaryDark, android.R.color.transparent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentLocationSelect(null);
            }
        });
        configTabBar();
    }

    private void initViews(View view) {

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.choosing_district_tab_layout);
        ArrayList<District> districtArrayList = LocalDataCenter.getInstance(getActivity()).getDistrictList().getDistricts();

        // Tabs are added in the order of the district list, and the same list goes to the pager
        // adapter. Tab positions and pager positions are matched by index in the listeners below.
        for(District district : districtArrayList){
            tabLayout.addTab(tabLayout.newTab().setText(district.getName(getActivity())));
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        locationViewPager = (ViewPager) view.findViewById(R.id.choosing_district_view_pager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        SearchLocationPagerAdapter adapter = new SearchLocationPagerAdapter(getChildFragmentManager(), getActivity(), districtArrayList, currentDistrict, actionState);
        locationViewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive instead of destroying them
        // when they go off screen.
        locationViewPager.setOffscreenPageLimit(3);
        // A swipe in the pager updates the selected tab, and the listener below moves the pager
        // when a tab is tapped, so the two stay in step both ways.
        locationViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                locationViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        locationEditText = (EditText) view.findViewById(R.id.choosing_district_edittext);
        locationEditText.addTextChangedListener(this);

        locationNameClearBtn = (ImageButton) view.findViewById(R.id.choosing_district_close_location);
        locationNameClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationEditText.setText("");
            }
        });
        // The field starts empty, so the clear button starts hidden until afterTextChanged sees
        // some text.
        locationNameClearBtn.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The filter stays "" for empty text, and the broadcast is still sent, so receivers get an
        // empty filter when the field is cleared.
        String locationFilter = "";
        if(s.length() > 0) {
            locationFilter = s.toString();
            // A non-empty search moves the pager to page 0 only when the first district's id is 0;
            // otherwise the current page stays. get(0) requires the district list to have at least
            // one entry.
            if(LocalDataCenter.getInstance(getActivity()).getDistrictList().getDistricts().get(0).getId() == 0) {
                locationViewPager.setCurrentItem(0);
            }
        }
        // The broadcast goes through LocalBroadcastManager, so it stays inside the app process and
        // reaches only receivers registered for this action.
        Intent intent = new Intent(Constants.BROADCAST_KEY_ACTION_LOCATION_FILTER);
        intent.putExtra(Constants.BROADCAST_KEY_STRING_LOCATION_FILTER, locationFilter);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // matches("") is true only for an empty string, so the clear button shows as soon as the
        // field holds any character.
        if(locationEditText.getText().toString().matches("")) {
            locationNameClearBtn.setVisibility(View.INVISIBLE);
        } else {
            locationNameClearBtn.setVisibility(View.VISIBLE);
        }
    }
}
