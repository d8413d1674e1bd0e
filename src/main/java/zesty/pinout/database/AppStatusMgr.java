/*
 * Keeps the app's settings and capture-mode parameters in public static g-prefixed fields and
 * saves them across launches with Java serialization. Each g field has a private m-prefixed twin
 * on a single serializable instance. Save copies every g value into that instance and writes it to
 * a private app file. Init reads the file back once and copies the m values out to the g fields.
 * The GPS recording flag is the exception: it lives in PinoutGeoLog, and both methods route it
 * through mIsEnableGpsRecording.
 */
package zesty.pinout.database;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import zesty.pinout.common.PinoutLocation;

/**
 * No serialVersionUID is declared, so adding or removing an instance field changes the default
 * one. An older saved file then fails to deserialize, Init catches the error, and the settings
 * stay at their defaults.
 */
public class AppStatusMgr implements Serializable{
	
	private static final String FileName = "AppStatusMgr.file_pinout";
	/**
	 * This is the single instance that is written to and read from the file. Its being non-null is
	 * what IsInitialized reports and what makes Init skip loading.
	 */
	private static AppStatusMgr mAppStatusMgr = null;
	
	/**
	 * Static fields are not serialized, and Init and Save do not copy this flag, so it always
	 * starts false on each process start.
	 */
	public static boolean gIsShutterViewVisiable = false;

	/**
	 * Like the flag above, this is process-lifetime only and is never written to the file.
	 */
	public static boolean gIsRecordCloudInstallation = false;

	/**
	 * Each private m field below holds the saved copy of the public static g field declared next
	 * to it. The app reads and writes the g fields, and only Init and Save touch the m fields.
	 */
	private boolean mIsEnableVolumeShutter = false;
	public static boolean gIsEnableVolumeShutter = false;
	
	private boolean mIsEnableShakeShutter = false;
	public static boolean gIsEnableShakeShutter = false;
	
	private boolean mIsEnablePinoutGps = false;
	public static boolean gIsEnablePinoutGps = false;
	
	private boolean mIsPinoutGpsFixedMode = false;
	public static boolean gIsPinoutGpsFixedMode = false;

	/**
	 * This object is serialized along with the instance. Its class must be serializable, or
	 * writeObject throws an IOException that Save only logs.
	 */
	private PinoutLocation mPinoutGpsFixedLocation = null;
	public static PinoutLocation gPinoutGpsFixedLocation = null;
	
	private boolean mIsEnableGpsRecording = false;
	/**
	 * The recording flag that is saved and restored is PinoutGeoLog.gIsEnableGpsRecording.
	 */
	private static boolean gIsEnableGpsRecording = false;
	
	private int mSettingsValueLossPrevention;
	/**
	 * The value 2 holds only until Init loads a saved file, which then overwrites it with the
	 * stored value.
	 */
	public static int gSettingsValueLossPrevention = 2;
	
	private int mTimeReleaseDuration;
	public static int gTimeReleaseDuration;
	
	private int mTimeLapseFrames;
	public static int gTimeLapseFrames;
	
	private long mTimeLapseInterval;
	public static long gTimeLapseInterval;
	
	private long mTimeLapseStart;
	public static long gTimeLapseStart;
	
	private int mDistanceLapseGap;
	public static int gDistanceLapseGap;
	
	private int mStarTrailFrames;
	public static int gStarTrailFrames;
	
	private long mStarTrailDuration;
	public static long gStarTrailDuration;
	
	private long mStarTrailGap;
	public static long gStarTrailGap;
	
	private long mStarTrailStart;
	public static long gStarTrailStart;
	
	private int mBulbRampingFrames;
	public static int gBulbRampingFrames;
	
	private long mBulbRampingStartOfExposure;
	public static long gBulbRampingStartOfExposure;
	
	private long mBulbRampingEndOfExposure;
	public static long gBulbRampingEndOfExposure;
	
	private long mBulbRampingGap;
	public static long gBulbRampingGap;
	
	private long mBulbRampingStart;
	public static long gBulbRampingStart;
	
	private long mLeHDRMiddleExposure;
	public static long gLeHDRMiddleExposure;
	
	private int mLeHDREVStepIndex;
	public static int gLeHDREVStepIndex;
	
	private int mLeHDRFrames;
	public static int gLeHDRFrames;
	
	private long mLeHDRTimeLapseMiddleExposure;
	public static long gLeHDRTimeLapseMiddleExposure;
	
	private int mLeHDRTimeLapseEVStepIndex;
	public static int gLeHDRTimeLapseEVStepIndex;
	
