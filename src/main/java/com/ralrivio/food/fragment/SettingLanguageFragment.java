/*
 * Lets the user pick the app language from three buttons and marks the current choice with a check
 * icon. The layout is inflated once and kept in mView, while the toolbar is rebuilt on every
 * onCreateView. A click stores the chosen language through SettingsManager, tells the host
 * activity through OnFragmentInteractionListener, and then pops this screen through
 * AppFlowController. The host must implement that listener, since onAttach rejects any other
 * context.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.SettingsManager;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingLanguageFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Inflated layout, kept across view re-creation so the views, click wiring and icon state are
     * set up only once per fragment instance.
     */
    private View mView;
    private OnFragmentInteractionListener mListener;

    private ImageView mImgEn;
    private ImageView mImgTc;
    private ImageView mImgCn;
    private Button mLangageBtnEn;
    private Button mLangageBtnTc;
    private Button mLangageBtnCn;

    public SettingLanguageFragment()
    {

    }

    public static SettingLanguageFragment newInstance()
    {
        SettingLanguageFragment fragment = new SettingLanguageFragment();

        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so each return to this screen sends a fresh Google Analytics
        // screen-view hit under the name "Select Language".
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Select Language");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails at attach time instead of leaving a null listener to be hit later in onClick.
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
        // Cleared on detach so the fragment keeps no reference to the activity after it goes away.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When the fragment comes back from the back stack, mView is reused and initViews is not
        // run again.
        if (mView == null)
        {
            mView = inflater.inflate(R.layout.fragment_setting_language, container, false);

            initViews(mView);
        }

        // Runs every time, even with a cached view, so the inherited toolbar state is bound to
        // this screen again.
        configBars(mView);

        return mView;
    }

    private void configBars(View view)
    {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);
        // Inherited flag and helpers: allow back navigation and show the localized title with a
        // back button.
        canBack = true;
        configToolBar(true, getString(R.string.setting_language));
        configBackButton(true, false);
        configTabBar();
    }

    private void initViews(View view)
    {
        mImgEn = (ImageView) view.findViewById(R.id.setting_language_en_icon);
        mImgTc = (ImageView) view.findViewById(R.id.setting_language_tc_icon);
        mImgCn = (ImageView) view.findViewById(R.id.setting_language_cn_icon);
        mLangageBtnEn = (Button) view.findViewById(R.id.setting_change_language_en_btn);
        mLangageBtnTc = (Button) view.findViewById(R.id.setting_change_language_tc_btn);
        mLangageBtnCn = (Button) view.findViewById(R.id.setting_change_language_cn_btn);

        mLangageBtnEn.setOnClickListener(this);
        mLangageBtnTc.setOnClickListener(this);
        mLangageBtnCn.setOnClickListener(this);
        updateLanguageCheckIcon();
    }

    private void updateLanguageCheckIcon()
    {
        SettingsManager.LanguageType currentLang = SettingsManager.getInstance(getActivity()).getCurrentLanguage();

        // All three icons are hidden first so exactly one is visible after the branch below.
        mImgEn.setVisibility(View.INVISIBLE);
        mImgTc.setVisibility(View.INVISIBLE);
        mImgCn.setVisibility(View.INVISIBLE);

        if (currentLang == SettingsManager.LanguageType.TW)
        {
            mImgTc.setVisibility(View.VISIBLE);
        } else if (currentLang == SettingsManager.LanguageType.SC)
        {
            mImgCn.setVisibility(View.VISIBLE);
        } else
        {
            // The fallback covers ENG and any other value, so English shows as checked whenever
            // the stored language is neither TW nor SC.
            mImgEn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.setting_change_language_en_btn)
        {
            SettingsManager.getInstance(getActivity()).changeLanguage(SettingsManager.LanguageType.ENG);
        } else if (v.getId() == R.id.setting_change_language_tc_btn)
        {
            SettingsManager.getInstance(getActivity()).changeLanguage(SettingsManager.LanguageType.TW);
        } else if (v.getId() == R.id.setting_change_language_cn_btn)
        {
            SettingsManager.getInstance(getActivity()).changeLanguage(SettingsManager.LanguageType.SC);
        }
        // Called after changeLanguage so the host reads the new setting; the back transaction then
        // leaves the screen, so the icons are not refreshed here.
        mListener.onFragmentChangeLanguage();
        AppFlowController.getInstance().backTransaction();
    }
}
