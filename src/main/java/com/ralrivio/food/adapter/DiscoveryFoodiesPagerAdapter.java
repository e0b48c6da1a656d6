/*
 * Supplies a pager with two pages: suggested users at position 0, and at any other position the
 * Facebook users together with the error flag passed in. The user lists and the flag are fixed at
 * construction and handed to each newly created page fragment.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralrivio.food.fragment.pager.FacebookFoodiesPagerFragment;
import com.ralrivio.food.fragment.pager.SuggestedFoodiesPagerFragment;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.Debug;

import java.util.ArrayList;

public class DiscoveryFoodiesPagerAdapter extends FragmentPagerAdapter {
    private Activity activity;

    private ArrayList<User> suggestedUsers;
    private ArrayList<User> facebookUsers;

    private FragmentManager fragmentManager;

    private boolean facebookError;

    public DiscoveryFoodiesPagerAdapter(FragmentManager fm, Activity act, ArrayList<User> suggested, ArrayList<User> facebook, boolean facebookError) {
        super(fm);

        this.activity = act;
        this.suggestedUsers = suggested;
        this.facebookUsers = facebook;

        this.fragmentManager = fm;

        this.facebookError = facebookError;
    }

    @Override
    public Fragment getItem(int position) {
        Debug.log("DiscoveryFoodiesPagerAdapter return Fragment " + position);
        // Any position other than 0 yields the Facebook page; getCount limits positions to 0 and
        // 1.
        if (position == 0) {
            return SuggestedFoodiesPagerFragment.newInstance(suggestedUsers);
        } else {
            return FacebookFoodiesPagerFragment.newInstance(facebookUsers, facebookError);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object){
        // Every page is reported as changed, so notifyDataSetChanged makes the pager drop and
        // re-add its pages.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
