/*
 * Provides the shared behaviour of the followings pages. A subclass factory stores its list
 * through arguments(), and onCreate reads the list back. onCreateView inflates the shared layout,
 * sets up a vertical RecyclerView and asks the subclass for an adapter through createAdapter.
 * onAttach requires the host to implement the listener and runs before onCreateView, so
 * createAdapter receives it non-null.
 */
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
import com.ralrivio.food.callback.OnFragmentInteractionListener;

import java.util.ArrayList;

/**
 * A page of the followings screen: a list, each row with a follow button. The list goes under
 * PARAM1; the page's class picks its adapter.
 */
abstract class UserStatFollowingPageFragment extends Fragment {
    /**
     * Single key shared by every subclass, because arguments() and onCreate both live here.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * Package-private so that subclass factories, and not outside callers, build the arguments.
     */
    static Bundle arguments(ArrayList<?> list) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, list);
        return args;
    }

    /**
     * Holds elements whose type only the subclass knows; createAdapter casts the list back.
     */
    private ArrayList<?> mList;
    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, mList stays null and is passed to createAdapter as null.
            mList = (ArrayList<?>) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_stat_following_page, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.user_stat_following_page_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // This is the only point where the subclass takes part, and it runs on every view
        // creation.
        recyclerView.setAdapter(createAdapter(mList, mListener));
        return view;
    }

    /**
     * Must return an adapter that accepts the list element type that the subclass factory stored.
     */
    abstract RecyclerView.Adapter createAdapter(ArrayList<?> list, OnFragmentInteractionListener listener);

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
        // Clears the activity reference when the page is detached.
        mListener = null;
    }
}
