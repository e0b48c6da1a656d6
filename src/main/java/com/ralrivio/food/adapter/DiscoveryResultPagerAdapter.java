/*
 * Pages a fixed pair of DiscoveryResultPagerFragment instances. Each page is given the whole deck
 * list and its own page index, and the fragment decides what to show for that index.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.ralrivio.food.fragment.pager.DiscoveryResultPagerFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.util.Debug;

import java.util.ArrayList;

public class DiscoveryResultPagerAdapter extends FragmentPagerAdapter {

    private Activity activity;
    private FragmentManager fragmentManager;
    private ArrayList<Deck> mDeckList;

    public DiscoveryResultPagerAdapter(FragmentManager fm, Activity act, ArrayList<Deck> deckList) {
        super(fm);
        activity = act;
        mDeckList = deckList;
        fragmentManager = fm;

    }

    @Override
    public Fragment getItem(int position) {
        Debug.log("DiscoveryResultPagerAdapter return Fragment " + position);

        // FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for this
        // position yet.
        DiscoveryResultPagerFragment fragment = DiscoveryResultPagerFragment.newInstance(mDeckList, position);
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count is fixed at 2 whatever the deck list holds.
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager treat every page as removed on notifyDataSetChanged, so
        // pages are rebuilt instead of kept in place.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }


}
