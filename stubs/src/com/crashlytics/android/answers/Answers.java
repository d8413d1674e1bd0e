// Stand-in for Crashlytics' Answers: logs events to Logcat; there is an instance once Fabric is started.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return Fabric.isInitialized() ? instance : null;
    }

    public void logLogin(LoginEvent event) {
        Log.i("Answers", "login " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.i("Answers", "sign-up " + event);
    }
}
