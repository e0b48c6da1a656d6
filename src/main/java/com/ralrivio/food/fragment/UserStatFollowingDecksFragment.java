/*
 * Builds a followings page that lists followed decks, using the shared page base for arguments,
 * lifecycle and layout. Only the adapter choice and the element type of the list differ here.
 */
package com.ralrivio.food.fragment;

import android.support.v7.widget.RecyclerView;

import com.ralrivio.food.adapter.UserStatFollowingDecksRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Deck;

import java.util.ArrayList;

/**
 * Page 1 of the followings screen: the followed decks, each with a follow button.
 */
public class UserStatFollowingDecksFragment extends UserStatFollowingPageFragment {

    public static UserStatFollowingDecksFragment newInstance(ArrayList<Deck> followingDecks) {
        UserStatFollowingDecksFragment fragment = new UserStatFollowingDecksFragment();
        // Stores the deck list under the base class key.
        fragment.setArguments(arguments(followingDecks));
        return fragment;
    }

    @Override
    RecyclerView.Adapter createAdapter(ArrayList<?> list, OnFragmentInteractionListener listener) {
        // The cast matches what newInstance stored, because onCreate returns that same list.
        return new UserStatFollowingDecksRecyclerViewAdapter(getActivity(), (ArrayList<Deck>) list, listener);
    }
}
