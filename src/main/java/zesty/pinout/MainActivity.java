/*
 * Acts as a launch screen. It asks for runtime permissions, starts crash reporting and sets up the
 * app-status and user managers. It then opens the home screen when a cloud user session exists, or
 * the sign-in screen otherwise. It finishes itself straight after starting the next screen. The
 * permission-result callback sets a flag on this instance, which the next onCreate call reads and
 * clears.
 */
package zesty.pinout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.avos.avoscloud.AVUser;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.login.SignActivity;

public class MainActivity extends AppCompatActivity {

    private boolean isReceivedPermissionResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the flag and resets it at once, so each received permission result skips the
        // request only once.
        boolean isGetResult = isReceivedPermissionResult;
        isReceivedPermissionResult = false;

        if (!isGetResult) {
            String[] permissions = {
                    android.Manifest.permission.ACCESS_NETWORK_STATE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.ACCESS_WIFI_STATE,
                    android.Manifest.permission.READ_LOGS,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            PinoutPermissionRequester.CheckPermission(this, permissions);
        }

        // Guards against setting up Fabric a second time when this activity is created again in
        // the same process.
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }

        // Both managers are set up before the login check and before either target screen is
        // started.
        AppStatusMgr.Init(this);
        UserMgr.Init(this);

        // A non-null current cloud user is treated as a signed-in session.
        boolean isLogin = (null != AVUser.getCurrentUser());

        Intent intent = new Intent();

        if (isLogin) {
            intent.setClass(getApplicationContext(), HomeActivity.class);
        }
        else {
            // Clears the shared login flag so the rest of the app sees the signed-out state.
            UserMgr.gIsLogined = false;
            intent.setClass(getApplicationContext(), SignActivity.class);
        }

        startActivity(intent);
        // Finishing removes this screen, so Back from the next screen does not return here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int iRequestCode, String[] arrOfReqPermission, int[] arrOfGrantedPermission)
    {
        super.onRequestPermissionsResult(iRequestCode, arrOfReqPermission, arrOfGrantedPermission);
        isReceivedPermissionResult = true;
        PinoutPermissionRequester.OnRequestPermissionsResult(this, iRequestCode, arrOfReqPermission, arrOfGrantedPermission);
    }
}
