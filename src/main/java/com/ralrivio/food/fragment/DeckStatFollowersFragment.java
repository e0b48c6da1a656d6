package com.ralrivio.food.fragment;

import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.User;

import java.util.ArrayList;

/**
 * Lists the followers of a deck: the followers screen, titled with the deck's name.
 */
public class DeckStatFollowersFragment extends UserStatFollowersFragment
{
    public static DeckStatFollowersFragment newInstance(Deck deck, ArrayList<User> followers)
    {
        DeckStatFollowersFragment fragment = new DeckStatFollowersFragment();
        fragment.setArguments(arguments(deck.getName(), followers));
        return fragment;
    }
}
