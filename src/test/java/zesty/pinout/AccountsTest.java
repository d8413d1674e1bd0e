/*
 * Drives the app's own screens in Robolectric the way a user would, by typing, clicking and
 * touching, then checks both what the screens show and what the cloud store holds. freshInstall
 * runs before every test, so each test starts signed out with no saved user. The user-level
 * helpers chain: signUp leads to the kit choice, signUpAndChooseBasic goes on to home, and
 * signOutFromProfile starts the app again and signs out through the profile screen. The store
 * helpers find, fetchCurrentUser and photoOf hand back whatever their callbacks collected before
 * the call returned, and the assertions read that at once.
 */
package zesty.pinout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.GetDataCallback;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.ble.GPSLocation;
import zesty.pinout.common.CloudLog;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.database.UserMgr;
import zesty.pinout.host.ShadowAppServices;
import zesty.pinout.home.EditUserInfoActivity;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.home.InputPhoneNumberActivity;
import zesty.pinout.home.InputUserNameActivity;
import zesty.pinout.home.UserUpgradeActivity;
import zesty.pinout.login.ChooseKitActivity;
import zesty.pinout.login.ResetPasswordActivity;
import zesty.pinout.login.SignActivity;
import zesty.pinout.login.SignInActivity;
import zesty.pinout.login.SignUpActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zesty.pinout.AppSteps.click;
import static zesty.pinout.AppSteps.drain;
import static zesty.pinout.AppSteps.follow;
import static zesty.pinout.AppSteps.newProcess;
import static zesty.pinout.AppSteps.open;
import static zesty.pinout.AppSteps.openDrawer;
import static zesty.pinout.AppSteps.openProfile;
import static zesty.pinout.AppSteps.signIn;
import static zesty.pinout.AppSteps.start;
import static zesty.pinout.AppSteps.type;

