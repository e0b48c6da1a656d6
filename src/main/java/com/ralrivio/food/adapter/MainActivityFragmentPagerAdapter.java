/*
 * Supplies the five tabs of the main screen's pager. Each tab fragment is created on its first
 * request and kept in a public field, so other code can reach the same instance. Position 0 is the
 * news feed, 1 is discovery home, 2 is search, 3 is foodies and 4 is the user profile. Page titles
 * are empty, and getItemPosition marks every page as changed on each data set refresh.
 */
package com.ralrivio.food.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralrivio.food.fragment.pager.DiscoveryHomeTabFragment;
import com.ralrivio.food.fragment.pager.FoodiesTabFragment;
import com.ralrivio.food.fragment.pager.NewsFeedTabFragment;
import com.ralrivio.food.fragment.pager.SearchTabFragment;
import com.ralrivio.food.fragment.pager.UserProfileTabFragment;
import com.ralrivio.food.util.Debug;

public class MainActivityFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Null until getItem first asks for that tab. After that, the same instance is returned for
     * that position.
     */
    public DiscoveryHomeTabFragment discoveryHomeTabFragment;
    public NewsFeedTabFragment      newsFeedTabFragment;
    public SearchTabFragment        searchTabFragment;
    public FoodiesTabFragment       foodiesTabFragment;
    public UserProfileTabFragment   userProfileTabFragment;

    private FragmentManager fragmentManager;
    private Activity activity;

    public MainActivityFragmentPagerAdapter(FragmentManager fm, Activity act) {
        super(fm);
        activity = act;
        fragmentManager = fm;
    }

    public void requestAllLayout(){
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public Fragment getItem(int position) {
        Debug.log("MainActivityFragmentPagerAdapter return Fragment " + position);
        // Stays null for any position outside 0 to 4. Because getCount returns 5, the pager does
        // not ask for such positions.
        Fragment fragment = null;
        switch (position) {
            case 0:
                if(newsFeedTabFragment == null){
                    newsFeedTabFragment = NewsFeedTabFragment.newInstance();
                }
                fragment = newsFeedTabFragment;
                break;
            case 1:
                if(discoveryHomeTabFragment == null){
                    discoveryHomeTabFragment = DiscoveryHomeTabFragment.newInstance();
                }
                fragment = discoveryHomeTabFragment;
                break;
            case 2:
                if(searchTabFragment == null){
                    searchTabFragment = SearchTabFragment.newInstance();
                }
                fragment = searchTabFragment;
                break;
            case 3:
                if(foodiesTabFragment == null){
                    foodiesTabFragment = FoodiesTabFragment.newInstance();
                }
                fragment = foodiesTabFragment;
                break;
            case 4:
                if(userProfileTabFragment == null){
                    userProfileTabFragment = UserProfileTabFragment.newInstance();
                }
                fragment = userProfileTabFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged and
        // set it up again. FragmentPagerAdapter still reuses a fragment that its manager already
        // holds for that position.
        return POSITION_NONE;
    }
}
