package zesty.pinout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SignUpCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BluetoothLeService;
import zesty.pinout.ble.GPSLocation;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.PinoutGeoLog;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.EditUserInfoActivity;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.host.PinoutRemote;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps the test classes share: what a user does, and what the host (a new process, the display, the clock, the GPS) does. */
final class AppSteps {
    private AppSteps() {
    }

    // ---- the process and the cloud ----

    /**
     * A new process (statics outlive a test within its class): no service, no known or heard remotes,
     * no group selected, no GPS fix, no recording or distance lapse running, no receivers of local
     * broadcasts, and the settings and the user not yet read from the files the app saved. The threads
     * of the process before end with it: a remote's set-up or a command that is still being sent is
     * waited for, so that it does not reach the new process's service.
     */
    static void newProcess() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(BluetoothLeService.class.getName() + "$")) {
                    thread.join(30000);
                    break;
                }
            }
        }
        BlePinoutInfoMgr.gBleService = null;
        BlePinoutInfoMgr.accessedInfoList.clear();
        BlePinoutInfoMgr.scannedDeviceList.clear();
        BlePinoutInfoMgr.SetSelectedGroup(0);
        BlePinoutInfoMgr.gGPSLocation = null;
        GPSLocation.gCurrentLocation = null;
        PinoutGeoLog.gIsEnableGpsRecording = false;
        PinoutGeoLog.gRecordStartTime = 0;
        for (Class<?> type : new Class<?>[] {AppStatusMgr.class, UserMgr.class, GPSLocation.DistanceLapse.class}) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
                }
            }
        }
        AppStatusMgr.gSettingsValueLossPrevention = 2;   // its first value
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
    }

    /** A user signs up in the cloud store with this email as user name, the password "secret1" and these fields on the record, and is then the current user. */
    static void signUp(String email, Map<String, ?> fields) {
        AVUser user = new AVUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret1");
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            user.put(field.getKey(), field.getValue());
        }
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(AVException e) {
                assertNull(e);
            }
        });
    }

    // ---- a user's moves ----

    /** Starts the app as the launcher does; returns the last screen it opens. */
    static Activity start() throws Exception {
        return Start.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** From a fresh start: Sign in, the email and password typed, then its Sign in button; returns the screen it leads to. */
    static Activity signIn(String email, String password) throws Exception {
        Activity signIn = open(start(), R.id.sign_btn_signin);
        type(signIn, R.id.signin_email_text, email);
        type(signIn, R.id.signin_passwrod_text, password);
        return follow(click(signIn, R.id.btnSignin));
    }

    /** Clicks this menu button of home's tool bar (left_menu or right_menu) and draws frames while its drawer slides open. */
    static void openDrawer(Activity home, int menuButton, long millis) {
        home.findViewById(menuButton).performClick();
        frames(home.getWindow().getDecorView(), millis);
    }

    /** Picks this item (LeftDrawerListViewMgr's index; row 0 is the user's header) in the left drawer; returns the page it shows. */
    static Fragment openItem(HomeActivity home, int item) {
        ((ListView) home.findViewById(R.id.left_listview)).performItemClick(null, item + 1, item + 1);
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(R.id.main_content_frame_parent);
    }

    /** Taps the user's header in the left drawer and opens the profile it starts. */
    static EditUserInfoActivity openProfile(Activity home) throws Exception {
        ListView list = home.findViewById(R.id.left_listview);
        drain(home);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        drain(home);
        return (EditUserInfoActivity) Start.launch(intent);
    }

    /** Opens the right drawer, waits for the scan to hear the remote, and taps it there (the app connects and authenticates it); returns its info once set up. */
    static BlePinoutInfo tapScanned(HomeActivity home, PinoutRemote remote) throws Exception {
        openDrawer(home, R.id.right_menu, 500);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ListView scanned = (ListView) home.findViewById(R.id.right_device_scan_listview);
        for (int i = 0; i < scanned.getAdapter().getCount(); i++) {
            if (BlePinoutInfoMgr.scannedDeviceList.get(i).mAddress.equals(remote.getAddress())) {
                int told = remote.written(BluetoothLeService.UUIDGpsCharacter_Switch).size();
                scanned.performItemClick(row(scanned, i), i, 0);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                awaitSetUp(remote, told);
                return BlePinoutInfoMgr.GetAccessedInfo(remote.getAddress());
            }
        }
        throw new AssertionError("not heard: " + remote.getAddress());
    }

    /** Taps the remote in the right drawer's scanned list, then in its known list, which checks it for shooting; returns its info. */
    static BlePinoutInfo connectRemote(HomeActivity home, PinoutRemote remote) throws Exception {
        tapScanned(home, remote);
        ListView known = (ListView) home.findViewById(R.id.right_device_accessed_listview);
        known.performItemClick(row(known, 0), 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return BlePinoutInfoMgr.GetAccessedInfo(remote.getAddress());
    }

    /**
     * An authenticated remote is set up on a thread of the app's: its information is read, its LED
     * blinks three times and it is told the GPS state. Waits until it has been told that state for the
     * (told + 1)th time; returns at once for a remote that is not authenticated.
     */
    static void awaitSetUp(PinoutRemote remote, int told) throws Exception {
        BlePinoutInfo info = BlePinoutInfoMgr.GetAccessedInfo(remote.getAddress());
        if (info != null && info.isAuthenticated()) {
            await(() -> remote.written(BluetoothLeService.UUIDGpsCharacter_Switch).size() > told);
        }
    }

    /** The row the list's adapter shows at this position. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The map that the map fragment in this fragment manager hands over. */
    static GoogleMap map(FragmentManager fm) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fm.findFragmentById(R.id.map_container)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        return map[0];
    }

    /** Clicks the button; returns the screen it opens. */
    static Activity open(Activity from, int button) throws Exception {
        return follow(click(from, button));
    }

    /** The screen the activity started, or the activity itself when it started none. */
    static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? from : Start.launch(next);
    }

    /** Clicks the view with this id and lets the main looper run. */
    static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Types the text into the field with this id. */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Forgets what the activity started before, such as home's request to switch Bluetooth on. */
    static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    // ---- the host: display, clock and GPS ----

    /** The user leaves the app for another and comes back: the screen pauses, then resumes (its fragments with it). */
    static void pauseAndResume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        ShadowLooper.idleMainLooper();
    }

    /** The display draws the window each 16 ms while the clock runs, which Robolectric does not do by itself: drawers and wheels move as they are drawn. */
    static void frames(View root, long millis) {
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(screen);
        }
    }

    /** A fix from the phone's GPS, 1.1 s after the last one (the app takes at most one a second), with speed and bearing when given. */
    static void fix(double lat, double lon, float... speedAndBearing) {
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        if (speedAndBearing.length == 2) {
            location.setSpeed(speedAndBearing[0]);
            location.setBearing(speedAndBearing[1]);
        }
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** Waits (up to 30 s, for a busy machine) for the app's threads until the condition holds, letting the main looper run. */
    static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
