package com.ralrivio.food;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.LocalDataCenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void skipLogsInAsVisitorAndStartsMain() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_skip_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        LocalDataCenter data = LocalDataCenter.getInstance(login);
        assertFalse(data.getMe().getAccessToken().isEmpty());
        assertTrue(data.getMe().getIsVistor());
        assertEquals(4, data.getDistrictList().getDistricts().size()); // ALL and the three served
        assertTrue(login.isFinishing());
    }

    @Test
    public void errorAnswerShowsItsMessageAndStays() throws Exception {
        ApiCenter.server_pro = serverUrl + "missing/";
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_skip_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertFalse(message.getText().toString().isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
