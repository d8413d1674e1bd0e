/*
 * Drives the app under Robolectric and checks geo logging, log history and detail, geo tagging and
 * loss prevention, using a fake remote, a Maps web service whose places the tests add, and phone
 * fixes. The checks look at the maps, the views, the position database and the remote's
 * characteristics. setUp starts a fresh process, installs the remote and signs up a full-kit user.
 * Each test then calls startHome before opening a drawer page. The helpers read state back: events
 * and count query the tables PinoutGeoLog opens, lastGps and text decode the remote's writes, and
 * title, row and address read the screen.
 */
package zesty.pinout;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zesty.pinout.ble.BluetoothLeService;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.database.PinoutGeoLog;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.home.LogDetailActivity;
import zesty.pinout.home.LogHistoryActivity;
import zesty.pinout.home.frag.GeoLogginFragment;
import zesty.pinout.host.GoogleMapsWebService;
import zesty.pinout.host.PinoutRemote;
import zesty.pinout.host.ShadowAppServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zesty.pinout.AppSteps.connectRemote;
import static zesty.pinout.AppSteps.fix;
import static zesty.pinout.AppSteps.map;
import static zesty.pinout.AppSteps.newProcess;
import static zesty.pinout.AppSteps.openDrawer;
import static zesty.pinout.AppSteps.openItem;
import static zesty.pinout.AppSteps.pauseAndResume;
import static zesty.pinout.AppSteps.signUp;
import static zesty.pinout.AppSteps.start;