/** Accounts, from the start, through the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAppServices.class)
public class AccountsTest {

    /**
     * Wipes the saved user through UserMgr, sets the static installation flag back to false, and
     * clears any Facebook account an earlier test set, since statics keep their values from one
     * test to the next.
     */
    @Before
    public void freshInstall() {
        UserMgr.Clear(RuntimeEnvironment.getApplication());
        AppStatusMgr.gIsRecordCloudInstallation = false;
        FacebookSdk.setAccount(null, null, null);
    }

    // ---- the features, one test each ----

    @Test
    public void signUpArrivesAtChooseKitWithTheUserInTheCloud() throws Exception {
        // Sign-up alone does not reach home: the kit screen comes first, yet the stored user
        // already carries kit 0 and the basic features.
        assertTrue(signUp("Ann Lee", "ann@x.org", "secret") instanceof ChooseKitActivity);

        // fetchCurrentUser refreshes the signed-in user from the store, so these values are read
        // back from the cloud rather than from what the sign-up built locally.
        AVUser user = fetchCurrentUser();
        assertEquals("Ann Lee", user.get("displayName"));
        assertEquals(0, user.getInt("kit"));
        assertEquals(CloudDBComposition.MakeBasicKitFeatures(), user.get("features"));
        assertEquals("Ann Lee", UserMgr.gDisplayName);
    }

    @Test
    public void signInAfterSignOutArrivesHomeWithTheName() throws Exception {
        // Signing out and in again must restore the name and mail into UserMgr from the cloud.
        signUpAndChooseBasic("Ann Lee", "ann@x.org", "secret");
        signOutFromProfile();

        Activity home = signIn("ann@x.org", "secret");
        assertTrue(home instanceof HomeActivity);
        assertEquals("Ann Lee", UserMgr.gDisplayName);
        assertEquals("ann@x.org", UserMgr.gMail);
    }

    @Test
    public void passwordResetFromSignInAndFromTheResetScreen() throws Exception {
        signUpAndChooseBasic("Ann Lee", "ann@x.org", "secret");
        Activity sign = signOutFromProfile();

        // The forgot-password link on the sign-in screen uses whatever address is typed there. A
        // known address gets the wait message and an unknown one a toast pointing to support.
        Activity signIn = open(sign, R.id.sign_btn_signin);
        type(signIn, R.id.signin_email_text, "ann@x.org");
        touch(signIn, R.id.forgot_password);
        assertEquals("Please wait a few minutes and check your email inbox include spam folder.", ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.signin_email_text, "bob@x.org");
        touch(signIn, R.id.forgot_password);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("contact support"));

        // The reset screen also opens from the signed-out screen. It stays open after an unknown
        // address and finishes only once the email has been sent.
        Activity reset = open(sign, R.id.sign_btn_reset_password);
        assertTrue(reset instanceof ResetPasswordActivity);
        type(reset, R.id.reset_password_mail, "bob@x.org");
        click(reset, R.id.reset_password_send);
        assertEquals("Could not find user with email bob@x.org.", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
        type(reset, R.id.reset_password_mail, "ann@x.org");
        click(reset, R.id.reset_password_send);
        assertEquals("A password reset email has benn sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void facebookSignInCreatesTheUserThenFindsIt() throws Exception {
        // Set before the button is pressed, so the Facebook sign-in returns this account.
        FacebookSdk.setAccount("1001", "fb@x.org", "Fay Bee");

        Activity first = facebook(start());
        assertTrue(first instanceof ChooseKitActivity);
        AVUser user = fetchCurrentUser();
        // The second setAccount argument is stored as the uid inside authData.facebook, while the
        // first ends up in facebookUID.
        assertEquals("fb@x.org", ((Map<?, ?>) ((Map<?, ?>) user.get("authData")).get("facebook")).get("uid"));
        assertEquals("Fay Bee", user.get("displayName"));
        assertEquals("1001", user.get("facebookUID"));
        assertEquals(0, user.getInt("kit"));

        follow(touch(first, R.id.text_basic_kit));
        signOutFromProfile();
        // The second Facebook sign-in must find the user the first one made, not create another,
        // as the same objectId shows, and it goes home instead of to the kit choice.
        Activity second = facebook(start());
        assertTrue(second instanceof HomeActivity);
        assertEquals(user.getObjectId(), AVUser.getCurrentUser().getObjectId());
        assertEquals("Fay Bee", UserMgr.gDisplayName);
    }

    @Test
    public void chooseKitBasicAndTryGoHomeBuyOpensTheBrowserUpgradeAsksForThePasscode() throws Exception {
        Activity kit = signUp("Ann Lee", "ann@x.org", "secret");
        // Basic kit goes home and finishes the kit screen, so back does not return to it.
        assertTrue(follow(touch(kit, R.id.text_basic_kit)) instanceof HomeActivity);
        assertTrue(kit.isFinishing());

        // Start.launch opens the kit screen again directly, without going through sign-up, for
        // each choice tested.
        kit = Start.launch(new Intent(kit, ChooseKitActivity.class));
        assertTrue(follow(touch(kit, R.id.text_try)) instanceof HomeActivity);

        kit = Start.launch(new Intent(kit, ChooseKitActivity.class));
        // Buy only opens a web page at an http address. Upgrade is started for a result, and the
        // kit screen stays open to receive it.
        Intent browser = shadowOf(touch(kit, R.id.text_buy_pinout)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());

        touch(kit, R.id.text_upgrade);
        Intent upgrade = shadowOf(kit).getNextStartedActivityForResult().intent;
        assertEquals(UserUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertFalse(kit.isFinishing());
    }

    @Test
    public void editedProfileIsSavedLocallyAndInTheCloudAndComesBackAfterSigningIn() throws Exception {
        Activity home = signUpAndChooseBasic("Ann Lee", "ann@x.org", "secret");
        EditUserInfoActivity edit = openProfile(home);

        // answer checks that the profile row started the right input screen, fills it in and
        // confirms it, then hands the result back to the profile.
        answer(edit, touch(edit, R.id.user_name_layout), InputUserNameActivity.class,
                R.id.user_name_edittext, "Ann Smith", R.id.input_user_name_done);
        answer(edit, touch(edit, R.id.phone_number_layout), InputPhoneNumberActivity.class,
                R.id.phone_number_edittext, "5551234", R.id.input_done);
        pickPhotoFromGallery(edit, true);
        click(edit, R.id.edit_user_info_done);
        assertTrue(edit.isFinishing());
        // Robolectric does not pass a finished activity's result back on its own, so the profile's
        // result is delivered to home here.
        shadowOf(home).receiveResult(new Intent(home, EditUserInfoActivity.class), Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        assertEquals("Ann Smith", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        assertEquals("5551234", UserMgr.gPhoneNumber);
        AVUser cloud = fetchCurrentUser();
        assertEquals("Ann Smith", cloud.get("displayName"));
        assertEquals("5551234", cloud.get("phoneNumber"));
        // 120 is the crop size the app asks for in outputX and outputY, which pickPhotoFromGallery
        // scales the picture to.
        assertEquals(120, photoOf(cloud).getWidth());

        signOutFromProfile();
        // Signing out clears the local name, so the values after signing in again can only come
        // from the cloud, the photo included, as a file at gPhotoLocalPath.
        assertNull(UserMgr.gDisplayName);
        signIn("ann@x.org", "secret");
        assertEquals("Ann Smith", UserMgr.gDisplayName);
        assertEquals("5551234", UserMgr.gPhoneNumber);
        assertEquals(120, BitmapFactory.decodeFile(UserMgr.gPhotoLocalPath).getWidth());
        // A freshly launched home and its profile screen show the restored name too.
        assertEquals("Ann Smith", ((TextView) openProfile(Start.launch(new Intent(home, HomeActivity.class))).findViewById(R.id.tx_name)).getText().toString());
    }

    @Test
    public void aCropThatHandsBackItsFileInsteadOfABitmapSetsThePhoto() throws Exception {
        EditUserInfoActivity edit = openProfile(signUpAndChooseBasic("Ann Lee", "ann@x.org", "secret"));
        // Here the crop returns a content uri with a rect extra instead of a bitmap, and the photo
        // must still reach the cloud.
        pickPhotoFromGallery(edit, false);
        click(edit, R.id.edit_user_info_done);
        assertNotNull(photoOf(fetchCurrentUser()));
    }

    @Test
    public void signOutFromTheProfileReturnsToTheSignedOutScreenAlsoAfterARestart() throws Exception {
        signUpAndChooseBasic("Ann Lee", "ann@x.org", "secret");
        assertTrue(signOutFromProfile() instanceof SignActivity);
        assertNull(AVUser.getCurrentUser());

        // The signed-out state must survive a restart: the app comes up at the signed-out screen
        // again.
        restart();
        assertTrue(start() instanceof SignActivity);
    }

    @Test
    public void aSignedInUserStartsStraightAtHomeAndTheInstallationIsBoundToTheUser() throws Exception {
        signUpAndChooseBasic("Ann Lee", "ann@x.org", "secret");
        String id = AVUser.getCurrentUser().getObjectId();

        // The signed-in user survives a restart with the same objectId, and exactly one
        // installation row in the store points to that user.
        restart();
        Activity home = start();
        assertTrue(home instanceof HomeActivity);
        assertEquals(id, AVUser.getCurrentUser().getObjectId());
        assertEquals("Ann Lee", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        assertEquals(1, find(new AVQuery<>("_Installation").whereEqualTo("user", AVUser.getCurrentUser())).size());
    }

    @Test
    public void cloudLogSavesGpsAndThrottledBleFailureRowsForTheUser() throws Exception {
        signUp("Ann Lee", "ann@x.org", "secret");
        Location fix = new Location("gps");
        fix.setLatitude(25.5);
        fix.setLongitude(-121.25);
        // Set as the current fix before AddGpsLog, which the Lat row checked below reflects.
        GPSLocation.gCurrentLocation = fix;

        CloudLog.AddGpsLog();
        CloudLog.AddBleTxFailLog(133, "fa01", new byte[]{1});
        // Two identical failures yield only one BLE row, so the store ends with two rows for the
        // user: the GPS row and one BleFail row.
        CloudLog.AddBleTxFailLog(133, "fa01", new byte[]{1});

        List<AVObject> rows = find(new AVQuery<>("DebugLog").whereEqualTo("User", AVUser.getCurrentUser()));
        assertEquals(2, rows.size());
        assertEquals(1, find(new AVQuery<>("DebugLog").whereEqualTo("BleFail", true)).size());
        // 25.5 degrees is stored as degrees and minutes: 25 degrees plus 0.5 * 60 = 30 minutes
        // gives 2530.0000, with N for a positive latitude.
        assertEquals(1, find(new AVQuery<>("DebugLog").whereEqualTo("Lat", "2530.0000,N")).size());
    }

    // ---- the rules these features rest on ----

    @Test
    public void aKitChangedInTheCloudReachesHomeWhenTheLeftDrawerOpens() throws Exception {
        Activity home = signUpAndChooseBasic("Ann Lee", "ann@x.org", "secret");
        // Changes the user in the store directly, as another device would, leaving the app's local
        // copy stale until something reads it again.
        AVObject elsewhere = find(new AVQuery<>("_User").whereEqualTo("email", "ann@x.org")).get(0);
        elsewhere.put("kit", 2);
        elsewhere.put("features", CloudDBComposition.MakeFullKitFeatures());
        elsewhere.saveInBackground();

        // Opening the left drawer is what pulls the changed kit into UserMgr and shows the
        // full-kit shield.
        openDrawer(home, R.id.left_menu, 960);
        assertEquals(2, UserMgr.gKit);
        assertEquals(1, UserMgr.gFeatures.mFeature_Bulb);
        assertEquals(View.VISIBLE, home.findViewById(R.id.shield_image_full).getVisibility());
    }

    @Test
    public void aUserWithNoFeaturesInTheCloudSignsInAfterASignOutWithTheBasicKit() throws Exception {
        signUpAndChooseBasic("Ann Lee", "ann@x.org", "secret");
        signOutFromProfile();
        // AppSteps.signUp writes a user with only a display name and no features or kit. logOut
        // follows, so that the app's own sign-in screen does the signing in.
        AppSteps.signUp("bob@x.org", Map.of("displayName", "Bob Ray"));   // made by another client, with no features
        AVUser.logOut();

        assertTrue(signIn("bob@x.org", "secret1") instanceof HomeActivity);
        // With no features in the store, the app falls back to the basic set: simple release on,
        // time-lapse off.
        assertTrue(UserMgr.IsFeatureEnable(BlePinoutRunningInfo.Status.SimppleRelease));
        assertFalse(UserMgr.IsFeatureEnable(BlePinoutRunningInfo.Status.TimeLapse));
    }

    @Test
    public void signUpRefusesAShortNameAShortPasswordAndATakenEmail() throws Exception {
        // Three characters are too few for a name or a password. The four-character pair below is
        // accepted, so four is the least each takes.
        signUp("abc", "ann@x.org", "secret");
        assertEquals("The name mast more than 4 characters.", ShadowToast.getTextOfLatestToast());
        signUp("abcd", "ann@x.org", "abc");
        assertEquals("The passwrod mast more than 4 characters.", ShadowToast.getTextOfLatestToast());
        assertNull(AVUser.getCurrentUser());

        signUpAndChooseBasic("abcd", "ann@x.org", "abcd");
        signOutFromProfile();
        // A taken email keeps the user on the sign-up screen, with the store's error in the toast.
        assertTrue(signUp("Other", "ann@x.org", "secret") instanceof SignUpActivity);
        assertEquals(" Fialed:Email has already been taken.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRefusesAWrongPasswordAndAnUnknownUser() throws Exception {
        signUpAndChooseBasic("Ann Lee", "ann@x.org", "secret");
        signOutFromProfile();

        // A refused sign-in keeps the sign-in screen open, and neither attempt leaves a current
        // user.
        assertTrue(signIn("ann@x.org", "wrong") instanceof SignInActivity);
        assertEquals("The username and password mismatch.", ShadowToast.getTextOfLatestToast());
        assertTrue(signIn("bob@x.org", "secret") instanceof SignInActivity);
        assertEquals("Could not find user.", ShadowToast.getTextOfLatestToast());
        assertNull(AVUser.getCurrentUser());
    }

    // ---- helpers: what a user does ----

    /** The app's process ends and starts again: the cloud SDK and the app read their files afresh. */
    private static void restart() throws Exception {
        AVOSCloud.initialize(RuntimeEnvironment.getApplication(), "YOUR_APP_ID", "YOUR_APP_KEY");
        newProcess();
    }

    private static Activity signUp(String name, String email, String password) throws Exception {
        // Starts the app from scratch each time, so sign-up is reached from the signed-out screen.
        Activity signUp = open(start(), R.id.sign_btn_signup);
        type(signUp, R.id.user_name_text, name);
        type(signUp, R.id.email_adress_text, email);
        type(signUp, R.id.password_text, password);
        // The tests expect the kit screen back on success, and the sign-up screen itself when
        // sign-up is refused.
        return follow(click(signUp, R.id.signup_btn));
    }

    private static Activity signUpAndChooseBasic(String name, String email, String password) throws Exception {
        return follow(touch(signUp(name, email, password), R.id.text_basic_kit));
    }

    private static Activity facebook(Activity sign) throws Exception {
        return follow(click(open(sign, R.id.sign_btn_signin), R.id.facebook_login_button));
    }

    /** From a fresh start with the signed-in user: home, its profile header, then Sign out. */
    private static Activity signOutFromProfile() throws Exception {
        // With a saved user, start() lands on home, and the profile opens from there.
        EditUserInfoActivity edit = openProfile(start());
        return follow(click(edit, R.id.edit_user_info_signout));
    }

    /** The gallery hands back a picture, then the crop hands back its 120x120 square: inline, or saved to a file whose uri comes back with other extras. */
    private static void pickPhotoFromGallery(EditUserInfoActivity edit, boolean inline) throws Exception {
        drain(edit);
        touch(edit, R.id.photo_layout);
        // Item 1 of the chooser dialog is the gallery, as the document-open intent asserted next
        // confirms.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 640x480 JPEG is registered under the picked uri, so the app can read the picture it
        // was handed.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop intent's data points to a file the app wrote from the picked picture. The test
        // scales it to the outputX by outputY the app requested, as a crop activity would.
        Bitmap source = BitmapFactory.decodeFile(crop.getData().getPath());
        Bitmap square = Bitmap.createScaledBitmap(source, crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true);
        if (inline) {
            shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square));
            return;
        }
        Uri cropped = Uri.parse("content://media/external/images/media/8");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.JPEG, 90, file);
        shadowOf(edit.getContentResolver()).registerInputStream(cropped, new ByteArrayInputStream(file.toByteArray()));
        // The file path: the cropped JPEG is readable under a second uri, and the result carries
        // that uri and a rect extra but no data bitmap.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(cropped).putExtra("rect", "0,0,120,120"));
    }

    /** Opens the input screen the profile started, types the text, presses its Done and hands the result back. */
    private static void answer(Activity edit, Activity from, Class<? extends Activity> screen, int field, String text, int done) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        drain(from);
        // The input screen is launched from the very intent the profile started, so it sees the
        // same extras.
        Activity input = Start.launch(intent);
        type(input, field, text);
        click(input, done);
        // The input screen's own result code and intent are passed back, as the platform would do
        // when it finishes.
        shadowOf(edit).receiveResult(intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    /** The kit and profile rows act on a finger lifted from them. */
    private static Activity touch(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Down and up at the view's origin are dispatched straight to the view. Idling the main
        // looper then runs whatever the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    // ---- helpers: reading the cloud store ----

    private static AVUser fetchCurrentUser() {
        AVUser user = AVUser.getCurrentUser();
        // The assertion inside the callback fails the test if the fetch reports an error.
        user.fetchInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject object, AVException e) {
                assertNull(e);
            }
        });
        return user;
    }

    private static Bitmap photoOf(AVObject user) {
        // A one-element array lets the anonymous callback write a result back. It stays null if
        // the callback has not run by the time the method returns.
        final Bitmap[] photo = new Bitmap[1];
        ((AVFile) user.get("photo")).getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, AVException e) {
                // The photo field holds an AVFile, whose bytes are decoded into a bitmap here.
                photo[0] = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        });
        return photo[0];
    }

    private static List<AVObject> find(AVQuery<AVObject> query) {
        final List<AVObject> found = new ArrayList<>();
        // Collects every row the query returns into the list that the method hands back.
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> objects, AVException e) {
                found.addAll(objects);
            }
        });
        return found;
    }
}