	private long mLeHDRTimeLapseInterval;
	public static long gLeHDRTimeLapseInterval;
	
	private int mLeHDRTimeLapseFrames;
	public static int gLeHDRTimeLapseFrames;
	
	private long mLeHDRTimeLapseStart;
	public static long gLeHDRTimeLapseStart;
	
	private int mViewIndex;
	public static int gViewIndex;
	
	private boolean mIsEnableSettingNotifyExposure;
	public static boolean gIsEnableSettingNotifyExposure;
	
	private boolean mIsEnableSettingNotifyUsingGps;
	public static boolean gIsEnableSettingNotifyUsingGps;
	
	public static boolean IsInitialized(){
		return (mAppStatusMgr != null);
	}

	/**
	 * Init needs to run before the g fields are read if they are to reflect the saved values. If
	 * Save has already run in this process, mAppStatusMgr is non-null and the file is not read at
	 * all.
	 */
	public static void Init(Context context){
		if(mAppStatusMgr == null){
	        // A missing file on first launch, a corrupt file or a class mismatch is silently
	        // swallowed. mAppStatusMgr then stays null, the g fields keep their defaults, and a
	        // later Init call tries the file again.
	        try (FileInputStream fis = context.openFileInput(FileName)) {
		        ObjectInputStream is = new ObjectInputStream(fis);
		        mAppStatusMgr = (AppStatusMgr)is.readObject();
		        is.close();
			} catch (ClassNotFoundException e) {
			} catch (IOException e) {
			}
			
			// Every persisted value is restored here. A new setting needs an m field, a line in
			// this block and a matching line in Save, or it will not survive a restart.
			if(mAppStatusMgr != null){
				gIsEnableVolumeShutter = mAppStatusMgr.mIsEnableVolumeShutter;
				gIsEnableShakeShutter = mAppStatusMgr.mIsEnableShakeShutter;
				gIsEnablePinoutGps = mAppStatusMgr.mIsEnablePinoutGps;
				gIsPinoutGpsFixedMode = mAppStatusMgr.mIsPinoutGpsFixedMode;
				gPinoutGpsFixedLocation = mAppStatusMgr.mPinoutGpsFixedLocation;
				// The recording flag is restored into PinoutGeoLog, not into this class's own
				// static field.
				PinoutGeoLog.gIsEnableGpsRecording = mAppStatusMgr.mIsEnableGpsRecording;
				gSettingsValueLossPrevention = mAppStatusMgr.mSettingsValueLossPrevention;
	
				gTimeReleaseDuration = mAppStatusMgr.mTimeReleaseDuration;
				gTimeLapseFrames = mAppStatusMgr.mTimeLapseFrames;
				gTimeLapseInterval = mAppStatusMgr.mTimeLapseInterval;
				gTimeLapseStart = mAppStatusMgr.mTimeLapseStart;
				gDistanceLapseGap = mAppStatusMgr.mDistanceLapseGap;
				gStarTrailFrames = mAppStatusMgr.mStarTrailFrames;
				gStarTrailDuration = mAppStatusMgr.mStarTrailDuration;
				gStarTrailGap = mAppStatusMgr.mStarTrailGap;
				gStarTrailStart = mAppStatusMgr.mStarTrailStart;
				gBulbRampingFrames = mAppStatusMgr.mBulbRampingFrames;
				gBulbRampingStartOfExposure = mAppStatusMgr.mBulbRampingStartOfExposure;
				gBulbRampingEndOfExposure = mAppStatusMgr.mBulbRampingEndOfExposure;
				gBulbRampingGap = mAppStatusMgr.mBulbRampingGap;
				gBulbRampingStart = mAppStatusMgr.mBulbRampingStart;
				gLeHDRMiddleExposure = mAppStatusMgr.mLeHDRMiddleExposure;
				gLeHDREVStepIndex = mAppStatusMgr.mLeHDREVStepIndex;
				gLeHDRFrames = mAppStatusMgr.mLeHDRFrames;
				gLeHDRTimeLapseMiddleExposure = mAppStatusMgr.mLeHDRTimeLapseMiddleExposure;
				gLeHDRTimeLapseEVStepIndex = mAppStatusMgr.mLeHDRTimeLapseEVStepIndex;
				gLeHDRTimeLapseInterval = mAppStatusMgr.mLeHDRTimeLapseInterval;
				gLeHDRTimeLapseFrames = mAppStatusMgr.mLeHDRTimeLapseFrames;
				gLeHDRTimeLapseStart = mAppStatusMgr.mLeHDRTimeLapseStart;
				
				gViewIndex = mAppStatusMgr.mViewIndex;
				
				gIsEnableSettingNotifyExposure = mAppStatusMgr.mIsEnableSettingNotifyExposure;
				gIsEnableSettingNotifyUsingGps = mAppStatusMgr.mIsEnableSettingNotifyUsingGps;
			}
		}		
	}
	
