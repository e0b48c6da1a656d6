/*
 * Shows one user's profile picture under a black toolbar titled with the user's name. The User
 * comes in through the argument bundle in newInstance and is read back in onCreate; configBars and
 * initViews both dereference it, so the fragment has to be created through newInstance. The image
 * is fetched by Picasso from a URL chosen in initViews, either the stored value itself or a path
 * built on the API root.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

public class UserPictureViewerFragment extends BaseFragment
{
    private static final String ARG_PARAM1 = "param1";
    /**
     * Read from the arguments in onCreate; stays null if the fragment was built without them.
     */
    private User mUser;

    private View mView;
    private OnFragmentInteractionListener mListener;

    public UserPictureViewerFragment()
    {
    }

    public static UserPictureViewerFragment newInstance(User user)
    {
        UserPictureViewerFragment fragment = new UserPictureViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mUser = (User) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflation and image loading happen once per instance; later onCreateView calls reuse the
        // cached view and only rebind the toolbar.
        if (mView == null)
        {
            mView = inflater.inflate(R.layout.fragment_user_picture_viewer, container, false);
            initViews(mView);
        }

        configBars(mView);

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        // Sent on every resume, so each return to this screen counts as a new screen view.
        mTracker.setScreenName("Restaurant Photo Detail");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void configBars(View view)
    {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        configToolBar(true, mUser.getName());
        // Black toolbar background with white title text, both read from color resources.
        configToolBarBackgroundAndTextColor(getResources().getColor(R.color.black), getResources().getColor(R.color.white));
        configBackButton(true, false);
        configTabBar();
    }

    private void initViews(View view)
    {
        ImageView userPicture = (ImageView) view.findViewById(R.id.fragment_user_picture_image_view);

        // A value containing ".jpg" or ".png" anywhere is treated as a full URL and loaded as is;
        // any other value is treated as a path under the API root, so "u/42" becomes the root URL
        // followed by "u/42/0.jpg".
        if (mUser.getProfilePic() != null
                && (mUser.getProfilePic().contains(".jpg") || mUser.getProfilePic().contains(".png")))
        {
            Picasso.with(getContext()).load(mUser.getProfilePic()).into(userPicture);
        } else
        {
            String url = ApiCenter.getInstance().getRootURL() + mUser.getProfilePic() + "/0" + ".jpg";
            Picasso.with(getContext()).load(url).into(userPicture);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws.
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
