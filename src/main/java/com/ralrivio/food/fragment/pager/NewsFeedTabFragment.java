package com.ralrivio.food.fragment.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.fragment.NewsFeedFragment;

/**
 * Tab 0. Holds news_feed_tab_container, into which AppFlowController pushes the screens opened
 * from this tab. The news feed is the root screen.
 */
public class NewsFeedTabFragment extends Fragment {

    private NewsFeedFragment newsFeedFragment;

    public static NewsFeedTabFragment newInstance() {
        return new NewsFeedTabFragment();
    }

    public NewsFeedTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_feed_tab, container, false);
        // The root screen is added only once. When the pager attaches this tab again, the child
        // fragment manager puts back whatever screen was on top.
        if (newsFeedFragment == null) {
            newsFeedFragment = NewsFeedFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.news_feed_tab_container, newsFeedFragment)
                    .commit();
        }
        return view;
    }

    public void updateFollowings() {
        if (newsFeedFragment != null) {
            newsFeedFragment.updateFollowings();
        }
    }

    public void updateAfterFacebookLogin() {
        if (newsFeedFragment != null) {
            newsFeedFragment.finishFacebookLogin();
        }
    }
}
