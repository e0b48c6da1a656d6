package com.ralrivio.food.fragment.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.fragment.DiscoveryFoodiesFragment;

/**
 * Tab 3. Holds foodies_tab_container, into which AppFlowController pushes the screens opened from
 * this tab. The foodies discovery is the root screen.
 */
public class FoodiesTabFragment extends Fragment {

    private DiscoveryFoodiesFragment discoveryFoodiesFragment;

    public static FoodiesTabFragment newInstance() {
        return new FoodiesTabFragment();
    }

    public FoodiesTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_foodies_tab, container, false);
        // The root screen is added only once. When the pager attaches this tab again, the child
        // fragment manager puts back whatever screen was on top.
        if (discoveryFoodiesFragment == null) {
            discoveryFoodiesFragment = DiscoveryFoodiesFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.foodies_tab_container, discoveryFoodiesFragment)
                    .commit();
        }
        return view;
    }

    /**
     * Reloads the unfiltered foodies list, which carries the new social token.
     */
    public void updateAfterFacebookLogin() {
        if (discoveryFoodiesFragment != null) {
            discoveryFoodiesFragment.callApiToDiscoverFoodies(null);
        }
    }
}
