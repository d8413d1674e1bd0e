/*
 * Checks and requests Android runtime permissions, acting only on API level 23 and above; below
 * that, every boolean check returns true. Callers pass either a PermissionType, which Request maps
 * to its permission strings, or an explicit array. CheckPermission sends every ungranted
 * permission whose rationale flag is false to the system in one batch under request code 100. For
 * each ungranted permission whose rationale flag is true, it shows a dialog that leads to the
 * app's settings screen instead. True means no system request was made, which also holds when
 * every missing permission only triggered the settings dialog.
 */
package zesty.pinout.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

import zesty.pinout.R;

public class PinoutPermissionRequester {
    public enum PermissionType {
        Network,
        Bluetooth,
        GPS,
        RecordAudio,
        Camera,
        Storage
    }

    /**
     * Pairs a permission string with the string resource shown when that permission is missing.
     */
    private static class Permissions {
        public final String permission;
        public final int errMsgId;

        public Permissions(String permission, int msgId) {
            this.permission = permission;
            this.errMsgId = msgId;
        }
    }

    /**
     * Lookup table for GetPermissionFailString; several permissions share one message, such as the
     * two Bluetooth entries.
     */
    private static final Permissions _permissions[] = {
        new Permissions(Manifest.permission.ACCESS_NETWORK_STATE, R.string.msg_permission_network_fail),
        new Permissions(Manifest.permission.BLUETOOTH, R.string.msg_permission_bluetooth_fail),
        new Permissions(Manifest.permission.BLUETOOTH_ADMIN, R.string.msg_permission_bluetooth_fail),
        new Permissions(Manifest.permission.ACCESS_FINE_LOCATION, R.string.msg_permission_gps_fail),
        new Permissions(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.msg_permission_gps_fail),
        new Permissions(Manifest.permission.RECORD_AUDIO, R.string.msg_permission_audio_recorder_fail),
        new Permissions(Manifest.permission.CAMERA, R.string.msg_permission_camera_fail),
        new Permissions(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.msg_permission_storage_fail),
        new Permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.msg_permission_storage_fail),
        new Permissions(Manifest.permission.READ_PHONE_STATE, R.string.msg_permission_phone_state_fail),
        new Permissions(Manifest.permission.ACCESS_WIFI_STATE, R.string.msg_permission_wifi_state_fail),
        new Permissions(Manifest.permission.READ_LOGS, R.string.msg_permission_read_log_fail)
    };

    /**
     * Passed to requestPermissions; the system delivers the answer to the activity's
     * onRequestPermissionsResult with this code.
     */
    private static final int RequestCode = 100;

    /**
     * Returns the localized message for a permission in the table, a built-in English message
     * naming any other permission, or null when permission is null; activity must be non-null for
     * a permission in the table.
     */
    public static String GetPermissionFailString(String permission, Activity activity) {
        if( permission != null ) {
            for(Permissions p : _permissions ) {
                if( p != null ) {
                    if( p.permission.equals(permission) ) {
                        return activity.getString(p.errMsgId);
                    }
                }
            }
            return "This app is not authorized to use [" + permission + "[ services.";
        }
        return null;
    }

    /**
     * Sorts one permission: granted ones are ignored, ones with a true rationale flag open the
     * settings dialog immediately, and the rest are appended to requests for the batched prompt.
     * Null arguments are skipped silently. Each permission with a true rationale flag opens its
     * own dialog, so one call can stack several dialogs.
     */
    private static void CheckPermission(Activity activity, ArrayList<String> requests, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if( activity != null && requests != null && permission != null) {
                if( ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED ) {
                    if( ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ) {
                        ShowAskAppSettingsDialog(activity, GetPermissionFailString(permission, activity));
                    }else{
                        requests.add(permission);
                    }
                }
            }
        }
    }

    /**
     * On API 23 and above, a null activity or array returns false without asking for anything.
     */
    public static boolean CheckPermission(Activity activity, String[] permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if( activity != null && permission != null ) {
                ArrayList<String> need_request = new ArrayList<String>();
                for( String p: permission ) {
                        CheckPermission(activity, need_request, p);
                }
                // requestPermissions is asynchronous, so a false return does not mean the
                // permission was denied, only that the answer arrives later.
                if( need_request.size() != 0 ) {
                    ActivityCompat.requestPermissions(activity,
                            need_request.toArray(new String[need_request.size()]),
                            RequestCode);
                    return false;
                }else{
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Checks every permission the app uses in one pass, which can end in one system prompt plus
     * one settings dialog per permission with a true rationale flag.
     */
    public static boolean RequestMainPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            final String[] permissions = new String[] {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_LOGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            return CheckPermission(activity, permissions);
        }
        return true;
    }

    /**
     * Maps type to its permission group and checks that group through CheckPermission; on API 23
     * and above a null activity returns false, and a null type throws NullPointerException at the
     * switch.
     */
    public static boolean Request(PermissionType type, Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity == null)
                return false;

            String[] need = null;
            switch (type) {
                case Network: {
                    need = new String[] {
                        Manifest.permission.ACCESS_NETWORK_STATE
                    };
                }
                break;
                case Bluetooth: {
                    need = new String[] {
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN
                    };
                }
                break;
                case GPS: {
                    need = new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                }
                break;
                case RecordAudio: {
                    need = new String[] {
                        Manifest.permission.RECORD_AUDIO
                    };
                }
                break;
                case Camera: {
                    need = new String[] {
                        Manifest.permission.CAMERA
                    };
                }
                break;
                case Storage: {
                    need = new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                }
                break;
                default:
                    return false;
            }
            return (need != null) ? CheckPermission(activity, need) : false;
        }
        return true;
    }

    /**
     * Receives the activity's permission result but does nothing with it, so grants and denials
     * have no effect through this class.
     */
    public static void OnRequestPermissionsResult(Activity activity,
                                                  int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
    }

    /**
     * Shows msg followed by a settings hint; a null activity or message shows nothing. The
     * positive button opens this app's system details page, chosen by the package: URI, and the
     * negative button has no listener, so it only closes the dialog.
     */
    private static void ShowAskAppSettingsDialog(final Activity activity, String msg) {
        if( activity != null && msg != null ) {
            String message = msg + activity.getString(R.string.msg_permission_setting_hint);
            new AlertDialog.Builder(activity)
                    .setTitle("Permission Denied")
                    .setMessage(message)
                    .setPositiveButton(R.string.msg_permission_btn_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.msg_permission_btn_cancel, null)
                    .show();
        }
    }

    /**
     * True only when both fine and coarse location are granted.
     */
    public static boolean IsLocationPermissionEnable(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }


    /**
     * True only when both BLUETOOTH and BLUETOOTH_ADMIN are granted.
     */
    public static boolean IsBluetoothPermissionEnable(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return  ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

}
