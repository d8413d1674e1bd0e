/*
 * Signs a user in with Facebook and turns the result into a LeanCloud (AVOSCloud) user, then fills
 * the static UserMgr fields from that user. When the login button reports success, a Graph "me"
 * request fetches the email, name and picture. The email and user id become an authData map, which
 * is posted to the cloud "users" endpoint, and the user that comes back becomes the current user.
 * That user's fields then set the display name, phone, kit and features, with defaults written for
 * a first login, and the profile photo is cached locally from the cloud file or from Facebook
 * before the next screen starts. Each outcome is logged to Fabric Answers, and onResume and
 * onRequestPermissionsResult share a flag when asking for network and storage permissions.
 */
package zesty.pinout.common;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVErrorUtils;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.GenericObjectCallback;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.PaasClient;
import com.avos.avoscloud.SaveCallback;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import io.fabric.sdk.android.Fabric;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import zesty.pinout.R;
import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.login.ChooseKitActivity;

/**
 * Subclasses must call initFacebookSignIn only after setting a layout that contains
 * facebook_login_button, because findViewById otherwise returns null and registerCallback would
 * throw.
 */
@SuppressWarnings("deprecation")
public class SignUpInCommonActivity extends CommonActivity
{

// region 变量

    protected CallbackManager callbackManager;
    /**
     * Never assigned in this class, so a subclass must set it before any Facebook callback runs;
     * every failure path and the success path call setVisibility on it.
     */
    protected ProgressBar progressBar;

    /**
     * Set when a permission result arrives and cleared by the next onResume, so the resume that
     * follows a permission dialog does not ask again at once.
     */
    private boolean isReceivedPermissionResult = false;

// endregion

// region // FACEBOOK LOGIN

    protected void initFacebookSignIn () {
        // A new manager is created on each call, and the button callback below is registered
        // against this instance.
        callbackManager = CallbackManager.Factory.create();

        LoginButton facebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);

