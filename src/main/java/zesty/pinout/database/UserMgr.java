/*
 * Keeps the signed-in user's profile, kit level and feature flags in public static fields. It
 * persists them as one serialized snapshot in app-private storage and refreshes them from the
 * cloud user record. Init loads the snapshot into the statics, Save copies the statics back into
 * the snapshot and writes it, and Clear resets them and saves. RefreshCurrentUserInfo fetches the
 * user in the background, updates fields and flags, stores the photo, saves and broadcasts. When a
 * feature is locked, dialogs offer upgrades that start billing or the passcode screen; the
 * activity must then pass its result to OnAppInBillingResult.
 */
package zesty.pinout.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.GetDataCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import zesty.pinout.appinbilling.util.AppInBilling;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.common.FileUtil;
import zesty.pinout.common.LeftDrawerListViewMgr;
import zesty.pinout.home.UserUpgradeActivity;

public class UserMgr implements Serializable {
	/**
	 * Holds one flag per mode, where any nonzero value means enabled. The three final flags are
	 * fixed at 1, so IsFeatureEnable always reports those modes as enabled. The rest start at 0
	 * and are only changed by SetFeatures.
	 */
	public static class Features implements Serializable {
		public final int mFeature_SimpleRelease = 1;
		public final int mFeature_LongExposure = 1;
		public final int mFeature_TimedRelease = 1;
		public int mFeature_TimeLapse = 0;
		public int mFeature_DistanceLapse = 0;
		public int mFeature_StarTrail = 0;
		public int mFeature_GeoTagging = 0;
		public int mFeature_GeoLogging = 0;
		public int mFeature_Bulb = 0;
		public int mFeature_LeHdr = 0;
		public int mFeature_LeHdrTimeLapse = 0;
		public int mFeature_LossPrevention = 0;
		public int mFeature_Settings = 0;
		public int mFeature_MultiCamera = 0;
		public int mFeature_SoundRelease = 0;
		public int mFeature_CameraRelease = 0;
		public int mFeature_ShakeRelease = 0;
		public int mFeature_VolumeRelease = 0;
	}

	/**
	 * Name of the file in the app's private files directory, shared by Init and Save.
	 */
	private static final String FileName = "UserMgr.file_pinout";

	/**
	 * A null value means not initialized. IsFeatureEnable dereferences it without a check, so Init
	 * must run first. Clear sets it back to null.
	 */
	public static Features gFeatures = null;

	/**
	 * Re-armed by every Init call. It lets the first cloud fetch after Init apply the cloud data
	 * even when the record is unchanged. That fetch clears the flag, so later unchanged fetches
	 * return early.
	 */
	private static boolean isForceRefreshFromCloud = true;
	public static boolean IsInitialized() {
		return (gFeatures != null);
	}

	public static void Init(Context context) {
		isForceRefreshFromCloud = true;

		// The force-refresh flag above is re-armed even when this early return skips reading the
		// file.
		if (null != mUserMgr && null != gFeatures) {
			return;
		}

		// A missing, corrupt or incompatible file is silently ignored. mUserMgr keeps its last
		// value and basic kit features are used.
		try (FileInputStream fis = context.openFileInput(FileName)) {
			ObjectInputStream is = new ObjectInputStream(fis);
			mUserMgr = (UserMgr) is.readObject();
			is.close();
		} catch (ClassNotFoundException ex) {
		} catch (IOException ex) {
		}

		// Copies the snapshot's private fields into the statics that the rest of the app reads.
		if (null != mUserMgr) {
			gIsLogined = mUserMgr.mIsLogined;
			gMail = mUserMgr.mMail;
			gDisplayName = mUserMgr.mDisplayName;
			gPhoneNumber = mUserMgr.mPhoneNumber;
			gPhotoRemoteUrl = mUserMgr.mPhotoRemoteUrl;
			gPhotoLocalPath = mUserMgr.mPhotoLocalPath;
			gKit = mUserMgr.mKit;
			gFeatures = mUserMgr.mFeatures;
		}

		// Reached when there is no readable file, or when the saved snapshot holds null features.
		// For example, Clear saves gFeatures as null, so the next Init reads a null mFeatures and
		// rebuilds the basic kit flags here.
		if (null == gFeatures) {
			gFeatures = new Features();
			SetFeatures(CloudDBComposition.MakeBasicKitFeatures());
		}

		// Pushes the loaded flags to the drawer so its items match the kit.
		LeftDrawerListViewMgr.UpdateFeatures(gFeatures);
	}

