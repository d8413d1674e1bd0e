/*
 * Tests, under Robolectric, how a basic-kit user meets the locked modes and each way to upgrade:
 * purchase, restore, a typed or scanned passcode, and the service's own gate. Before every test a
 * fresh process signs up a basic-kit user and offers the unpaid billing service. The helpers drive
 * the screens in a fixed order: shutterButton opens a drawer item and its shutter tab, upgradeMenu
 * clicks a locked shutter and accepts its prompt, and nextDialog waits for the billing thread's
 * next dialog. A paid billing subclass returns a signed purchase so the signature check can be
 * reached, and assertBasicKit confirms afterwards that nothing was granted.
 */
package zesty.pinout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.BarcodeScanActivity;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.home.UserUpgradeActivity;
import zesty.pinout.home.frag.MainFragment;
import zesty.pinout.host.ShadowAppServices;
import zesty.pinout.host.billing.PlayBillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zesty.pinout.AppSteps.await;
import static zesty.pinout.AppSteps.newProcess;
import static zesty.pinout.AppSteps.openItem;
import static zesty.pinout.AppSteps.openProfile;
import static zesty.pinout.AppSteps.row;
import static zesty.pinout.AppSteps.signUp;
import static zesty.pinout.AppSteps.start;

/** The passcode upgrade, in-app purchase and restore, and the feature gating. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppServices.class)
public class UpgradesTest {
    // drawer items (LeftDrawerListViewMgr)
    private static final int TIMED_RELEASE = 2, TIME_LAPSE = 3, BULB_RAMPING = 8, SETTINGS = 12;

    @Before
    public void newProcessWithABasicKitUser() throws Exception {
        // Resets the app's state so no user or screen carries over from an earlier test.
        newProcess();
        // The kit and its feature map are stored with the new user, so the app reads them as a
        // basic kit on start.
        signUp("ann@example.com", Map.of("kit", CloudDBComposition.Kit_Basic, "features", CloudDBComposition.MakeBasicKitFeatures()));
        // Offered after sign-up; the paid-store test replaces it with its own subclass.
        PlayBillingService.offer(new PlayBillingService());
    }

    // ---- the features ----

    @Test
    public void aBasicKitUserSeesTheLockedModesAndTheUpgradeMenu() throws Exception {
        HomeActivity home = (HomeActivity) start();
        ListView drawer = (ListView) home.findViewById(R.id.left_listview);
        for (int item = 0; item <= SETTINGS; item++) {
            // Items 3 to 10 are locked for a basic kit: for example item 2 shows no lock, item 3
            // shows one, and items 11 and 12 show none.
            boolean locked = item >= TIME_LAPSE && item <= 10;
            // Row positions run one ahead of the item numbers, hence item + 1.
            assertEquals("item " + item, locked ? View.VISIBLE : View.INVISIBLE, row(drawer, item + 1).findViewById(R.id.lock_img).getVisibility());
        }

        // Kept so the next check can tell whether clicking opened any new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shutterButton(home, TIMED_RELEASE).performClick();
        // An unlocked mode passes the gate, so no upgrade prompt appears; it stops at the
        // camera-selection toast instead.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(home.getString(R.string.msg_select_camera), ShadowToast.getTextOfLatestToast());

        // A basic kit gets all four choices, in this order, which the other tests click by index.
        assertEquals(Arrays.asList("Upgrade to Pro kit", "Upgrade to Full kit", "Restore purchase records", "Input passcode"),
                items(upgradeMenu(home, TIME_LAPSE)));
    }

    @Test
    public void aPurchaseReachesTheStoreAndEndsUnpaidAndRestoreFindsNothing() throws Exception {
        HomeActivity home = (HomeActivity) start();
        AlertDialog menu = upgradeMenu(home, TIME_LAPSE);
        // Choice 0 buys the Pro kit; the unpaid store answers with response 4, shown in an error
        // dialog.
        shadowOf(menu).clickOnItem(0);
        assertEquals("Error purchasing: Item unavailable (response: 4)", message(nextDialog(menu)));

        menu = upgradeMenu(home, TIME_LAPSE);
        // Choice 2 restores; the unpaid store lists no purchases.
        shadowOf(menu).clickOnItem(2);
        assertEquals("No purchase records", message(nextDialog(menu)));
        assertBasicKit();
    }

    @Test
    public void aTypedOrScannedPasscodeIsCheckedAndRefused() throws Exception {
        HomeActivity home = (HomeActivity) start();
        // Choice 3 starts the passcode screen, which Start.launch then follows from the started
        // intent.
        shadowOf(upgradeMenu(home, TIME_LAPSE)).clickOnItem(3);
        UserUpgradeActivity upgrade = (UserUpgradeActivity) Start.launch(shadowOf(home).getNextStartedActivity());
        EditText field = (EditText) upgrade.findViewById(R.id.passcode_edittext);
        field.setText("0123456789ab1");
        upgrade.findViewById(R.id.input_done).performClick();
        assertEquals("Can't recognize this code", ShadowToast.getTextOfLatestToast());

        upgrade.findViewById(R.id.scan_barcode).performClick();
        // The scan button must start the barcode activity for a result, and this request is the
        // one answered below.
        ShadowActivity.IntentForResult scan = shadowOf(upgrade).getNextStartedActivityForResult();
        assertEquals(BarcodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        ActivityController<BarcodeScanActivity> capture = Robolectric.buildActivity(BarcodeScanActivity.class, scan.intent).setup();
        assertTrue(capture.get().findViewById(R.id.barcode_scan_view).isShown());
        // The camera gives no frames here: the code comes back as the capture activity returns it.
        Intent scanned = CaptureManager.resultIntent(new BarcodeResult(new Result("ABCDEF0012341", null, null, BarcodeFormat.QR_CODE), null), null);
        // The capture activity is taken down before its result is delivered, as it is when it
        // returns.
        capture.pause().stop().destroy();
        // The same intent is passed back so the result matches the pending request.
        shadowOf(upgrade).receiveResult(scan.intent, Activity.RESULT_OK, scanned);
        assertEquals("ABCDEF0012341", field.getText().toString());

        // Cleared so the check below sees only the toast from this second submit, not the
        // identical earlier one.
        ShadowToast.reset();
        upgrade.findViewById(R.id.input_done).performClick();
        assertEquals("Can't recognize this code", ShadowToast.getTextOfLatestToast());
        // A refused code leaves the screen open for another try.
        assertFalse(upgrade.isFinishing());
        assertBasicKit();
    }

    // ---- the rules they rest on ----

    /** The service refuses a mode the kit lacks, also when the volume key, not the gated button, starts it. */
    @Test
    public void theServiceRefusesALockedModeStartedByTheVolumeKey() throws Exception {
        HomeActivity home = (HomeActivity) start();
        openItem(home, SETTINGS);
        // Turns on the volume key as a shutter in settings.
        home.findViewById(R.id.checkBox_volume).performClick();
        // Only opens the locked Time-lapse mode; its button is not clicked, so the key alone must
        // start it.
        shutterButton(home, TIME_LAPSE);

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Lets the posted refusal reach the toast before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Current feature is not enabled. \nYou can upgrade to pro/full kit for using this feature",
                ShadowToast.getTextOfLatestToast());
    }

    /** A purchase counts only when its signature verifies against the app's key (a placeholder here). */
    @Test
    public void aPaidPurchaseWhoseSignatureDoesNotVerifyChangesNothing() throws Exception {
        HomeActivity home = (HomeActivity) start();
        PaidPlayBillingService store = new PaidPlayBillingService();
        PlayBillingService.offer(store);
        AlertDialog menu = upgradeMenu(home, TIME_LAPSE);
        shadowOf(menu).clickOnItem(1);
        // The purchase request starts only after the billing session is set up off the main
        // thread, so the test waits for it.
        await(() -> shadowOf(home).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest purchaseScreen = shadowOf(home).getLastIntentSenderRequest();
        // Delivers the purchase screen's OK result as the store would return it.
        shadowOf(home).callOnActivityResult(purchaseScreen.requestCode, Activity.RESULT_OK, store.purchaseScreenResult);
        assertEquals("Error purchasing: Signature verification failed. (response: -1003)", message(ShadowAlertDialog.getLatestAlertDialog()));

        // getPurchases now lists the owned purchase, yet restore must still report none, as the
        // unverified signature gives it no weight.
        menu = upgradeMenu(home, TIME_LAPSE);
        shadowOf(menu).clickOnItem(2);
        assertEquals("No purchase records", message(nextDialog(menu)));
        assertBasicKit();
    }

    /** Each kit has its own menu; the choices must match the items shown. */
    @Test
    public void aProKitUserGetsThreeChoicesAndTheLastInputsAPasscode() throws Exception {
        HomeActivity home = signIn("pro@example.com", CloudDBComposition.Kit_Pro, CloudDBComposition.MakeProKitFeatures());
        // For a Pro kit, bulb ramping is still locked, so its shutter opens the menu.
        AlertDialog menu = upgradeMenu(home, BULB_RAMPING);
        assertEquals(Arrays.asList("Upgrade to Full kit", "Restore purchase records", "Input passcode"), items(menu));
        // Index 2 is the last of the three choices, the passcode input.
        shadowOf(menu).clickOnItem(2);
        assertEquals(UserUpgradeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFullKitUserCanOnlyRestoreFromTheProfile() throws Exception {
        HomeActivity home = signIn("full@example.com", CloudDBComposition.Kit_Full, CloudDBComposition.MakeFullKitFeatures());
        Activity profile = openProfile(home);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A single ACTION_UP touch at the origin is dispatched straight to the upgrade text.
        profile.findViewById(R.id.upgrade_text).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog must have opened; comparing with the earlier one rules out a leftover.
        assertFalse(menu == before);
        assertEquals(Arrays.asList("Restore purchase records"), items(menu));
        shadowOf(menu).clickOnItem(0);
        assertEquals("No purchase records", message(nextDialog(menu)));
        // Restoring nothing leaves the Full kit in place.
        assertEquals(CloudDBComposition.Kit_Full, UserMgr.gKit);
    }

    // ---- the paid store, among the tests alone ----

    /** An account that has paid: the store's purchase screen returns the purchase it signed, and the account owns it. */
    static class PaidPlayBillingService extends PlayBillingService {
        /**
         * Kept in step with signatures: each buy appends one entry to both, and getPurchases
         * returns them as parallel lists.
         */
        final ArrayList<String> owned = new ArrayList<String>();
        final ArrayList<String> signatures = new ArrayList<String>();
        /**
         * The result of the latest buy, held so the test can hand it back as the purchase screen's
         * answer.
         */
        Intent purchaseScreenResult;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Echoes the package, product and payload the app sent, so they match its request;
            // purchaseState 0 marks it purchased.
            String data = "{\"orderId\":\"GPA.0001\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                    + "\",\"purchaseState\":0,\"developerPayload\":\"" + developerPayload + "\",\"purchaseToken\":\"t1\"}";
            // signed with the store's private key, which nobody here holds
            String signature = Base64.encodeToString("store signature".getBytes(), Base64.NO_WRAP);
            owned.add(data);
            signatures.add(signature);
            // Carries the purchase data and signature under the keys the app reads from the
            // purchase screen's result.
            purchaseScreenResult = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            // The app starts this pending intent for a result, which the shadow records as the
            // last intent sender request read by the test.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"), 0));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Takes the parent's bundle for its response code, then lists the owned purchases in
            // it.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }
    }

    // ---- helpers ----

    /** A user of that kit signs in on this phone through the app's sign-in screen. */
    private static HomeActivity signIn(String email, int kit, Map<String, Integer> features) throws Exception {
        signUp(email, Map.of("kit", kit, "features", features));
        // Logs out after sign-up so the user must come in through the sign-in screen.
        AVUser.logOut();
        return (HomeActivity) AppSteps.signIn(email, "secret1");
    }

    /** Picks the drawer item and turns to its shutter tab (the second: the first sets the times). */
    private static View shutterButton(HomeActivity home, int item) {
        MainFragment mode = (MainFragment) openItem(home, item);
        // Index 1 is the shutter tab; index 0 sets the times.
        mode.tabLayout.getTabAt(1).select();
        // Lets the tab change settle before the shutter button is looked up.
        ShadowLooper.idleMainLooper();
        return home.findViewById(R.id.shutter_button);
    }

    /** The shutter of a locked mode asks for an upgrade; OK opens the upgrade menu. */
    private static AlertDialog upgradeMenu(HomeActivity home, int lockedItem) {
        // Clicking the shutter of a locked mode raises the upgrade prompt checked below.
        shutterButton(home, lockedItem).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The feature is unavailable for your kit, please upgrade and unlock it.", message(ask));
        // OK on the prompt opens the upgrade menu, which becomes the latest dialog once the looper
        // idles.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the billing session (its inventory query runs on a thread) to show its next dialog. */
    private static AlertDialog nextDialog(AlertDialog before) throws Exception {
        // Compares by identity, so it waits until a different dialog has been shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<String>();
        // Reads each entry from the list's adapter as its text, in display order.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    private static String message(AlertDialog dialog) {
        // Reads the text the dialog was given as its message.
        return shadowOf(dialog).getMessage().toString();
    }

    /** The kit, the features and the cloud user are as before, and no purchase was recorded. */
    private static void assertBasicKit() {
        // The in-memory kit is checked first, then the feature flag, then the cloud user's stored
        // kit.
        assertEquals(CloudDBComposition.Kit_Basic, UserMgr.gKit);
        assertEquals(0, UserMgr.gFeatures.mFeature_TimeLapse);
        assertEquals(CloudDBComposition.Kit_Basic, AVUser.getCurrentUser().getInt("kit"));
        // Asks the cloud store for IAP rows and expects none; the assertion inside runs when the
        // query's callback is called.
        new AVQuery<AVObject>("IAP").findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> rows, AVException e) {
                assertEquals(0, rows.size());
            }
        });
    }
}
