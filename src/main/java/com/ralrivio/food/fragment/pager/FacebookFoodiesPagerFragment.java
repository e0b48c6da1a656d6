/*
 * Shows one of three panels about Facebook friends: a list of friends already using the app, an
 * invite-to-share panel, or a prompt to connect Facebook. Which panel appears depends on whether
 * the local user is a visitor, on the user list and error flag passed in, and on the current
 * Facebook token. Connecting runs in a chain: a Facebook login, then a Graph "me" request, then a
 * backend bind call. If the backend reports the account is already bound, a backend Facebook login
 * follows and replaces the local user and deck. Network callbacks run off the main thread and post
 * all UI work through runOnUiThread, while onActivityResult must forward to the CallbackManager
 * for the login result to arrive.
 */
package com.ralrivio.food.fragment.pager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ralrivio.food.R;
import com.ralrivio.food.adapter.FacebookFoodiesRecyclerViewAdapter;
import com.ralrivio.food.callback.OnFragmentInteractionListener;
import com.ralrivio.food.fragment.BaseFragment;
import com.ralrivio.food.model.Me;
import com.ralrivio.food.model.User;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.util.DialogHelper;
import com.ralrivio.food.util.LocalDataCenter;
import com.ralrivio.food.util.SettingsManager;
import com.ralrivio.food.util.UIConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both the connect button and the share button through its own onClick, dispatching on
 * view id.
 */
public class FacebookFoodiesPagerFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Argument keys: the first holds the friend list as a Serializable, the second the Facebook
     * error flag.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Friends already on the app; null or empty makes initViews fall through to the share or
     * connect panel.
     */
    private ArrayList<User> mUsers;
    /**
     * When true, the share panel is never chosen, so a non-visitor with no friends always gets the
     * connect panel.
     */
    private boolean facebookError;

    /**
     * Host activity, set in onAttach and cleared in onDetach; drives the loading indicator and
     * token-refresh notification.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Root view, also used as the Snackbar anchor after binding or switching account.
     */
    private View mView;

    /**
     * Exactly one of these three panels is VISIBLE after initViews; the other two are GONE.
     */
    private View attractionLayer;
    private View shareLayer;
    private View contentLayer;
    private Button inviteButton;
    private ImageButton mBtnBindFacebook;
    /**
     * Created in onCreate so it already exists when onActivityResult forwards the login result.
     */
    private CallbackManager callbackManager;


    private int mPage;

    /**
     * The list goes in through putSerializable, which is why it must be an ArrayList rather than
     * any List.
     */
    public static FacebookFoodiesPagerFragment newInstance(ArrayList<User> users, boolean facebookError) {
        FacebookFoodiesPagerFragment fragment = new FacebookFoodiesPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(FacebookFoodiesPagerFragment.ARG_PARAM1, users);
        args.putBoolean(FacebookFoodiesPagerFragment.ARG_PARAM2, facebookError);
        fragment.setArguments(args);
        return fragment;
    }

    public FacebookFoodiesPagerFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mUsers stays null and facebookError false, so the panel is chosen
        // from the token alone.
        if (getArguments() != null) {
            mUsers = (ArrayList)getArguments().getSerializable(ARG_PARAM1);
            facebookError = getArguments().getBoolean(ARG_PARAM2);
        }
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        mView = inflater.inflate(R.layout.fragment_facebook_foodies_pager, container, false);


        // The panel is chosen once, from the state at view creation; a later bind does not re-run
        // this.
        initViews(mView);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Looks up the views, wires both buttons to this fragment, and shows the single panel matching
     * the current user and token state.
     */
    private void initViews(View view){
        attractionLayer = view.findViewById(R.id.facebook_foodies_attraction_layer);
        shareLayer = view.findViewById(R.id.facebook_foodies_share_layer);
        contentLayer = view.findViewById(R.id.facebook_foodies_content_layer);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.facebook_foodies_recycler_view);
        TextView foodiesNumberView = (TextView)view.findViewById(R.id.facebook_foodies_number);
        inviteButton = (Button)view.findViewById(R.id.facebook_foodies_share_layer_share_button);
        mBtnBindFacebook = (ImageButton)view.findViewById(R.id.facebook_foodies_attraction_layer_facebook_button);
        mBtnBindFacebook.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // A visitor always sees the connect panel, even if a friend list or a valid token exists.
        if(LocalDataCenter.getInstance(getActivity()).getMe().getIsVistor()){

            attractionLayer.setVisibility(View.VISIBLE);
            shareLayer.setVisibility(View.GONE);
            contentLayer.setVisibility(View.GONE);
        }
        else {
            AccessToken token = AccessToken.getCurrentAccessToken();
            Debug.log("fb token: " + token);
            // A non-empty friend list wins over any token check.
            if (mUsers!=null&&mUsers.size()>0) {
                contentLayer.setVisibility(View.VISIBLE);
                attractionLayer.setVisibility(View.GONE);
                shareLayer.setVisibility(View.GONE);
                // For example, 3 users gives "3 " followed by the friends_on_ralrivio string.
                foodiesNumberView.setText(mUsers.size() + " " + getString(R.string.friends_on_ralrivio));
                // Nested scrolling is turned off so the list scrolls with its enclosing layout.
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(new FacebookFoodiesRecyclerViewAdapter(getActivity(), mUsers, mListener));
            } else if (!facebookError && AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends") && AccessToken.getCurrentAccessToken().isExpired() == false) {
                shareLayer.setVisibility(View.VISIBLE);
                attractionLayer.setVisibility(View.GONE);
                contentLayer.setVisibility(View.GONE);
            } else {
                attractionLayer.setVisibility(View.VISIBLE);
                shareLayer.setVisibility(View.GONE);
                contentLayer.setVisibility(View.GONE);

            }
        }
        // Lets touches on this view dismiss the soft keyboard.
        UIConfig.setupHideKeyboardListener(view, getActivity());
    }



    /**
     * The host must implement OnFragmentInteractionListener; otherwise attaching fails with a
     * RuntimeException.
     */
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

    /**
     * Cleared here so that network callbacks arriving after detach fail their mListener null check
     * and do nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Forwarding here is what delivers the Facebook login result to the callback registered in
     * facebookSso; without it onSuccess never runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a Facebook login asking for public_profile and user_friends, then on success fetches
     * the profile and hands the token and name to apiBindFacebook. It logs out first, so the login
     * begins with no current Facebook session.
     */
    private void facebookSso() {
        LoginManager.getInstance().logOut();
        List<String> permissionNeeds = Arrays.asList("public_profile","user_friends");
        LoginManager.getInstance().logInWithReadPermissions(this,permissionNeeds);
        // The result comes back later through onActivityResult, so registering after starting the
        // login still catches it.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Loading starts only on success; cancel and error just log. Every path
                        // below either ends loading itself or passes control to apiBindFacebook,
                        // whose callbacks end it.
                        mListener.onFragmentStartLoading(true);
                        // The raw token string is kept for the backend bind call.
                        final String accessToken = loginResult.getAccessToken().getToken();
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                JSONObject jsonResponse = response.getJSONObject();
                                // A failed request (e.g. no network) carries no JSON object: loading
                                // ends without binding.
                                if (jsonResponse == null) {
                                    mListener.onFragmentFinishLoading(true);
                                    return;
                                }
                                try {
                                    // The id is read with getString, so a missing id throws and
                                    // ends loading; name and gender use optString and become ""
                                    // when absent.
                                    String userId = jsonResponse.getString("id");
                                    String userName = jsonResponse.optString("name");
                                    String userGender = jsonResponse.optString("gender");
                                    Debug.log("LoginActivity " + userName);
                                    // Only the token and the name go on; the id and gender are
                                    // read but not sent.
                                    apiBindFacebook(accessToken, userName);
                                } catch (JSONException e) {
                                    Debug.log("LoginActivity " + e.toString());
                                    mListener.onFragmentFinishLoading(true);
                                }
                            }
                        });
                        Bundle parameters = new Bundle();
                        // Graph fields requested for the "me" request; the callback reads id, name
                        // and gender from them.
                        parameters.putString("fields", "id,name,email,gender, birthday");
                        request.setParameters(parameters);
                        // Runs asynchronously; onCompleted fires once the Graph response arrives.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Debug.log("facebook login canceled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Debug.log("facebook login failed error");
                    }
                });
    }

    /**
     * Asks the backend to link the Facebook token to the current app account, identified by the
     * stored app access token, with provider "facebook". On success it marks the user non-visitor
     * and notifies the host. An "already bound" error code leads to callLoginFacebook, and any
     * other error shows a dialog.
     */
    private void apiBindFacebook(final String socialToken, final String fbName) {
        try{
            try{
                ApiCenter.getInstance().apiBindFacebook(socialToken, LocalDataCenter.getInstance(getActivity()).getMe().getAccessToken(), "facebook", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Acts only while isActive is set, an activity exists, and a listener is
                        // attached; otherwise the failure is dropped.
                        if(isActive && getActivity() != null && mListener != null) {
                            // Loading is ended straight from the OkHttp thread, before the dialog
                            // is posted to the UI thread.
                            mListener.onFragmentFinishLoading(true);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showErrorDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.network_error));
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if(isActive && getActivity() != null && mListener != null) {
                            mListener.onFragmentFinishLoading(true);
                            // The body can be read only once; string() consumes it.
                            String jsonData = response.body().string();
                            Debug.log(jsonData);
                            try {
                                try{
                                    final JSONObject jsonObj = new JSONObject(jsonData);
                                    // optBoolean gives false for a missing or non-boolean field,
                                    // so such replies take the error branch.
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        // Only the in-memory Me is updated here: its social token
                                        // is set and its visitor flag cleared.
                                        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
                                        me.setSocialToken(socialToken);
                                        me.setIsVistor(false);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Tells the host the Facebook token changed, then
                                                // confirms with a Snackbar.
                                                mListener.onFacebookTokenRefresh();
                                                Snackbar snackbar =Snackbar.make(mView, getString(R.string.bind_success), Snackbar.LENGTH_LONG)
                                                        .setAction(getString(R.string.view), null);
                                                // ContextCompat.getColor is used from API 23 up, the
                                                // older Resources.getColor below it.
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
                                        // Error replies must carry error.msg as an object; if it
                                        // is absent, getJSONObject throws, the exception is only
                                        // printed, and no dialog appears.
                                        JSONObject errorObj = jsonObj.getJSONObject("error");
                                        final String code = errorObj.optString("code");
                                        final JSONObject msgObj = errorObj.getJSONObject("msg");
                                        // Facebook account is already bound: log in with it instead
                                        if (code.equals("U0001")) {
                                            // The visitor flag is read on the network thread,
                                            // before posting, and captured for the UI runnable.
                                            final boolean isVisitor = LocalDataCenter.getInstance(getActivity()).getMe().getIsVistor();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A visitor must confirm first, since logging in
                                                    // with the bound account replaces the local user; a
                                                    // non-visitor switches at once.
                                                    if(isVisitor) {
                                                        DialogHelper.showYesNoDialog(getActivity(), getString(R.string.bind_used_title), getString(R.string.bind_used_message), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                callLoginFacebook(socialToken, fbName);
                                                            }
                                                        });
                                                    } else {
                                                        callLoginFacebook(socialToken, fbName);
                                                    }
                                                }
                                            });

                                        } else {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Picks the message in the app's API-error language
                                                    // from the msg object; a missing key yields "".
                                                    String message = msgObj.optString(SettingsManager.getInstance(getActivity()).getLanguageCodeForApiError());
                                                    DialogHelper.showErrorDialog(getActivity(), code, message);
                                                }
                                            });
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } finally {
                            }
                        } else {
                            // When inactive, the response is closed unread so the connection is
                            // released.
                            response.close();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } finally {
        }

    }

    /**
     * Logs into the backend with the Facebook token and name, replacing the local user and deck
     * with that account and saving it. It shows a Snackbar naming the account on success or an
     * error dialog on failure, with loading shown throughout.
     */
    private void callLoginFacebook(final String socialToken, final String userName) {

        try{
            try{
                // Called on the UI thread, either from a posted runnable or a dialog click, so
                // starting loading here is on the main thread.
                mListener.onFragmentStartLoading(true);
                ApiCenter.getInstance().apiLoginFacebook(socialToken, userName, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        if(isActive && getActivity() != null && mListener != null) {
                            mListener.onFragmentFinishLoading(true);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showErrorDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.network_error));
                                }
                            });
                        }
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if(isActive && getActivity() != null && mListener != null) {
                            mListener.onFragmentFinishLoading(true);
                            String jsonData = response.body().string();
                            Debug.log(jsonData);
                            try {
                                try {
                                    final JSONObject jsonObj = new JSONObject(jsonData);
                                    boolean success = jsonObj.optBoolean("success");
                                    if (success) {
                                        // Me and deck are reset first, so the fields below are set
                                        // on a fresh Me rather than mixed into the old account.
                                        LocalDataCenter.getInstance(getActivity()).resetMe();
                                        LocalDataCenter.getInstance(getActivity()).resetDeck();
                                        // The access_token is required: getString throws
                                        // JSONException if it is absent, and the exception is only
                                        // printed.
                                        String accessToken = jsonObj.getString("access_token");
                                        Debug.log("accessToken onSuccess");
                                        String username = jsonObj.optString("name");
                                        Me me = LocalDataCenter.getInstance(getActivity()).getMe();
                                        me.setAccessToken(accessToken);
                                        me.setSocialToken(socialToken);
                                        me.setName(username);
                                        me.setIsVistor(false);
                                        // Saved before the server refresh, so stored prefs already
                                        // hold the new access token when updateMeAndDeckFromServer
                                        // runs.
                                        LocalDataCenter.getInstance(getActivity()).saveMeToPrefs(getActivity());
                                        LocalDataCenter.getInstance(getActivity()).updateMeAndDeckFromServer(getActivity(), mListener);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Names the account with the Facebook name passed
                                                // in, not the "name" returned by the server.
                                                Snackbar snackbar =Snackbar.make(mView, getString(R.string.bind_switched_account)+" "+userName, Snackbar.LENGTH_LONG)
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
                                        // Unlike the bind path, the error message is resolved on
                                        // the network thread before posting.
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

                            } finally {
                            }
                        } else {
                            response.close();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } finally {
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.facebook_foodies_attraction_layer_facebook_button:
                // Starts the connect chain; the panel itself only changes when the view is next
                // created.
                facebookSso();

                break;

            case R.id.facebook_foodies_share_layer_share_button:
                // Opens the Facebook share dialog for a fixed link, hosted by the fragment's
                // activity.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("http://www.snackshare.example/en/index.html"))
                        .build();
                ShareDialog.show(this.getActivity(), content);
                break;

        }
    }
}