	public static void Save(Context context) {
		// A null context makes Save a silent no-op, so nothing is persisted.
		if (null == context) {
			return;
		}

		// The snapshot object is created lazily on the first save when Init found no file.
		if (null == mUserMgr) {
			mUserMgr = new UserMgr();
		}

		mUserMgr.mIsLogined = gIsLogined;
		mUserMgr.mMail = gMail;
		mUserMgr.mDisplayName = gDisplayName;
		mUserMgr.mPhoneNumber = gPhoneNumber;
		mUserMgr.mPhotoRemoteUrl = gPhotoRemoteUrl;
		mUserMgr.mPhotoLocalPath = gPhotoLocalPath;

		mUserMgr.mKit = gKit;
		mUserMgr.mFeatures = gFeatures;

		// MODE_PRIVATE replaces the whole file on each save. Write errors are only logged, and the
		// statics keep their values.
		try (FileOutputStream fos = context.openFileOutput(FileName,
					Context.MODE_PRIVATE)) {
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(mUserMgr);
			os.close();

		} catch (IOException e) {
			Log.e(UserMgr.class.getSimpleName(), e.toString());
		}
	}

	/**
	 * Resets to a logged-out basic-kit state and persists it. With gFeatures set to null,
	 * IsInitialized returns false until Init or SetFeatures runs again.
	 */
	public static void Clear(Context context) {
		gIsLogined = false;
		gMail = null;
		gDisplayName = null;
		gPhoneNumber = null;
		gPhotoRemoteUrl = null;
		gPhotoLocalPath = null;
		gKit = CloudDBComposition.Kit_Basic;
		gFeatures = null;

		Save(context);
	}

	/**
	 * A key that is absent from the map yields 0, which disables that feature.
	 */
	private static int getFeatureValue(final Map<String, Integer> mapFeatures,
			final String key) {
		int value = 0;

		if (mapFeatures.containsKey(key)) {
			value = mapFeatures.get(key);
		}

		return value;
	}

	/**
	 * Overwrites every non-final flag from the cloud map, using the cloud key names, which are
	 * case-sensitive. For example, a map of only {"Timelapse":1} enables time-lapse and sets every
	 * other non-final flag to 0. This method does not save; callers must call Save to persist the
	 * result.
	 */
	public static void SetFeatures(Map<String, Integer> mapFeatures) {
		if (null == mapFeatures) {
			Log.e(UserMgr.class.getSimpleName(),
					"featuresMap is null, use basic kit's features");
			mapFeatures = CloudDBComposition.MakeBasicKitFeatures();
		}

		if (null == gFeatures) {
			gFeatures = new Features();
		}

		gFeatures.mFeature_TimeLapse = getFeatureValue(mapFeatures, "Timelapse");
		gFeatures.mFeature_DistanceLapse = getFeatureValue(mapFeatures,
				"DistanceLapse");
		gFeatures.mFeature_StarTrail = getFeatureValue(mapFeatures, "StarTrail");
		gFeatures.mFeature_GeoTagging = getFeatureValue(mapFeatures,
				"Geotagging");
		gFeatures.mFeature_GeoLogging = getFeatureValue(mapFeatures,
				"Geologging");
		gFeatures.mFeature_Bulb = getFeatureValue(mapFeatures, "Bulb");
		gFeatures.mFeature_LeHdr = getFeatureValue(mapFeatures, "LEHDR");
		gFeatures.mFeature_LeHdrTimeLapse = getFeatureValue(mapFeatures,
				"LEHDRTimelapse");
		gFeatures.mFeature_LossPrevention = getFeatureValue(mapFeatures,
				"LossPrevention");
		gFeatures.mFeature_Settings = getFeatureValue(mapFeatures, "Settings");
		gFeatures.mFeature_MultiCamera = getFeatureValue(mapFeatures,
				"MultiCamera");
		gFeatures.mFeature_SoundRelease = getFeatureValue(mapFeatures,
				"SoundRelease");
		gFeatures.mFeature_CameraRelease = getFeatureValue(mapFeatures,
				"CameraRelease");
		gFeatures.mFeature_ShakeRelease = getFeatureValue(mapFeatures,
				"ShakeRelease");
		gFeatures.mFeature_VolumeRelease = getFeatureValue(mapFeatures,
				"VolumeRelease");

		LeftDrawerListViewMgr.UpdateFeatures(gFeatures);
	}

