/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), whose reports go to
 * Google's servers, which can't be reached here. It keeps the members the app calls and writes what
 * would be reported to the device log instead, so logging never stops the app.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }
}
