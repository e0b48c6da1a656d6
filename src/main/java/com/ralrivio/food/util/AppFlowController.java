package com.ralrivio.food.util;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.ralrivio.food.fragment.UserProfileFragment;
import com.ralrivio.food.fragment.restaurant.AddedToDeckListener;
import com.ralrivio.food.model.Deck;

/**
 * Singleton through which every screen change goes. Screens are pushed into the container of the
 * current tab, through the tab fragment's child fragment manager, so each tab keeps its own back
 * stack. While no tab is registered, they go into the activity's own container instead.
 */
public class AppFlowController {

    private static AppFlowController instance;

    private FragmentActivity activity;
    private int activityContainerId;
    private View tabBar;
    private Fragment tabFragment;
    private int tabContainerId;

    public static AppFlowController getInstance() {
        if (instance == null) {
            instance = new AppFlowController();
        }
        return instance;
    }

    /**
     * Remembers the activity and its fragment container. The tab and tab bar of an earlier
     * activity are forgotten.
     */
    public void atActivity(FragmentActivity activity, int containerId) {
        this.activity = activity;
        this.activityContainerId = containerId;
        this.tabBar = null;
        this.tabFragment = null;
        this.tabContainerId = 0;
    }

    public void setUpTabBar(View tabBar) {
        this.tabBar = tabBar;
    }

    /**
     * Does nothing when no tab bar was set up.
     */
    public void showTabbar() {
        if (tabBar != null) {
            tabBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideTabbar() {
        if (tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }
    }

    /**
     * Later pushes and pops go into containerId of this tab. A null tab (its page not created yet)
     * is looked up once its page exists; until then they go to the activity's container, which
     * lies over the pages.
     */
    public void atTab(Fragment tabFragment, int containerId) {
        this.tabFragment = tabFragment;
        this.tabContainerId = containerId;
    }

    /**
     * The registered tab, or the activity's fragment whose view holds the tab container.
     */
    private Fragment getTabFragment() {
        if (tabFragment == null && tabContainerId != 0 && activity != null) {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment.getView() != null && fragment.getView().findViewById(tabContainerId) != null) {
                    tabFragment = fragment;
                }
            }
        }
        return tabFragment;
    }

    private FragmentManager getFragmentManager() {
        if (getTabFragment() != null) {
            return tabFragment.getChildFragmentManager();
        }
        return activity.getSupportFragmentManager();
    }

    private int getContainerId() {
        if (getTabFragment() != null) {
            return tabContainerId;
        }
        return activityContainerId;
    }

    /**
     * The screen on top of the current container, or null if it is empty.
     */
    public Fragment getCurrentFragment() {
        if (getTabFragment() == null && activity == null) {
            return null;
        }
        return getFragmentManager().findFragmentById(getContainerId());
    }

    /**
     * For screens that are not stacked on themselves: nothing is pushed when the screen on top is
     * already of the same class, so a repeated tap does not open it twice.
     */
    public void nextFragment(Fragment fragment) {
        Fragment current = getCurrentFragment();
        if (current != null && current.getClass() == fragment.getClass()) {
            return;
        }
        nextFragmentRegardlessOfBackStack(fragment);
    }

    /**
     * Always pushes, even over a screen of the same class (a profile opened from a profile). The
     * screen below is kept on the back stack. No animation is given, so BaseFragment uses its
     * enter and exit animations.
     */
    public void nextFragmentRegardlessOfBackStack(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(getContainerId(), fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Pops the top screen at once, so getCurrentFragment right after returns the screen below.
     * With nothing left to pop, the activity is finished.
     */
    public void backTransaction() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        } else {
            activity.finish();
        }
    }

    /**
     * After a deck was created from the profile: pops back to the profile that opened the editor
     * and lets it show the new deck.
     */
    public void backTransactionToUserProfile(Deck deck) {
        FragmentManager fragmentManager = getFragmentManager();
        while (!(getCurrentFragment() instanceof UserProfileFragment)
                && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        Fragment current = getCurrentFragment();
        if (current instanceof UserProfileFragment) {
            ((UserProfileFragment) current).finishAddingDeck(deck);
        }
    }

    /**
     * After a restaurant was added to a deck: pops the add-to-deck screens back to the screen that
     * opened them and tells it which deck.
     */
    public void backUntilAddDeckTrigger(Deck deck) {
        FragmentManager fragmentManager = getFragmentManager();
        while (!(getCurrentFragment() instanceof AddedToDeckListener)
                && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        Fragment current = getCurrentFragment();
        if (current instanceof AddedToDeckListener) {
            ((AddedToDeckListener) current).onAddedToDeck(deck);
        }
    }

    /**
     * Starts activityClass from the current activity as a new task, clearing the old one. The
     * caller finishes its own activity.
     */
    public void changeActivityClearTask(Class<?> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
