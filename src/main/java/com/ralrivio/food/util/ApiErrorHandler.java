package com.ralrivio.food.util;

import android.app.Activity;

import com.ralrivio.food.R;

import org.json.JSONObject;

/**
 * Shows the "error" object of an API reply, {"code": ..., "msg": {"en", "tc", "sc", "kr"}}.
 */
public class ApiErrorHandler {

    /**
     * Safe to call from OkHttp threads: the dialog is posted to the UI thread. The code is the
     * title and the message is picked in the app's language. With no activity (the screen has
     * gone) nothing is shown; with no error object a plain error dialog is shown.
     */
    public static void checkApiError(final Activity activity, JSONObject errorObj) {
        if (activity == null) {
            return;
        }
        final String title;
        final String message;
        if (errorObj != null) {
            title = errorObj.optString("code");
            JSONObject msgObj = errorObj.optJSONObject("msg");
            if (msgObj != null) {
                message = msgObj.optString(SettingsManager.getInstance(activity).getLanguageCodeForApiError());
            } else {
                message = "";
            }
        } else {
            title = activity.getString(R.string.error);
            message = "";
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showErrorDialog(activity, title, message);
            }
        });
    }
}
