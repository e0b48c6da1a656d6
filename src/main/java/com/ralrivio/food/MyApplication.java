package com.ralrivio.food;

import android.app.Application;
import android.provider.Settings;

import com.ralrivio.food.util.ApiCenter;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application object named in the manifest. It starts the Facebook SDK and hands out the one
 * analytics tracker that every screen sends its hits to.
 */
public class MyApplication extends Application {

    /**
     * Placeholder id; no real analytics property is configured.
     */
    private static final String TRACKING_ID = "UA-00000000-0";

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        ApiCenter.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Created on first use and then reused, so it is never null.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
