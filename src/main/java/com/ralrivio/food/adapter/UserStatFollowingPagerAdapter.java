/*
 * Supplies the two pages of a pager: position 0 is a fragment listing followed users and any other
 * position is a fragment listing followed decks, each built from the lists passed to the
 * constructor. Page titles are empty. getItemPosition reports every page as gone, so
 * notifyDataSetChanged makes the pager drop and re-add both pages.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralrivio.food.fragment.UserStatFollowingDecksFragment;
import com.ralrivio.food.fragment.UserStatFollowingFoodiesFragment;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.Debug;

import java.util.ArrayList;

public class UserStatFollowingPagerAdapter extends FragmentPagerAdapter {

    private Activity activity;
    private ArrayList<User> followingUsers;
    private ArrayList<Deck> followingDecks;
    private FragmentManager fragmentManager;


    public UserStatFollowingPagerAdapter(
            FragmentManager fragmentManager,
            Activity activity,
            ArrayList<User> followingUsers,
            ArrayList<Deck> followingDecks,
            boolean facebookError) {
        super(fragmentManager);
        this.activity = activity;
        this.followingUsers = followingUsers;
        this.followingDecks = followingDecks;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public Fragment getItem(int position) {
        Debug.log("UserStatFollowingPagerAdapter return Fragment " + position);
        // Any position other than 0 maps to the decks page; getCount limits positions to 0 and 1.
        return position == 0 ?
                UserStatFollowingFoodiesFragment.newInstance(followingUsers)
                : UserStatFollowingDecksFragment.newInstance(followingDecks);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the ViewPager that no existing page keeps its place, so each page is
        // rebuilt on the next data-set change instead of being reused as is.
        return POSITION_NONE;
    }

}
