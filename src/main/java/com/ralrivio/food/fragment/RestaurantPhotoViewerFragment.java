/*
 * Shows one restaurant's photos in a full-screen pager. newInstance packs the restaurant, the
 * photo list and the start index into arguments, and onCreate unpacks them into fields that
 * onCreateView uses. initViews builds the pager only once, while configBars sets the toolbar title
 * from the restaurant each time a view is created. onResume reports a screen view to the shared
 * analytics tracker every time the screen comes back. The host activity must implement
 * OnFragmentInteractionListener, and this is checked at attach time.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.RestaurantPhotoViewerPagerAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Restaurant;
import com.ralrivio.food.model.RestaurantPhoto;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Pages through a restaurant's photos full screen, starting at the tapped one, with the
 * restaurant's name in a black toolbar.
 */
public class RestaurantPhotoViewerFragment extends BaseFragment
{
    /**
     * These keys are shared by newInstance and onCreate, so a key changed in one place must be
     * changed in the other.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    private Restaurant mRestaurant;
    private ArrayList<RestaurantPhoto> mPhotos;
    /**
     * The index into mPhotos of the page to show first; it is applied only when the pager is first
     * built.
     */
    private int mPosition;

    private View mView;
    private OnFragmentInteractionListener mListener;

    public RestaurantPhotoViewerFragment()
    {
    }

    /**
     * The restaurant goes under PARAM1, the photos under PARAM2 and the index of the photo to show
     * first under PARAM3.
     */
    public static RestaurantPhotoViewerFragment newInstance(Restaurant restaurant, ArrayList<RestaurantPhoto> photos, int position)
    {
        RestaurantPhotoViewerFragment fragment = new RestaurantPhotoViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, restaurant);
        args.putSerializable(ARG_PARAM2, photos);
        args.putInt(ARG_PARAM3, position);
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
            // These fields are set only when arguments exist, so creating the fragment through
            // newInstance is what makes them non-null.
            mPosition = getArguments().getInt(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated only once; a recreated view keeps the page the user was on.
        if (mView == null)
        {
            mView = inflater.inflate(R.layout.fragment_restaurant_photo_viewer, container, false);
            initViews(mView);
        }

        configBars(mView);

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The cast relies on the application class being MyApplication; getDefaultTracker hands
        // back the same tracker on every call.
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        // The screen name stays set on the shared tracker, so the hit sent next is recorded under
        // this screen.
        mTracker.setScreenName("Restaurant Photo Detail");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void configBars(View view)
    {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        // mRestaurant is dereferenced here, so the fragment must have received its arguments
        // through newInstance.
        configToolBar(true, mRestaurant.getName(getActivity()));
        // Overrides the default toolbar colours, giving this screen a black bar with white text.
        configToolBarBackgroundAndTextColor(getResources().getColor(R.color.black), getResources().getColor(R.color.white));
        configBackButton(true, false);
        configTabBar();
    }

    private void initViews(View view)
    {
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.fragment_restaurant_photo_viewer_view_pager);
        // The adapter receives the start index as well, but the pager's current item is set
        // separately on the next line.
        viewPager.setAdapter(new RestaurantPhotoViewerPagerAdapter(getActivity(), mPhotos, mPosition));
        // The adapter keeps the index but does not use it, so the pager is moved here.
        viewPager.setCurrentItem(mPosition);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The check comes before the cast, so a wrong host fails with a clear message instead of a
        // ClassCastException.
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