	/**
	 * Only the listed modes are mapped. Any other status is logged and reported as disabled.
	 */
	public static boolean IsFeatureEnable(final BlePinoutRunningInfo.Status status) {
		boolean IsFeatureEnable = true;

		switch (status) {
		case SimppleRelease:
			IsFeatureEnable = (gFeatures.mFeature_SimpleRelease != 0);
			break;
		case LongExposure:
			IsFeatureEnable = (gFeatures.mFeature_LongExposure != 0);
			break;
		case TimedRelease:
			IsFeatureEnable = (gFeatures.mFeature_TimedRelease != 0);
			break;
		case TimeLapse:
			IsFeatureEnable = (gFeatures.mFeature_TimeLapse != 0);
			break;
		case DistanceLapse:
			IsFeatureEnable = (gFeatures.mFeature_DistanceLapse != 0);
			break;
		case StarTrail:
			IsFeatureEnable = (gFeatures.mFeature_StarTrail != 0);
			break;
		case BulbRamping:
			IsFeatureEnable = (gFeatures.mFeature_Bulb != 0);
			break;
		case LeHdr:
			IsFeatureEnable = (gFeatures.mFeature_LeHdr != 0);
			break;
		case LeHdrTimeLapse:
			IsFeatureEnable = (gFeatures.mFeature_LeHdrTimeLapse != 0);
			break;
		default:
			Log.e(UserMgr.class.getSimpleName(),
					"Unknown enum type:" + status.toString());
			IsFeatureEnable = false;
			break;
		}

		return IsFeatureEnable;
	}

	/**
	 * Does nothing when no user is signed in. Otherwise the work happens in the fetch callback.
	 */
	public static void RefreshCurrentUserInfo(final Context context) {
		final AVUser currentUser = AVUser.getCurrentUser();
		if (currentUser != null) {
			// The timestamp is captured before the fetch so the callback can tell whether the
			// cloud record changed.
			final Date updateDate = currentUser.getUpdatedAt();

			currentUser.fetchInBackground(new GetCallback<AVObject>() {
				@Override
				public void done(AVObject avObject, AVException e) {
					// The callback does not check the exception argument. It reads whatever the
					// user object holds after the fetch.
					final Object lcKit = currentUser.get("kit");
					// A missing kit value counts as basic for the change comparison.
					int kit = CloudDBComposition.Kit_Basic;
					if (null != lcKit) {
						kit = (int) lcKit;
					}

					final Date updateTime = currentUser.getUpdatedAt();

					// unchanged on the cloud: only refresh when forced
					if (kit == gKit && null != updateDate
							&& null != updateTime
							&& 0 == updateTime.compareTo(updateDate)) {
						if (!isForceRefreshFromCloud) {
							return;
						}
						isForceRefreshFromCloud = false;
					}

					final Object lcDisplayName = currentUser.get("displayName");
					// A field that is missing on the cloud keeps its local value rather than being
					// cleared.
					if (null != lcDisplayName) {
						gDisplayName = lcDisplayName.toString();
					}

					final Object lcPhoneNumber = currentUser.get("phoneNumber");
					if (null != lcPhoneNumber) {
						gPhoneNumber = lcPhoneNumber.toString();
					}

					if (null != lcKit) {
						gKit = (int) lcKit;
					}

					Map<String, Integer> featuresMap = (Map<String, Integer>) currentUser
							.get("features");
					// Feature maps with three or fewer entries are ignored, and the current flags
					// stay as they are.
					if (null != featuresMap && featuresMap.size() > 3) {
						SetFeatures(featuresMap);
					}

					// Save runs once on either branch: after the photo download completes, or
					// straight away when there is no photo. A failed download still saves the
					// other refreshed fields.
					AVFile lcphoto = (AVFile) currentUser.get("photo");
					if (null != lcphoto) {
						gPhotoRemoteUrl = lcphoto.getUrl();
						lcphoto.getDataInBackground(new GetDataCallback() {
							@Override
							public void done(byte[] bytes, AVException avException) {
								if (null == avException) {
									Bitmap bmp = BitmapFactory
											.decodeByteArray(bytes, 0, bytes.length);
									FileUtil fileTool = new FileUtil();
									fileTool.saveFile(context,
											LocalUserPicName, bmp);
									gPhotoLocalPath = fileTool.getFilePath();
									bmp.recycle();
								}
								Save(context);
							}
						});
					} else {
						Save(context);
					}

					// The broadcast is sent right after the download starts, so receivers may see
					// it before the photo path is updated and saved.
					Intent intent = new Intent(NotificationUserInfoRefreshed);
					context.sendBroadcast(intent);
				}
			});
		}
	}

