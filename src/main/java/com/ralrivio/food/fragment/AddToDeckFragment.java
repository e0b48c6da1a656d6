/*
 * Lists the places a given restaurant can be added to, using a RecyclerView adapter that receives
 * the restaurant and the hosting activity as its OnFragmentInteractionListener. The restaurant and
 * a review flag come in through the arguments. onAttach stores the listener before onCreateView,
 * so the adapter is built with the host in hand. The view is inflated once and kept in mView,
 * while the toolbar and tab bar are set up again each time the view is returned. When the flag is
 * set, a long Snackbar shows a hint string. Each resume reports a screen view to the analytics
 * tracker.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.AddToDeckRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AddToDeckFragment extends BaseFragment{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The restaurant comes from the arguments, so its class must be Serializable, as
     * putSerializable requires.
     */
    private Restaurant addingRestaurant;
    private boolean writeReview;
    private RecyclerView recyclerView;
    private OnFragmentInteractionListener mListener;
    private View mView;

    public AddToDeckFragment() {
        // Required empty public constructor
    }

    public static AddToDeckFragment newInstance(Restaurant restaurant, boolean writingReview) {
        AddToDeckFragment fragment = new AddToDeckFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, restaurant);
        args.putBoolean(ARG_PARAM2, writingReview);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addingRestaurant = (Restaurant) getArguments().getSerializable(ARG_PARAM1);
            writeReview = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_add_to_deck, container, false);
            initViews(mView);
        }
        // configBars runs on every view creation because it builds a new MyToolbar wrapper and
        // reapplies the tab bar visibility, which other screens may have changed.
        configBars(mView);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the application class to be MyApplication. Sending on every resume
        // counts a screen view each time the user comes back here, not only the first time.
        MyApplication application = (MyApplication) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Add To Deck");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void configBars(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        configToolBar(true, getString(R.string.add_to_deck));
        // Cancel leaves through AppFlowController.backTransaction instead of the toolbar back
        // button, which configToolBar has already set from canBack.
        configCancelButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFlowController.getInstance().backTransaction();
            }
        });
        configTabBar();
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.add_to_deck_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // mListener is already set here because onAttach runs before onCreateView.
        recyclerView.setAdapter(new AddToDeckRecyclerViewAdapter(getActivity(), addingRestaurant, mListener));
        if(writeReview) {
            Snackbar snackbar = Snackbar
                    .make(view, getContext().getResources().getString(R.string.hint_collect_restaurant_first), Snackbar.LENGTH_LONG);
            // From API 23, ContextCompat.getColor resolves the color. Older versions use
            // Resources.getColor without a theme argument, which is the only form those versions
            // have.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            } else {
                snackbar.getView().setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
            }
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails at once rather than later at
        // the first callback.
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
        // Dropping the reference on detach stops the fragment from holding the activity after it
        // has left.
        mListener = null;
    }
}
