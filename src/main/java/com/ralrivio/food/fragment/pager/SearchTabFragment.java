package com.ralrivio.food.fragment.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.fragment.SearchRestSearchFragment;

/**
 * Tab 2. Holds search_tab_container, into which AppFlowController pushes the screens opened from
 * this tab. The restaurant search, without a back button, is the root screen.
 */
public class SearchTabFragment extends Fragment {

    private SearchRestSearchFragment searchRestSearchFragment;

    public static SearchTabFragment newInstance() {
        return new SearchTabFragment();
    }

    public SearchTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_tab, container, false);
        // The root screen is added only once. When the pager attaches this tab again, the child
        // fragment manager puts back whatever screen was on top.
        if (searchRestSearchFragment == null) {
            searchRestSearchFragment = SearchRestSearchFragment.newInstance(false);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.search_tab_container, searchRestSearchFragment)
                    .commit();
        }
        return view;
    }
}
