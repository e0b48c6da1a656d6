/*
 * Shows whom a user follows as two tabs, people and decks, each labelled with its count, above a
 * ViewPager fed by UserStatFollowingPagerAdapter. The two lists and the profile owner arrive in
 * the argument bundle and are read in onCreate, and the whole view is rebuilt on each
 * onCreateView. The TabLayout and ViewPager are linked both ways: swiping a page selects its tab,
 * and selecting a tab moves the pager.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.UserStatFollowingPagerAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.User;
import com.ralrivio.food.view.MyToolbar;

import java.util.ArrayList;

public class UserStatFollowingsFragment extends BaseFragment implements View.OnClickListener
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * Either list may be null when the caller passed null; initViews then shows that list's count
     * as 0.
     */
    private ArrayList<User> followingUsers;
    private ArrayList<Deck> followingDecks;
    private User mUser;

    private View mView;
    private OnFragmentInteractionListener mListener;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private UserStatFollowingPagerAdapter adapter;

    public UserStatFollowingsFragment()
    {
    }

    /**
     * Bundle keys do not follow parameter order: param1 holds the followed users, param2 the decks
     * and param3 the profile owner.
     */
    public static UserStatFollowingsFragment newInstance(User user, ArrayList<User> users, ArrayList<Deck> decks)
    {
        UserStatFollowingsFragment fragment = new UserStatFollowingsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, users);
        args.putSerializable(ARG_PARAM2, decks);
        args.putSerializable(ARG_PARAM3, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Unchecked casts; the entries must be the ArrayList types stored by newInstance.
            followingUsers = (ArrayList<User>) getArguments().getSerializable(ARG_PARAM1);
            followingDecks = (ArrayList<Deck>) getArguments().getSerializable(ARG_PARAM2);
            mUser = (User) getArguments().getSerializable(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each call inflates a fresh layout and builds a new adapter, so the tab labels reflect
        // the lists as they are at that moment.
        mView = inflater.inflate(R.layout.fragment_user_stat_followings, container, false);
        initViews(mView);
        configBars(mView);
        return mView;
    }

    private void configBars(View view)
    {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        // Title is the user's name, a space, then the sfollowing string.
        configToolBar(true, mUser.getName() + " " + getString(R.string.sfollowing));
        configBackButton(true, false);
        configTabBar();
    }

    private void initViews(View view)
    {
        viewPager = (ViewPager) view.findViewById(R.id.fragment_user_stat_following_view_pager);
        tabLayout = (TabLayout) view.findViewById(R.id.fragment_user_stat_following_tab_layout);
        // A null list is labelled with " (0)"; otherwise its size is used, so three followed users
        // give the foodies text followed by " (3)".
        if (followingUsers == null)
        {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.foodies) + " (0)"));
        }
        else
        {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.foodies) + " (" + followingUsers.size() + ")"));
        }

        if (followingDecks == null)
        {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.deck) + " (0)"));
        } else
        {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.deck) + " (" + followingDecks.size() + ")"));
        }

        // Both tabs share the full width equally.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        adapter = new UserStatFollowingPagerAdapter(getChildFragmentManager(), getActivity(), followingUsers, followingDecks, false);

        viewPager.setAdapter(adapter);
        // Keeps the selected tab in step when the user swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // A 60 pixel gap between pages, painted with the list_divider resource.
        viewPager.setPageMargin(60);
        viewPager.setPageMarginDrawable(R.color.list_divider);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Tab positions are used directly as page indices, so tab 0 (people) and tab 1
                // (decks) must match the adapter's page order.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (!(context instanceof OnFragmentInteractionListener))
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v)
    {

    }
}
