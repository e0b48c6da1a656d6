/*
 * Shows a three-column grid of themes so the user can pick one, under a toolbar whose Clear button
 * reports a null theme to the host activity. The current theme and an action state arrive in the
 * argument Bundle built by newInstance, are read in onCreate, and are passed with the listener to
 * the grid's adapter. The host activity must implement OnFragmentInteractionListener: onAttach
 * enforces this and onDetach drops the reference. The root view is cached, so the grid is built
 * once while the bars are configured on every onCreateView.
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
import com.ralrivio.food.adapter.AllThemesRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Theme;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;

/**
 * Use the {@link ChoosingThemeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChoosingThemeFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys: param1 holds the Serializable Theme, param2 the int action state that is passed
     * on to the adapter.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Cached root view; because it survives repeated onCreateView calls, the grid and its adapter
     * are created only once per fragment instance.
     */
    private View mView;
    private Theme currentTheme;
    private int actionState;
    /**
     * Host activity, set in onAttach and cleared in onDetach; both the adapter and the Clear
     * button call into it.
     */
    private OnFragmentInteractionListener mListener;

    public ChoosingThemeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param theme Which theme is selected
     *
     * @return A new instance of fragment ChoosingThemeFragment.
     */
    public static ChoosingThemeFragment newInstance(Theme theme, int actionState) {
        // Arguments go through a Bundle rather than fields so that a fragment recreated through
        // the empty constructor can still read them in onCreate.
        ChoosingThemeFragment fragment = new ChoosingThemeFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, theme);
        args.putInt(ARG_PARAM2, actionState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, currentTheme stays null and actionState stays 0.
        if (getArguments() != null) {
            currentTheme = (Theme) getArguments().getSerializable(ARG_PARAM1);
            actionState = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            // Inflate the layout for this fragment
            mView = inflater.inflate(R.layout.fragment_choosing_theme, container, false);
            initViews(mView);
        }
        // Runs outside the null check, so the toolbar is rebuilt each time the view is handed out,
        // even when the cached view is reused.
        configBars(mView);
        UIConfig.setupHideKeyboardListener(mView, getActivity());
        return mView;
    }

    private void configBars(View view) {
        Toolbar toolBar = view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        canBack = true;
        configToolBar(true, getString(R.string.theme));
        configBackButton(true, false);
        configOptionTextButton(true, getString(R.string.clear), R.color.colorPrimaryDark,
                android.R.color.transparent,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null theme tells the host that the selection was cleared rather than
                        // set.
                        mListener.onFragmentThemeSelect(null);
                    }
                });
        configTabBar();
    }

    private void initViews(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.choosing_theme_recycle_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3,
                RecyclerView.VERTICAL, false));
        // onAttach runs before onCreateView, so mListener is already set when the adapter receives
        // it.
        recyclerView.setAdapter(
                new AllThemesRecyclerViewAdapter(getActivity(), currentTheme, mListener, actionState));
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
}
