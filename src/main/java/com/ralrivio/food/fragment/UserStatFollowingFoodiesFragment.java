package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.UserStatFollowerRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.User;

import java.util.ArrayList;

/**
 * Page 0 of the followings screen: the followed users, each with a follow button.
 */
public class UserStatFollowingFoodiesFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";

    public static UserStatFollowingFoodiesFragment newInstance(ArrayList<User> followingUsers) {
        UserStatFollowingFoodiesFragment fragment = new UserStatFollowingFoodiesFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, followingUsers);
        fragment.setArguments(args);
        return fragment;
    }

    private ArrayList<User> mUsers;
    private OnFragmentInteractionListener mListener;

    public UserStatFollowingFoodiesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUsers = (ArrayList<User>) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_stat_following_page, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.user_stat_following_page_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new UserStatFollowerRecyclerViewAdapter(getActivity(), mUsers, mListener));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
