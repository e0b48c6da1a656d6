/*
 * Shows a single screen of static text, choosing between two string resources based on the type
 * passed to newInstance. The type travels in the fragment arguments and is read back in onCreate.
 * When the view is built, it decides both the toolbar title and the body text: "toc" selects one
 * pair of strings and any other value selects the privacy pair. The screen has a back button and
 * hides the tab bar, because canBack is set before configTabBar runs.
 */
package com.ralrivio.food.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.view.MyToolbar;

public class AboutTextFragment extends BaseFragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private TextView mTxt;
    private View mView;

    private String type;

    public AboutTextFragment() {
        // Required empty public constructor
    }


    public static AboutTextFragment newInstance(String type) {
        AboutTextFragment fragment = new AboutTextFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast assumes the argument was stored as a String by newInstance. A fragment
            // built only through the empty constructor leaves type null.
            type = (String) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         mView = inflater.inflate(R.layout.fragment_about_text, container, false);
        initViews(mView);
        configBars(mView);
        return mView;
    }

    private void configBars(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        // The toolbar field inherited from BaseFragment must be assigned here, before any
        // configToolBar or config*Button call, because those helpers all work on it.
        toolbar = new MyToolbar(toolBar);
        // canBack is read twice later: by configToolBar, to show the back arrow, and by
        // configTabBar, where true hides the tab bar.
        canBack = true;
        if (type.equals("toc")) {
            configToolBar(true, getString(R.string.setting_toc));
        } else {
            configToolBar(true, getString(R.string.setting_privacy));
        }
        // This runs after configToolBar so the back button setting is not overwritten by that
        // method's reset.
        configBackButton(true, false);
        configTabBar();
    }

    private void initViews(View view) {

        mTxt = (TextView) view.findViewById(R.id.about_us_text);
        // type.equals requires a non-null type, so this fragment must be created through
        // newInstance.
        if(type.equals("toc")){
            mTxt.setText(getActivity().getResources().getString(R.string.setting_toc_desc));
        } else {
            mTxt.setText(getActivity().getResources().getString(R.string.setting_privacy_desc));
        }
    }

    @Override
    public void onClick(View v) {

    }
}
