/*
 * Runs the shutter modes end to end under Robolectric against a fake remote, and checks mainly the
 * remote's log of writes, lines such as "fe10: 03 ...". setUp starts a fresh process, signs up a
 * full-kit user, installs the remote and gives the phone an accelerometer and GPS; start then
 * connects and checks the remote and opens a drawer page. Each action helper stores the log size
 * in seen before acting, so sent, awaitSent and sentSinceAction see only the writes that action
 * caused. packet and oneShot build the expected little-endian shutter packets, copying bytes 1 and
 * 2 (the task id) from what was sent, so only the other bytes are compared.
 */
package zesty.pinout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.home.frag.DistanceLapseShutterFragment;
import zesty.pinout.home.frag.MainFragment;
import zesty.pinout.host.PinoutRemote;
import zesty.pinout.host.ShadowAppServices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static zesty.pinout.AppSteps.await;
import static zesty.pinout.AppSteps.connectRemote;
import static zesty.pinout.AppSteps.fix;
import static zesty.pinout.AppSteps.frames;
import static zesty.pinout.AppSteps.map;
import static zesty.pinout.AppSteps.newProcess;
import static zesty.pinout.AppSteps.openDrawer;
import static zesty.pinout.AppSteps.openItem;

/**
 * The shutter modes, focus and stop, sound, shake and volume release, and the
 * settings page, from the start with a signed-in user and a connected, checked remote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppServices.class)
public class ShutterModesTest {
    private PinoutRemote remote;
    private HomeActivity home;
    /**
     * Numbers the sign-ups so each gets its own email; the upgrade test signs up a second user
     * within one test.
     */
    private int userCount = 0;
    /**
     * Set by touch, tap, doubleTap and shake, and by hand before actions that do not go through
     * them.
     */
    private int seen;           // the remote's log size at the last action

    @Before
    public void setUp() throws Exception {
        newProcess();
        // The full kit unlocks every mode; aModeTheKitLacks signs up a basic-kit user on top of
        // it.
        signUp(CloudDBComposition.Kit_Full, CloudDBComposition.MakeFullKitFeatures());
        remote = PinoutRemote.install("00:11:22:33:44:55", "PINOUT-5A1");
        // The phone has an accelerometer and its GPS is on.
        Context app = RuntimeEnvironment.getApplication();
        // shake sends its events to the default accelerometer, so one must exist.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The GPS provider reports enabled.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    // ---------------------------------------------------------------------------------------
    // One test a mode: settings through the pickers, start, the running page, stop
    // ---------------------------------------------------------------------------------------

    @Test
    public void simpleReleaseHoldsTheShutterWhilePressed() throws Exception {
        // Drawer index 0 is the simple release page.
        start(0);
        touch(R.id.shutter_button, MotionEvent.ACTION_DOWN);
        // Pressing sends the single byte 0x03 on fe11.
        assertArrayEquals(new byte[] {0x03}, awaitSent("fe11"));
        idle(100);
        assertFalse(visible(R.id.shutter_button));
        // While the shutter is held its button hides and the exposure time counts as two digits, a
        // dot and two digits.
        assertTrue(text(R.id.shutter_status_simple_release_exposure_time).matches("\\d\\d\\.\\d\\d"));
        touch(R.id.shutter_button, MotionEvent.ACTION_UP);
        // Lifting the finger sends 0x00 on fe11, which releases the shutter.
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
        assertTrue(visible(R.id.shutter_button));
    }

    @Test
    public void longExposureRunsUntilStoppedAndFocusPressesAndReleases() throws Exception {
        start(1);
        touch(R.id.focus_button, MotionEvent.ACTION_DOWN);
        // Focus down is 0x01 on fe11, and focus up is 0x00.
        assertArrayEquals(new byte[] {0x01}, awaitSent("fe11"));
        touch(R.id.focus_button, MotionEvent.ACTION_UP);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
        tap(R.id.shutter_button);
        assertArrayEquals(new byte[] {0x03}, awaitSent("fe10"));    // no fields: open until stopped
        idle(100);
        assertTrue(visible(R.id.stop_button));
        assertTrue(shownMillis(R.id.progressText) < 60000);         // counts up from the start
        tap(R.id.stop_button);                                       // one tap does not stop
        // Nothing at all is written after one tap; stopping needs a second tap.
        assertTrue(sentSinceAction().isEmpty());
        assertTrue(visible(R.id.stop_button));
        doubleTap(R.id.stop_button);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
        assertTrue(visible(R.id.shutter_button));
        // After stop the remote is still listed as checked.
        assertTrue(BlePinoutInfoMgr.GetAccessedInfo(remote.getAddress()).isChecked());
    }

    @Test
    public void timedReleaseSendsItsDurationAndCountsDown() throws Exception {
        start(2);
        set(R.id.timed_release_set_text, R.id.np_minute, 1, R.id.np_second, 2);   // 0:01:02.00, then the shutter page
        tap(R.id.shutter_button);
        byte[] sent = awaitSent("fe10");
        // One frame (times 1) of 62000 ms in exposureB; the delay, ramp, HDR and interval fields
        // are zero.
        assertArrayEquals(packet(sent, 0, 1, 0, 62000, 0, 0, 0, 0, 0), sent);
        idle(100);
        // Both the progress text and the exposure time count down from 62000 ms.
        assertCountdown(R.id.progressText, 62000);
        assertCountdown(R.id.running_status_exposure_time, 62000);
        doubleTap(R.id.stop_button);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
        // After stop the result line keeps the set time as mm:ss.cc.
        assertEquals("01:02.00", text(R.id.setting_result_exposure_time));
    }

    @Test
    public void timeLapseSendsItsSettingsCountsDownAndStops() throws Exception {
        start(3);
        set(R.id.tv_interval_set_text, R.id.np_minute, 1);      // 0:00:01.00 -> 0:01:01.00
        set(R.id.tv_frames_set_text, R.id.np_one, 2);            // 1 -> 3
        assertEquals("0:01:01.00", text(R.id.tv_interval_set_text));
        assertEquals("3", text(R.id.tv_frames_set_text));
        tab(1);
        tap(R.id.shutter_button);
        byte[] sent = awaitSent("fe10");
        // Three frames with a fixed 900 ms exposure; intervalB is the 61000 ms interval less that
        // exposure, 60100.
        assertArrayEquals(packet(sent, 0, 3, 0, 900, 0, 0, 0, 0, 61000 - 900), sent);
        idle(100);
        assertTrue(text(R.id.running_status_frames).matches("[23]"));   // frames left: the first is shot at once
        // 3 × 61000 − 60100 = 122900 ms: two full intervals plus the last frame's 900 ms, with no
        // gap after it.
        assertCountdown(R.id.progressText, 3 * 61000 - (61000 - 900));
        doubleTap(R.id.stop_button);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
        assertTrue(visible(R.id.shutter_button));
        // GetSelectedGroup is back to 0 after stop.
        assertEquals(0, BlePinoutInfoMgr.GetSelectedGroup());
    }

    @Test
    public void distanceLapseShootsAtStartAndAfterEachGap() throws Exception {
        start(4);
        set(R.id.distance_lapse_set_text, R.id.np_hundred, 1, R.id.np_one, 5);     // 10 -> 115 m
        // The gap is in metres: 10, then plus one hundred and five ones, gives 115.
        assertEquals(115, AppStatusMgr.gDistanceLapseGap);
        fix(48.8584, 2.2945);
        tab(1);
        tap(R.id.shutter_button);
        byte[] first = awaitSent("fe11");
        // On start the page shoots at once, with a 0x04 one-shot of 1000 ms on fe11.
        assertArrayEquals(oneShot(first, 1000), first);
        // Waits until the run is under way before moving seen past the first shot.
        await(() -> BlePinoutInfoMgr.GetSelectedGroup() != 0);
        // fix is not an action helper, so seen is moved by hand.
        seen = remote.log().size();
        fix(48.8584, 2.2955);                                          // about 73 m east: short of the gap
        assertTrue(sentSinceAction().isEmpty());
        fix(48.8584, 2.2965);                                          // 73 m on, 146 m from the last shot
        byte[] second = awaitSent("fe11");
        assertArrayEquals(oneShot(second, 1000), second);
        Fragment shutter = page().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DistanceLapseShutterFragment).findFirst().get();
        // The map draws one polyline, for the route between the two shots.
        assertEquals(1, map(shutter.getChildFragmentManager()).getPolylines().size());   // the route between the shots
        doubleTap(R.id.stop_button);
        assertEquals(0, BlePinoutInfoMgr.GetSelectedGroup());
        assertTrue(visible(R.id.shutter_button));
    }

    @Test
    public void starTrailSendsFramesExposureAndGap() throws Exception {
        start(5);
        set(R.id.tv_frame_set_text, R.id.np_one, 1);                  // 2 frames
        set(R.id.tv_duration_set_text, R.id.np_minute, 1);            // 0:01:00.00
        set(R.id.tv_gap_set_text, R.id.np_second, 1);                 // 0:00:01.00 -> 0:00:02.00
        tab(1);
        assertEquals("01:00.00", text(R.id.setting_result_duration));
        tap(R.id.shutter_button);
        byte[] sent = awaitSent("fe10");
        // Two frames of 60000 ms, with the 2000 ms gap in intervalB.
        assertArrayEquals(packet(sent, 0, 2, 0, 60000, 0, 0, 0, 0, 2000), sent);
        idle(100);
        assertEquals("2", text(R.id.running_status_frames));
        // 2 × (60000 + 2000) − 2000 = 122000 ms: two exposures and the one gap between them.
        assertCountdown(R.id.progressText, 2 * 62000 - 2000);
        doubleTap(R.id.stop_button);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
    }

    @Test
    public void bulbRampingSendsTheRampStep() throws Exception {
        start(8);
        set(R.id.tv_frame_set_text, R.id.np_one, 1);                  // 2 -> 3 frames
        set(R.id.tv_start_of_exposure_set_text, R.id.np_minute, 1);   // 1:00
        set(R.id.tv_end_of_exposure_set_text, R.id.np_minute, 2);     // 2:00
        set(R.id.tv_gap_set_text, R.id.np_second, 1);                 // 1 s -> 2 s
        tab(1);
        tap(R.id.shutter_button);
        byte[] sent = awaitSent("fe10");
        // the exposure grows by (120000 - 60000) / (3 - 1) each frame
        assertArrayEquals(packet(sent, 0, 3, 30000, 60000, 0, 0, 0, 0, 2000), sent);
        idle(100);
        // The frames expose for 60000, 90000 and 120000 ms; with the two 2000 ms gaps that sums to
        // 274000 ms.
        assertCountdown(R.id.progressText, 60000 + (60000 + 2000 + 30000) + (60000 + 2000 + 60000));
        doubleTap(R.id.stop_button);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
    }

    @Test
    public void leHdrSendsTheBracket() throws Exception {
        start(9);
        set(R.id.tv_ev_step_text, R.id.np_1, 2);                      // 1/3s -> 1s
        set(R.id.tv_hdr_frames_set_text, R.id.np_1, 1);               // 3 -> 5 frames
        assertEquals("0:00:02.00", text(R.id.tv_middle_exposure_set_text));   // raised to 2 x 1 s
        set(R.id.tv_middle_exposure_set_text, R.id.np_minute, 1);     // 0:01:02.00
        tab(1);
        tap(R.id.shutter_button);
        byte[] sent = awaitSent("fe10");
        // One set whose middle exposure is 62000 ms, with the 1000 ms EV step as hdrAdjust, a 1000
        // ms hdrInterval and 2 in hdrExposures for five frames; the three-frame test below expects
        // 1.
        assertArrayEquals(packet(sent, 0, 1, 0, 62000, 1000, 1000, 2, 0, 0), sent);
        idle(100);
        // The countdown starts at (62000 + 1000) × 5 − 1000 = 314000 ms, which is five 62000 ms
        // frames and four 1000 ms gaps.
        assertCountdown(R.id.progressText, (62000 + 1000) * 5 - 1000);
        doubleTap(R.id.stop_button);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
    }

    @Test
    public void leHdrTimeLapseSendsSetsAndTheGapBetweenThem() throws Exception {
        start(10);
        set(R.id.tv_ev_step_text, R.id.np_1, 1);                      // 1/2s: the middle is raised to 0.5 s
        set(R.id.tv_middle_exposure_set_text, R.id.np_second, 1);     // 1.5 s: the interval is raised to 7.5 s
        assertEquals("0:00:07.50", text(R.id.tv_interval_set_text));
        set(R.id.tv_interval_set_text, R.id.np_minute, 1);            // 1:07.50
        set(R.id.tv_frames_set_text, R.id.np_one, 1);                 // 2 sets
        tab(1);
        tap(R.id.shutter_button);
        byte[] sent = awaitSent("fe10");
        // One set is three 1500 ms frames and the two 1000 ms gaps between them: 6500 ms.
        int set = (1500 + 1000) * 3 - 1000;
        // intervalB is the 67500 ms interval less one set, 61000; hdrAdjust 500 is the 1/2 s step.
        assertArrayEquals(packet(sent, 0, 2, 0, 1500, 500, 1000, 1, 0, 67500 - set), sent);
        idle(100);
        // 2 × 67500 − 61000 = 74000 ms: one full interval and the last set.
        assertCountdown(R.id.progressText, 2 * 67500 - (67500 - set));
        doubleTap(R.id.stop_button);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
    }

    // ---------------------------------------------------------------------------------------
    // Sound, shake and volume release; the settings page
    // ---------------------------------------------------------------------------------------

    @Test
    public void aSoundOverTheThresholdFiresOneShot() throws Exception {
        // How many loud reads remain; once this drops to zero or below, the source returns quiet
        // samples.
        final int[] loudReads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // 100 gives 40 dB, under the page's threshold of 50; 3000 gives about 70 dB
                Arrays.fill(data, offset, offset + size, (short) (loudReads[0]-- > 0 ? 3000 : 100));
                return size;
            }
        });
        start(0);
        seen = remote.log().size();
        tab(1);                                                        // the sound page listens
        assertTrue(sentSinceAction().isEmpty());
        // Two loud buffers, then quiet again.
        loudReads[0] = 2;
        byte[] shot = awaitSent("fe11");
        assertArrayEquals(oneShot(shot, 1000), shot);
        Thread.sleep(1500);
        // After 1.5 s only one shot has been written: the two loud reads give one shot, not two.
        assertEquals(1, shots());
        tab(0);                                                        // leaving the page stops listening
    }

    @Test
    public void leavingTheSoundPageFreesTheMicrophoneOnlyOnceItsReadIsDone() throws Exception {
        // reading opens once a read has begun; left holds that read until the test has left the
        // page.
        final CountDownLatch reading = new CountDownLatch(1), left = new CountDownLatch(1);
        // Stays null until the read ends; then it is true if the record was no longer initialized
        // when the read resumed.
        final Boolean[] releasedUnderRead = {null};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reading.countDown();                                   // the microphone fills the buffer while the user leaves
                try {
                    left.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                // Checked after the user has left, while this read is still in progress.
                releasedUnderRead[0] = record.getState() != AudioRecord.STATE_INITIALIZED;
                Arrays.fill(data, offset, offset + size, (short) 100);
                return size;
            }
        });
        start(0);
        tab(1);
        // The test leaves the page only while a read is blocked in the source.
        assertTrue(reading.await(30, TimeUnit.SECONDS));
        tab(0);
        left.countDown();
        await(() -> releasedUnderRead[0] != null);
        // The record must stay initialized until its read returns.
        assertFalse(releasedUnderRead[0]);
    }

    @Test
    public void aShakeFiresOneShotOnlyWhileItsSwitchIsOn() throws Exception {
        remote.firmware = "1.1.0";                                     // before 1.2.0 a shot is a 0x03 packet on fe10
        start(12);
        tap(R.id.checkBox_shake);                                      // shake on, on the settings page
        open(0);
        shake();
        byte[] shot = awaitSent("fe10");
        // One 1000 ms frame as a 0x03 packet on fe10, the shot that older firmware takes.
        assertArrayEquals(packet(shot, 0, 1, 0, 1000, 0, 0, 0, 0, 0), shot);
        Thread.sleep(1100);                                            // a shot is dropped while the last one runs
        tab(2);
        tap(R.id.checkBox2);                                           // shake off
        tab(0);
        shake();
        // With shake off, nothing is written.
        assertTrue(sentSinceAction().isEmpty());
    }

    @Test
    public void theSettingsPageSetsTheSwitchesAndTheVolumeKeyShootsWhenOn() throws Exception {
        start(12);
        tap(R.id.checkBox_volume);
        tap(R.id.checkBox_notification_expose_start_end);
        ((ViewGroup) home.findViewById(R.id.sv_loss_prevetion_type)).getChildAt(1).performClick();
        assertTrue(AppStatusMgr.gIsEnableVolumeShutter);
        assertTrue(AppStatusMgr.gIsEnableSettingNotifyExposure);
        assertEquals(1, AppStatusMgr.gSettingsValueLossPrevention);
        // The rate, share and suggest rows each start an activity, checked by its data or action.
        tap(R.id.rl_about_rate_app);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=zesty.pinout"), shadowOf(home).getNextStartedActivity().getData());
        tap(R.id.rl_about_share_friends);
        assertEquals(Intent.ACTION_SEND, shadowOf(home).getNextStartedActivity().getAction());
        tap(R.id.rl_about_suggest_report);
        assertEquals("mailto", shadowOf(home).getNextStartedActivity().getData().getScheme());
        open(0);
        seen = remote.log().size();
        // Volume up on the release page shoots a 0x04 one-shot of 1000 ms on fe11.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        byte[] shot = awaitSent("fe11");
        assertArrayEquals(oneShot(shot, 1000), shot);
        // Waits past the 1000 ms shot, so that later presses are not dropped while it runs.
        Thread.sleep(1100);
        open(12);
        tap(R.id.checkBox_volume);
        assertFalse(AppStatusMgr.gIsEnableVolumeShutter);
        open(0);
        seen = remote.log().size();
        // With the switch off, volume down writes nothing.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(sentSinceAction().isEmpty());
    }

    // ---------------------------------------------------------------------------------------
    // The rules the modes rest on
    // ---------------------------------------------------------------------------------------

    @Test
    public void aModeTheKitLacksBringsTheUpgradePromptAndSendsNothing() throws Exception {
        // The basic kit takes the place of the full one; drawer index 3 is the page the time-lapse
        // tests use.
        signUp(CloudDBComposition.Kit_Basic, CloudDBComposition.MakeBasicKitFeatures());
        start(3);
        tab(1);
        tap(R.id.shutter_button);
        // The prompt's text must match UNAVAILABLE word for word.
        assertEquals(UNAVAILABLE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(sentSinceAction().isEmpty());
        assertFalse(visible(R.id.stop_button));
    }

    private static final String UNAVAILABLE = "The feature is unavailable for your kit, please upgrade and unlock it.";

    @Test
    public void aLaterStartIsSentAsTheStartDelayAndCountedDownTo() throws Exception {
        start(3);
        Calendar later = startInFiveMinutes();
        // The setting shows the date as yyyy-MM-dd HH:mm; the result tab uses slashes.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(later.getTime()), text(R.id.tv_start_set_text));
        tab(1);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(later.getTime()), text(R.id.setting_result_start_time));
        // Taken before the tap, so the delay that is sent can be at most later − before.
        long before = System.currentTimeMillis();
        tap(R.id.shutter_button);
        byte[] sent = awaitSent("fe10");
        // The delay is the int after the command byte and the two task id bytes, read
        // little-endian from offset 3.
        int delay = ByteBuffer.wrap(sent, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // later was cut to the minute, so the delay falls in the minute just below later − before.
        assertTrue(delay <= later.getTimeInMillis() - before && delay > later.getTimeInMillis() - before - 60000);
        // The defaults are one frame, a 900 ms exposure and a 1000 ms interval, so intervalB is
        // 100.
        assertArrayEquals(packet(sent, delay, 1, 0, 900, 0, 0, 0, 0, 1000 - 900), sent);
        idle(100);
        // Before the start time, running_status_start_time counts down the delay.
        assertCountdown(R.id.running_status_start_time, delay);
        doubleTap(R.id.stop_button);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
    }

    @Test
    public void bulbRampingWithALaterStartCountsAllItsFramesAsToCome() throws Exception {
        start(8);
        startInFiveMinutes();
        tab(1);
        tap(R.id.shutter_button);
        awaitSent("fe10");
        idle(100);
        // With the start still ahead, both default frames count as still to come.
        assertEquals("2", text(R.id.running_status_frames));
        doubleTap(R.id.stop_button);
        assertArrayEquals(new byte[] {0x00}, awaitSent("fe11"));
    }

    @Test
    public void theSetTimePagesRaiseASettingUnderItsMinimum() throws Exception {
        start(3);
        set(R.id.tv_interval_set_text, R.id.np_second, -1);          // 0:00:00.00
        set(R.id.tv_frames_set_text, R.id.np_one, -1);                // 0
        // Interval and frames are raised to their minimums, 1 s and 1.
        assertEquals("0:00:01.00", text(R.id.tv_interval_set_text));
        assertEquals("1", text(R.id.tv_frames_set_text));
        open(4);
        set(R.id.distance_lapse_set_text, R.id.np_ten, -1);           // 0 m
        // The distance gap is raised to 10 m.
        assertEquals("10", text(R.id.distance_lapse_set_text));
        open(5);
        set(R.id.tv_gap_set_text, R.id.np_second, -1);                // 0:00:00.00
        // The star trail gap is raised to 1 s.
        assertEquals("0:00:01.00", text(R.id.tv_gap_set_text));
        open(8);
        set(R.id.tv_frame_set_text, R.id.np_one, -1);                 // 1 frame
        // Bulb ramping needs at least 2 frames.
        assertEquals("2", text(R.id.tv_frame_set_text));
        open(9);
        set(R.id.tv_ev_step_text, R.id.np_1, 4);                      // 2s steps
        set(R.id.tv_middle_exposure_set_text, R.id.np_second, -1);    // 0:00:01.00 under 1 x 2 s
        // The middle exposure is raised to one EV step, 2 s.
        assertEquals("0:00:02.00", text(R.id.tv_middle_exposure_set_text));
    }

    @Test
    public void cancelInAPickerLeavesTheSettingAsItWas() throws Exception {
        start(3);
        pick(DialogInterface.BUTTON_NEGATIVE, R.id.tv_frames_set_text, R.id.np_one, 2);    // 1 -> 3, then Cancel
        assertEquals("1", text(R.id.tv_frames_set_text));
        // The global setting is untouched as well.
        assertEquals(1, AppStatusMgr.gTimeLapseFrames);
    }

    @Test
    public void theRunningPageEndsByItselfAtTheEndTimeWithoutAStopCommand() throws Exception {
        start(2);
        set(R.id.timed_release_set_text, R.id.np_second, 2);          // 0:00:02.00
        tap(R.id.shutter_button);
        awaitSent("fe10");
        // Advances 100 ms at a time until the shutter button comes back.
        await(() -> {
            idle(100);
            return visible(R.id.shutter_button);
        });
        assertFalse(visible(R.id.stop_button));
        // No stop write on fe11: the page ended by itself.
        assertNull(sent("fe11"));
        assertEquals(0, BlePinoutInfoMgr.GetSelectedGroup());
        assertTrue(BlePinoutInfoMgr.GetAccessedInfo(remote.getAddress()).isChecked());
    }

    // ---------------------------------------------------------------------------------------
    // The start, as a user runs it
    // ---------------------------------------------------------------------------------------

    /** A user whose cloud record holds this kit, as after an upgrade. */
    private void signUp(int kit, Map<String, Integer> features) {
        AppSteps.signUp("user" + (++userCount) + "@example.com", Map.of("kit", kit, "features", features));
    }

    /** Starts the app, connects and checks the remote, and opens the mode at this drawer index. */
    private void start(int mode) throws Exception {
        home = (HomeActivity) AppSteps.start();
        BlePinoutInfo info = connectRemote(home, remote);
        // If the check fails, the assertion message shows the remote's log.
        assertTrue("the remote got " + remote.log(), info != null && info.isChecked());
        open(mode);     // opening the left drawer also refreshes the user from the cloud
    }

    /** Opens the mode at this drawer index from the left drawer. */
    private void open(int mode) {
        openDrawer(home, R.id.left_menu, 500);
        openItem(home, mode);
        // Runs 500 ms of frames on the window so the new page is drawn before the test reads it.
        frames(home.getWindow().getDecorView(), 500);
    }

    /** Sets the page's start, through its date and time pickers, to five minutes from now (to the minute); returns it. */
    private Calendar startInFiveMinutes() {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 5);   // the running page's animation moves the test clock frame by frame to its end: keep it near
        // Opens the start picker dialog; idle runs the work posted to show it.
        home.findViewById(R.id.tv_start_set_text).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's date and time pickers are found by type anywhere in its view tree.
        child(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(
                later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        child(dialog.getWindow().getDecorView(), TimePicker.class).setHour(later.get(Calendar.HOUR_OF_DAY));
        child(dialog.getWindow().getDecorView(), TimePicker.class).setMinute(later.get(Calendar.MINUTE));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The pickers hold only whole minutes, so the returned time is cut to the minute to match
        // what the page set.
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);
        return later;
    }

    private static <T extends View> T child(View view, Class<T> type) {
        // Depth-first: the view itself, then each child in order; returns null if nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = child(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private MainFragment page() {
        return (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_content_frame_parent);
    }

    private void tab(int index) {
        // Selects a tab of the current MainFragment and lets it draw for 500 ms.
        page().tabLayout.getTabAt(index).select();
        frames(home.getWindow().getDecorView(), 500);
    }

    /** Opens the picker of this setting, turns each wheel by its steps (+: one up each) and presses OK. */
    private void set(int settingId, int... wheelsAndSteps) {
        pick(DialogInterface.BUTTON_POSITIVE, settingId, wheelsAndSteps);
    }

    /** As set, but presses this button of the picker. */
    private void pick(int button, int settingId, int... wheelsAndSteps) {
        home.findViewById(settingId).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The arguments come in pairs: a wheel id, then a signed step count.
        for (int w = 0; w < wheelsAndSteps.length; w += 2) {
            NumberPicker wheel = (NumberPicker) dialog.findViewById(wheelsAndSteps[w]);
            int steps = wheelsAndSteps[w + 1];
            // Positive steps press DPAD_DOWN and negative ones DPAD_UP, each as a down and an up
            // event.
            int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
            for (int i = 0; i < Math.abs(steps); i++) {
                wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
                // Gives the wheel 400 ms of frames before the next step.
                frames(dialog.getWindow().getDecorView(), 400);
            }
        }
        ((AlertDialog) dialog).getButton(button).performClick();
        // Runs the work the button posted.
        idle(0);
    }

    private void touch(int id, int action) {
        seen = remote.log().size();
        View view = home.findViewById(id);
        // Down time and event time are both now, and the touch lands at the view's centre.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                view.getWidth() / 2f, view.getHeight() / 2f, 0));
        idle(0);
    }

    /** The phone is shaken: the accelerometer reads well over gravity on one axis. */
    private void shake() {
        seen = remote.log().size();
        SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {22f, 3f, 9.8f}).build());
        idle(0);
    }

    private void tap(int id) {
        seen = remote.log().size();
        home.findViewById(id).performClick();
        idle(0);
    }

    private void doubleTap(int id) {
        seen = remote.log().size();
        home.findViewById(id).performClick();
        // Two clicks in a row, as the stop button needs.
        home.findViewById(id).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The time a text shows as [h:][mm:]ss.cc, in milliseconds. */
    private long shownMillis(int id) {
        String[] parts = text(id).split(":");
        // For "0:01:02.00" the parts are 0, 01 and 02.00: 2000 ms, plus 1 × 60000, plus 0 ×
        // 3600000, gives 62000; the unit grows by a factor of 60 for each part to the left.
        long ms = Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
        for (int i = parts.length - 2, unit = 60000; i >= 0; i--, unit *= 60) {
            ms += Long.parseLong(parts[i]) * unit;
        }
        return ms;
    }

    /** The text shows the time left, which has begun to run down from total. */
    private void assertCountdown(int id, long total) {
        long left = shownMillis(id);
        // The time left must be at most total and within a minute of it, so the count has started
        // but not run far.
        assertTrue(text(id), left <= total && left > total - 60000);
    }

    private boolean visible(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // ---------------------------------------------------------------------------------------
    // Time and the remote
    // ---------------------------------------------------------------------------------------

    private static void idle(long ms) {
        // Runs the main looper, with ms of clock time moved forward.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for the app's sending threads until the remote gets a write on this characteristic (e.g. "fe10") since the last action. */
    private byte[] awaitSent(String characteristic) throws Exception {
        // await keeps checking until the write arrives; sent is then read again to return it.
        await(() -> sent(characteristic) != null);
        return sent(characteristic);
    }

    private byte[] sent(String characteristic) {
        List<String> log = remote.log();
        // Looks only at lines after seen, and the first match wins.
        for (String line : log.subList(seen, log.size())) {
            if (line.startsWith(characteristic + ":")) {
                // After the "fe11:" prefix come space-separated hex bytes, so "fe11: 04 ..." gives
                // a first byte of 0x04.
                String[] hex = line.substring(characteristic.length() + 1).trim().split(" ");
                byte[] value = new byte[hex.length];
                for (int i = 0; i < hex.length; i++) value[i] = (byte) Integer.parseInt(hex[i], 16);
                return value;
            }
        }
        return null;
    }

    /** What the remote got since the last action, once the app's threads had time to send. */
    private List<String> sentSinceAction() throws Exception {
        // Half a second for the sending threads, then the looper, before the log is read.
        Thread.sleep(500);
        idle(0);
        List<String> log = remote.log();
        return log.subList(seen, log.size());
    }

    /** The one-shot shutters (0x04 on fe11) the remote got since the last action. */
    private int shots() throws Exception {
        int n = 0;
        for (String line : sentSinceAction()) {
            // Each line that starts "fe11: 04" counts as one shot.
            if (line.startsWith("fe11: 04")) n++;
        }
        return n;
    }

    /** The 0x04 one-shot packet (firmware 1.2.0 and later), with the task id sent. */
    private static byte[] oneShot(byte[] sent, int exposure) {
        // 11 bytes: 0x04, the two task id bytes, an int 0, then the exposure in ms.
        return ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x04).put(sent[1]).put(sent[2]).putInt(0).putInt(exposure).array();
    }

    /** The 0x03 shutter packet as the protocol lays it out (little-endian), with the task id sent. */
    private static byte[] packet(byte[] sent, int delay, int times, int exposureA, int exposureB,
                                 int hdrAdjust, int hdrInterval, int hdrExposures, int intervalA, int intervalB) {
        // 32 bytes: the command and task id (3), four ints for delay, times, exposureA and
        // exposureB (16), two shorts and a byte for the HDR fields (5), and two ints for the
        // intervals (8).
        return ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x03).put(sent[1]).put(sent[2])
                .putInt(delay).putInt(times).putInt(exposureA).putInt(exposureB)
                .putShort((short) hdrAdjust).putShort((short) hdrInterval).put((byte) hdrExposures)
                .putInt(intervalA).putInt(intervalB).array();
    }
}
