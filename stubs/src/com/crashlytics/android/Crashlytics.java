// Stand-in for Crashlytics' Crashlytics kit: logs the user identity to Logcat, reports nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setUserEmail(String email) {
        Log.i("Crashlytics", "user email: " + email);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user identifier: " + identifier);
    }
}