	/**
	 * Intent action broadcast after each refresh that is not skipped.
	 */
	public static final String NotificationUserInfoRefreshed = "com.zesty.pinout.database.NotificationUserInfoRefreshed";

	/**
	 * File name under which the downloaded profile photo is stored through FileUtil.
	 */
	public static final String LocalUserPicName = "user_photo.jpg";

	public static final String LocalUserPicName_tmp = "user_photo_tmp.jpg";

	public static String gDisplayName;

	public static String gPhoneNumber;

	public static String gMail;

	public static boolean gIsLogined = false;

	public static String gPhotoRemoteUrl;

	public static String gPhotoLocalPath;

	/**
	 * Starts as basic, and Clear returns it to basic.
	 */
	public static int gKit = CloudDBComposition.Kit_Basic;

	/**
	 * Returns the flag at once; the dialog does not block the caller. Choosing OK opens the
	 * upgrade choices, and Cancel only closes the dialog.
	 */
	public static boolean CheckFeatureAndUpgrade(final int id,
			final Activity activity,
			final int requestCode_AppInBillingActivity,
			final int requestCode_UserUpgradeActivity) {
		boolean featureEnable = LeftDrawerListViewMgr
				.IsFeatureEnabled(id);
		if (!featureEnable) {
			new AlertDialog.Builder(activity)
					.setMessage(
							"The feature is unavailable for your kit, please upgrade and unlock it.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									UserMgr.ShowFeatureUpgradeSelectInfo(activity,
											requestCode_AppInBillingActivity,
											requestCode_UserUpgradeActivity);
								}
							})
					.setNegativeButton("Cancel", null).show();
		}
		return featureEnable;
	}

	/**
	 * The option list depends on gKit, and the click handler switches on gKit again to map the
	 * tapped index back to an action. The two switches must stay in step. For example, on the
	 * basic kit, index 1 ("Upgrade to Full kit") starts billing for "p_b2f", and index 3 opens the
	 * passcode screen.
	 */
	public static void ShowFeatureUpgradeSelectInfo(final Activity activity,
			final int requestCode_AppInBillingActivity,
			final int requestCode_UserUpgradeActivity) {
		String[] billingInfo = null;
		switch (gKit) {
		case CloudDBComposition.Kit_Basic: /* basic kit */
			billingInfo = new String[] { "Upgrade to Pro kit",
					"Upgrade to Full kit", "Restore purchase records",
					"Input passcode" };
			break;
		case CloudDBComposition.Kit_Pro: /* pro kit */
			billingInfo = new String[] { "Upgrade to Full kit",
					"Restore purchase records", "Input passcode" };
			break;
		case CloudDBComposition.Kit_Full: /* full kit */
		case 3:
		default:
			billingInfo = new String[] { "Restore purchase records" };
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Upgrade");
		builder.setItems(billingInfo,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (gKit) {
								case CloudDBComposition.Kit_Basic: /* basic kit */
									switch (which) {
									case 0:
										_startBilling(activity, "p_b2p", requestCode_AppInBillingActivity);
										break;
									case 1:
										_startBilling(activity, "p_b2f", requestCode_AppInBillingActivity);
										break;
									case 2:
										// A null item name is what every "Restore purchase
										// records" option passes.
										_startBilling(activity, null, requestCode_AppInBillingActivity);
										break;
									case 3:
										_startPasscodeActivity(activity, requestCode_UserUpgradeActivity);
										dialog.dismiss();
										break;
									default:
										dialog.dismiss();
										break;
									}
									break;
								case CloudDBComposition.Kit_Pro: /* pro kit */
									switch (which) {
									case 0:
										_startBilling(activity, "p_p2f", requestCode_AppInBillingActivity);
										// For the pro kit, the billing choices return without
										// reaching the dismiss call below. The passcode choice
										// dismisses twice, once in its case and once after the
										// switch.
										return;
									case 1:
										_startBilling(activity, null, requestCode_AppInBillingActivity);
										return;
									case 2:
										_startPasscodeActivity(activity, requestCode_UserUpgradeActivity);
										dialog.dismiss();
										break;
									default:
										break;
									}
									dialog.dismiss();
									break;
								case CloudDBComposition.Kit_Full: /* full kit */
								case 3:
								default:
									// The full-kit list has one entry, so only index 0 starts a
									// billing action.
									switch (which) {
									case 0:
										_startBilling(activity, null, requestCode_AppInBillingActivity);
										break;
									default:
										dialog.dismiss();
										break;
									}
									break;
								}
							}
						});
		builder.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();
		// gray dividers between the list items
		ListView listView = dialog.getListView();
		listView.setDivider(new ColorDrawable(android.graphics.Color.GRAY));
		listView.setHeaderDividersEnabled(true);
		listView.setDividerHeight(2);
		dialog.show();
	}

	/**
	 * At most one billing session is held at a time. _startBilling replaces it, and
	 * OnAppInBillingResult releases it.
	 */
	private static AppInBilling _appInBilling = null;

	private static void _startBilling(final Activity activity, final String itemName,
			final int requestCode_AppInBillingActivity) {
		// Destroys any previous session before creating the new one, so two sessions are never
		// held at once.
		if (null != _appInBilling) {
			_appInBilling.destroy();
			_appInBilling = null;
		}
		_appInBilling = new AppInBilling(activity, itemName,
				requestCode_AppInBillingActivity);
	}

	public static void OnAppInBillingResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Forwards the activity result to the session's helper. The session is then destroyed
		// whether or not the helper handled the result.
		if (_appInBilling != null && _appInBilling.mHelper != null) {
			boolean handled = _appInBilling.mHelper.handleActivityResult(
					requestCode, resultCode, data);
			Log.d("HomeActivity", "result :" + handled);
		}

		if (_appInBilling != null) {
			_appInBilling.destroy();
		}
		_appInBilling = null;
	}

	private static void _startPasscodeActivity(final Activity activity,
			final int requestCode_UserUpgradeActivity) {
		Intent i = new Intent();
		i.setClass(activity, UserUpgradeActivity.class);
		// A positive request code lets the caller receive the passcode screen's result. Zero or a
		// negative code starts it without a result.
		if (requestCode_UserUpgradeActivity > 0) {
			activity.startActivityForResult(
					i,
					requestCode_UserUpgradeActivity);
		} else {
			activity.startActivity(i);
		}
	}

	/**
	 * Holds the last loaded or saved snapshot. Init skips reading the file once this is set and
	 * features are loaded.
	 */
	private static UserMgr mUserMgr = null;

	/**
	 * These private fields mirror the public statics and exist only for serialization. Only Save
	 * writes them and only Init reads them.
	 */
	private int mKit = 0;

	private boolean mIsLogined;

	private String mMail;

	private String mDisplayName;

	private String mPhoneNumber;

	private String mPhotoRemoteUrl;

	private String mPhotoLocalPath;

	private Features mFeatures;
}
