/*
 * Shows the screen where the user edits their display name, and sends the new name to the server.
 * The layout is inflated once and reused, with the field filled from the locally stored profile.
 * The toolbar's cancel button goes back. Its done button writes the typed name into the stored
 * profile object and posts it with the access token and quote. The reply is handled only while the
 * fragment is active and attached, and the screen closes only once the server reports success. The
 * host activity must implement OnFragmentInteractionListener.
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

public class SettingEditProfileNameFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls, so a later call returns the same view and whatever was
     * typed, instead of reloading the stored name.
     */
    private View mView;
    /**
     * Set in onAttach and cleared in onDetach, and the network callbacks read it to tell whether
     * the fragment is still attached.
     */
    private OnFragmentInteractionListener mListener;

    private EditText mNameEdTxt;

    public static SettingEditProfileNameFragment newInstance() {
        SettingEditProfileNameFragment fragment = new SettingEditProfileNameFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host that doesn't implement the listener makes attaching fail at once, not later
            // in a callback.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it makes a reply that arrives after detaching do nothing.
        mListener = null;
        UIConfig.hideSoftKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews runs only on the first inflation, so the stored name is copied into the field
        // once.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_setting_edit_profile_name, container, false);
            initViews(mView);
        }
        // The bars are set up on every view creation, not only the first, because the inherited
        // toolbar state is rebuilt each time.
        configBars(mView);
        return mView;
    }

    private void configBars(View view) {
        Toolbar toolBar = (Toolbar)view.findViewById(R.id.main_activity_toolbar);
        // The wrapper goes into the inherited toolbar field before the configure calls that
        // follow.
        toolbar = new MyToolbar(toolBar);

        canBack = true;

        configToolBar(true, getString(R.string.setting_edit_profile_display_name));
        configCancelButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves without sending anything or changing the stored profile.
                AppFlowController.getInstance().backTransaction();
            }
        });

        configOptionTextNormalButton(true, getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Me me = LocalDataCenter.getInstance(getActivity())
                            .getMe();
                    // The profile object from LocalDataCenter gets the new name before the request
                    // is sent, whatever the server later answers.
                    me.setName(mNameEdTxt.getText().toString());

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("access_token", me.getAccessToken());
                    jsonObject.put("name", me.getName());
                    // Fields not edited here are sent as empty strings, so the body always has the
                    // same seven keys.
                    jsonObject.put("email", "");
                    jsonObject.put("gender", "");
                    jsonObject.put("age_range", "");
                    jsonObject.put("telephone", "");

                    // org.json's put with a null value removes the key instead of storing it, so
                    // an empty string keeps "quote" in the body.
                    if (me.getQuote() == null) {
                        jsonObject.put("quote", "");
                    } else {
                        jsonObject.put("quote", me.getQuote());
                    }


                    Debug.log("apiUpdateMyProfile json jsonObj " + jsonObject.toString());

                    ApiCenter.getInstance().apiUpdateMyProfile(jsonObject, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Debug.log("apiRestSearch onFailure");
                            // If the fragment is inactive, detached from its activity, or has lost
                            // its listener, the failure is dropped with no dialog.
                            if (isActive) {
                                if (getActivity() != null) {
                                    if (mListener != null) {
                                        // The dialog must be shown on the UI thread, if the
                                        // screen is still there by then.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mListener == null) return;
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
                            Debug.log("apiRestSearch onResponse");

                            if (isActive) {
                                if (getActivity() != null) {
                                    if (mListener != null) {
                                        mListener.onFragmentFinishLoading(false);

                                        // The response body can be read only once, and it is read
                                        // here only after the fragment checks pass.
                                        String jsonStr = response.body().string();

                                        Debug.log("apiUpdateMyProfile onResponse jsonObj " + jsonStr);

                                        try {
                                            JSONObject jsonObj = new JSONObject(jsonStr);
                                            // optBoolean gives false when "success" is missing or
                                            // not a boolean, so a reply such as {"error":{...}}
                                            // goes to the error branch and keeps the screen open.
                                            boolean success = jsonObj.optBoolean("success");
                                            if (success) {
                                                // The screen closes only after the server confirms
                                                // the change, unless it has been left by then.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mListener == null) return;
                                                        UIConfig.hideSoftKeyboard(getActivity());
                                                        AppFlowController.getInstance().backTransaction();
                                                    }
                                                });
                                            } else {
                                                // optJSONObject gives null when the reply has no
                                                // "error" object, and that null is passed on as is.
                                                JSONObject errorObj = jsonObj.optJSONObject("error");
                                                ApiErrorHandler.checkApiError(getActivity(), errorObj);
                                            }
                                        } catch (JSONException e) {
                                            // A body that isn't valid JSON is only printed, so the
                                            // screen stays open with no message.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    // If building the request body fails, the exception is only printed and no
                    // request is sent.
                    e.printStackTrace();
                }
            }
        });

        // The tab bar is set up last, after the toolbar buttons.
        configTabBar();
    }

    private void initViews(View view) {
        mNameEdTxt = (EditText) view.findViewById(R.id.setting_edit_profile_name_edtxt);
        // Reads the same stored profile object that the done button later updates.
        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
        mNameEdTxt.setText(me.getName());
    }

    @Override
    public void onClick(View v) {

    }
}
