package com.ralrivio.food.util;

import android.util.Log;

/**
 * Debug logger. Set ENABLED to false for release builds to silence every log call.
 */
public class Debug {

    public static final boolean ENABLED = true;

    private static final String TAG = "Debug";

    /**
     * A null message is logged as "null"; Log.d itself would throw on it.
     */
    public static void log(String message) {
        if (ENABLED) {
            Log.d(TAG, String.valueOf(message));
        }
    }
}
