/*
 * Lets the signed-in user rewrite the intro text and send it to the server. The text box is filled
 * from the locally stored profile when the view is first inflated. Done writes the text into that
 * same stored profile and posts a profile update built from it. On success the keyboard is hidden
 * and AppFlowController pops the screen; an error object goes to ApiErrorHandler, and a network
 * failure shows an error dialog. Both network callbacks check isActive, the activity and the
 * listener before doing anything, since the answer can arrive after the screen is gone.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.UIConfig;
import com.ralrivio.food.view.MyToolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the signed-in user's intro, the quote shown under the name on the profile.
 */
public class SettingEditProfileIntroFragment extends BaseFragment implements View.OnClickListener {

    private View mView;
    /**
     * Set in onAttach and cleared in onDetach. The network callbacks test it for null because they
     * can run after the fragment has detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Bound once in initViews. Done reads its current text, not the stored quote.
     */
    private EditText mIntroEdTxt;

    /**
     * Takes no arguments, because the intro to edit is read from LocalDataCenter rather than from
     * a bundle.
     */
    public static SettingEditProfileIntroFragment newInstance() {
        SettingEditProfileIntroFragment fragment = new SettingEditProfileIntroFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback fails here at attach time, not later with a
        // null listener inside a network callback.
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
        // Runs on every way out, including Cancel, whose handler does not hide the keyboard
        // itself.
        UIConfig.hideSoftKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so initViews runs only on first inflation
        // and text typed before going back and returning is not reset from the stored intro. The
        // bars are rebuilt every time because the toolbar wrapper is recreated for each view.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_setting_edit_profile_intro, container, false);
            initViews(mView);
        }
        configBars(mView);
        return mView;
    }

    private void configBars(View view) {
        Toolbar toolBar = (Toolbar)view.findViewById(R.id.main_activity_toolbar);
        toolbar = new MyToolbar(toolBar);

        canBack = true;

        configToolBar(true, getString(R.string.setting_edit_profile_intro));
        configCancelButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel pops without sending anything, so the typed text is dropped and the
                // stored intro keeps its old value.
                AppFlowController.getInstance().backTransaction();
            }
        });

        configOptionTextNormalButton(true, getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Me me = LocalDataCenter.getInstance(getActivity())
                            .getMe();
                    // The stored profile takes the new intro before the request is sent, whatever
                    // the server later answers; the body below reads the intro back from it.
                    me.setQuote(mIntroEdTxt.getText().toString());

                    JSONObject jsonObject = new JSONObject();
                    // Only the token, the name and the quote carry stored values. Email, gender,
                    // age range and telephone are sent as empty strings on every intro edit.
                    jsonObject.put("access_token", me.getAccessToken());
                    jsonObject.put("name", me.getName());
                    jsonObject.put("email", "");
                    jsonObject.put("gender", "");
                    jsonObject.put("age_range", "");
                    jsonObject.put("telephone", "");

                    jsonObject.put("quote", me.getQuote());


                    Debug.log("apiUpdateMyProfile json jsonObj " + jsonObject.toString());

                    ApiCenter.getInstance().apiUpdateMyProfile(jsonObject, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Debug.log("apiUpdateMyProfile onFailure");
                            // The callback runs on an OkHttp worker thread, so the loading reset
                            // and the dialog are posted to the UI thread. A failure that arrives
                            // after the screen is inactive or detached is dropped without any
                            // message.
                            if (isActive) {
                                if (getActivity() != null) {
                                    if (mListener != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mListener.onFragmentFinishLoading(false);
                                                DialogHelper.showErrorDialog(getActivity(),
                                                        getString(R.string.error),
                                                        getString(R.string.network_error));
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Debug.log("apiUpdateMyProfile onResponse");

                            if (isActive) {
                                if (getActivity() != null) {
                                    if (mListener != null) {
                                        mListener.onFragmentFinishLoading(false);

                                        // string() reads the whole body at once and closes it, so
                                        // the body can be read only this one time. It is read
                                        // before parsing so the raw answer can be logged.
                                        String jsonStr = response.body().string();

                                        Debug.log("apiUpdateMyProfile onResponse jsonObj " + jsonStr);

                                        try {
                                            JSONObject jsonObj = new JSONObject(jsonStr);
                                            // optBoolean gives false when the key is missing or is
                                            // not a boolean, so such an answer takes the error
                                            // branch.
                                            boolean success = jsonObj.optBoolean("success");
                                            if (success) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UIConfig.hideSoftKeyboard(getActivity());
                                                        AppFlowController.getInstance().backTransaction();
                                                    }
                                                });
                                            } else {
                                                // This is null when the answer has no "error"
                                                // object, and that null is passed on to
                                                // checkApiError as it is.
                                                JSONObject errorObj = jsonObj.optJSONObject("error");
                                                ApiErrorHandler.checkApiError(getActivity(), errorObj);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        configTabBar();
    }

    private void initViews(View view) {
        mIntroEdTxt = (EditText) view.findViewById(R.id.setting_edit_profile_intro_edtxt);
        // The stored profile is read only on first inflation. A quote changed elsewhere later does
        // not show while this fragment keeps its view.
        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
        mIntroEdTxt.setText(me.getQuote());
    }

    @Override
    public void onClick(View v) {

    }
}