	/**
	 * Save captures the current g values whether or not Init ran. Calling it first creates a fresh
	 * instance, which also makes IsInitialized true.
	 */
	public static void Save(Context context){
		if(mAppStatusMgr == null){
			mAppStatusMgr = new AppStatusMgr();
		}

		mAppStatusMgr.mIsEnableVolumeShutter = gIsEnableVolumeShutter;
		mAppStatusMgr.mIsEnableShakeShutter = gIsEnableShakeShutter;
		
		mAppStatusMgr.mIsEnablePinoutGps = gIsEnablePinoutGps;
		// This mirrors the restore in Init by reading the recording flag from PinoutGeoLog.
		mAppStatusMgr.mIsEnableGpsRecording = PinoutGeoLog.gIsEnableGpsRecording;
		mAppStatusMgr.mIsPinoutGpsFixedMode = gIsPinoutGpsFixedMode;
		mAppStatusMgr.mPinoutGpsFixedLocation = gPinoutGpsFixedLocation;
		mAppStatusMgr.mSettingsValueLossPrevention = gSettingsValueLossPrevention;

		mAppStatusMgr.mTimeReleaseDuration = gTimeReleaseDuration;
		mAppStatusMgr.mTimeLapseFrames = gTimeLapseFrames;
		mAppStatusMgr.mTimeLapseInterval = gTimeLapseInterval;
		mAppStatusMgr.mTimeLapseStart = gTimeLapseStart;
		mAppStatusMgr.mDistanceLapseGap = gDistanceLapseGap;
		mAppStatusMgr.mStarTrailFrames = gStarTrailFrames;
		mAppStatusMgr.mStarTrailDuration = gStarTrailDuration;
		mAppStatusMgr.mStarTrailGap = gStarTrailGap;
		mAppStatusMgr.mStarTrailStart = gStarTrailStart;
		mAppStatusMgr.mBulbRampingFrames = gBulbRampingFrames;
		mAppStatusMgr.mBulbRampingStartOfExposure = gBulbRampingStartOfExposure;
		mAppStatusMgr.mBulbRampingEndOfExposure = gBulbRampingEndOfExposure;
		mAppStatusMgr.mBulbRampingGap = gBulbRampingGap;
		mAppStatusMgr.mBulbRampingStart = gBulbRampingStart;
		mAppStatusMgr.mLeHDRMiddleExposure = gLeHDRMiddleExposure;
		mAppStatusMgr.mLeHDREVStepIndex = gLeHDREVStepIndex;
		mAppStatusMgr.mLeHDRFrames = gLeHDRFrames;
		mAppStatusMgr.mLeHDRTimeLapseMiddleExposure = gLeHDRTimeLapseMiddleExposure;
		mAppStatusMgr.mLeHDRTimeLapseEVStepIndex = gLeHDRTimeLapseEVStepIndex;
		mAppStatusMgr.mLeHDRTimeLapseInterval = gLeHDRTimeLapseInterval;
		mAppStatusMgr.mLeHDRTimeLapseFrames = gLeHDRTimeLapseFrames;
		mAppStatusMgr.mLeHDRTimeLapseStart = gLeHDRTimeLapseStart;
		
		mAppStatusMgr.mViewIndex = gViewIndex;
		
		mAppStatusMgr.mIsEnableSettingNotifyExposure = gIsEnableSettingNotifyExposure;
		mAppStatusMgr.mIsEnableSettingNotifyUsingGps = gIsEnableSettingNotifyUsingGps;
		
        // MODE_PRIVATE replaces the previous file each time, so the file always holds just the
        // latest snapshot.
        try (FileOutputStream fos = context.openFileOutput(FileName, Context.MODE_PRIVATE)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(mAppStatusMgr);
            os.close();
        }catch (IOException e) {
    		// A failed write is only logged. The in-memory g values stay as they are, but the file
    		// keeps the previous snapshot.
    		Log.e("AppStatusMgr", e.toString());
        }	
	}

	private static int _flg_IsRunOnEmulator = -1;
	/**
	 * This always reports false.
	 */
	public static boolean IsRunOnEmulator(){
		return false;
	}
}
