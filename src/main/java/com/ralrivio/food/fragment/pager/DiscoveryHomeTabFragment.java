package com.ralrivio.food.fragment.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.fragment.DiscoveryHomeFragment;

/**
 * Tab 1. Holds discovery_home_tab_container, into which AppFlowController pushes the screens
 * opened from this tab. The discovery home is the root screen.
 */
public class DiscoveryHomeTabFragment extends Fragment {

    private DiscoveryHomeFragment discoveryHomeFragment;

    public static DiscoveryHomeTabFragment newInstance() {
        return new DiscoveryHomeTabFragment();
    }

    public DiscoveryHomeTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery_home_tab, container, false);
        // The root screen is added only once. When the pager attaches this tab again, the child
        // fragment manager puts back whatever screen was on top.
        if (discoveryHomeFragment == null) {
            discoveryHomeFragment = DiscoveryHomeFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.discovery_home_tab_container, discoveryHomeFragment)
                    .commit();
        }
        return view;
    }

    public void updateAfterFacebookLogin() {
        if (discoveryHomeFragment != null) {
            discoveryHomeFragment.refreshAfterFacebookLogin();
        }
    }
}
