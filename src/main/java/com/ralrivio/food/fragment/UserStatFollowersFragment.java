/*
 * Shows a titled, vertical list of users that each carry a follow button. newInstance packs a
 * title name and the user list into the arguments through arguments(), and onCreate reads both
 * back. onCreateView then builds the list and sets up the bars. The host activity must implement
 * OnFragmentInteractionListener, and onAttach stores it. Because onAttach runs before
 * onCreateView, the adapter is built with a live listener.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.UserStatFollowerRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.User;
import com.ralrivio.food.view.MyToolbar;

import java.util.ArrayList;

/**
 * Lists the followers of a user (or of a deck, DeckStatFollowersFragment), each with a follow
 * button.
 */
public class UserStatFollowersFragment extends BaseFragment
{
    /**
     * Key for the title name; arguments() and onCreate must use the same key.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Key for the serialized user list.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Prefix of the toolbar title. It stays null when no arguments were set, and string
     * concatenation then makes the title start with "null".
     */
    private String mName;
    /**
     * The users handed to the adapter. It stays null when no arguments were set.
     */
    private ArrayList<User> followers;

    private View mView;
    private OnFragmentInteractionListener mListener;

    public UserStatFollowersFragment()
    {
    }

    /**
     * The user must be non-null, because its name is read at once to become the title.
     */
    public static UserStatFollowersFragment newInstance(User user, ArrayList<User> followers)
    {
        UserStatFollowersFragment fragment = new UserStatFollowersFragment();
        // The title comes from the user's name, while the list comes separately from followers, so
        // the caller decides which users are shown.
        fragment.setArguments(arguments(user.getName(), followers));
        return fragment;
    }

    /**
     * The name for the title goes under PARAM1 and the followers under PARAM2.
     */
    static Bundle arguments(String name, ArrayList<User> followers)
    {
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, name);
        // The list travels serialized in the arguments, so a fragment recreated by the system
        // reads it back in onCreate.
        args.putSerializable(ARG_PARAM2, followers);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fragment made with the empty constructor and no arguments skips this block and keeps
        // null fields.
        if (getArguments() != null)
        {
            mName = getArguments().getString(ARG_PARAM1);
            followers = (ArrayList<User>) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the caller adds the returned view to container itself.
        mView = inflater.inflate(R.layout.fragment_user_stat_followers, container, false);
        // Builds the list before setting up the bars; the two steps do not depend on each other's
        // results.
        initViews(mView);
        configBars(mView);
        return mView;
    }

    private void configBars(View view)
    {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        // The inherited toolbar and canBack are set before configToolBar and configBackButton run.
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        // For a name of "Amy", the title is "Amy" plus a space plus the localized followers
        // string.
        configToolBar(true, mName + " " + getString(R.string.sfollowers));
        configBackButton(true, false);
        configTabBar();
    }

    private void initViews(View view)
    {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_user_stat_followers_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // mListener was set in onAttach, which the fragment lifecycle runs before onCreateView.
        recyclerView.setAdapter(new UserStatFollowerRecyclerViewAdapter(getActivity(), followers, mListener));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time, so later taps never
        // reach a missing listener.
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
        // Drops the activity reference so the detached fragment does not keep it.
        mListener = null;
    }
}
