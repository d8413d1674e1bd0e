/*
 * Lets the signed-in user change their photo, display name and phone number, and shows which kit
 * they have, with an upgrade entry. Tapping a row turns it gray, and releasing it starts the row's
 * action. The photo row offers the camera or the gallery, and both routes end in a crop activity
 * whose bitmap is saved to a local file named in photoPath. The name and phone rows open input
 * screens whose "result" bundle fills the text views. Done copies the texts into the UserMgr
 * globals, saves them, uploads them with any new photo to the current cloud user, and finishes
 * with RESULT_OK. Sign out clears the login sessions and UserMgr, then opens SignActivity in a
 * fresh task.
 */
package zesty.pinout.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.facebook.login.LoginManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import zesty.pinout.R;
import zesty.pinout.common.FileUtil;
import zesty.pinout.common.LruBitmapCache;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.database.UserMgr;
import zesty.pinout.login.SignActivity;

public class EditUserInfoActivity extends Activity {
    /**
     * Request codes for startActivityForResult, which onActivityResult switches on, so each must
     * be distinct; the two upgrade codes are handed to UserMgr.ShowFeatureUpgradeSelectInfo, which
     * launches the upgrade screens with them.
     */
    private static final int CODE_GALLERY_REQUEST = 100;
    private static final int CODE_CAMERA_REQUEST = 101;
    private static final int CODE_CROP_REQUEST = 102;
    private static final int CODE_INPUT_NAME_REQUEST = 200;
    private static final int CODE_INPUT_PHONE_NUMBER_REQUEST = 201;
    private static final int CODE_INPUT_UPGRADE_AppInBilling = 202;
    private static final int CODE_INPUT_UPGRADE_PassCode = 203;

    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    /**
     * Width and height in pixels asked of the crop activity through its outputX and outputY
     * extras.
     */
    private static int output_X = 120;
    private static int output_Y = 120;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private Button doneBtn;
    private Button signoutBtn;

    private RelativeLayout photoLayout;
    private RelativeLayout nameLayout;
    private RelativeLayout phoneNumberLayout;
    private TextView mFullNameText;
    private TextView mPhoneNumberText;
    private ImageView mUserPhotoImage;

    private TextView mKitText;
    private TextView mUpgradeText;
    /**
     * Path of the last cropped photo saved by FileUtil; it stays empty until a crop succeeds, and
     * saveCloudUserInfo uploads a photo only when it is non-empty.
     */
    private String photoPath = "";

