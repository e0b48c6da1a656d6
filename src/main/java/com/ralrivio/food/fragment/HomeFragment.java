/*
 * Shows the home screen as a vertical RecyclerView whose rows all come from
 * HomeRecyclerViewAdapter. The fragment itself only inflates the layout and wires up the list.
 */
package com.ralrivio.food.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.HomeRecyclerViewAdapter;

/**
 * The home list: a search bar row that opens the restaurant search, then feed rows.
 */
public class HomeFragment extends BaseFragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated anew on every call, so each recreated view gets a fresh list with
        // a new adapter.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_home_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new HomeRecyclerViewAdapter(getActivity()));
        return view;
    }
}
