/*
 * Covers the login screen against the test server: skipping as a visitor, an error answer, an
 * unreachable server, and the Facebook button. Failures are forced by pointing
 * ApiCenter.server_pro at a missing path or at a closed port. Because answers arrive off the main
 * thread, each test waits for a started activity, a dialog or a view change before it asserts. The
 * Facebook test plays Facebook's part by hand: it reads the request from the started intent and
 * sends back a token result through onActivityResult.
 */
package com.ralrivio.food;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.LocalDataCenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void skipLogsInAsVisitorAndStartsMain() throws Exception {
        // setup() takes the activity through create, start and resume, so its buttons are live.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_skip_button).performClick();
        // The answer starts MainActivity and then finishes the login screen, both on OkHttp's thread.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null && login.isFinishing());

        // Unlike the peek above, getNextStartedActivity consumes the intent, which is why it is
        // read only once here.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        LocalDataCenter data = LocalDataCenter.getInstance(login);
        // A visitor still gets a non-empty access token from the server.
        assertFalse(data.getMe().getAccessToken().isEmpty());
        assertTrue(data.getMe().getIsVistor());
        assertEquals(4, data.getDistrictList().getDistricts().size()); // ALL and the three served
        assertTrue(login.isFinishing());
    }

    @Test
    public void errorAnswerShowsItsMessageAndStays() throws Exception {
        // A path the test server doesn't serve, so the call gets an answer that reports an error
        // instead of failing to connect.
        ApiCenter.server_pro = serverUrl + "missing/";
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_skip_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // The message comes from the error answer, so only its presence is checked, not its
        // wording.
        assertFalse(message.getText().toString().isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void skipWithTheServerDownShowsTheNetworkErrorAndStays() throws Exception {
        // Port 0 lets the OS pick a free port. Closing the socket before the click leaves a port
        // nothing listens on, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        ApiCenter.server_pro = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final View loader = login.findViewById(R.id.login_progress_layer);
        login.findViewById(R.id.login_skip_button).performClick();
        // The progress layer shows at once on the click, before any answer arrives.
        assertEquals(View.VISIBLE, loader.getVisibility());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // A connection failure shows the app's own network_error string, not a server message.
        assertEquals(login.getString(R.string.network_error), message.getText().toString());
        assertEquals(View.GONE, loader.getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // Nothing is stored on failure, so the token is still null.
        assertNull(LocalDataCenter.getInstance(login).getMe().getAccessToken());
    }

    /**
     * Facebook's servers can't be reached here. The button starts Facebook's own login screen; its
     * answer, a token built here as LoginManager reads it, goes through onActivityResult to the
     * callback, whose Graph "me" request then fails, so the app never gets to api/user/login.
     */
    @Test
    public void facebookButtonAsksForProfileAndFriendsAndItsAnswerReachesTheGraphRequest() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final View loader = login.findViewById(R.id.login_progress_layer);
        login.findViewById(R.id.login_facebook_login_button).performClick();

        Intent facebook = shadowOf(login).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The request is read under the key Facebook's login fragment uses. Its getPermissions is
        // not public, so reflection is used to reach it.
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        // The permissions are compared as a set, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "user_friends")), permissions.invoke(request));
        assertEquals(View.VISIBLE, loader.getVisibility());

        // The SDK's own application id is used so the token matches the running app. The remaining
        // fields are left null.
        AccessToken token = new AccessToken("facebook-token", FacebookSdk.getApplicationId(), "10001",
                Arrays.asList("public_profile", "user_friends"), null, null, null, null, null);
        // LoginClient.Result is built with its non-public createTokenResult, so the answer has the
        // exact form LoginManager reads back.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // Delivers the answer to onActivityResult as if Facebook's activity had returned
        // RESULT_OK.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, answer);
        // The SDK has installed the returned token before the app's Graph request runs.
        assertEquals("facebook-token", AccessToken.getCurrentAccessToken().getToken());

        // The loader hides once the Graph "me" request has failed.
        waitFor(() -> loader.getVisibility() == View.GONE);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // api/user/login was never called, so no session is stored.
        assertNull(LocalDataCenter.getInstance(login).getMe().getAccessToken());
    }
}
