package zesty.pinout;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import zesty.pinout.host.PinoutRemote;
import zesty.pinout.host.ShadowAppServices;
import zesty.pinout.host.billing.PlayBillingService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and nothing more. It grants the permissions that the manifest
 * asks for (a user accepting the dialogs), launches MainActivity, follows each activity it starts,
 * prints the texts the last screen shows and saves it as target/start.png. A Pinout remote
 * stand-in is within reach, the app's own services are bound as Android binds them, and the Play
 * billing service stand-in (unpaid) answers the billing bind.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAppServices.class)
public class Start {

    @Test
    public void start() throws Exception {
        PinoutRemote remote = PinoutRemote.install("00:11:22:33:44:55", "PINOUT-5A1");
        PlayBillingService.offer(new PlayBillingService());
        Activity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
        System.out.println("Remote " + remote.getAddress() + " received: " + remote.log());
    }

    /**
     * On a phone with Bluetooth LE, grants every permission of the manifest, then launches the
     * intent and each activity it starts.
     */
    public static Activity launch(Intent intent) throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PackageInfo info = packageManager.getPackageInfo("zesty.pinout", PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
