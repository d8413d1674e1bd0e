/*
 * Drives the home screen with one simulated remote, after resetting the process statics and
 * signing up a fresh user. Each test changes settings on the static managers before starting,
 * launches the app through AppSteps, and advances Robolectric's main-looper clock in whole seconds
 * so that periodic scans and RSSI readings run. Results are read from three places: the drawers'
 * list rows, what the app wrote to the simulated remote's characteristics, and the notifications
 * posted. A restart stops the bound services and resets the statics, so only what the app saved to
 * files survives it.
 */
package zesty.pinout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.database.PinoutDevInfoMgr;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.host.PinoutRemote;
import zesty.pinout.host.ShadowAppServices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static zesty.pinout.AppSteps.await;
import static zesty.pinout.AppSteps.awaitSetUp;
import static zesty.pinout.AppSteps.newProcess;
import static zesty.pinout.AppSteps.openDrawer;
import static zesty.pinout.AppSteps.openItem;
import static zesty.pinout.AppSteps.row;
import static zesty.pinout.AppSteps.signUp;
import static zesty.pinout.AppSteps.tapScanned;
import static zesty.pinout.ble.BluetoothLeService.*;

/** Home with a Pinout remote (the drawers, the remote's details, the loss alarm and the status bar), started as a signed-in user with a basic kit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppServices.class)
public class HomeRemotesTest {
    /**
     * The advertised name of the installed remote; list rows and notification texts are compared
     * against it, as in "Can not find " + NAME.
     */
    private static final String NAME = "PINOUT-5A1";
    /**
     * Installed anew before each test; tests read back what the app wrote to it and change its
     * range and RSSI.
     */
    private PinoutRemote remote;

    /**
     * The order matters: the statics left by an earlier test in the class are cleared before
     * sign-up makes Ann the current user, and the remote exists before any test starts the app.
     */
    @Before
    public void setUp() throws Exception {
        // A new process: no service, no remotes in memory, the basic kit of the new user.
        newProcess();
        // No kit or features fields are set, unlike the full-kit sign-up in the exposure-start
        // test; the display name is what the left drawer's header shows.
        signUp("ann@example.com", Map.of("displayName", "Ann"));
        // Tests look up the app's info for this remote by remote.getAddress().
        remote = PinoutRemote.install("00:11:22:33:44:55", NAME);
    }

    /**
     * Runs every task due on the main looper within that span of simulated time. A span of 3 s is
     * used where the next periodic RSSI reading must have been taken.
     */
    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * The cast assumes that a signed-in user's launch ends on HomeActivity; any other last screen
     * throws ClassCastException.
     */
    private static HomeActivity start() throws Exception {
        return (HomeActivity) AppSteps.start();
    }

    /** The process ends (its service is unbound, which closes the links and empties the known list, and destroyed) and the app starts again. */
    private static HomeActivity restart() throws Exception {
        // The services are stopped while the statics still refer to them, and only then reset.
        ShadowAppServices.stopAll();
        newProcess();
        return start();
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /**
     * Trimmed so that padding in the layout's text does not break the equality checks.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    /**
     * Needs at least one known remote: it clicks the arrow of row 0, takes the intent home
     * started, and launches it.
     */
    private static Activity openDetails(HomeActivity home) throws Exception {
        row(list(home, R.id.right_device_accessed_listview), 0).findViewById(R.id.arrow_layout).performClick();
        return Start.launch(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Robolectric does not deliver results by itself. This hands the details' result code back to
     * home with the details' own intent as the request, so home's result handling runs; the data
     * is null.
     */
    private static void finishDetails(HomeActivity home, Activity details) {
        assertTrue(details.isFinishing());
        shadowOf(home).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
    }

    /**
     * The content texts of the notifications the manager holds now, so a test can check both that
     * an alarm was raised and that it was cleared.
     */
    private static List<String> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(shadowOf(n).getContentText().toString());
        }
        return texts;
    }

    /**
     * Two snapshots are compared to show that the active ids did not change between readings.
     */
    private static List<Integer> notificationIds() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            ids.add(n.getId());
        }
        return ids;
    }

    // ---------------------------------------------------------------- the features

    @Test
    public void theRightDrawerListsTheRemoteATapConnectsAuthenticatesAndChecksIt() throws Exception {
        HomeActivity home = start();
        // The drawer is opened over 500 ms of drawn frames, then 2 s pass so the scan can hear the
        // remote.
        openDrawer(home, R.id.right_menu, 500);
        idle(2);
        ListView scanned = list(home, R.id.right_device_scan_listview);
        assertEquals(NAME, text(row(scanned, 0), R.id.device_name));

        scanned.performItemClick(row(scanned, 0), 0, 0);
        long tapped = System.currentTimeMillis();
        idle(1);
        assertTrue(System.currentTimeMillis() - tapped < 1500);   // the screen is not held while the LED blinks three times, half a second apart
        // A told count of 0 waits until the GPS state has been written once, the last step of the
        // set-up.
        awaitSetUp(remote, 0);
        BlePinoutInfo info = BlePinoutInfoMgr.GetAccessedInfo(remote.getAddress());
        assertTrue(info.isAuthenticated());
        // Once the remote is known, it no longer appears in the scanned list.
        assertEquals(0, scanned.getAdapter().getCount());
        ListView known = list(home, R.id.right_device_accessed_listview);
        assertEquals(NAME, text(row(known, 0), R.id.device_name));
        assertEquals("Connected", text(row(known, 0), R.id.device_status));
        // The serial read during set-up is stored under the remote's address.
        assertEquals(remote.serial, PinoutDevInfoMgr.getItem(remote.getAddress()).mSerial);
        assertEquals(3, remote.written(UUIDSystemSettingCharacter_SystemControl).size());   // the LED blinks

        known.performItemClick(row(known, 0), 0, 0);   // checked for shooting
        idle(1);
        assertTrue(info.isChecked());
    }

    @Test
    public void findCamerasScansAgainAndBuyOpensTheStore() throws Exception {
        HomeActivity home = start();
        openDrawer(home, R.id.right_menu, 500);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // One scan callback is registered while the drawer is open. The click removes it at once,
        // and 3 s later a new scan is running.
        assertEquals(1, adapter.getLeScanCallbacks().size());
        home.findViewById(R.id.button_find_cameras).performClick();
        assertEquals(0, adapter.getLeScanCallbacks().size());
        idle(3);
        assertEquals(1, adapter.getLeScanCallbacks().size());

        home.findViewById(R.id.btn_buy_pinout).performClick();
        // Only the intent's action is checked, not its link.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void theLeftDrawerShowsTheUserAndTheModes() throws Exception {
        HomeActivity home = start();
        openDrawer(home, R.id.left_menu, 500);
        ListView left = list(home, R.id.left_listview);
        // Row 0 is the header; mode items sit at their index plus one, so row 1 + 3 is item 3.
        View header = row(left, 0);
        assertEquals("Ann", text(header, R.id.user_name));
        assertEquals(View.GONE, header.findViewById(R.id.shield_image_pro).getVisibility());
        assertEquals(View.VISIBLE, row(left, 1 + 3).findViewById(R.id.lock_img).getVisibility());   // time lapse: not in a basic kit
        assertEquals(View.INVISIBLE, row(left, 1 + 1).findViewById(R.id.lock_img).getVisibility());

        // openItem adds the header offset itself, so item 1 is row 2, the long exposure page,
        // whose title is checked.
        openItem(home, 1);
        idle(1);
        assertEquals(home.getString(R.string.tittle_long_exposure), ((TextView) home.findViewById(R.id.title_center)).getText().toString());
    }

    @Test
    public void theDetailsShowTheRemoteAndARenameAndCameraTypeSurviveARestart() throws Exception {
        HomeActivity home = start();
        tapScanned(home, remote);
        Activity details = openDetails(home);
        idle(3);   // the next RSSI reading
        assertEquals(remote.model, text(details.getWindow().getDecorView(), R.id.pinout_info_type));
        assertEquals(remote.serial, text(details.getWindow().getDecorView(), R.id.pinout_info_serial));
        assertEquals(remote.firmware, text(details.getWindow().getDecorView(), R.id.pinout_info_firmware));
        assertEquals(remote.manufacturer, text(details.getWindow().getDecorView(), R.id.pinout_info_manufacturer));
        // The remote reports -60 until a test sets another RSSI; per the distance table below,
        // anything from -80 up counts as immediate.
        assertEquals("-60", text(details.getWindow().getDecorView(), R.id.pinout_info_rssi));
        assertEquals(details.getString(R.string.msg_distance_immediate), text(details.getWindow().getDecorView(), R.id.pinout_info_distance));

        ((EditText) details.findViewById(R.id.edit_name_text)).setText("Kitchen");
        Spinner cameras = (Spinner) details.findViewById(R.id.edit_camera_type_spinner);
        // The selected string is read after the spinner settles, so the comparison after the
        // restart does not rest on the index alone.
        cameras.setSelection(2);
        idle(1);
        String camera = (String) cameras.getSelectedItem();
        details.findViewById(R.id.edit_pinout_info_done).performClick();
        // Delivering the result is what lets home refresh its known list with the new name.
        finishDetails(home, details);
        assertEquals("Kitchen", text(row(list(home, R.id.right_device_accessed_listview), 0), R.id.device_name));

        home = restart();
        // The known list after the restart comes from what the app saved, since the restart
        // cleared every static list.
        idle(2);
        assertEquals("Kitchen", text(row(list(home, R.id.right_device_accessed_listview), 0), R.id.device_name));
        details = openDetails(home);
        assertEquals(camera, ((Spinner) details.findViewById(R.id.edit_camera_type_spinner)).getSelectedItem());
    }

    @Test
    public void forgetRemovesTheRemote() throws Exception {
        HomeActivity home = start();
        tapScanned(home, remote);
        Activity details = openDetails(home);
        // Delete asks for confirmation; the positive button confirms it.
        details.findViewById(R.id.pinout_info_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        finishDetails(home, details);

        assertEquals(0, list(home, R.id.right_device_accessed_listview).getAdapter().getCount());
        assertNull(PinoutDevInfoMgr.getItem(remote.getAddress()));
        // The simulated remote has no connection left after forgetting.
        assertEquals(0, remote.connectedCount());
    }

    @Test
    public void theDetailsBroughtBackInANewProcessForgetTheStoredRemote() throws Exception {
        HomeActivity home = start();
        tapScanned(home, remote);
        // The intent is captured but not launched, so the details first run in the new process.
        row(list(home, R.id.right_device_accessed_listview), 0).findViewById(R.id.arrow_layout).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        ShadowAppServices.stopAll();
        newProcess();   // the process ended in the background; Android brings the details back from their intent
        Activity again = Start.launch(details);
        // The in-memory device information is gone, so the serial field is empty, yet deleting
        // still finds the stored remote by the intent's address.
        assertEquals("", text(again.getWindow().getDecorView(), R.id.pinout_info_serial));

        again.findViewById(R.id.pinout_info_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        // With no home in this process, the test checks only that the details finish; no result is
        // delivered.
        assertTrue(again.isFinishing());
        assertNull(PinoutDevInfoMgr.getItem(remote.getAddress()));
    }

    @Test
    public void withABasicKitASecondRemoteBringsTheUpgradePrompt() throws Exception {
        // Installed before the start, so the scan hears both remotes.
        PinoutRemote second = PinoutRemote.install("00:11:22:33:44:66", "PINOUT-5A2");
        HomeActivity home = start();
        tapScanned(home, remote);
        ListView scanned = list(home, R.id.right_device_scan_listview);
        // After the first remote is known, only the second remains to be tapped.
        assertEquals(1, scanned.getAdapter().getCount());
        scanned.performItemClick(row(scanned, 0), 0, 0);
        idle(1);

        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("The feature is unavailable for your kit, please upgrade and unlock it.",
                shadowOf(prompt).getMessage().toString());
        // Refused before connecting: the second remote is neither known nor connected.
        assertNull(BlePinoutInfoMgr.GetAccessedInfo(second.getAddress()));
        assertEquals(0, second.connectedCount());
    }

    @Test
    public void theEndOfAnExposureIsNotifiedInTheBackgroundAndTheRemoteIsCheckedAgain() throws Exception {
        // Set before the start because newProcess reset it.
        AppStatusMgr.gIsEnableSettingNotifyExposure = true;
        HomeActivity home = start();
        BlePinoutInfo info = tapScanned(home, remote);
        // The remote must be checked for shooting for the service's shutter call to use it.
        info.setChecked(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);   // the app goes to the background

        // Called on the service directly: a timed release of 300 ms, whose running info the
        // remote's info holds once it has been sent.
        BlePinoutRunningInfo running = BlePinoutInfoMgr.gBleService.shutterStart_TimedRelease(System.currentTimeMillis(), 300);
        await(() -> info.getRunningInfo() == running);   // sent, and running
        Thread.sleep(500);   // past its end
        idle(3);

        // After the exposure ends, the remote is checked again and the stop is notified while home
        // is paused.
        assertTrue(info.isChecked());
        assertTrue(notifications().contains("TimedRelease " + home.getString(R.string.notification_msg_exposure_stop)));
    }

    // ---------------------------------------------------------------- the rules

    @Test
    public void aWrongPasskeyAnswerIsRefusedAndTheRemoteIsNotConnected() throws Exception {
        // The remote's next passkey answer is wrong, so awaitSetUp returns at once for an info
        // that never authenticates.
        remote.garbleNextAnswer();
        HomeActivity home = start();
        BlePinoutInfo info = tapScanned(home, remote);

        assertEquals(BlePinoutInfo.Status.Authenticating, info.getStatus());
        assertEquals("Connecting", text(row(list(home, R.id.right_device_accessed_listview), 0), R.id.device_status));
        // Nothing is written to system control and no serial is read, because the set-up runs only
        // after authentication.
        assertTrue(remote.written(UUIDSystemSettingCharacter_SystemControl).isEmpty());   // no LED blink, no device information
        assertNull(info.mDevInfo.mSerial);
    }

    @Test
    public void aRunningRemoteThatIsLostIsNotifiedAndComesBackRunningWithOneAlarmWhileFar() throws Exception {
        // Sensitivity 0 is the one where a reading of -100 raises the alarm; see the thresholds
        // test.
        AppStatusMgr.gSettingsValueLossPrevention = 0;
        HomeActivity home = start();
        BlePinoutInfo info = tapScanned(home, remote);
        info.setChecked(true);
        // A ten-minute release stays running across the loss and return.
        BlePinoutRunningInfo running = BlePinoutInfoMgr.gBleService.shutterStart_TimedRelease(System.currentTimeMillis(), 600000);
        await(() -> info.getRunningInfo() == running);
        // The remote keeps the task id it was sent, which is how it can report running after
        // reconnecting.
        assertEquals(running.taskID_0_1, remote.getLastTaskId());

        remote.setInRange(false);
        idle(1);
        assertEquals(BlePinoutInfo.Status.Disconnected, info.getStatus());
        // Losing the link keeps the same running info and posts only the not-found notice.
        assertSame(running, info.getRunningInfo());
        assertEquals(List.of("Can not find " + NAME), notifications());

        remote.setRssi(-100);
        remote.setInRange(true);
        idle(2);
        // A told count of 1 because the first set-up already wrote the GPS state once.
        awaitSetUp(remote, 1);
        assertEquals(BlePinoutInfo.Status.Running, info.getStatus());   // the remote still runs that task
        idle(3);
        // The reconnected remote at -100 (52.7 m) replaces the not-found notice with the distance
        // alarm.
        assertEquals(List.of("The distance to " + NAME + " is more than 50 meters."), notifications());
        List<Integer> alarm = notificationIds();
        // Three more readings at the same distance leave the same ids; a return to -60 then clears
        // the alarm.
        idle(9);
        assertEquals(alarm, notificationIds());   // the same alarm, not raised again
        remote.setRssi(-60);
        idle(3);
        assertEquals(List.of(), notifications());
    }

    @Test
    public void anExposureStartIsNotifiedOncePerRunWhenItsDelayHasPassed() throws Exception {
        AppStatusMgr.gIsEnableSettingNotifyExposure = true;
        // The second sign-up makes Bob the current user, with a full kit whose features include
        // time lapse.
        signUp("bob@example.com", Map.of("kit", CloudDBComposition.Kit_Full, "features", CloudDBComposition.MakeFullKitFeatures()));   // a kit with time lapse
        HomeActivity home = start();
        // Opening the drawer for 960 ms of drawn frames gives the refresh of the kit time to run
        // before a time lapse is started.
        openDrawer(home, R.id.left_menu, 960);   // its opening refreshes the kit from the cloud
        BlePinoutInfo info = tapScanned(home, remote);
        info.setChecked(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        String start = "TimeLapse " + home.getString(R.string.notification_msg_exposure_start);

        for (int run = 1; run <= 2; run++) {   // a time lapse of three frames after a 3 s delay, twice on the same remote
            long now = System.currentTimeMillis();
            // A 3000 ms delay, 900 ms between frames, and three frames.
            BlePinoutRunningInfo running = BlePinoutInfoMgr.gBleService.shutterStart_TimedLapse(now, 3000, 900, 3);
            await(info::isRunning);
            idle(3);
            // Before the delay has passed, the count still equals the runs already finished, so a
            // start is never notified early.
            assertEquals(run - 1, Collections.frequency(notifications(), start));

            // Sleeps in real time until 100 ms past the delay, since the app compares against the
            // wall clock.
            Thread.sleep(Math.max(0, now + 3100 - System.currentTimeMillis()));   // its delay has passed
            idle(6);
            assertEquals(run, Collections.frequency(notifications(), start));
            // Waits until 100 ms past the run's end before checking that the remote is checked
            // again for the next run.
            Thread.sleep(Math.max(0, running.mEventEndTime + 100 - System.currentTimeMillis()));   // over
            idle(3);
            assertTrue(info.isChecked());
        }
    }

    @Test
    public void theDistanceClassFollowsTheRssi() throws Exception {
        HomeActivity home = start();
        tapScanned(home, remote);
        Activity details = openDetails(home);
        // Pairs of readings on either side of each class boundary, read one after the other. -80
        // is immediate, -81 to -88 near, -89 to -92 far, -93 to -99 faraway, and -100 unknown.
        int[] rssi = {-80, -81, -88, -89, -92, -93, -99, -100};
        int[] distance = {R.string.msg_distance_immediate, R.string.msg_distance_near, R.string.msg_distance_near,
                R.string.msg_distance_far, R.string.msg_distance_far, R.string.msg_distance_faraway,
                R.string.msg_distance_faraway, R.string.msg_distance_unknown};
        for (int i = 0; i < rssi.length; i++) {
            remote.setRssi(rssi[i]);
            // Each step waits 3 s for the next RSSI reading to reach the details screen.
            idle(3);
            assertEquals(String.valueOf(rssi[i]), text(details.getWindow().getDecorView(), R.id.pinout_info_rssi));
            assertEquals(details.getString(distance[i]), text(details.getWindow().getDecorView(), R.id.pinout_info_distance));
        }
    }

    @Test
    public void theLossAlarmThresholds() throws Exception {
        HomeActivity home = start();
        tapScanned(home, remote);
        String alarm = "The distance to " + NAME + " is more than 50 meters.";

        // The sensitivity here is 2, the value newProcess sets.
        remote.setRssi(-100);               // sensitivity 2: no alarm at all
        idle(3);
        assertEquals(List.of(), notifications());
        AppStatusMgr.gSettingsValueLossPrevention = 1;
        idle(3);
        assertEquals(List.of(), notifications());

        AppStatusMgr.gSettingsValueLossPrevention = 0;
        remote.setRssi(-99);                // 48.8 m: not yet
        idle(3);
        assertEquals(List.of(), notifications());
        remote.setRssi(-100);               // 52.7 m: raised, once
        idle(3);
        assertEquals(List.of(alarm), notifications());
        // Kept to show that further readings past 50 m do not post under a new id.
        List<Integer> raised = notificationIds();
        idle(6);
        assertEquals(raised, notificationIds());
        // Once raised, the alarm stays while the distance falls back inside 50 m. At 30.2 m it is
        // kept; at 27.8 m it is cleared.
        remote.setRssi(-93);                // 30.2 m: kept
        idle(3);
        assertEquals(List.of(alarm), notifications());
        remote.setRssi(-92);                // 27.8 m: cleared
        idle(3);
        assertEquals(List.of(), notifications());
    }
}
