// Stands in for the Crashlytics crash reporting kit, which is not served here: an instance is the kit
// handed to Fabric.with, and the static calls log what they are given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "setUserName: " + name);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, "setBool: " + key + " = " + value);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "setString: " + key + " = " + value);
    }
}
