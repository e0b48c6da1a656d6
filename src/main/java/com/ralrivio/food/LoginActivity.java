/*
 * Signs the user in either as a visitor or through Facebook, then hands off to MainActivity.
 * onCreate first checks the stored Me for a non-empty access token and, if one is found, goes
 * straight to MainActivity. A skip click calls the visitor login API. A Facebook click runs the
 * SDK login, fetches the profile with a Graph me request, and passes the Facebook token and name
 * to callLoginFacebook. On success, both server responses store the token and name in Me, save Me,
 * store five library arrays in LocalDataCenter, and replace this screen with MainActivity;
 * otherwise an error dialog is shown. The blocking loader covers each attempt and is hidden as the
 * callbacks complete.
 */
package com.ralrivio.food;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.ApiErrorHandler;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SettingsManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageButton facebookLoginButton;
    private Button skipLoginButton;
    private CallbackManager callbackManager;
    /**
     * Kept so the anonymous callbacks below can reach the activity, since inside them "this" is
     * the callback object.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Must exist before any Facebook login starts, because onActivityResult forwards results
        // through it.
        callbackManager = CallbackManager.Factory.create();

        activity = this;
        
        //set up language string
        SettingsManager.getInstance(this).checkLanguage();
        
        // The layout must be inflated before initViews, whose findViewById calls and loader setup
        // depend on it.
        setContentView(R.layout.activity_login);
        initViews();
        AppFlowController.getInstance().atActivity(this, 0); // flow ctrl

        // An access token that is null or equal to "" means no earlier session, and the login
        // screen stays.
        Me me = LocalDataCenter.getInstance(this).getMe();
        String accesstoken = me.getAccessToken();

        if (accesstoken != null && !accesstoken.equals("")) {
            //user previously logged in, auto-login
            AppFlowController.getInstance().changeActivityClearTask(MainActivity.class);
            // finish() does not return early, so the screen-view hit below is still sent on the
            // auto-login path.
            finish();
        }
        Tracker mTracker;
        // The cast requires the application class to be MyApplication.
        mTracker = ((MyApplication) this.getApplication()).getDefaultTracker();
        mTracker.setScreenName("Login");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void initViews() {
        facebookLoginButton = (ImageButton) findViewById(R.id.login_facebook_login_button);
        skipLoginButton = (Button) findViewById(R.id.login_skip_button);
        // Only the codes en, zh_TW and zh_CN pick a localized button image; any other code keeps
        // the image set in the layout.
        if (SettingsManager.getInstance(this).getLanguageCode().equals("en")) {
            facebookLoginButton.setImageResource(R.drawable.btn_login_fb);
        } else if (SettingsManager.getInstance(this).getLanguageCode().equals("zh_TW")) {
            facebookLoginButton.setImageResource(R.drawable.btn_login_fb_tc);
        } else if (SettingsManager.getInstance(this).getLanguageCode().equals("zh_CN")) {
            facebookLoginButton.setImageResource(R.drawable.btn_login_fb_sc);
        }

        facebookLoginButton.setOnClickListener(this);
        skipLoginButton.setOnClickListener(this);

        // Binds the overlay used by both login paths; it must run after setContentView in
        // onCreate.
        setUpBlockingProgressLoader(R.id.login_progress_layer);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_skip_button) {
            try {
                try {
                    // The click arrives on the UI thread, so the overlay appears at once, before
                    // the request is sent.
                    showBlockingProgressLoader();
                    // OkHttp calls these callbacks on a background thread, which is why dialogs
                    // are wrapped in runOnUiThread.
                    ApiCenter.getInstance().apiLoginVisitor(new okhttp3.Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The loader is hidden first, then the dialog is posted to the UI
                            // thread, because dialogs cannot be shown from this thread.
                            finishBlockingProgressLoader();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showErrorDialog(activity, activity.getString(R.string.error), activity.getString(R.string.network_error));
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // On this path the loader is hidden before parsing, so it is already
                            // gone whatever the body turns out to hold.
                            finishBlockingProgressLoader();
                            String responseString = response.body().string();
                            Debug.log(responseString);
                            try {
                                try {
                                    JSONObject jsonObj = new JSONObject(responseString);
                                    // optBoolean gives false when "success" is missing or is not a
                                    // boolean, which sends the response to the error branch.
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        // getString throws JSONException if access_token is
                                        // absent, which skips everything below before Me is
                                        // changed.
                                        String accessToken = jsonObj.getString("access_token");
                                        String username = jsonObj.optString("name");
                                        Me me = LocalDataCenter.getInstance(getApplicationContext()).getMe();
                                        me.setAccessToken(accessToken);
                                        me.setName(username);
                                        // Marks the stored session as a visitor session; the
                                        // Facebook path sets this to false.
                                        me.setIsVistor(true);
                                        // The session is saved before the library arrays are read.
                                        // If one array is missing, the token stays stored but the
                                        // app shows an error and does not move to MainActivity.
                                        LocalDataCenter.getInstance(getApplicationContext()).saveMeToPrefs(getApplicationContext());

                                        //store meta data from server response
                                        JSONArray themeArray = jsonObj.getJSONArray("theme_library");
                                        JSONArray districtArray = jsonObj.getJSONArray("district_library");
                                        JSONArray locationArray = jsonObj.getJSONArray("location_library");
                                        JSONArray foodArray = jsonObj.getJSONArray("food_library");
                                        JSONArray cuisineArray = jsonObj.getJSONArray("cuisine_library");
                                        

                                        //store into LocalDataCenter
                                        LocalDataCenter.getInstance(activity).setCuisineList(cuisineArray);
                                        // All five arrays were read before the first setter ran,
                                        // so a missing key throws before any list is stored and
                                        // leaves them as they were.
                                        LocalDataCenter.getInstance(activity).setThemeList(themeArray);
                                        LocalDataCenter.getInstance(activity).setDistrictList(districtArray);
                                        LocalDataCenter.getInstance(activity).setLocationList(locationArray);
                                        LocalDataCenter.getInstance(activity).setFoodList(foodArray);
                                        
                                        AppFlowController.getInstance().changeActivityClearTask(MainActivity.class);
                                        // Closes the login screen after handing off to
                                        // MainActivity.
                                        finish();
                                    } else //error
                                    {
                                        // A response without "error" or "msg" throws
                                        // JSONException, which shows a plain error dialog.
                                        JSONObject errorObj = jsonObj.getJSONObject("error");
                                        final String code = errorObj.optString("code");
                                        JSONObject msgObj = errorObj.getJSONObject("msg");
                                        // The message is chosen by the API language code.
                                        // optString gives "" if that key is absent, so the dialog
                                        // can show a code with an empty message.
                                        final String message = msgObj.optString(SettingsManager.getInstance(activity).getLanguageCodeForApiError());

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogHelper.showErrorDialog(activity, code, message);
                                            }
                                        });
                                    }
                                } catch (JSONException jsonError) {
                                    jsonError.printStackTrace();
                                    // Any parse failure above, including a missing access_token,
                                    // library array, error or msg key, goes to ApiErrorHandler
                                    // with no response object.
                                    ApiErrorHandler.checkApiError(activity, null);
                                }
                            } finally {

                            }
                        }
                    });

                } catch (JSONException e) {
                    // apiLoginVisitor can throw JSONException. Only the stack trace is printed
                    // here and the blocking loader is not hidden on this path.
                    e.printStackTrace();
                }
            } finally {
            }
        } else if (v.getId() == R.id.login_facebook_login_button) {
            showBlockingProgressLoader();
            // Logging out first drops any current Facebook access token, so each click starts a
            // fresh login.
            LoginManager.getInstance().logOut();
            List<String> permissionNeeds = Arrays.asList(
                    "public_profile", "user_friends");
            LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);

            // The result reaches this callback only through onActivityResult and callbackManager,
            // which happen after this registration runs.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // This Facebook token is later sent to the server and stored in Me as the
                    // social token.
                    final String accessToken = loginResult.getAccessToken().getToken();
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {
                                    // The parsed body is read from the GraphResponse, not from the
                                    // object parameter. If the request failed and no JSON came
                                    // back, the calls below throw NullPointerException, which is
                                    // caught to hide the loader.
                                    JSONObject jsonResponse = response.getJSONObject();
                                    try {
                                        // The id value is unused, but getString throws
                                        // JSONException when it is missing, which stops the server
                                        // login.
                                        jsonResponse.getString("id");
                                        String fbName = jsonResponse.optString("name");
                                        jsonResponse.optString("gender");

                                        Debug.log("LoginActivity " + fbName);

                                        //向server傳送
                                        callLoginFacebook(accessToken, fbName);
                                    } catch (JSONException e) {
                                        Debug.log("LoginActivity " + e.toString());
                                        finishBlockingProgressLoader();
                                    } catch (NullPointerException ne) {
                                        Debug.log("LoginActivity " + ne.toString());
                                        finishBlockingProgressLoader();
                                    }
                                }
                            });

                    Bundle parameters = new Bundle();
                    // Only name is used from these fields; gender is read and dropped.
                    parameters.putString("fields", "id,name,email,gender,birthday");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    Debug.log("facebook login canceled");
                    // A cancel or error from the SDK only hides the loader, with no dialog.
                    finishBlockingProgressLoader();
                }

                @Override
                public void onError(FacebookException e) {
                    Debug.log("facebook login failed error");
                    finishBlockingProgressLoader();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Without this forward, the FacebookCallback registered in onClick never receives the
        // login result.
        callbackManager.onActivityResult(requestCode, responseCode, intent);

    }

    //call Login Facebook API
    private void callLoginFacebook(String token, String fbName) {
        // Sends the Facebook token and name to the login API and handles the reply like the
        // visitor path, but also stores the social token, marks the session as non-visitor, and
        // hides the loader after handling the reply rather than before it.
        try {
            try {
                // A final copy so the anonymous callback can capture it and store it in Me on
                // success.
                final String socialToken = token;
                ApiCenter.getInstance().apiLoginFacebook(socialToken, fbName, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        finishBlockingProgressLoader();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showErrorDialog(activity, activity.getString(R.string.error), activity.getString(R.string.network_error));
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // OkHttp calls this on a background thread; the body string is read in
                        // full once before parsing.
                        String responseString = response.body().string();
                        Debug.log(responseString);
                        try {
                            try {
                                JSONObject jsonObj = new JSONObject(responseString);
                                boolean success = jsonObj.optBoolean("success");
                                if (success) {
                                    String accessToken = jsonObj.getString("access_token");
                                    Debug.log("accessToken onSuccess");
                                    String username = jsonObj.optString("name");
                                    Me me = LocalDataCenter.getInstance(getApplicationContext()).getMe();
                                    me.setAccessToken(accessToken);
                                    me.setSocialToken(socialToken);
                                    me.setName(username);
                                    // False marks a Facebook session, as opposed to the visitor
                                    // session set by the skip path.
                                    me.setIsVistor(false);
                                    // As on the visitor path, Me is saved before the library
                                    // arrays are read, so a missing array leaves the token stored
                                    // without moving to MainActivity.
                                    LocalDataCenter.getInstance(getApplicationContext()).saveMeToPrefs(getApplicationContext());

                                    //store meta data from server response
                                    JSONArray themeArray = jsonObj.getJSONArray("theme_library");
                                    JSONArray districtArray = jsonObj.getJSONArray("district_library");
                                    JSONArray locationArray = jsonObj.getJSONArray("location_library");
                                    JSONArray foodArray = jsonObj.getJSONArray("food_library");
                                    JSONArray cuisineArray = jsonObj.getJSONArray("cuisine_library");

                                    //store into LocalDataCenter
                                    LocalDataCenter.getInstance(activity).setCuisineList(cuisineArray);
                                    // All five arrays were read before the first setter ran, so a
                                    // missing key leaves every stored list unchanged.
                                    LocalDataCenter.getInstance(activity).setThemeList(themeArray);
                                    LocalDataCenter.getInstance(activity).setDistrictList(districtArray);
                                    LocalDataCenter.getInstance(activity).setLocationList(locationArray);
                                    LocalDataCenter.getInstance(activity).setFoodList(foodArray);

                                    AppFlowController.getInstance().changeActivityClearTask(MainActivity.class);
                                    finish();
                                } else //error
                                {
                                    // A missing "error" or "msg" object throws JSONException and
                                    // ends at ApiErrorHandler below.
                                    JSONObject errorObj = jsonObj.getJSONObject("error");
                                    final String code = errorObj.optString("code");
                                    JSONObject msgObj = errorObj.getJSONObject("msg");
                                    final String message = msgObj.optString(SettingsManager.getInstance(activity).getLanguageCodeForApiError());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.showErrorDialog(activity, code, message);
                                        }
                                    });
                                }
                            } catch (JSONException jsonError) {
                                jsonError.printStackTrace();
                                // Parse failures go to ApiErrorHandler with no response object,
                                // then execution falls through to hide the loader.
                                ApiErrorHandler.checkApiError(activity, null);
                            }
                        } finally {
                        }
                        // Runs after the success branch, the error branch and the JSON catch
                        // alike, so every parsed or unparsed response hides the loader.
                        finishBlockingProgressLoader();
                    }
                });
            } catch (JSONException e) {
                // apiLoginFacebook can throw JSONException. Only the stack trace is printed and
                // the blocking loader is left visible on this path.
                e.printStackTrace();
            }
        } finally {
        }
    }
}
