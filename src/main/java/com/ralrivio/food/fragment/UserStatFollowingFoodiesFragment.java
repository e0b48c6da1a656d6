/*
 * Builds a followings page that lists followed users. It reuses the follower adapter, so these
 * rows look and act like those in the followers list.
 */
package com.ralrivio.food.fragment;

import android.support.v7.widget.RecyclerView;

import com.ralrivio.food.adapter.UserStatFollowerRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.User;

import java.util.ArrayList;

/**
 * Page 0 of the followings screen: the followed users, each with a follow button.
 */
public class UserStatFollowingFoodiesFragment extends UserStatFollowingPageFragment {

    public static UserStatFollowingFoodiesFragment newInstance(ArrayList<User> followingUsers) {
        UserStatFollowingFoodiesFragment fragment = new UserStatFollowingFoodiesFragment();
        // Stores the user list under the base class key.
        fragment.setArguments(arguments(followingUsers));
        return fragment;
    }

    @Override
    RecyclerView.Adapter createAdapter(ArrayList<?> list, OnFragmentInteractionListener listener) {
        // The cast matches the user list that newInstance stored.
        return new UserStatFollowerRecyclerViewAdapter(getActivity(), (ArrayList<User>) list, listener);
    }
}
