/*
 * Hosts the main screen: a left drawer chooses which content fragment fills the main frame, and a
 * right drawer lists previously accessed and newly scanned Bluetooth LE devices. onCreate sets up
 * the shared static managers, crash reporting and the cloud installation record. It then builds
 * the toolbar and both drawers, reopens the saved drawer item, and binds the BLE service once,
 * sharing it through BlePinoutInfoMgr.gBleService. onResume asks for Bluetooth, GPS and overlay
 * permission, then starts scanning and registers a broadcast receiver whose events refresh the
 * lists and the drawer header; onPause stops the scan and unregisters. Shutter triggers from
 * shakes and volume keys leave this class as broadcasts.
 */
package zesty.pinout.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.ble.BluetoothLeService;
import zesty.pinout.ble.GPSLocation;
import zesty.pinout.common.LeftDrawerListViewMgr;
import zesty.pinout.common.LruBitmapCache;
import zesty.pinout.common.PinoutAssert;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.common.ShakeListener;
import zesty.pinout.common.StatusBar;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.adapter.LeftDrawerListViewAdapter;
import zesty.pinout.home.adapter.RightDeviceAccessedListAdapter;
import zesty.pinout.home.adapter.RightDeviceScanListAdapter;
import zesty.pinout.home.frag.MainFragment;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private boolean isReceivedActivityResult = false; // set when a result arrives, so the next onResume skips its prompts
    /**
     * Set in onRequestPermissionsResult and cleared by the next onResume, which then takes its
     * scan and receiver branch without asking RequestMainPermission again.
     */
    private boolean isReceivedPermissionResult = false;

	private DrawerLayout drawer;

	private ActionBarDrawerToggle toggle;

	private ImageView left_menu;

	private TextView titleView;

	private RelativeLayout left_drawer_layout;
	private RelativeLayout mRightDrawerLayout;
	private ListView leftListView;

    public LeftDrawerListViewAdapter mLeftDrawerListViewAdapter;
    
    private ImageView mUserImage;
    private TextView mUserName;
    private ImageView shieldImageKitBasic;
    private ImageView shieldImageKitPro;
    private ImageView shieldImageKitFull;

    /**
     * Broadcast by the shake listener and by onKeyDown when the shutter should fire; this class's
     * own receiver does not listen for it.
     */
    public static final String NotificationExtendedOperationShutter = "com.zesty.pinout.home.NotificationExtendedOperationShutter";
    public static final String NotificationExtendedOperationVolumeShutter = "com.zesty.pinout.home.NotificationExtendedOperationVolumeShutter";
    public static final String NotificationExtendedOperationShutterUp = "com.zesty.pinout.home.NotificationExtendedOperationShutterUp";
    public static final String NotificationExtendedOperationShutterDown = "com.zesty.pinout.home.NotificationExtendedOperationShutterDown";

    /**
     * Sent after the right drawer closes, once scanning has stopped and the scanned devices have
     * been cleared.
     */
    public static final String NotificationRightDrawerClosed = "com.zesty.pinout.home.NotificationRightDrawerClosed";
    
    /**
     * Heard by mBroadcastReceiver; its boolean extra attaches or detaches the shake listener on
     * the accelerometer.
     */
    public static final String ActionShakeShutterEnable = "com.zesty.pinout.home.ActionShakeShutterEnable";    
    
    public RightDeviceAccessedListAdapter mDeviceAccessedListAdapter;
    private ListView mDeviceAccessedListView;
    private RightDeviceScanListAdapter mDeviceScanListAdapter;
    private ListView mDeviceScanListView;
    private Button findCamerasBtn;
    
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set false in onCreate and read only by the find-cameras button, which does not restart the
     * scan while it is true.
     */
    private boolean mScanning;
    /**
     * Fetched in onResume only inside its permission branch; used later by mBroadcastReceiver and
     * onPause.
     */
    public SensorManager mSensorManager;
    public ShakeListener shakeListener;
    private StatusBar mStatusBar;

    /**
     * Request codes that onActivityResult switches on; the billing code is also passed to
     * UserMgr.CheckFeatureAndUpgrade from the scan list.
     */
    public static final int NotifyRequestCode_EnableBtIntent = 100;
    public static final int NotifyRequestCode_EditUserInfoActivity = 101;
    public static final int NotifyRequestCode_EditPinoutInfoActivity = 102;
    public static final int NotifyRequestCode_BillingIntent = 103;

    /**
     * Used together with CLICK_DELAY by isClickable to debounce both toolbar buttons.
     */
    private long mOldClickTime;
    private final long CLICK_DELAY = 1000;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState keeps the system from restoring fragments;
		// the drawer item is reopened from AppStatusMgr.gViewIndex by selectLeftDrawerItem below.
		super.onCreate(null);	
		
        // These managers keep static state that outlives a single activity, so each is initialized
        // only when it is not yet ready.
        if (!AppStatusMgr.IsInitialized())
        	AppStatusMgr.Init(this);
        
        if (!UserMgr.IsInitialized()) 
        	UserMgr.Init(this);
        
        // Record user identity for crashlytics 
        if (!Fabric.isInitialized()) 
        	Fabric.with(this, new Crashlytics());
       
        // The email is recorded only when it is longer than three characters, so null or
        // near-empty values are skipped.
        if (UserMgr.gMail != null && UserMgr.gMail.length() > 3) 
        	Crashlytics.setUserEmail(UserMgr.gMail);

        AVUser user = AVUser.getCurrentUser(); 
        if (user != null)
        	Crashlytics.setUserIdentifier(user.getObjectId());
       
        // The flag is set as soon as the save is started, so later creations skip this block
        // whatever the callback reports.
        if (!AppStatusMgr.gIsRecordCloudInstallation) {
            user = AVUser.getCurrentUser();
            if (user != null) {
                AVInstallation installation = AVInstallation.getCurrentInstallation();
                installation.put("user", user);
                installation.saveInBackground(new SaveCallback() { // binding the installation to login user
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // Save success
                            Log.e("PinoutApplication", AVInstallation.getCurrentInstallation().getInstallationId());
                        } else {
                            // fail
                            Log.e("PinoutApplication", "Save installation to leancloud fail. " +  e.toString());
                        }
                    }
                });
                AppStatusMgr.gIsRecordCloudInstallation = true;
            }
        }
        

        // Must come before the init calls below, because each of them looks up views in this
        // layout.
        setContentView(R.layout.home);

        mStatusBar = (StatusBar)findViewById(R.id.status_bar);   
        
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        // Bitmaps fetched through this loader are kept in an LruBitmapCache built on the
        // application context.
        mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache(getApplicationContext()));
        
        mScanning = false;
        	
        // Order matters: initToolBar assigns drawer, which initEvent needs; both drawer inits
        // create the adapters and views that selectLeftDrawerItem and the drawer callbacks use.
        initToolBar();
		initLeftDrawer();
		initRightDrawer();
		selectLeftDrawerItem(AppStatusMgr.gViewIndex);
		initEvent();
		// Prompts only when the ringer is silent.
		setVibrateStatus();
		
		// On an emulator no BLE setup runs, so mBluetoothAdapter and gBleService stay null and the
		// null checks elsewhere skip every scan call.
		if (!AppStatusMgr.IsRunOnEmulator())
		    initBluetoothLe();
		
		
		// In this class the listener is attached to the accelerometer only by mBroadcastReceiver
		// on ActionShakeShutterEnable; each detected shake sends the shutter broadcast.
		shakeListener = new ShakeListener(this);
		shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void actionWhenShake() {
				Intent intent = new Intent(NotificationExtendedOperationShutter);
				sendBroadcast(intent);	
			}
        });
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);

        // Read and clear in one step: returning from any started activity skips the Bluetooth and
        // GPS prompts once. Example: the user declines the Bluetooth request, onActivityResult
        // sets the flag, this resume skips the prompt, and the resume after that asks again.
        boolean isGetResult = isReceivedActivityResult;
        isReceivedActivityResult = false;
        if (!isGetResult) {
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, NotifyRequestCode_EnableBtIntent);
            }
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The dialog appears only when the GPS provider is off; its positive button opens the
            // location settings screen.
            if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setMessage(R.string.msg_gps_open_or_not)
                        .setPositiveButton(R.string.msg_gps_change_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
        }

        // Unlike the prompts above, this one is not gated by the result flag, so it reappears on
        // every resume while overlay permission is missing on API 23 and later.
        if(Build.VERSION.SDK_INT >= 23)
        {
            if(!Settings.canDrawOverlays(this)) {
                new AlertDialog.Builder(this)
                        .setTitle("Permission Denied")
                        .setMessage(getString(R.string.msg_permission_display_top_fail))
                        .setPositiveButton("Setting", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            }
                        }).setNegativeButton("Cancel", null).show();
            }
        }
        // Second one-shot flag: right after the permission dialog, this branch runs without
        // calling RequestMainPermission; otherwise that call's boolean result decides.
        isGetResult = isReceivedPermissionResult;
        isReceivedPermissionResult = false;
        if (isGetResult || PinoutPermissionRequester.RequestMainPermission(this)) {
            // The GPS helper is created once and kept in a static field, and only when location
            // permission is enabled.
            if (null == BlePinoutInfoMgr.gGPSLocation) {
                if (PinoutPermissionRequester.IsLocationPermissionEnable(this))
                    BlePinoutInfoMgr.gGPSLocation = new GPSLocation(this);
            }
            // Marks the activity as foreground; onPause sets it back to true.
            BlePinoutInfoMgr.bIsActivityBG = false;
            // On the first resume the service may still be unbound, because binding is
            // asynchronous; onServiceConnected starts the scan in that case.
            if (gBleService != null)
                gBleService.startPinoutScan(0);
            // The receiver is registered only inside this branch; onPause catches the
            // IllegalArgumentException thrown when it was never registered.
            registerReceiver(mBroadcastReceiver, mIntentFilter());
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Set before forwarding, so the onResume that follows the permission dialog takes the
        // receiver and scan branch in onResume.
        isReceivedPermissionResult = true;
        PinoutPermissionRequester.OnRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
        // Marks the activity as background and stops the scan that onResume started.
        BlePinoutInfoMgr.bIsActivityBG = true;
        if (gBleService != null)
        	gBleService.stopPinoutScan();
        try {
        	unregisterReceiver(mBroadcastReceiver);
        	mSensorManager.unregisterListener(shakeListener);
        }
        catch (IllegalArgumentException ex) {
        	// receiver was not registered
        }
	}

    @Override
    protected void onDestroy() {
        // Persists shared app status before teardown; selectLeftDrawerItem also saves after every
        // change.
        AppStatusMgr.Save(this); 
        // Each creation makes its own queue, so its dispatcher threads end with this activity.
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Nothing to do here; the flag set at the end of this method is what affects the next
            // onResume.
            case NotifyRequestCode_EnableBtIntent:
                break;
            case NotifyRequestCode_EditUserInfoActivity:
                // Only an OK result refreshes the header image and name.
                if(resultCode == Activity.RESULT_OK){ 
                	// Update User info in LeftMenu
                	initUserImage(UserMgr.gPhotoLocalPath);
                	mUserName.setText(UserMgr.gDisplayName);
                }
                break;
            case NotifyRequestCode_EditPinoutInfoActivity:
            	// Refreshes the accessed device list whatever the result code is.
            	mDeviceAccessedListAdapter.notifyDataSetChanged();
            	break;
            case NotifyRequestCode_BillingIntent:
                UserMgr.OnAppInBillingResult(requestCode, resultCode, data);
            	break;
        }
        
        // Set for every request code, so the following onResume skips the Bluetooth and GPS
        // prompts.
        isReceivedActivityResult = true;
    }

    @Override
    public boolean onNavigationItemSelected( MenuItem item) {
        int id = item.getItemId();
        // Closes the left drawer; returning false tells the navigation view not to show the item
        // as selected.
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    private void initBluetoothLe() {
	    // Use this check to determine whether BLE is supported on the device.
        // Initializes a Bluetooth adapter through BluetoothManager.
    	mHandler = new Handler();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getApplicationContext(), "ble_not_supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
	        // A service bound earlier is reused from the static holder; binding runs on the
	        // application context, so it is not tied to this activity's lifetime.
	        gBleService = BlePinoutInfoMgr.gBleService;
	        if (gBleService == null) {
		        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
		        // mServiceConnection.onServiceConnected.
		        getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);               
	        }
	    }
	}
	
	// Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
        	// Holds because initBluetoothLe only binds when no shared service exists yet.
        	PinoutAssert.ASSERT(BlePinoutInfoMgr.gBleService == null);
        	// On a failed initialize the activity finishes; on success the service is published to
        	// the static holder before scanning starts, so later activity instances reuse it.
        	gBleService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!gBleService.initialize()) {
                Toast.makeText(getApplicationContext(), "Unable to initialize Bluetooth", 
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            else {
                BlePinoutInfoMgr.gBleService = gBleService;
            	if (gBleService != null) 
                    gBleService.startPinoutScan(0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears both the field and the static holder, so the next initBluetoothLe binds
            // again.
            gBleService = null;
            BlePinoutInfoMgr.gBleService = null;
        }
    };
    
    /**
     * Per-instance copy of the shared service; stays null until binding completes, on an emulator,
     * or when no Bluetooth adapter exists.
     */
    public BluetoothLeService gBleService;

    public void initToolBar() {

		titleView = (TextView) findViewById(R.id.title_center);
		// Placeholder text, replaced by setTitle when onCreate later calls selectLeftDrawerItem.
		titleView.setText("TODO: SetTitle");

        left_menu = (ImageView) findViewById(R.id.left_menu);
        left_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (isClickable()) {
                    // The list is refreshed before the drawer opens, so its item styles reflect
                    // the latest state.
                    mLeftDrawerListViewAdapter.notifyDataSetChanged();
                    openLeftLayout();
            	}
            }
        });

        ImageView right_menu = (ImageView) findViewById(R.id.right_menu);
        right_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (isClickable())
            		openRightLayout();
            }
        });

        // Assigned here, and initEvent and the open and close methods depend on it, so initToolBar
        // must run first.
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
	}
    
	public void setTitle(String title) {
		// Guards against calls made before initToolBar has found the title view.
		if (titleView != null)
		    titleView.setText(title);
	}
	
	public void initUserImage(String szImageLocalPath){
		// A null path or a missing file leaves the current image unchanged; an existing file is
		// decoded at full size.
		if (szImageLocalPath != null) {
			File imgFile = new  File(szImageLocalPath);
			if(imgFile.exists()) {
			    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			    mUserImage.setImageBitmap(myBitmap);
			}
		}
	}

	public void initLeftDrawer() {
		left_drawer_layout = (RelativeLayout) findViewById(R.id.left_drawer_layout);
		leftListView = (ListView) findViewById(R.id.left_listview);
		
		mLeftDrawerListViewAdapter = new LeftDrawerListViewAdapter(this);

		// Init header view
		View headerView = LayoutInflater.from(this).inflate(R.layout.left_drawer_header, null);
		// The header shifts every row by one, so list position n maps to drawer item n-1 in
		// leftListViewItemClick.
		leftListView.addHeaderView(headerView);
		
		mUserImage = (ImageView) headerView.findViewById(R.id.img_user);
		initUserImage(UserMgr.gPhotoLocalPath);

		mUserName = (TextView) headerView.findViewById(R.id.user_name);	
		// Shows a prompt text when no display name is stored yet.
		if (UserMgr.gDisplayName == null)
			mUserName.setText("Edit your name");
		else 
			mUserName.setText(UserMgr.gDisplayName);
		
		shieldImageKitBasic = (ImageView) headerView.findViewById(R.id.shield_image_basic);
		shieldImageKitPro = (ImageView) headerView.findViewById(R.id.shield_image_pro);
		shieldImageKitFull = (ImageView) headerView.findViewById(R.id.shield_image_full);		
		// Pro and Full shields start hidden; openLeftLayout and the user-info broadcast show them
		// according to UserMgr.gKit.
		shieldImageKitPro.setVisibility(View.GONE); 
		shieldImageKitFull.setVisibility(View.GONE); 
		
		leftListView.setAdapter(mLeftDrawerListViewAdapter);
		leftListView.setOnItemClickListener(leftListViewItemClick);

	}
	
    AdapterView.OnItemClickListener leftListViewItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
        	// position 0 is the header view, which opens the user info editor
        	if (position == 0 || LeftDrawerListViewMgr.GetItemShowStyle(position-1) != LeftDrawerListViewMgr.ItemShowStyle.Disable) {
	        	// The drawer is open when a row is tapped, so openLeftLayout closes it here.
	        	// Example: tapping list position 3 selects drawer item 2, while the header at
	        	// position 0 passes -1.
	        	openLeftLayout();
	            selectLeftDrawerItem(position-1);
        	}
        }
    };
   
	private void initEvent() {
		toggle = new ActionBarDrawerToggle(
				this, drawer, R.string.navigation_drawer_open
				,R.string.navigation_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				
				// Opening the right drawer restarts the scan, rechecks device status and refreshes
				// the accessed list.
				if (drawerView.getId() == mRightDrawerLayout.getId()) {
					if (gBleService != null) {
                        gBleService.startPinoutScan(0);
                    	gBleService.checkDevicesRunningStatus(false);
					}
					mDeviceAccessedListAdapter.notifyDataSetChanged();
				}
				else if (drawerView.getId() == left_drawer_layout.getId()) {	
					// Opening the left drawer rechecks device status and refreshes the current
					// user's information.
					if (gBleService != null)
						gBleService.checkDevicesRunningStatus(false);
					UserMgr.RefreshCurrentUserInfo(HomeActivity.this);
				}
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Closing the right drawer stops scanning, clears the scanned devices, then
				// broadcasts NotificationRightDrawerClosed.
				if (drawerView.getId() == mRightDrawerLayout.getId()) {
					Log.d("HomeActivity", "onDraserclosed mRightDrawerLayout");
					if (gBleService != null)
						gBleService.stopPinoutScan();
                    BlePinoutInfoMgr.ClearScannedDevice();
					Intent intent = new Intent(NotificationRightDrawerClosed);
                    sendBroadcast(intent);
				}
				super.onDrawerClosed(drawerView);
			}
		};
		// Replaces any listener the drawer had, so these overrides receive every open and close
		// event.
		drawer.setDrawerListener(toggle);
	}

	public void openLeftLayout() {
		if (drawer.isDrawerOpen(left_drawer_layout)) {
			drawer.closeDrawer(left_drawer_layout);
		} else {
			initUserImage(UserMgr.gPhotoLocalPath);
			mUserName.setText(UserMgr.gDisplayName);
			// gKit 1 shows Pro and 2 shows Pro and Full; any other value changes nothing. Icons
			// are only made visible here, while the refresh broadcast hides both before showing
			// them again.
			switch(UserMgr.gKit) {
				case 0:
					break;
				case 1:
					shieldImageKitPro.setVisibility(View.VISIBLE); 
					break;
				case 2:
					shieldImageKitFull.setVisibility(View.VISIBLE); 
					shieldImageKitPro.setVisibility(View.VISIBLE); 
					break;
			}
			drawer.openDrawer(left_drawer_layout);
		}
	}

    public void openRightLayout() {
        if (drawer.isDrawerOpen(mRightDrawerLayout)) {
            closeRightLayout();
        } else {
            // The scan is started here as well as in onDrawerOpened, so it begins without waiting
            // for the open animation to finish.
            drawer.openDrawer(mRightDrawerLayout);
            if (gBleService != null)
                gBleService.startPinoutScan(0);
        }
    }

    public void closeRightLayout() {
        if (drawer.isDrawerOpen(mRightDrawerLayout)) {
            drawer.closeDrawer(mRightDrawerLayout);
        }
    }
    
	private void selectLeftDrawerItem(int position) {
		// -1 comes from the header row: it opens the user editor and returns without changing
		// gViewIndex, so the current fragment stays.
		if (position == -1){ 
			Intent intent = new Intent();  
			intent.setClass(getApplicationContext(), EditUserInfoActivity.class);  
			startActivityForResult(intent, NotifyRequestCode_EditUserInfoActivity);	
            AppStatusMgr.Save(getApplicationContext()); 
			return;
		}
		else if (position < 0 || position >= LeftDrawerListViewMgr.GetItemCount()) { // Fall back to the first item when out of range
			position = 0;
		}

		AppStatusMgr.gViewIndex = position;
		setTitle(LeftDrawerListViewMgr.GetItemTittle(getApplicationContext(), position));	
		Fragment fragment;

		// Shutter items get a MainFragment that receives its index through the arguments and keep
		// the status bar visible; other items come from the manager with the status bar hidden.
		if (LeftDrawerListViewMgr.IsShutterLimitItem(position)) {
			Bundle args = new Bundle();
			args.putInt("fragment_index", position);

            fragment = MainFragment.newInstance(args);

            mStatusBar.setVisibility(View.VISIBLE);
		}
		else { 
			fragment = LeftDrawerListViewMgr.GetFragment(position,
					LeftDrawerListViewMgr.FragmentType.ShutterNoRelated);
            PinoutAssert.ASSERT(fragment != null);
            mStatusBar.setVisibility(View.GONE);
		}	

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction f_transaction = fragmentManager.beginTransaction();
		f_transaction.replace(R.id.main_content_frame_parent, fragment);
        // Unlike commit, this does not throw when called after the state has been saved; a lost
        // change is made up by onCreate reopening gViewIndex.
        f_transaction.commitAllowingStateLoss();
        AppStatusMgr.Save(getApplicationContext());
	}

	public void initRightDrawer() {
		mRightDrawerLayout = (RelativeLayout) findViewById(R.id.right_drawer_layout);
		mDeviceAccessedListView = (ListView) findViewById(R.id.right_device_accessed_listview);
        
		mDeviceAccessedListAdapter = new RightDeviceAccessedListAdapter(this);
		mDeviceAccessedListView.setAdapter(mDeviceAccessedListAdapter);
		mDeviceAccessedListView.setOnItemClickListener(rightDeviceAccessedListViewItemClick);
        
		mDeviceScanListView = (ListView) findViewById(R.id.right_device_scan_listview);
		mDeviceScanListAdapter = new RightDeviceScanListAdapter(this);
		mDeviceScanListView.setAdapter(mDeviceScanListAdapter);
		mDeviceScanListView.setOnItemClickListener(rightDeviceScanListViewItemClick);

		findCamerasBtn = (Button) findViewById(R.id.button_find_cameras);
		findCamerasBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Stops any running scan, then restarts it through startPinoutScanWithDelay with
            	// 3000.
            	if (!mScanning && !AppStatusMgr.IsRunOnEmulator() && gBleService != null) {
                    gBleService.stopPinoutScan();
            		gBleService.startPinoutScanWithDelay(3000);
            	}
            }});

        Button buyPinoutBtn = (Button) findViewById(R.id.btn_buy_pinout);
        buyPinoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page in whichever app handles the view intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.store.example/"));
                startActivity(browserIntent);
            }
        });
	}
	
	AdapterView.OnItemClickListener rightDeviceAccessedListViewItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position indexes accessedInfoList directly, so this list must have no header and
			// its adapter must keep that list's order.
			BlePinoutInfo info = BlePinoutInfoMgr.accessedInfoList.get(position);
			if (info == null) {
                Log.e("PINOUT", "null pinout info");
                return;
            }

            // A disconnected device is connected through the shared static service; if it has
            // running info, the view jumps to its group and action and the drawer closes.
            if (!info.isBleConnected()) {
                BlePinoutInfoMgr.gBleService.connect(info.mDevInfo.mAddress);
                if (info.getRunningInfo() != null) {
                    BlePinoutInfoMgr.SetSelectedGroup(info.getGroupID());
                    selectLeftDrawerItem(info.getActionIndex());
                    mLeftDrawerListViewAdapter.notifyDataSetChanged();
                    closeRightLayout();
                }
            } else if (GPSLocation.DistanceLapse.IsRunning()) {
	        	if (info.getRunningInfo() != null && info.getRunningInfo().mStatus == BlePinoutRunningInfo.Status.DistanceLapse)
	        		closeRightLayout();
	        }
	        else if (!info.isConnecting() && !info.isAuthenticating()){
	        	if (info.isRunning()) {
                    BlePinoutInfoMgr.SetSelectedGroup(info.getGroupID());
                    selectLeftDrawerItem(info.getActionIndex());
                    mLeftDrawerListViewAdapter.notifyDataSetChanged();
	        	}
	        	else {
                    // An idle connected device is checked, the group selection is reset to 0, and
                    // the current view is reselected.
                    info.setChecked(true);
                    BlePinoutInfoMgr.SetSelectedGroup(0L);
                    selectLeftDrawerItem(AppStatusMgr.gViewIndex);
                    mLeftDrawerListViewAdapter.notifyDataSetChanged();
	        	}
	        	closeRightLayout();
	        }
		}
	};
	
	AdapterView.OnItemClickListener rightDeviceScanListViewItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RightDeviceScanListAdapter adapter = (RightDeviceScanListAdapter) parent.getAdapter();
                if (gBleService != null) {
                    // Connecting is allowed when the multi-camera feature equals 1 or no device
                    // has been accessed yet; otherwise, including a null gFeatures, the upgrade
                    // flow starts. Example: one accessed device with the feature at 0 leads to the
                    // upgrade prompt.
                    if (UserMgr.gFeatures != null && (UserMgr.gFeatures.mFeature_MultiCamera == 1 || BlePinoutInfoMgr.accessedInfoList.size() <= 0)) {
                        // The row's progress indicator shows before connecting and is hidden again
                        // if connect returns false at once.
                        adapter.setProgressVisible(position, true);
                        mDeviceScanListAdapter.notifyDataSetChanged();
                        if (!gBleService.connect(adapter.getDevice(position).mAddress)) {
                            adapter.setProgressVisible(position, false);
                            mDeviceScanListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UserMgr.CheckFeatureAndUpgrade(-1, HomeActivity.this, NotifyRequestCode_BillingIntent, -1);
                            }
                        });
                    }
                }
			}
	};
	
	/**
	 * Action strings are matched literally, so they must equal those used by the senders; the
	 * shake action is the only one taken from this class.
	 */
	private static IntentFilter mIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionBleScannedDeviceUpdated");
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionAccessedDeviceRssiUpdate");
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionGattConnected");
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionGattDisconnected");
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionGattServicesDiscovered");	    
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionDataAvailable");	
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionPinoutNameUpdate");
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionPinoutAuthenticated");
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionAccessedDeviceRunningStatusChg");
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionSendShutterCmd2Pinout");
	    intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionPinoutStatusChange");
	    intentFilter.addAction(ActionShakeShutterEnable);
    	intentFilter.addAction("com.zesty.pinout.database.NotificationUserInfoRefreshed");
	    return intentFilter;
	}
		
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ActionShakeShutterEnable.equals(action)) {
            	// The enable flag is read under the BLE extra-data key, and a missing extra counts
            	// as false, which detaches the listener.
            	boolean bEnable = intent.getBooleanExtra("com.zesty.pinout.bluetooth.le.ActionExtraData", false);
            	if (bEnable) {
     				mSensorManager.registerListener(shakeListener, 
     						 mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
     				
            	}
            	else 
            		mSensorManager.unregisterListener(shakeListener); 
            }
            else if ("com.zesty.pinout.database.NotificationUserInfoRefreshed".equals(action)) {
                initUserImage(UserMgr.gPhotoLocalPath);
                mUserName.setText(UserMgr.gDisplayName);
                // Both shields are hidden first, so a lower kit clears icons left by a higher one.
                shieldImageKitPro.setVisibility(View.GONE); 
                shieldImageKitFull.setVisibility(View.GONE); 
                // Case 2 shows Full and falls through to also show Pro; values outside 0 to 2
                // leave both hidden.
                switch(UserMgr.gKit) {
                    case 0:
                        break;
                    case 2:
                        shieldImageKitFull.setVisibility(View.VISIBLE); 
                        // do not write break here 
                    case 1:
                        shieldImageKitPro.setVisibility(View.VISIBLE); 
                        break;
                }
                mLeftDrawerListViewAdapter.notifyDataSetChanged();
                
            }
            else {
                // any Bluetooth device event refreshes the status bar and the lists
                StatusBar.UpdatePinoutStatus();
                // All three adapters are refreshed, because any device event can change rows in
                // the accessed list, the scan list and the left drawer.
                mDeviceAccessedListAdapter.notifyDataSetChanged();
                mDeviceScanListAdapter.notifyDataSetChanged();
                mLeftDrawerListViewAdapter.notifyDataSetChanged();  // top left view
            }
        }
    };
    
	// Handle press of volume + and volume - as shutter
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean isHandled = true;
		// Volume keys act as a shutter only while the shutter view is visible and volume shutter
		// is enabled; returning true then consumes the key, so default volume handling is skipped
		// for it.
		if (AppStatusMgr.gIsShutterViewVisiable && AppStatusMgr.gIsEnableVolumeShutter
			&& ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
			|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP))) {
			Intent intent = new Intent(NotificationExtendedOperationShutter);
			sendBroadcast(intent);	
		}
		else 
			isHandled = super.onKeyDown(keyCode, event);

		return isHandled;
	}

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
		// Key releases always go to the default handling.
		return super.onKeyUp(keyCode, event);
		
	}

	public void enableDrawer_del(boolean enable){

		// Without a gravity argument the lock mode applies to both drawers; only the left menu
		// button is hidden, the right one stays visible.
		if (enable){
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			left_menu.setVisibility(View.VISIBLE);
		}else { // disable left menu & make open left menu disable
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			left_menu.setVisibility(View.INVISIBLE);
		}
	}
	
	private boolean isClickable(){
        // Example: a tap accepted at 10000 ms makes a tap at 10600 ms fail (600 < 1000) without
        // moving the timestamp, and a tap at 11000 ms passes. Both toolbar buttons share the
        // timestamp, so tapping one right after the other is ignored.
        long time = System.currentTimeMillis();
        if(time - mOldClickTime < CLICK_DELAY){
        	return false;
        }else{
        	mOldClickTime = time;
        	return true;
        }
    }
    
    private void setVibrateStatus() {
    	AudioManager am = ((AudioManager) getSystemService(AUDIO_SERVICE));
      	// Only silent mode triggers the prompt; vibrate mode does not, and the OK button opens the
      	// sound settings screen.
      	if(am.getRingerMode()== AudioManager.RINGER_MODE_SILENT) {
        	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        	
			alertDialog.setMessage(R.string.msg_sound_mode_set_or_not)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            		@Override
                	public void onClick(DialogInterface dialog, int which) {
            			Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);  
                       	startActivity(intent);
                	}
            	})
            	.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                	}
            	});
			alertDialog.show();
        }
    }
}
