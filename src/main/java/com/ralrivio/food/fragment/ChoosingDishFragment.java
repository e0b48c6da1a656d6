/*
 * Lets the user pick a dish from the locally stored food list and narrows the list as they type.
 * The full food list from LocalDataCenter feeds a DishRecyclerViewAdapter along with the current
 * dish, the action state and the host listener. Each change to the text replaces the adapter's
 * data with either a list filtered by name or the full list. The toolbar's clear option reports a
 * null selection to the host. The small clear button empties the search field, and the watcher
 * then brings back the full list. The view is inflated once and reused.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralrivio.food.R;
import com.ralrivio.food.adapter.DishRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Food;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;

public class ChoosingDishFragment extends BaseFragment implements TextWatcher {

    private Food currentDish;
    /**
     * actionState is passed to the adapter unchanged, and this class never reads it.
     */
    private int actionState;
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View mView;

    private EditText dishEditText;
    private ImageButton dishNameClearBtn;
    private DishRecyclerViewAdapter adapter;

    public ChoosingDishFragment() {
        // Required empty public constructor
    }

    public static ChoosingDishFragment newInstance(Food param1, int state) {
        ChoosingDishFragment fragment = new ChoosingDishFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentDish = (Food) getArguments().getSerializable(ARG_PARAM1);
            actionState = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_dish_type, container, false);

            initViews(mView);
        }
        configBars(mView);
        UIConfig.setupHideKeyboardListener(mView, getActivity());
        return mView;
    }

    private void configBars(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        configToolBar(true, getString(R.string.dish_type));
        configBackButton(true, false);
        // Clearing reports null as the selected dish, leaving the host listener to decide what no
        // selection means.
        configOptionTextButton(true, getString(R.string.clear), R.color.colorPrimaryDark, android.R.color.transparent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentDishSelect(null);
            }
        });
        configTabBar();

    }

    private void initViews(View view) {

        dishEditText = (EditText) view.findViewById(R.id.choosing_dish_edittext);
        // The fragment itself is the watcher, so every edit runs the filter in onTextChanged and
        // the visibility check in afterTextChanged. That includes the clear button's setText("").
        dishEditText.addTextChangedListener(this);

        dishNameClearBtn = (ImageButton) view.findViewById(R.id.choosing_dish_close_location);
        dishNameClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dishEditText.setText("");
            }
        });
        // The field starts empty, so the clear button starts hidden. afterTextChanged keeps it in
        // step with the text from then on.
        dishNameClearBtn.setVisibility(View.INVISIBLE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.dish_pager_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter first shows the unfiltered list. The same adapter instance is later refilled
        // through updateDataSource instead of being replaced.
        adapter = new DishRecyclerViewAdapter(getActivity(), currentDish, LocalDataCenter.getInstance(getActivity()).getFoodList().getFoods(), actionState, mListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-empty text filters by name. For example, typing "so" passes "so" to
        // getFoodsWithName, and deleting back to an empty field restores getFoods().
        if(s.length() > 0) {
            String locationFilter = s.toString();
            adapter.updateDataSource(LocalDataCenter.getInstance(getActivity()).getFoodList().getFoodsWithName(locationFilter));
        } else {
            adapter.updateDataSource(LocalDataCenter.getInstance(getActivity()).getFoodList().getFoods());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // matches("") is true only for an empty string, so the clear button is visible whenever
        // the field holds at least one character, including a space.
        if(dishEditText.getText().toString().matches("")) {
            dishNameClearBtn.setVisibility(View.INVISIBLE);
        } else {
            dishNameClearBtn.setVisibility(View.VISIBLE);
        }
    }
}
