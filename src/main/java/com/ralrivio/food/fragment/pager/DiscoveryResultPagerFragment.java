/*
 * Builds one page of the discovery results pager from a list of decks and a page index. Page 0
 * shows the decks themselves. Other pages show the decks' cards, keeping only the first card met
 * for each restaurant and sorting them by the reversed recommendation comparator. onCreate derives
 * this data from the arguments, initViews picks the empty state or one of the two adapters, and
 * the listener from onAttach is passed to whichever adapter is used.
 */
package com.ralrivio.food.fragment.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.DiscoveryHomePopularDeckRecyclerViewAdapter;
import com.ralrivio.food.adapter.DiscoveryRestaurantRecommendedRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Card;
import com.ralrivio.food.model.Deck;
import com.ralrivio.food.model.comparator.CardRecommendationsComparator;
import com.ralrivio.food.util.AppFlowController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DiscoveryResultPagerFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Both values travel in the arguments bundle; the deck list must be Serializable to be stored
     * there.
     */
    public static DiscoveryResultPagerFragment newInstance(ArrayList<Deck> decks, int page) {
        DiscoveryResultPagerFragment fragment = new DiscoveryResultPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, decks);
        args.putInt(ARG_PARAM2, page);
        fragment.setArguments(args);
        return fragment;
    }

    private ArrayList<Deck> mDecks;
    /**
     * Stays null on page 0 and when no deck list was given; only the card adapter on pages other
     * than 0 reads it.
     */
    private ArrayList<Card> mCards;
    private int mPage;
    /**
     * Cached so the layout and its adapter are built once per fragment instance.
     */
    private View mView;
    private OnFragmentInteractionListener mListener;

    public DiscoveryResultPagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDecks = (ArrayList<Deck>) getArguments().getSerializable(ARG_PARAM1);
            mPage = getArguments().getInt(ARG_PARAM2);

            // Page 0 needs no card list, and a null deck list shows the empty state, so mCards
            // stays null there.
            if (mPage == 0 || mDecks == null) return;

            mCards = new ArrayList<>();
            // Marks each restaurant id already used. Since only 1 is ever stored, the test below
            // simply means "not seen yet", so the first card in deck order wins, e.g. decks
            // [A(r1), B(r2)] and [C(r1)] yield A and B.
            Map<Integer, Integer> map = new HashMap<>();
            for (Deck deck: mDecks) {
                ArrayList<Card> cards = deck.getCards();
                // Decks whose card list is null are skipped rather than failing.
                if (cards != null) {
                    for (Card card : cards) {
                        if (map.get(card.getRestaurantId()) == null ||
                            map.get(card.getRestaurantId()) != 1)
                        {
                            mCards.add(card);
                            map.put(card.getRestaurantId(), 1);
                        }
                    }
                }
            }
            map.clear();
            // reverseOrder flips the comparator, so the card it ranks last comes first.
            // Collections.sort is stable, so ties keep their order from the decks.
            Collections.sort(mCards, Collections.reverseOrder(new CardRecommendationsComparator()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_discovery_result_pager_fragment, container, false);
            initViews(mView);
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.discovery_result_pager_recycler_view);
        View emptyStateLayer = view.findViewById(R.id.card_detail_pager_empty_attraction_layer);
        Button searchAgainButton = view.findViewById(R.id.discovery_result_search_again_button);
        // Both adapters share this two-column vertical grid.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));

        // A null or empty deck list hides the grid and shows the empty state, whose button goes
        // back a transaction instead of searching here.
        if (mDecks == null || mDecks.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyStateLayer.setVisibility(View.VISIBLE);
            searchAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppFlowController.getInstance().backTransaction();
                }
            });
        } else {
            emptyStateLayer.setVisibility(View.GONE);
            // Page 0 lists the decks themselves; any other page number lists the deduplicated,
            // sorted cards.
            if (mPage == 0) {
                DiscoveryHomePopularDeckRecyclerViewAdapter adapter =
                        new DiscoveryHomePopularDeckRecyclerViewAdapter(getActivity(), mDecks, mListener, false);
                recyclerView.setAdapter(adapter);
            } else {
                DiscoveryRestaurantRecommendedRecyclerViewAdapter adapter =
                        new DiscoveryRestaurantRecommendedRecyclerViewAdapter(getActivity(), mCards, mListener, false);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails at once; the adapters
        // receive it for their item actions.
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
        // Cleared on detach so the fragment no longer refers to the activity it was attached to.
        mListener = null;
    }
}
