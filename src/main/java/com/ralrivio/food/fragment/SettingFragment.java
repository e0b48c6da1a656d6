/*
 * Runs the settings screen, wiring each button to one click handler and deciding from the cached
 * Me whether the screen offers logout or Facebook binding. Binding is a chain: facebookSso starts
 * a Facebook login, its success reads the Graph profile, and apiBindFacebook sends the Facebook
 * token to the server. If the server answers with code U0001, the user can confirm a switch, and
 * callLoginFacebook then logs into that Facebook-linked account and replaces the local data.
 * Network callbacks arrive off the UI thread, so they return early once the fragment is gone and
 * post UI work through runOnUiThread. The loading indicator is started through mListener and
 * finished in each callback.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralrivio.food.LoginActivity;
import com.ralrivio.food.MainActivity;
import com.ralrivio.food.MyApplication;
import com.ralrivio.food.R;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.MyPreference;
import com.ralrivio.food.util.SettingsManager;
import com.ralrivio.food.view.MyToolbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment must
 * implement the {@link OnFragmentInteractionListener} interface to handle
 * interaction events. Use the {@link SettingFragment#newInstance} factory method
 * to create an instance of this fragment.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so the network callbacks test it for null because
     * they may return after the fragment has been detached.
     */
    private OnFragmentInteractionListener mListener;

    private Button mBtnLogout;
    /**
     * An ImageButton rather than a Button so initViews can swap in a localized Facebook image.
     */
    private ImageButton mBtnBindFacebook;
    private Button mBtnChangeLanguage;
    private Button mBtnEditProfile;
    private Button mBtnToc;
    private Button mBtnAbout;
    private Button mBtnShare;
    private Button mBtnFeedback;
    private Button mBtnWalkThrough;
    /**
     * Created once in onCreate and kept for the life of the fragment. onActivityResult feeds
     * results into it, and it dispatches them to the callback registered in facebookSso.
     */
    private CallbackManager callbackManager;
    /**
     * Root of the inflated layout, kept so Snackbars posted from network callbacks have a view to
     * anchor to.
     */
    private View mView;

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SettingFragment.
     */
    public static SettingFragment newInstance() {
        // No arguments bundle is set, because the fragment needs no start-up state.
        SettingFragment fragment = new SettingFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the listener, so later code can call
        // mListener without type checks while attached.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any login result reaches onActivityResult, which uses it without a
        // null check.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Both setup steps work on the same freshly inflated view. initViews runs first, so the
        // buttons and version text are ready before the bars are configured.
        initViews(mView);
        configBars(mView);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a child settings fragment reports the "Settings"
        // screen view again.
        Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Settings");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void configBars(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.main_activity_toolbar);
        // toolbar and canBack are not declared here and come from BaseFragment. They are set
        // before configToolBar and configBackButton run.
        toolbar = new MyToolbar(toolBar);
        canBack = true;

        // config Tool Bar
        configToolBar(true, getString(R.string.setting_setting));
        configBackButton(true, false);

        // config Tab Bar
        configTabBar();
    }

    private void initViews(View view) {
        mBtnLogout = (Button) view.findViewById(R.id.setting_logout_btn);
        mBtnLogout.setOnClickListener(this);

        mBtnBindFacebook = (ImageButton) view.findViewById(R.id.setting_bind_facebook_btn);
        mBtnBindFacebook.setOnClickListener(this);

        // Only the codes en, zh_TW and zh_CN swap the image. Any other language code keeps the
        // image defined in the layout.
        if (SettingsManager.getInstance(getActivity()).getLanguageCode().equals("en")) {
            mBtnBindFacebook.setImageResource(R.drawable.btn_login_fb);
        } else if (SettingsManager.getInstance(getActivity()).getLanguageCode().equals("zh_TW")) {
            mBtnBindFacebook.setImageResource(R.drawable.btn_login_fb_tc);
        } else if (SettingsManager.getInstance(getActivity()).getLanguageCode().equals("zh_CN")) {
            mBtnBindFacebook.setImageResource(R.drawable.btn_login_fb_sc);
        }

        // A visitor sees only the Facebook bind button, and any other account sees only logout.
        // updateUiAfterAccountBinding repeats this rule after the flag changes.
        if (LocalDataCenter.getInstance(getActivity()).getMe().getIsVistor()) {
            mBtnLogout.setVisibility(View.GONE);
            mBtnBindFacebook.setVisibility(View.VISIBLE);
        } else {
            mBtnBindFacebook.setVisibility(View.GONE);
            mBtnLogout.setVisibility(View.VISIBLE);
        }

        mBtnChangeLanguage = (Button) view.findViewById(R.id.setting_change_language_btn);
        mBtnChangeLanguage.setOnClickListener(this);

        mBtnEditProfile = (Button) view.findViewById(R.id.setting_edit_profile_btn);
        mBtnEditProfile.setOnClickListener(this);

        mBtnWalkThrough = (Button) view.findViewById(R.id.setting_view_walkthrough_btn);
        mBtnWalkThrough.setOnClickListener(this);

        mBtnToc = (Button) view.findViewById(R.id.setting_view_toc_btn);
        mBtnToc.setOnClickListener(this);

        mBtnAbout = (Button) view.findViewById(R.id.setting_view_about_btn);
        mBtnAbout.setOnClickListener(this);

        mBtnShare = (Button) view.findViewById(R.id.setting_view_share_btn);
        mBtnShare.setOnClickListener(this);

        mBtnFeedback = (Button) view.findViewById(R.id.setting_view_feedback_btn);
        mBtnFeedback.setOnClickListener(this);

        TextView versionView = (TextView) view.findViewById(R.id.setting_version_num);

        // Builds text such as the setting_version string plus " 1.2 (12)" for versionName "1.2"
        // and versionCode 12. If the package lookup throws, the view keeps its layout text.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            versionView.setText(getString(R.string.setting_version) + " " + version + " " + "(" + verCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-applies the visitor rule from initViews after a bind or account switch has changed the
     * cached Me. It touches views, so both callers reach it through runOnUiThread.
     */
    private void updateUiAfterAccountBinding() {
        if (LocalDataCenter.getInstance(getActivity()).getMe().getIsVistor()) {
            mBtnLogout.setVisibility(View.GONE);
            mBtnBindFacebook.setVisibility(View.VISIBLE);
        } else {
            mBtnBindFacebook.setVisibility(View.GONE);
            mBtnLogout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setting_logout_btn) {

            // Logout
            try {
                // Fire and forget: both callbacks are empty, and local sign-out continues at once
                // without waiting for the server's answer.
                ApiCenter.getInstance().apiLogout(LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Order of sign-out: leave the Facebook SDK session, clear the cached Me and deck,
            // drop the stored FCM token, start LoginActivity with a cleared task, then finish this
            // activity.
            LoginManager.getInstance().logOut();
            LocalDataCenter.getInstance(getActivity()).resetMe();
            LocalDataCenter.getInstance(getActivity()).resetDeck();
            MyPreference.setMyFcmToken(getActivity(), null);
            AppFlowController.getInstance().changeActivityClearTask(LoginActivity.class);
            getActivity().finish();
        } else if (v.getId() == R.id.setting_bind_facebook_btn) {
            facebookSso();
        } else if (v.getId() == R.id.setting_change_language_btn) {
            AppFlowController.getInstance().nextFragment(SettingLanguageFragment.newInstance());
        } else if (v.getId() == R.id.setting_edit_profile_btn) {
            AppFlowController.getInstance().nextFragment(SettingEditProfileFragment.newInstance());
        } else if (v.getId() == R.id.setting_view_toc_btn) {
            // AboutTextFragment receives "toc" here and "privacy" for the about button, a key that
            // selects which text it shows.
            AppFlowController.getInstance().nextFragment(AboutTextFragment.newInstance("toc"));
        } else if (v.getId() == R.id.setting_view_about_btn) {
            AppFlowController.getInstance().nextFragment(AboutTextFragment.newInstance("privacy"));
        } else if (v.getId() == R.id.setting_view_share_btn) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String shareString = getActivity().getResources().getString(R.string.app_name) + "\nhttp://www.app-site.example/en/index.html";
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else if (v.getId() == R.id.setting_view_walkthrough_btn) {
            // Requires the host to be MainActivity, because the walkthrough is shown by that
            // activity rather than by this fragment.
            MainActivity activity = (MainActivity) getActivity();
            activity.showWalkThrough();
        } else if (v.getId() == R.id.setting_view_feedback_btn) {
            // A mailto SENDTO intent wrapped in a chooser lets the user pick an email app, with
            // the chooser title taken from setting_feedback.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "info@app-site.example", null));
            startActivity(Intent.createChooser(emailIntent, getContext().getResources().getString(R.string.setting_feedback)));
        }
    }



    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Passing the result on to the Facebook SDK is what triggers the FacebookCallback
        // registered in facebookSso. Without this forward, no login outcome is ever delivered.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    private void facebookSso() {
        // Clears any existing Facebook session first, so the user is prompted to pick an account
        // again.
        LoginManager.getInstance().logOut();

        List<String> permissionNeeds = Arrays.asList("public_profile", "user_friends");
        // The login screen opens as an activity, and its result comes back later through
        // onActivityResult, so registering the callback right after this call is still in time.
        // Each tap registers a fresh callback on the same manager.
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // The loading indicator starts only on success. The cancel and error
                        // branches just log, and apiBindFacebook's callbacks or the JSONException
                        // branch below finish the indicator.
                        mListener.onFragmentStartLoading(true);
                        // The raw token string is captured for the server bind, while the Graph
                        // request below uses the AccessToken object.
                        final String accessToken = loginResult.getAccessToken().getToken();

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(final JSONObject object, GraphResponse response) {
                                        // Reads response.getJSONObject() instead of the object
                                        // parameter. getString("id") throws when id is absent,
                                        // which skips the bind and ends the loading indicator.
                                        // Gender is read but its value is discarded.
                                        JSONObject jsonResponse = response.getJSONObject();
                                        try {
                                            jsonResponse.getString("id");
                                            String name = jsonResponse.optString("name");
                                            jsonResponse.optString("gender");

                                            Debug.log("SettingFragment " + name);

                                            apiBindFacebook(accessToken, name);

                                        } catch (JSONException e) {
                                            Debug.log("SettingFragment " + e.toString());
                                            mListener.onFragmentFinishLoading(true);
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Asks Graph for five fields, although only name is carried forward, as
                        // the user name for a possible account switch.
                        parameters.putString("fields", "id,name,email,gender,birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Debug.log("facebook login canceled");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Debug.log("facebook login failed error");
                    }
                });
    }

    private void apiBindFacebook(final String socialToken, final String userName) {
        try {
            // Sends the Facebook token, the app's current access token and the provider name
            // "facebook", so the server can attach the Facebook identity to the current account.
            ApiCenter.getInstance().apiBindFacebook(socialToken, LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(), "facebook", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp runs this on a background thread. The guard stops work once the
                    // fragment is inactive, has no activity or has been detached. isActive is a
                    // BaseFragment field.
                    if (!isActive || getActivity() == null || mListener == null) return;

                    mListener.onFragmentFinishLoading(true);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.network_error));
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!isActive || getActivity() == null || mListener == null) return;

                    mListener.onFragmentFinishLoading(true);

                    // body().string() reads the whole body, and it can be consumed only once,
                    // which is why the result is logged from the same string.
                    String result = response.body().string();
                    Debug.log(result);

                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // optBoolean gives false when success is missing or not a boolean. That
                        // sends the reply to the error branch, where a missing error object throws
                        // a JSONException that is caught below.
                        boolean success = jsonObj.optBoolean("success");
                        if (success) {
                            // Updates the in-memory Me before the UI runnable reads the visitor
                            // flag, so updateUiAfterAccountBinding now hides the bind button and
                            // shows logout.
                            Me me = LocalDataCenter.getInstance(getActivity()).getMe();
                            me.setSocialToken(socialToken);
                            me.setIsVistor(false);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUiAfterAccountBinding();
                                    Snackbar snackbar = Snackbar
                                            .make(mView, getString(R.string.bind_success), Snackbar.LENGTH_LONG)
                                            .setAction(getString(R.string.view), null);

                                    // Both branches apply colorPrimaryDark. From M onward
                                    // ContextCompat resolves it, and older versions use
                                    // Resources.getColor.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                    } else {
                                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                    }
                                    snackbar.setActionTextColor(Color.WHITE);
                                    snackbar.show();
                                }
                            });

                        } else {
                            AccessToken.getCurrentAccessToken();
                            JSONObject errorObj = jsonObj.getJSONObject("error");
                            // The error object is expected to hold a string code and a msg object
                            // whose keys are language codes.
                            final String code = errorObj.optString("code");
                            final JSONObject msgObj = errorObj.getJSONObject("msg");

                            // U0001 gets a yes/no dialog, and confirming switches to logging in
                            // with the Facebook account through callLoginFacebook. Any other code
                            // shows its localized message from msgObj.
                            if (code.equals("U0001")) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.showYesNoDialog(getActivity(), getString(R.string.bind_used_title), getString(R.string.bind_used_message),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        callLoginFacebook(socialToken, userName);
                                                    }
                                                });
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The message key comes from getLanguageCodeForApiError,
                                        // resolved on the UI thread inside the runnable.
                                        String message = msgObj.optString(SettingsManager.getInstance(getActivity()).getLanguageCodeForApiError());
                                        DialogHelper.showErrorDialog(getActivity(), code, message);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void callLoginFacebook(final String socialToken, final String userName) {
        try {
            // Loading starts again here because the bind callback already finished its indicator
            // before the dialog was shown.
            mListener.onFragmentStartLoading(true);

            // Logs in using only the Facebook token and the Graph name, without the current app
            // access token.
            ApiCenter.getInstance().apiLoginFacebook(socialToken, userName, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (!isActive || getActivity() == null || mListener == null) return;

                    mListener.onFragmentFinishLoading(true);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showErrorDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.network_error));
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!isActive || getActivity() == null || mListener == null) return;

                    mListener.onFragmentFinishLoading(true);

                    String result = response.body().string();
                    Debug.log(result);

                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        boolean success = jsonObj.optBoolean("success");
                        if (success) {
                            // Reset Local Data
                            LocalDataCenter.getInstance(getActivity()).resetMe();
                            LocalDataCenter.getInstance(getActivity()).resetDeck();

                            // access_token and all five library arrays are required. A missing one
                            // throws a JSONException that is caught below, and by then the local
                            // Me and deck have already been reset.
                            String accessToken = jsonObj.getString("access_token");
                            Debug.log("accessToken onSuccess");
                            String username = jsonObj.optString("name");

                            Me me = LocalDataCenter.getInstance(getActivity()).getMe();
                            me.setAccessToken(accessToken);
                            me.setSocialToken(socialToken);
                            me.setName(username);
                            me.setIsVistor(false);

                            // Persists the new identity before the library lists are stored.
                            LocalDataCenter.getInstance(getActivity()).saveMeToPrefs(getActivity());

                            JSONArray themeArray = jsonObj.getJSONArray("theme_library");
                            JSONArray districtArray = jsonObj.getJSONArray("district_library");
                            JSONArray locationArray = jsonObj.getJSONArray("location_library");
                            JSONArray foodArray = jsonObj.getJSONArray("food_library");
                            JSONArray cuisineArray = jsonObj.getJSONArray("cuisine_library");

                            LocalDataCenter.getInstance(getActivity()).setCuisineList(cuisineArray);
                            LocalDataCenter.getInstance(getActivity()).setThemeList(themeArray);
                            LocalDataCenter.getInstance(getActivity()).setDistrictList(districtArray);
                            LocalDataCenter.getInstance(getActivity()).setLocationList(locationArray);
                            LocalDataCenter.getInstance(getActivity()).setFoodList(foodArray);

                            // Passes mListener along so the follow-up refresh of Me and deck can
                            // report its own loading state.
                            LocalDataCenter.getInstance(getActivity()).updateMeAndDeckFromServer(getActivity(), mListener);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The Snackbar names the Graph userName passed in, not the
                                    // name field returned by the server.
                                    updateUiAfterAccountBinding();
                                    Snackbar snackbar = Snackbar
                                            .make(mView, getString(R.string.bind_switched_account) + " " + userName, Snackbar.LENGTH_LONG)
                                            .setAction(getString(R.string.view), null);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                                    } else {
                                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                    }
                                    snackbar.setActionTextColor(Color.WHITE);
                                    snackbar.show();
                                }
                            });

                        } else {
                            JSONObject errorObj = jsonObj.getJSONObject("error");
                            final String code = errorObj.optString("code");
                            final JSONObject msgObj = errorObj.getJSONObject("msg");
                            // Unlike the bind path, the localized message is resolved here on the
                            // background thread, before the UI runnable is posted.
                            final String message = msgObj.optString(SettingsManager.getInstance(getActivity()).getLanguageCodeForApiError());

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showErrorDialog(getActivity(), code, message);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
