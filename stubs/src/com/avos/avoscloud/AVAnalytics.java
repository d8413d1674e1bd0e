// Stand-in for the LeanCloud SDK's AVAnalytics: start-up and session calls, which record nothing here.
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {

    public static void start(Context context) {
    }

    public static void enableCrashReport(Context context, boolean enable) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
