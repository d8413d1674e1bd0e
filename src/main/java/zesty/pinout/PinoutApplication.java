/*
 * Sets up app-wide libraries once per process: local ORM storage, the cloud backend in its US
 * region with analytics and crash reporting, and the Facebook SDK. Multidex support is installed
 * before onCreate runs.
 */
package zesty.pinout;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.facebook.FacebookSdk;

public class PinoutApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);

        AVOSCloud.useAVCloudUS();
        AVOSCloud.initialize(this, "YOUR_APP_ID", "YOUR_APP_KEY");
        AVAnalytics.start(this);
        AVAnalytics.enableCrashReport(this, true);

        Log.e("PinoutApplication", "StorageType: " + AVOSCloud.getStorageType());

        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so that classes in secondary dex files can
        // load before onCreate runs.
        MultiDex.install(this);
    }
}
