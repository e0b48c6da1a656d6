/*
 * Shows a given list of suggested users in a vertical RecyclerView. The list travels in the
 * fragment's arguments, is read back in onCreate, and is handed together with the host activity's
 * listener to SuggestedFoodiesRecyclerViewAdapter, which builds the rows. The host must implement
 * OnFragmentInteractionListener, or attach throws.
 */
package com.ralrivio.food.fragment.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.SuggestedFoodiesRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.BaseFragment;
import com.ralrivio.food.model.User;

import java.util.ArrayList;

/**
 * The suggested users page of the foodies screen, under a count header.
 */
public class SuggestedFoodiesPagerFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";

    /**
     * Stays null if no arguments were set, and the adapter then receives null.
     */
    private ArrayList<User> mUsers;

    private OnFragmentInteractionListener mListener;

    private View mView;

    /**
     * The list may be empty; the header then shows a count of 0.
     */
    public static SuggestedFoodiesPagerFragment newInstance(ArrayList<User> users) {
        SuggestedFoodiesPagerFragment fragment = new SuggestedFoodiesPagerFragment();
        Bundle args = new Bundle();
        // The list is stored as a Serializable in the arguments bundle, so it is still there if
        // the system recreates the fragment.
        args.putSerializable(SuggestedFoodiesPagerFragment.ARG_PARAM1, users);
        fragment.setArguments(args);
        return fragment;
    }

    public SuggestedFoodiesPagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUsers = (ArrayList<User>) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated fresh on each call, so a new adapter is built from mUsers every
        // time the pager recreates this page.
        mView = inflater.inflate(R.layout.fragment_suggested_foodies_pager, container, false);
        initViews(mView);
        return mView;
    }

    private void initViews(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.suggested_foodies_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // onAttach runs before onCreateView, so mListener is already set when the adapter takes
        // it.
        recyclerView.setAdapter(new SuggestedFoodiesRecyclerViewAdapter(getActivity(), mUsers, mListener));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Cleared so the detached fragment no longer points at the host activity.
        mListener = null;
    }
}
