/*
 * Builds one LocationPagerFragment per district, passing that district's id, the current location
 * and the action state. Page titles are empty, and the page count is fixed when the adapter is
 * created.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralrivio.food.fragment.pager.LocationPagerFragment;
import com.ralrivio.food.model.District;
import com.ralrivio.food.model.Location;
import com.ralrivio.food.util.Debug;

import java.util.ArrayList;

public class SearchLocationPagerAdapter extends FragmentPagerAdapter {
    private Activity activity;
    private int numPage;

    private ArrayList<District> districtList;
    private Location currentLocation;
    private int actionState;
    private BroadcastReceiver receiver;
    private IntentFilter filter;

    public SearchLocationPagerAdapter(FragmentManager fm, Activity act, ArrayList<District> list,
                                      Location location, int state) {
        super(fm);
        activity = act;
        districtList = list;
        // Taken once from the list size, so districts added to or removed from the list later
        // don't change how many pages the pager reports.
        numPage = districtList.size();
        currentLocation = location;
        actionState = state;
    }

    @Override
    public Fragment getItem(int position) {
        Debug.log("SearchLocationPagerAdapter return Fragment " + position);
        // The position indexes districtList directly. FragmentPagerAdapter calls getItem only when
        // the FragmentManager holds no fragment for that position yet.
        LocationPagerFragment fragment = LocationPagerFragment.newInstance(districtList.get(position).getId(),
                currentLocation, actionState);
        return fragment;
    }

    @Override
    public int getCount() {
        return numPage;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE makes the pager treat every page as changed when notifyDataSetChanged is
        // called.
        return POSITION_NONE;
    }
}
