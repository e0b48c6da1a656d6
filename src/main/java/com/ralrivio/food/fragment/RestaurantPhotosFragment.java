/*
 * Shows a restaurant's photos in a three-column grid. newInstance stores the restaurant and photo
 * list in arguments, onCreate restores them, and the first onCreateView builds the grid adapter
 * from them together with the host listener. The order matters: onAttach sets mListener before
 * onCreateView runs, so the adapter receives the host activity rather than null. configBars runs
 * on every view creation and sets the toolbar title from the restaurant. The host must implement
 * OnFragmentInteractionListener.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.RestaurantPhotosRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.RestaurantPhoto;
import com.ralrivio.food.view.MyToolbar;

import java.util.ArrayList;

/**
 * All photos of a restaurant in a grid. Tapping one opens the photo viewer at that photo.
 */
public class RestaurantPhotosFragment extends BaseFragment
{
    /**
     * These keys are shared by newInstance and onCreate and must match in both.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Restaurant mRestaurant;
    private ArrayList<RestaurantPhoto> mPhotos;

    /**
     * Kept across view recreation, so the grid and its adapter are built only once.
     */
    private View mView;
    private OnFragmentInteractionListener mListener;

    public RestaurantPhotosFragment()
    {
    }

    /**
     * The restaurant goes under PARAM1 and the photos under PARAM2.
     */
    public static RestaurantPhotosFragment newInstance(Restaurant restaurant, ArrayList<RestaurantPhoto> photos)
    {
        RestaurantPhotosFragment fragment = new RestaurantPhotosFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, restaurant);
        args.putSerializable(ARG_PARAM2, photos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mRestaurant = (Restaurant) getArguments().getSerializable(ARG_PARAM1);
            mPhotos = (ArrayList<RestaurantPhoto>) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated only once; a recreated view keeps its scroll position.
        if (mView == null)
        {
            mView = inflater.inflate(R.layout.fragment_restaurant_photos, container, false);
            initViews(mView);
        }

        configBars(mView);

        return mView;
    }

    private void configBars(View view)
    {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        // mRestaurant is dereferenced here, so the arguments from newInstance must be present.
        configToolBar(true, mRestaurant.getName(getActivity()));
        configBackButton(true, false);
        configTabBar();
    }

    private void initViews(View view)
    {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_restaurant_photos_recycler_view);
        // Three columns per row: for example, 10 photos fill rows of 3, 3, 3 and 1.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
        // mListener is passed as it stands when the view is first built; onAttach has already run
        // by then, so it refers to the host activity.
        recyclerView.setAdapter(new RestaurantPhotosRecyclerViewAdapter(getActivity(), mRestaurant, mPhotos, mListener));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The check comes before the cast, so attaching to a host that does not implement the
        // listener fails with a clear message.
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
}