/** Geo tagging, geo logging, log history and detail, loss prevention. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppServices.class)
public class MapsLogsTest {
    /**
     * Positions of these pages in the left drawer, as openItem takes them; ShutterModesTest opens
     * other indices of the same drawer.
     */
    private static final int GEO_TAGGING = 6, GEO_LOGGING = 7, LOSS_PREVENTION = 11;

    private Application app;
    private PinoutRemote remote;
    /**
     * Set by startHome, which every test calls first.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Places added later with addPlace answer the elevation and address lookups; a point never
        // added gets no answer, which the tests use for the no-address and no-altitude cases.
        GoogleMapsWebService.install();
        // Background tasks (the elevation and address lookups) run at once; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        newProcess();
        // The fake remote whose writes lastWritten and written read back once connectRemote has
        // paired it with the app.
        remote = PinoutRemote.install("00:11:22:33:44:55", "PINOUT-5A1");

        // The full kit and its features, so no page here meets the upgrade prompt that
        // ShutterModesTest shows for a basic kit.
        signUp("walker@example.com", Map.of("kit", CloudDBComposition.Kit_Full, "features", CloudDBComposition.MakeFullKitFeatures()));
    }

    // ---- geo logging ----

    @Test
    public void geoLoggingRecordsTheRouteInTheDatabaseAndDrawsItLive() throws Exception {
        startHome();
        // This fix is at hand before the record button is pressed, so the Start row gets it; the
        // two later fixes become the two Move rows.
        fix(25.0330, 121.5654);
        Fragment page = openItem(home, GEO_LOGGING);
        GoogleMap map = map(page.getChildFragmentManager());

        page.getView().findViewById(R.id.btn_record).performClick();
        assertEquals(app.getString(R.string.geo_logging_tittle_recording), title());
        // pauseAndResume must not leave a second location receiver behind, or each fix would be
        // drawn twice and the polyline count below would be 4, not 2.
        pauseAndResume(home);   // a look at another app: each fix is still drawn once
        fix(25.0340, 121.5654);
        fix(25.0350, 121.5664);
        // Two fixes after Start give two segments, one polyline for each new fix.
        assertEquals(2, map.getPolylines().size());
        page.getView().findViewById(R.id.btn_record).performClick();

        assertEquals(app.getString(R.string.tittle_geo_logging), title());
        // After stop, the map's markers are exactly Start and then End.
        assertEquals(List.of("Start", "End"), titles(map));
        assertEquals(List.of(PinoutGeoLog.RecordEvent_Start, PinoutGeoLog.RecordEvent_Move,
                PinoutGeoLog.RecordEvent_Move, PinoutGeoLog.RecordEvent_End), events());
        // One recording gives one index row, however many position rows it has.
        assertEquals(1, count(PinoutGeoLog.TbName_Index));
    }

    @Test
    public void withoutLocationPermissionTheMapsStayUnloadedAndTheirMenusAndRecordButtonStillWork() throws Exception {
        startHome();
        Fragment page = openItem(home, GEO_LOGGING);
        recordRoute(page, 25.0330, 121.5654);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);   // the user takes location back
        menu(openItem(home, GEO_TAGGING), 4);                                      // fixed location: no map to pin it on
        // The fixed mode stays off because this page has no map to put a pin on.
        assertFalse(AppStatusMgr.gIsPinoutGpsFixedMode);

        page = openItem(home, GEO_LOGGING);
        // Without permission the record button still starts a recording.
        page.getView().findViewById(R.id.btn_record).performClick();
        assertEquals(app.getString(R.string.geo_logging_tittle_recording), title());
        // Index 4 because the first route filled rows 0 to 3 with Start, Move, Move and End; the
        // new Start follows them.
        assertEquals(PinoutGeoLog.RecordEvent_Start, (int) events().get(4));

        menu(page, 4);   // history, then the first log's detail
        // The history and detail activities are built from the intents the app started, as a real
        // launch would build them.
        Activity history = Robolectric.buildActivity(LogHistoryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = (ListView) history.findViewById(R.id.lv_log_history);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity detail = Robolectric.buildActivity(LogDetailActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
        ((ViewGroup) detail.findViewById(R.id.sv_map_type)).getChildAt(1).performClick();
        assertFalse(detail.isFinishing());
    }

    // ---- log history ----

    @Test
    public void logHistoryListsTheRecordsAndSwipeDeleteRemovesOneWithItsPositionsOnly() throws Exception {
        startHome();
        // Only the first route's start has a known place; 26.0330 has none.
        GoogleMapsWebService.addPlace(25.0330, 121.5654, 10.0, "No. 7, Section 5, Xinyi Road, Xinyi District, Taipei City, Taiwan 110");
        Fragment page = openItem(home, GEO_LOGGING);
        recordRoute(page, 25.0330, 121.5654);
        recordRoute(page, 26.0330, 121.5654);   // a start that the service doesn't know: no address
        LogHistoryActivity history = openHistory();
        ListView list = (ListView) history.findViewById(R.id.lv_log_history);
        assertEquals(2, list.getCount());
        assertEquals("No. 7, Section 5, Xinyi Road, Xinyi District, Taipei City, Taiwan 110", address(list, 0));
        // A start with no address shows a single space.
        assertEquals(" ", address(list, 1));

        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // Dragging the row left slides it open to reveal its delete button; a scroll offset above
        // zero shows that it moved.
        swipeLeft(list, row);
        assertTrue(row.getScrollX() > 0);
        row.findViewById(R.id.tv_delete).performClick();

        assertEquals(1, list.getCount());
        // Deleting drops that record's index row and its own four positions, leaving the other
        // record whole.
        assertEquals(1, count(PinoutGeoLog.TbName_Index));
        assertEquals(4, count(PinoutGeoLog.TbName_Position));   // the other record's start, two moves and end
    }

    // ---- log detail ----

    @Test
    public void logDetailShowsTheRouteSwitchesMapTypeAndSharesAGpxFile() throws Exception {
        startHome();
        Fragment page = openItem(home, GEO_LOGGING);
        recordRoute(page, 25.0330, 121.5654);
        LogHistoryActivity history = openHistory();
        ListView list = (ListView) history.findViewById(R.id.lv_log_history);
        list.performItemClick(list.getChildAt(0), 0, 0);
        LogDetailActivity detail = (LogDetailActivity) Start.launch(shadowOf(history).getNextStartedActivity());
        GoogleMap map = map(detail.getSupportFragmentManager());

        assertEquals(List.of("Start", "End"), titles(map));
        // Four positions (start, two moves and end) give three segments.
        assertEquals(3, map.getPolylines().size());
        ViewGroup segments = (ViewGroup) detail.findViewById(R.id.sv_map_type);
        // Child 1 of the segmented control is satellite, as the next line checks.
        segments.getChildAt(1).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Download writes a GPX file and offers it with ACTION_SEND; EXTRA_STREAM carries a file
        // Uri whose path is read here.
        detail.findViewById(R.id.ib_download).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String gpx = new String(Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
        // Coordinates go out with six decimals, so 25.0330 becomes 25.033000.
        assertTrue(gpx, gpx.contains("<trkpt lat=\"25.033000\" lon=\"121.565400\">"));
        // The last Move, from recordRoute's lat + 0.002 and lon + 0.001.
        assertTrue(gpx, gpx.contains("<trkpt lat=\"25.035000\" lon=\"121.566400\">"));
        // split leaves one more piece than there are trkpt tags, hence the minus one; four points
        // in all.
        assertEquals(4, gpx.split("<trkpt ").length - 1);
        Matcher time = Pattern.compile("<time>(.*?)</time>").matcher(gpx);
        while (time.find()) {   // xsd:dateTime, in UTC
            // Each time must parse as an ISO instant and lie within ten minutes (600000 ms) of
            // now.
            assertTrue(time.group(1), Math.abs(Instant.parse(time.group(1)).toEpochMilli() - System.currentTimeMillis()) < 600000);
        }
    }

    // ---- geo tagging ----

    @Test
    public void geoTaggingSendsThePhonesFixesToTheRemote() throws Exception {
        startHome();
        connectRemote(home, remote);
        // Altitudes of 12.34 m and 5.0 m for the first two fixes; the third fix is left unknown.
        GoogleMapsWebService.addPlace(-22.9068, -43.1729, 12.34, "Rio de Janeiro, RJ, Brazil");
        GoogleMapsWebService.addPlace(-22.9058, -43.1729, 5.0, "Centro, Rio de Janeiro, RJ, Brazil");
        fix(-22.9068, -43.1729);
        Fragment page = openItem(home, GEO_TAGGING);
        page.getView().findViewById(R.id.switch_gps).performClick();
        // Turning the switch on sends the current fix; idling the looper delivers the altitude
        // lookup's result.
        ShadowLooper.idleMainLooper();

        // -22.9068 is 22° plus 0.9068 × 60 = 54.408 minutes, written 2254.4080,S; -43.1729 gives
        // 43° 10.374', so 4310.3740,W. The altitude 12.34 goes out to one decimal, and with no
        // motion data the speed-course and heading slots are bare commas.
        assertEquals(List.of("2254.4080,S", "4310.3740,W", "12.3,M,0.0,M", ",", ","), lastGps());
        assertEquals(0x0f, remote.lastWritten(BluetoothLeService.UUIDGpsCharacter_Switch)[0]);
        // This fix carries a speed of 5 and a course of 90.
        fix(-22.9058, -43.1729, 5, 90);
        // 0.9058 × 60 = 54.348 minutes; the altitude 5.0 is padded to 05.0, the course 90 shows as
        // 090.0 and the speed as 009.7.
        assertEquals(List.of("2254.3480,S", "4310.3740,W", "05.0,M,0.0,M", "009.7,090.0", ","), lastGps());
        fix(-22.9048, -43.1729);   // a place the service doesn't know: no altitude
        // 0.9048 × 60 = 54.288 minutes; with no altitude that slot holds only its three commas.
        assertEquals(List.of("2254.2880,S", "4310.3740,W", ",,,", ",", ","), lastGps());
    }

    @Test
    public void geoTaggingMapTypesAndAFixedPinThatTheRemoteGetsInsteadOfLiveFixes() throws Exception {
        startHome();
        connectRemote(home, remote);
        fix(25.0330, 121.5654);
        Fragment page = openItem(home, GEO_TAGGING);
        GoogleMap map = map(page.getChildFragmentManager());
        // A new map starts as hybrid; menu item 2 switches it to satellite.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        menu(page, 2);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        page.getView().findViewById(R.id.switch_gps).performClick();
        ShadowLooper.idleMainLooper();

        // Menu item 4 pins the current fix as a fixed location.
        menu(page, 4);
        assertTrue(AppStatusMgr.gIsPinoutGpsFixedMode);
        // Marker 1 is the pin; its snippet ends with the heading in degrees clockwise, 0.00 here.
        assertTrue(map.getMarkers().get(1).getSnippet().endsWith("0.00°CW"));
        // In fixed mode the remote gets a heading sentence that is split between the N5Data and
        // N6Data characteristics.
        assertEquals("$HCHDG,0.00,", text(remote.lastWritten(BluetoothLeService.UUIDGpsCharacter_N5Data)));
        assertEquals(",,7.4,E*1A\r\n", text(remote.lastWritten(BluetoothLeService.UUIDGpsCharacter_N6Data)));
        assertEquals(0x3f, remote.lastWritten(BluetoothLeService.UUIDGpsCharacter_Switch)[0]);
        // A live fix after pinning must add no latitude write and leave the pin at 25.0330, since
        // the remote now gets the pin instead.
        int sent = remote.written(BluetoothLeService.UUIDGpsCharacter_Lat).size();
        fix(25.0400, 121.5654);
        assertEquals(sent, remote.written(BluetoothLeService.UUIDGpsCharacter_Lat).size());
        assertEquals(25.0330, map.getMarkers().get(1).getPosition().latitude, 1e-9);
    }

    // ---- loss prevention ----

    @Test
    public void lossPreventionListsTheRemoteWithItsStateAndMarker() throws Exception {
        startHome();
        connectRemote(home, remote);
        fix(25.0330, 121.5654);
        Fragment page = openItem(home, LOSS_PREVENTION);
        ListView list = (ListView) page.getView().findViewById(R.id.lv_loss);
        GoogleMap map = map(page.getChildFragmentManager());

        // Row 0 shows the remote's name and its connection state.
        assertEquals(List.of("PINOUT-5A1", "Connected"), row(list));
        assertEquals("PINOUT-5A1", map.getMarkers().get(0).getTitle());
        assertTrue(map.getMarkers().get(0).getSnippet().startsWith("Found "));
        // Tapping the row opens the info window of that remote's marker.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(map.getMarkers().get(0).isInfoWindowShown());
    }

    @Test
    public void lossPreventionCentresItsMapOnAFirstFixThatComesAfterTheMap() throws Exception {
        startHome();
        Fragment page = openItem(home, LOSS_PREVENTION);
        // The fix comes only after the page and its map exist, so this first fix must move the
        // camera to it at zoom 18.
        fix(25.0330, 121.5654);

        GoogleMap map = map(page.getChildFragmentManager());
        assertEquals(25.0330, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(18, map.getCameraPosition().zoom, 0);
    }

    // ---- rules ----

    @Test
    public void aRemoteOutOfReachIsShownNotFoundWhereItWasLost() throws Exception {
        startHome();
        connectRemote(home, remote);
        fix(25.0330, 121.5654);
        Fragment page = openItem(home, LOSS_PREVENTION);
        remote.setInRange(false);
        // The remote goes out of range, and a second of looper time lets the app notice.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A later fix must not move the lost remote's marker, which stays at 25.0330.
        fix(25.0350, 121.5654);

        ListView list = (ListView) page.getView().findViewById(R.id.lv_loss);
        assertEquals(List.of("PINOUT-5A1", "Not Found"), row(list));
        Marker marker = map(page.getChildFragmentManager()).getMarkers().get(0);
        assertTrue(marker.getSnippet().startsWith("Not Found "));
        assertEquals(25.0330, marker.getPosition().latitude, 1e-9);
    }

    @Test
    public void aRecordingStillRunsAfterARestart() throws Exception {
        startHome();
        fix(25.0330, 121.5654);
        openItem(home, GEO_LOGGING).getView().findViewById(R.id.btn_record).performClick();
        // Leaving the geo logging page must unregister its location receiver; the check looks it
        // up by the broadcast action it listens to.
        openItem(home, LOSS_PREVENTION);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("zesty.pinout.ble.GPSLocation.MsgLocationChange"))
                .stream().noneMatch(r -> r instanceof GeoLogginFragment.LocationChangeReceiver));   // the page left lets go

        // In a new process the page still shows the recording title and a stop button, so the
        // recording state outlives the process.
        newProcess();
        startHome();
        Fragment page = openItem(home, GEO_LOGGING);
        assertEquals(app.getString(R.string.geo_logging_tittle_recording), title());
        assertEquals(app.getString(R.string.geo_logging_btn_stop_record),
                ((TextView) page.getView().findViewById(R.id.btn_record)).getText().toString());
    }

    @Test
    public void aRecordingEndedWithNoFixAtHandIsStillSaved() throws Exception {
        startHome();
        Fragment page = openItem(home, GEO_LOGGING);
        fix(25.0330, 121.5654);
        page.getView().findViewById(R.id.btn_record).performClick();
        fix(25.0340, 121.5654);

        // Ending with no location adds no End row, yet the index row stays: the list holds only
        // Start and Move.
        PinoutGeoLog.EndPositionRecord(null, app);
        assertEquals(List.of(PinoutGeoLog.RecordEvent_Start, PinoutGeoLog.RecordEvent_Move), events());
        assertEquals(1, count(PinoutGeoLog.TbName_Index));
    }

    // ---- the user's moves ----

    private void startHome() throws Exception {
        home = (HomeActivity) start();
        // The left drawer's opening refreshes the user's kit and features from the cloud.
        openDrawer(home, R.id.left_menu, 960);
    }

    /** Records a three-fix route north from (lat, lon) on the geo logging page. */
    private void recordRoute(Fragment page, double lat, double lon) {
        // The first fix comes before recording starts, so the Start row has it; each later fix
        // adds a Move and the second click adds End, for four rows per route.
        fix(lat, lon);
        page.getView().findViewById(R.id.btn_record).performClick();
        fix(lat + 0.001, lon);
        fix(lat + 0.002, lon + 0.001);
        page.getView().findViewById(R.id.btn_record).performClick();
    }

    private LogHistoryActivity openHistory() throws Exception {
        // The history menu item is 4 on whichever page is in the main frame.
        menu(home.getSupportFragmentManager().findFragmentById(R.id.main_content_frame_parent), 4);
        return (LogHistoryActivity) Start.launch(shadowOf(home).getNextStartedActivity());
    }

    private void menu(Fragment page, int item) {
        page.getView().findViewById(R.id.ib_menu).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // Position and id are both the item index, and no view is passed.
        items.performItemClick(null, item, item);
        // Runs the work the click posted, such as an activity start or a map type change.
        ShadowLooper.idleMainLooper();
    }

    /** The last strings written to ee01 to ee05 (latitude, longitude, altitude, speed and course, heading). */
    private List<String> lastGps() {
        List<String> texts = new ArrayList<>();
        for (UUID c : new UUID[]{BluetoothLeService.UUIDGpsCharacter_Lat, BluetoothLeService.UUIDGpsCharacter_Long,
                BluetoothLeService.UUIDGpsCharacter_SeaVert, BluetoothLeService.UUIDGpsCharacter_SpeedCourse,
                BluetoothLeService.UUIDGpsCharacter_Heading}) {
            // Each slot is the last write to that characteristic, with its NULs removed.
            texts.add(text(remote.lastWritten(c)));
        }
        return texts;
    }

    /** A string written to the remote, without its closing NUL. */
    private static String text(byte[] value) {
        return new String(value, StandardCharsets.US_ASCII).replace("\0", "");
    }

    private String title() {
        return ((TextView) home.findViewById(R.id.title_center)).getText().toString();
    }

    private static List<String> row(ListView list) {
        // Builds row 0 fresh from the adapter, so it works before the list has laid out any
        // children.
        View row = list.getAdapter().getView(0, null, list);
        return List.of(((TextView) row.findViewById(R.id.tv_camera_name)).getText().toString(),
                ((TextView) row.findViewById(R.id.tv_camera_state)).getText().toString());
    }

    private static String address(ListView list, int position) {
        // Reads the laid-out child, so the list must already have a child at this position.
        return ((TextView) list.getChildAt(position).findViewById(R.id.tv_address)).getText().toString();
    }

    private static void swipeLeft(ListView list, View row) {
        long t = SystemClock.uptimeMillis();
        // The drag starts 10 px in from the right edge, at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves of 40 px, 20 ms apart, then an up 200 px to the left at 120 ms: a quick
            // leftward drag.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 40 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 200, y, 0));
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    private List<Integer> events() {
        List<Integer> events = new ArrayList<>();
        // Ordered by the id column, which these tests read as recording order.
        try (Cursor c = new PinoutGeoLog(app).getReadableDatabase().query(PinoutGeoLog.TbName_Position,
                new String[]{"event"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                events.add(c.getInt(0));
            }
        }
        return events;
    }

    private int count(String table) {
        // With a null projection and no selection, every row of the table counts.
        try (Cursor c = new PinoutGeoLog(app).getReadableDatabase().query(table, null, null, null, null, null, null)) {
            return c.getCount();
        }
    }
}