    /**
     * File uri handed to the camera as EXTRA_OUTPUT and kept here because the camera result is
     * cropped from this uri, not from the returned intent.
     */
    Uri capturePhotoUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_info);

        this.mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        this.mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache(getApplicationContext()));

        doneBtn = (Button) findViewById(R.id.edit_user_info_done);
        signoutBtn = (Button) findViewById(R.id.edit_user_info_signout);
        photoLayout = (RelativeLayout) findViewById(R.id.photo_layout);
        nameLayout = (RelativeLayout) findViewById(R.id.user_name_layout);
        phoneNumberLayout = (RelativeLayout) findViewById(R.id.phone_number_layout);
        mKitText = (TextView) findViewById(R.id.kit_text);
        mUpgradeText = (TextView) findViewById(R.id.upgrade_text);
        mUserPhotoImage = (ImageView) findViewById(R.id.user_photo);
        mFullNameText = (TextView) findViewById(R.id.tx_name);
        mPhoneNumberText = (TextView) findViewById(R.id.tx_phone_number);

        // One listener serves all four views and tells them apart by view id on ACTION_UP.
        photoLayout.setOnTouchListener(layoutTouchEffect);
        nameLayout.setOnTouchListener(layoutTouchEffect);
        phoneNumberLayout.setOnTouchListener(layoutTouchEffect);
        mUpgradeText.setOnTouchListener(layoutTouchEffect);

        // The locally saved photo is shown only when UserMgr holds a path and that file still
        // exists; otherwise the layout's default image stays.
        if (UserMgr.gPhotoLocalPath != null) {
            File imgFile = new  File(UserMgr.gPhotoLocalPath);
            if(imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                mUserPhotoImage.setImageBitmap(myBitmap);
            }
        }

        if (UserMgr.gDisplayName != null) {
            mFullNameText.setText(UserMgr.gDisplayName);
        }

        if (UserMgr.gPhoneNumber != null) {
            mPhoneNumberText.setText(UserMgr.gPhoneNumber);
        }

        updateKitText();

        this.doneBtn.setOnClickListener(new View.OnClickListener() {
            // The save starts before finish, and the intent goes back to the caller only through
            // setResult, so its flags and target class start nothing from here.
            public void onClick(View view) {
                saveCloudUserInfo();
                mUserPhotoImage.setDrawingCacheEnabled(true);
                Intent intent = new Intent(EditUserInfoActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        this.signoutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                logoutAndBackToLogin();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause, so restored
        // purchases refresh the kit label only while this screen is in front; the two calls must
        // stay paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        this.registerReceiver(this.mUIEventReceiver, mUIEventFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(this.mUIEventReceiver);
    }

    private final BroadcastReceiver mUIEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This action must match the one added in mUIEventFilter, or restored purchases never
            // refresh the label.
            if ("zesty.pinout.appinbilling.util.AppInBilling.Notify_PurchaseRestored".equals(action)) {
                updateKitText();
            }
        }
    };

    private static IntentFilter mUIEventFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zesty.pinout.appinbilling.util.AppInBilling.Notify_PurchaseRestored");
        return intentFilter;
    }

    /**
     * Logs out of the Facebook login, clears UserMgr's stored user and logs out the cloud user.
     * NEW_TASK with CLEAR_TASK makes SignActivity the root of a new task and removes this screen
     * and the rest of the back stack, so Back cannot return to the signed-in screens.
     */
    private void logoutAndBackToLogin() {
        LoginManager.getInstance().logOut();

        UserMgr.Clear(getApplicationContext());

        AVUser.logOut();
        AVUser.getCurrentUser();

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SignActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    View.OnTouchListener layoutTouchEffect = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Gray while the finger is down or moving, black on any other action; ACTION_CANCEL
            // restores black and returns without running a row's action.
            if(event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_MOVE){
                v.setBackgroundColor(Color.GRAY);
            }else{
                v.setBackgroundColor(Color.BLACK);
                if(event.getAction()==MotionEvent.ACTION_CANCEL){
                    return true;
                }
            }

            // Only a release runs the row's action. Returning true for every event keeps the
            // stream of touch events coming to this listener, so ACTION_UP reaches it without a
            // click listener.
            if(event.getAction()==MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.photo_layout:
                        CharSequence[] items = {
                                "Take photo",
                                "Choose existing photo",
                                "Cancel"
                        };
                        AlertDialog.Builder listDlg = new AlertDialog.Builder(EditUserInfoActivity.this);
                        listDlg.setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                // Item 0 starts the camera, item 1 the gallery, and "Cancel" only
                                // dismisses.
                                if(position==0) {
                                    choseHeadImageFromCameraCapture();
                                } else if (position == 1) {
                                    choseHeadImageFromGallery();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        });
                        listDlg.create().show();
                        break;
                    case R.id.user_name_layout:
                        Intent inputUserNameIntent = new Intent();
                        // The current name goes in as "currentName" so the input screen opens
                        // prefilled, and its answer comes back under CODE_INPUT_NAME_REQUEST.
                        inputUserNameIntent.putExtra("currentName", mFullNameText.getText());
                        inputUserNameIntent.setClass(getApplicationContext(), InputUserNameActivity.class);
                        startActivityForResult(inputUserNameIntent, CODE_INPUT_NAME_REQUEST);
                        break;
                    case R.id.phone_number_layout:
                        Intent inputPhoneNumberIntent = new Intent();
                        inputPhoneNumberIntent.putExtra("currentNumber", mPhoneNumberText.getText());
                        inputPhoneNumberIntent.setClass(getApplicationContext(), InputPhoneNumberActivity.class);
                        startActivityForResult(inputPhoneNumberIntent, CODE_INPUT_PHONE_NUMBER_REQUEST);
                        break;
                    case R.id.upgrade_text:
                        // Both upgrade routes come back through onActivityResult, which passes
                        // billing results to UserMgr and refreshes the kit label for either code.
                        UserMgr.ShowFeatureUpgradeSelectInfo(EditUserInfoActivity.this, CODE_INPUT_UPGRADE_AppInBilling, CODE_INPUT_UPGRADE_PassCode);
                        break;
                }
            }
            return true;
        }
    };

    private void choseHeadImageFromGallery() {
        // The picker is launched only when Request returns true; when it returns false nothing
        // starts on this tap, and the grant result arrives later through
        // onRequestPermissionsResult.
        if (PinoutPermissionRequester.Request(PinoutPermissionRequester.PermissionType.Storage, this)) {
            // Below API 19 ACTION_GET_CONTENT is used; from 19 on ACTION_OPEN_DOCUMENT with
            // CATEGORY_OPENABLE offers only content that can be opened as a stream, which the
            // gallery branch of onActivityResult needs for openInputStream.
            if (Build.VERSION.SDK_INT < 19) {
                Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
                intentFromGallery.setType("image/*");
                startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
            } else {
                Intent intentFromGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intentFromGallery.addCategory(Intent.CATEGORY_OPENABLE);
                intentFromGallery.setType("image/*");
                startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
            }
        }
    }

    private void choseHeadImageFromCameraCapture() {
        // Because of the short-circuit, storage is requested only after the camera request returns
        // true.
        if (PinoutPermissionRequester.Request(PinoutPermissionRequester.PermissionType.Camera, this) &&
            PinoutPermissionRequester.Request(PinoutPermissionRequester.PermissionType.Storage, this)) {

            // Cleared first so a uri from an earlier capture is never carried into this one.
            capturePhotoUri = null;

            Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera starts only when external storage is mounted and a target path can be
            // built; in every other case this logs and returns without starting it.
            if(hasSdcard()) {
                String outputFilePath = getOutputMediaFilePath();
                if (outputFilePath != null) {
                    File file = new File(outputFilePath);
                    capturePhotoUri = Uri.fromFile(file);
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
                    startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
                    return;
                }
            }
            Log.e("EditUserInfoActivity", "choseHeadImageFromCameraCapture() fail");
        }
    }

    /**
     * Builds a path in a "zesty.pinout" folder under the public Pictures directory, creating the
     * folder first if needed. It returns null only when the folder is missing and mkdirs fails.
     * The name is "IMG_" plus a timestamp to the second in the yyyyMMdd_HHmmss pattern, plus
     * ".jpg", so two captures in the same second get the same path.
     */
    private static String getOutputMediaFilePath() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "zesty.pinout");

        String ret;
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                ret = null;
            } else {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                ret = mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg";
            }
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            ret = mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg";
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any cancelled result, including Cancel in the input screens, leaves every field
        // unchanged.
        if (resultCode == RESULT_CANCELED) {
            Log.e("EditUserInfoActivity", "requestCode:" + requestCode + " resultCode:" + resultCode + " intent:" + intent);
            return;
        }
        switch (requestCode) {
            case CODE_INPUT_UPGRADE_PassCode:
                updateKitText();
                break;

            case CODE_INPUT_UPGRADE_AppInBilling:
                // Billing results must reach UserMgr before the label is read, since updateKitText
                // reads UserMgr.gKit.
                UserMgr.OnAppInBillingResult(requestCode, resultCode, intent);
                updateKitText();
                break;

            case CODE_INPUT_NAME_REQUEST:
                // Reads the "name" key of the "result" bundle, as InputUserNameActivity fills it.
                if (intent != null) {
                    Bundle data = intent.getBundleExtra("result");
                    String name = data.getString("name");
                    mFullNameText.setText(name);
                }
                break;
            case CODE_INPUT_PHONE_NUMBER_REQUEST:
                // Reads the "number" key of the "result" bundle, as InputPhoneNumberActivity fills
                // it.
                if (intent != null) {
                    Bundle data = intent.getBundleExtra("result");
                    String number = data.getString("number");
                    mPhoneNumberText.setText(number);
                }
                break;
            case CODE_GALLERY_REQUEST:
                // The picked image is decoded from its content stream and saved again as the app
                // file "user_photo_tmp.jpg". The crop then runs on that file's uri instead of the
                // picker's. An IOException from opening or closing the stream is logged, and no
                // crop starts.
                Uri uri = intent.getData();
                if (uri != null) {
                    InputStream inputStream;
                    try {
                        inputStream = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                        String newPath = FileUtil.saveFile(this.getApplicationContext(), "user_photo_tmp.jpg", bitmap);
                        Uri newUri = Uri.fromFile(new File(newPath));

                        cropRawPhoto(newUri);

                    } catch (IOException e) {
                        Log.e("EditUserInfoActivity", e.toString());
                    }
                }

                break;
            case CODE_CAMERA_REQUEST:
                // The camera wrote its image to capturePhotoUri through EXTRA_OUTPUT; if that is
                // null, no crop starts.
                if (capturePhotoUri != null) {
                    cropRawPhoto(capturePhotoUri);
                }
                break;
            case CODE_CROP_REQUEST:
                if (intent != null) {
                    Uri iconData = intent.getData();
                    // The bitmap normally arrives in the "data" extra because return-data is true.
                    // The data uri is used only when no bitmap comes back.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null && bundle.getParcelable("data") != null) {
                        Bitmap photo = bundle.getParcelable("data");
                        // Both branches overwrite the same "user_photo.jpg" file and record its
                        // path in photoPath; the photo reaches the cloud only when Done calls
                        // saveCloudUserInfo.
                        photoPath = FileUtil.saveFile(this.getApplicationContext(), "user_photo.jpg", photo);
                        mUserPhotoImage.setImageBitmap(photo);
                    } else if (iconData != null) {
                        try {
                            // Fallback when no bitmap came back: the image is loaded from the
                            // returned uri, and a failure to read it is logged and leaves the
                            // current photo and photoPath as they were.
                            Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), iconData);
                            photoPath = FileUtil.saveFile(this.getApplicationContext(), "user_photo.jpg", photo);
                            mUserPhotoImage.setImageBitmap(photo);
                        } catch (FileNotFoundException e) {
                            Log.e("EditUserInfoActivity", e.toString());
                        } catch (IOException e) {
                            Log.e("EditUserInfoActivity", e.toString());
                        }
                    }
                }
                break;
        }
        // Reached for every result that is not RESULT_CANCELED.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks for a crop through the "com.android.camera.action.CROP" action at a 1:1 aspect and
     * output_X by output_Y pixels. With return-data true, the cropped bitmap comes back in the
     * "data" extra, which the CODE_CROP_REQUEST branch reads first.
     */
    public void cropRawPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CODE_CROP_REQUEST);
    }

    public static boolean hasSdcard() {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUserPhotoImage.setDrawingCacheEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant result is passed on to PinoutPermissionRequester, which issued the requests
        // above.
        PinoutPermissionRequester.OnRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void saveCloudUserInfo() {
        // The texts are copied into the UserMgr globals and saved locally first. Then the display
        // name, the phone number and, when a new crop exists, the photo file are put on the
        // current cloud user, which is saved in the background. gPhotoLocalPath changes at once,
        // while gPhotoRemoteUrl changes only in the callback after a successful save. A
        // FileNotFoundException from withAbsoluteLocalPath skips the cloud save, but the local
        // UserMgr.Save has already run.
        final AVUser currentUser = AVUser.getCurrentUser();
        UserMgr.gPhoneNumber = mPhoneNumberText.getText().toString();
        UserMgr.gDisplayName = mFullNameText.getText().toString();

        UserMgr.Save(getApplicationContext());
        try {
            if (photoPath != null && !"".equals(photoPath)) {
                AVFile avfile = AVFile.withAbsoluteLocalPath("photo.jpg", photoPath);
                currentUser.put("photo", avfile);
                UserMgr.gPhotoLocalPath = photoPath;
            }
            currentUser.put("displayName", UserMgr.gDisplayName);
            currentUser.put("phoneNumber",UserMgr.gPhoneNumber);
            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        AVFile avfile = (AVFile) currentUser.get("photo");
                        if (avfile != null) {
                            UserMgr.gPhotoRemoteUrl = avfile.getUrl();
                        }
                    }
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void updateKitText() {
        // Kit 0 and 1 keep the upgrade entry visible, and kit 2 hides it; any other value leaves
        // the label and the visibility as they were.
        switch (UserMgr.gKit) {
            case 0:
                mKitText.setText("Basic kit");
                mUpgradeText.setVisibility(View.VISIBLE);
                break;
            case 1:
                mKitText.setText("Pro kit");
                mUpgradeText.setVisibility(View.VISIBLE);
                break;
            case 2:
                mKitText.setText("Full kit");
                mUpgradeText.setVisibility(View.GONE);
                break;
        }
    }

    private String uri2Path(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = cr.query(uri, proj, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }
}