        // Callback registration
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess (final LoginResult loginResult) {
                        // The spinner stays visible through the whole success path; only the
                        // failure branches hide it, and a successful login leaves the screen by
                        // starting the next activity.
                        progressBar.setVisibility(View.VISIBLE);
                        // The callback runs only after executeAsync at the end of onSuccess, so
                        // the fields parameter set after this line still applies to the request.
                        GraphRequest request = GraphRequest.newMeRequest (loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // A null object means the Graph call returned no user data;
                                // logging out of Facebook lets the button start a fresh login, and
                                // the failure is recorded with a fixed reason.
                                if (object == null) {
                                    LoginManager.getInstance().logOut();
                                    Toast.makeText(getApplicationContext(), "Facebook server Fail.", Toast.LENGTH_SHORT).show();
                                    Log.e(SignUpInCommonActivity.class.getSimpleName(), "Cloud server Fail.(facebook request result is null)");
                                    progressBar.setVisibility(View.GONE);
                                    fabricAnswersLogin_facebook(false, "onCompleted():objectis null");
                                    return;
                                }

                                // optString with a null fallback leaves the email null when the
                                // response has no email field, while the uid always comes from the
                                // access token.
                                final String facebook_mail = object.optString("email", null);
                                final String facebook_uid = loginResult.getAccessToken().getUserId();

                              /* AVOSCloud login */
                                Map<String, Object> authData = getAuthData (facebook_mail, facebook_uid);
                                loginWithAuthData (AVUser.class, authData, new LogInCallback<AVUser>() {
                                    @Override
                                    public void done(final AVUser user, AVException e) {
                                        // Both conditions are checked because the callback can
                                        // report no error while the current user is still unset;
                                        // either case counts as a cloud failure.
                                        if (e != null || AVUser.getCurrentUser() == null) {
                                            LoginManager.getInstance().logOut();
                                            Toast.makeText(getApplicationContext(), "Cloud server Fail.", Toast.LENGTH_SHORT).show();
                                            Log.e(SignUpInCommonActivity.class.getSimpleName(), "Cloud server Fail.(current user is null)");
                                            progressBar.setVisibility(View.GONE);

                                            fabricAnswersLogin_facebook( false , (e != null) ? "loginWithAuthData:done():e=" + e.getCode() : "getCurrentUser() is null" ) ;

                                            return;
                                        }

                                        fabricAnswersLogin_facebook( true , user.getObjectId() ) ;

                                        final AVUser currentUser = AVUser.getCurrentUser ();
                                        // These puts change only the local object; they reach the
                                        // server through the saveInBackground call in whichever
                                        // photo branch runs below.
                                        currentUser.put ("facebookUID", facebook_uid);
                                        // A Facebook email overwrites the username and
                                        // emailAddress on every login, but the account email is
                                        // written only when it is still null or empty.
                                        if (facebook_mail != null) {
                                            currentUser.setUsername (facebook_mail);
                                            currentUser.put ("emailAddress", facebook_mail);
                                            String leancloud_mail = currentUser.getEmail();
                                            if (leancloud_mail == null || leancloud_mail.equals("")) {
                                                currentUser.setEmail (facebook_mail);
                                            }
                                        }
                                        UserMgr.gMail = facebook_mail;

                                        final String facebook_displayName = object.optString("name", null);
                                        final Object leancloud_displayName = currentUser.get ("displayName");
                                        // An existing non-empty cloud displayName wins over the
                                        // Facebook name, which is stored only when the cloud value
                                        // is missing; if both are null, gDisplayName keeps
                                        // whatever value it already had.
                                        if (leancloud_displayName != null && ! leancloud_displayName.toString().equals("")) {
                                            UserMgr.gDisplayName = leancloud_displayName.toString();
                                        }
                                        else if (facebook_displayName != null){
                                            UserMgr.gDisplayName = facebook_displayName;
                                            currentUser.put ("displayName", facebook_displayName);
                                        }

                                        final Object leancloud_phoneNumber = currentUser.get("phoneNumber");
                                        if (leancloud_phoneNumber != null)
                                            UserMgr.gPhoneNumber = leancloud_phoneNumber.toString();

                                        Intent intent;
                                        Class<?> nextActivity = HomeActivity.class;

                                        // A missing kit marks a first login: kit 0 and the basic
                                        // feature map are written to the user and to UserMgr, and
                                        // the next screen becomes ChooseKitActivity instead of
                                        // HomeActivity.
                                        Object leancloud_kit = currentUser.get ("kit");
                                        if (leancloud_kit == null) {
                                            UserMgr.gKit = 0;
                                            Map<String, Integer> features = CloudDBComposition.MakeBasicKitFeatures();
                                            currentUser.put("features", features);

                                            currentUser.put("kit", 0);
                                            UserMgr.SetFeatures(features);

                                            nextActivity = ChooseKitActivity.class;
                                        }
                                        else {
                                            // The cast unboxes the stored value, so it only works
                                            // when the server returns the kit as an Integer.
                                            UserMgr.gKit = (int) leancloud_kit;
                                            UserMgr.SetFeatures((Map) currentUser.get("features"));
                                        }

                                        intent = new Intent (getApplicationContext(), nextActivity);
                                        // NEW_TASK with CLEAR_TASK removes this activity and
                                        // everything under it, so Back from the next screen does
                                        // not return to sign-in.
                                        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        //使用Leancloud上photo或facebook上的，初始化本地User_photo
                                        Log.e (SignUpInCommonActivity.class.getSimpleName(), "user:" + user.toString());
                                        Log.e (SignUpInCommonActivity.class.getSimpleName(), "current:" + currentUser.toString());
                                        // The photo source is chosen in order: the cloud "photo"
                                        // file if the user has one, otherwise the picture URL in
                                        // the Facebook Graph response.
                                        AVFile avFile = (AVFile)currentUser.get ("photo");
                                        if (avFile != null)
                                        {
                                            UserMgr.gPhotoRemoteUrl = avFile.getUrl();
                                            // Finishing the login waits for the download, but the
                                            // callback sets gIsLogined, saves UserMgr and the
                                            // user, and starts the next activity whether or not
                                            // the download succeeded.
                                            avFile.getDataInBackground (new GetDataCallback() {
                                                @Override
                                                public void done (byte[] data, AVException e) {
                                                    if (e == null){
                                                        // decodeByteArray returns null for bytes it cannot
                                                        // decode, in which case nothing is written locally.
                                                        Bitmap photo = BitmapFactory.decodeByteArray (data, 0, data.length);//将byte[]转化成Bitmap
                                                        if (photo != null) {
                                                            FileUtil fileUtil = new FileUtil(); //实现工具类
                                                            FileUtil.saveFile (getApplication(), "user_photo.jpg" , photo);
                                                            UserMgr.gPhotoLocalPath = fileUtil.getFilePath();
                                                            // The bitmap is recycled after it has been written
                                                            // to user_photo.jpg, freeing its pixel memory at
                                                            // once.
                                                            photo.recycle();
                                                        }
                                                    }
                                                    UserMgr.gIsLogined = true;
                                                    UserMgr.Save (getApplicationContext());
                                                    currentUser.saveInBackground ();
                                                    startActivity (intent);
                                                }
                                            });
                                        }
                                        else
                                        {
                                            try {
                                                // The raw response JSON has the picture nested as
                                                // picture.data.url, which is the path read below.
                                                final JSONObject json = response.getJSONObject ();
                                                if (json.has ("picture")) {
                                                    UserMgr.gPhotoRemoteUrl = json.getJSONObject("picture").getJSONObject("data").getString("url");
                                                    // The download runs on its own thread, so the login
                                                    // below continues without waiting; the local path
                                                    // and the cloud upload arrive later.
                                                    saveRemotePhoto2Local (UserMgr.gPhotoRemoteUrl);
                                                }
                                            } catch (Exception ex) {
                                                // A missing or malformed picture entry is only
                                                // logged, gPhotoRemoteUrl keeps its previous value,
                                                // and login still completes.
                                                ex.printStackTrace();
                                            }

                                            UserMgr.gIsLogined = true;
                                            UserMgr.Save (getApplicationContext());
                                            // This save sends facebookUID, username, email,
                                            // displayName, kit and features set above in one
                                            // request.
                                            currentUser.saveInBackground();
                                            startActivity (intent);
                                        }
                                    }
                                });
                            }
                        });
                        Bundle parameters = new Bundle ();
                        parameters.putString ("fields", "id, email, name, picture");
                        request.setParameters (parameters);
                        request.executeAsync ();
                    }

                    @Override
                    public void onCancel () {
                        // Logging out of Facebook after a cancel makes the next button press start
                        // a new login.
                        Toast.makeText(getApplicationContext(), "Login onCancel()", Toast.LENGTH_SHORT).show();
                        LoginManager.getInstance().logOut();
                    }

                    @Override
                    public void onError (FacebookException error) {
                        Toast.makeText(getApplicationContext(), "Login onError()", Toast.LENGTH_SHORT).show();
                        Log.e(SignUpInCommonActivity.class.getSimpleName(), error.toString());
                    }
                }
        );
    }

    // Fabric Answers - Facebook Login - Record
    private void fabricAnswersLogin_facebook (boolean isSuccess, String attribute) {

        // Fabric is set up here with Crashlytics when nothing else has initialised it yet, before
        // Answers is fetched.
        if (!Fabric.isInitialized()) {
            Fabric.with (this, new Crashlytics());
        }

        Answers answers = Answers.getInstance();

        try {
            // A null Answers instance or attribute skips logging. A success stores the attribute
            // under "authData" and a failure under "reason", and an IllegalArgumentException from
            // building the event is only logged.
            if ( answers != null && attribute != null ) {
                if (isSuccess)
                    answers.logLogin(new LoginEvent().putMethod("facebook").putSuccess(isSuccess).putCustomAttribute("authData", attribute));
                else
                    answers.logLogin(new LoginEvent().putMethod("facebook").putSuccess(isSuccess).putCustomAttribute("reason", attribute));
            }
        }
        catch (IllegalArgumentException e) {
            Log.e(SignUpInCommonActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * The download runs on a new thread because Android forbids network I/O on the main thread.
     * The sequence is fetch, decode, write user_photo.jpg, record the local path, persist UserMgr,
     * then upload to the cloud.
     */
    private void saveRemotePhoto2Local (final String photoUrl) {
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL (photoUrl);
                    conn = (HttpURLConnection) url.openConnection ();
                    conn.setDoInput (true);
                    conn.connect ();
                    InputStream is = conn.getInputStream ();

                    Bitmap photo = BitmapFactory.decodeStream (is);//将InputStream转化成Bitmap
                    is.close ();
                    // A stream that does not decode to an image ends the work with nothing saved
                    // or uploaded; the finally block still disconnects.
                    if (photo == null)
                        return;
                    FileUtil fileUtil = new FileUtil(); //实现工具类
                    FileUtil.saveFile (getApplication(), "user_photo.jpg", photo);
                    UserMgr.gPhotoLocalPath = fileUtil.getFilePath();
                    photo.recycle();

                    UserMgr.Save (getApplicationContext());
                    // The upload starts from this worker thread; saveInBackground is itself
                    // asynchronous.
                    uploadPhoto2Leancloud (UserMgr.gPhotoLocalPath);
                }
                catch (IOException e)
                {
                }
                finally
                {
                    // Disconnecting in finally releases the connection on every exit, including
                    // the early return for an undecodable image.
                    if (conn != null)
                        conn.disconnect ();
                }
            }
        }).start();
    }

    /**
     * Attaches a local file as the user's "photo" and saves the user, then copies the file's URL
     * to gPhotoRemoteUrl once the save succeeds. Without a current user nothing happens, and an
     * empty or null path saves the user with no new photo.
     */
    private void uploadPhoto2Leancloud (final String photoPath) {
        final AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser != null)
        {
            try {
                if (photoPath != null && !"".equals(photoPath))
                {
                    // withAbsoluteLocalPath throws FileNotFoundException when the file is missing;
                    // the save below is then skipped.
                    AVFile avfile = AVFile.withAbsoluteLocalPath ("photo.jpg", photoPath);
                    currentUser.put ("photo", avfile);
                }
                currentUser.saveInBackground (new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            AVFile avfile = (AVFile)currentUser.get ("photo");
                            if ( avfile  != null )
                                UserMgr.gPhotoRemoteUrl = avfile.getUrl();
                        }
                    }
                });
            } catch (FileNotFoundException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds {"facebook": {...}} for the cloud authData field and returns null only when both
     * arguments are null. Empty strings are skipped, so two empty values give {"facebook":{}}.
     * When both are non-empty, the email put second replaces the uid taken from facebook_uid.
     */
    protected static Map<String, Object> getAuthData (String facebook_mail, String facebook_uid) {
        Map<String, Object> mapAuth = null;
        if (facebook_mail != null || facebook_uid != null) {
            mapAuth = new HashMap<> ();
            Map<String, Object> mapFacebook = new HashMap<>();
            if (facebook_uid != null && facebook_uid.length() > 0) {
                mapFacebook.put ("uid", facebook_uid);
                mapFacebook.put ("userID", facebook_uid);
            }
            if (facebook_mail != null && facebook_mail.length() > 0) {
                mapFacebook.put ("uid", facebook_mail);
                mapFacebook.put ("email", facebook_mail);
            }
            mapAuth.put ("facebook",mapFacebook);
        }
        return mapAuth;
    }

    /**
     * Calls a non-public single-argument method by name through reflection. getDeclaredMethod
     * searches only the runtime class of owner and not its superclasses. Every lookup or call
     * failure is printed and swallowed, so callers go on as if the call had run.
     */
    public static <O> void CallPrivateMethod (O owner, String methodName, AVUser.AVThirdPartyUserAuth auth) {
        try {
            Method m = owner.getClass().getDeclaredMethod(methodName, AVUser.AVThirdPartyUserAuth.class);
            m.setAccessible(true);
            m.invoke(owner, auth);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in by posting {"authData": userInfo} to the "users" endpoint, copying the returned JSON
     * into a new user of class c, running its processAuthData step and making it the current user.
     * Only then is the callback told of success. A null userInfo fails at once with OTHER_CAUSE,
     * and server or network errors go to the callback with a null user.
     */
    private <T extends AVUser> void loginWithAuthData (final Class<T> c, final Map<String, Object> userInfo, final LogInCallback<T> callback) {
        if (userInfo == null) {
            if (callback != null)
                callback.internalDone (null, AVErrorUtils.createException (AVException.OTHER_CAUSE, "NULL userInfo."));
            return;
        }

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("authData", userInfo);
        // fastjson serialises the nested maps, giving for example
        // {"authData":{"facebook":{"uid":"42","userID":"42"}}}.
        String content = JSON.toJSONString(parameters);
        PaasClient.storageInstance().postObject("users", content, false, false, new GenericObjectCallback() {
            @Override
            public void onSuccess(String content, AVException e) {
                if (e != null) {
                    if (callback != null)
                        callback.internalDone (null, e);
                    return;
                }

                AVUser userObject = AVUser.newAVUser (c, callback);
                if (userObject != null) {
                    AVUtils.copyPropertiesFromJsonStringToAVObject (content, userObject);
                    // A null auth is passed as the single argument, so processAuthData works from
                    // the properties just copied onto the user.
                    CallPrivateMethod(userObject, "processAuthData", null);
                    // The current user is switched before the callback runs, because the Facebook
                    // flow reads AVUser.getCurrentUser() inside done.
                    AVUser.changeCurrentUser(userObject, true);

                    if (callback != null)
                        callback.internalDone (userObject, null);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (callback != null) {
                    // The throwable and response body are combined into one AVException, so
                    // callers see every failure through the same exception type.
                    callback.internalDone (null, AVErrorUtils.createException (error, content));
                }
            }
        }, null, null);
    }

// endregion

// region Test FUNCs

    private void printHashKey()
    {
        // Takes a SHA digest of each signing certificate of the package "zesty.pinout" and logs it
        // in Base64; a missing package or algorithm is silently ignored.
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo ( "zesty.pinout", PackageManager.GET_SIGNATURES);
            for ( Signature signature : info.signatures )
            {
                // A new digest is created for each signature so one certificate's bytes never mix
                // into the next result.
                MessageDigest md = MessageDigest.getInstance( "SHA" );
                md.update( signature.toByteArray() );
                Log.e( "PINOUT Hash:", Base64.encodeToString( md.digest(), Base64.DEFAULT) );
            }
        }
        catch ( PackageManager.NameNotFoundException e ) {}
        catch ( NoSuchAlgorithmException e ) {}
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is read and cleared together, so exactly one resume after a permission result
        // is skipped and later resumes ask again.
        boolean isGetResult = isReceivedPermissionResult;
        isReceivedPermissionResult = false;
        if (! isGetResult)
        {
            // Storage is requested only when the network request call returns true, and the inner
            // block takes no further action.
            if (PinoutPermissionRequester.Request(PinoutPermissionRequester.PermissionType.Network, SignUpInCommonActivity.this))
            {
                if (PinoutPermissionRequester.Request(PinoutPermissionRequester.PermissionType.Storage, SignUpInCommonActivity.this))
                {

                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is set before delegating, so the onResume that follows this result sees it and
        // does not re-request.
        isReceivedPermissionResult = true;

        PinoutPermissionRequester.OnRequestPermissionsResult (SignUpInCommonActivity.this, requestCode, permissions, grantResults);
    }

// endregion

}
