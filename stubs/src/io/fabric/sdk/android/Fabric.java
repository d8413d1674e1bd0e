// Stand-in for Fabric's Fabric: records that it was started and logs it to Logcat, nothing else.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", "initialized with " + kits.length + " kit(s)");
        }
        return singleton;
    }
}
