/*
 * Shows and edits the details of one device, identified by the address in the launching intent's
 * pinout_info bundle. onCreate reads the live entry from BlePinoutInfoMgr and the saved camera
 * type from PinoutDevInfoMgr, fills the form, and wires three actions. Done writes the edited name
 * and camera type into the live entry and passes it to PinoutDevInfoMgr.updateItem. Delete removes
 * the saved record and closes and drops the live entry. Cancel just finishes. While the screen is
 * in front, a receiver registered in onResume and removed in onPause refreshes the signal strength
 * and a distance band on each RSSI update broadcast.
 */
package zesty.pinout.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BluetoothLeService;
import zesty.pinout.common.StatusBar;
import zesty.pinout.database.PinoutDevInfo;
import zesty.pinout.database.PinoutDevInfoMgr;

public class EditPinoutInfoActivity extends Activity {

    private Button cancelBtn;
    private Button doneBtn;
    private EditText nameText;
    private Spinner cameraSpinner;
    /**
     * Built in setCameraSpinner from getCameraListArray; its position lookup turns the saved
     * camera type into the initial selection.
     */
    ArrayAdapter<String> cameraSpinnerAdapter;

    private TextView distanceText;
    private TextView rssiText;
    private Button deleteBtn;

    // devInfo
    private String deviceName;
    /**
     * Key for every lookup and for the delete; null if the intent carried no pinout_info bundle.
     */
    private String deviceAddress;
    /**
     * Starts as the saved camera type, then follows the spinner's current selection, which Done
     * writes into the live entry.
     */
    private String cameraType;
    private String deviceModel;
    private String deviceSerial;
    private String deviceFirmware;
    private String deviceManufacturer;

    /**
     * Live entry for this address. When it is null, Done does nothing and the RSSI and distance
     * views are never filled.
     */
    private BlePinoutInfo mPinoutInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_pinout_info);

        Bundle bundle = getIntent().getBundleExtra("pinout_info");
        if (bundle != null) {
            deviceAddress = bundle.getString("address");
            mPinoutInfo = BlePinoutInfoMgr.GetAccessedInfo(deviceAddress);
            // These fields are read once here, so the screen shows their values as of opening.
            // Without a live entry they stay null and the screen shows them blank.
            if (mPinoutInfo != null) {
                deviceName = mPinoutInfo.mDevInfo.mName;

                deviceModel = mPinoutInfo.mDevInfo.mModel;
                deviceSerial = mPinoutInfo.mDevInfo.mSerial;
                deviceFirmware = mPinoutInfo.mDevInfo.mFirmware;
                deviceManufacturer = mPinoutInfo.mDevInfo.mManufacturer;
            }

            // The camera type comes from the saved record, not the live entry, so it can be
            // preselected even without a live entry.
            PinoutDevInfo devInfo = PinoutDevInfoMgr.getItem(deviceAddress);
            if (devInfo != null) {
                cameraType = devInfo.mCameraType;
            }
        }

        cancelBtn = (Button) findViewById(R.id.edit_pinout_info_cancel);
        doneBtn = (Button) findViewById(R.id.edit_pinout_info_done);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the name and camera type are written back; the read-only fields shown on
                // screen are left as they are.
                if (mPinoutInfo != null) {
                    String pinoutName = nameText.getText().toString();

                    mPinoutInfo.mDevInfo.mCameraType = cameraType;
                    mPinoutInfo.mDevInfo.mName = pinoutName;

                    PinoutDevInfoMgr.updateItem(mPinoutInfo);
                    // Lets the caller tell a saved edit apart; Cancel and Delete finish without
                    // setting a result, so the caller gets the default cancelled result.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
        // Views are looked up after the listeners are attached. This works because Done reads
        // nameText only when clicked, and by then the field is assigned.
        nameText = (EditText)findViewById(R.id.edit_name_text);
        nameText.setText(deviceName);
        cameraSpinner = (Spinner)findViewById(R.id.edit_camera_type_spinner);
        // Must run after cameraSpinner is assigned and cameraType is loaded, because it uses both
        // to choose the initial selection.
        setCameraSpinner();
        distanceText = (TextView)findViewById(R.id.pinout_info_distance);
        rssiText = (TextView)findViewById(R.id.pinout_info_rssi);

        TextView tv = (TextView)findViewById(R.id.pinout_info_type);
        tv.setText(deviceModel);
        tv = (TextView)findViewById(R.id.pinout_info_serial);
        tv.setText(deviceSerial);
        tv = (TextView)findViewById(R.id.pinout_info_firmware);
        tv.setText(deviceFirmware);
        tv = (TextView)findViewById(R.id.pinout_info_manufacturer);
        tv.setText(deviceManufacturer);

        deleteBtn = (Button)findViewById(R.id.pinout_info_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(EditPinoutInfoActivity.this)
                        .setMessage("Are you sure you want to delete this Pinout Info?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The saved record is deleted even when there is no live entry;
                                // the close and removal run only when a live entry exists.
                                PinoutDevInfoMgr.deleteItem(deviceAddress);

                                if (mPinoutInfo != null) {
                                    BlePinoutInfoMgr.gBleService.close(mPinoutInfo);
                                    BlePinoutInfoMgr.RemoveAccessedInfo(mPinoutInfo.mDevInfo.mAddress);
                                }
                                // Runs after both removals, so it sees the managers without this
                                // device.
                                StatusBar.UpdatePinoutStatus();
                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        // Updates are received only while the screen is visible; the immediate refresh covers any
        // RSSI change missed while paused.
        registerReceiver(broadcastReceiver, intentFilter());
        updateDistanceAndRssiTextView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
        unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent ) {
            final String action = intent.getAction();
            // Only the RSSI update action is acted on, and the filter registers just that one
            // action.
            if ("com.zesty.pinout.bluetooth.le.ActionAccessedDeviceRssiUpdate".equals(action)) {
                updateDistanceAndRssiTextView();
            }
        }
    };

    /**
     * Maps the entry's RSSI through CalculateAccuracy to a band. For example, a distance of 15 is
     * not below 10 but is below 20, so it shows the near message. Values of 0 or less, and of 50
     * or more, both show unknown. When disconnected, the RSSI text is cleared and the distance
     * shows unknown. With no entry, both views are left unchanged.
     */
    private void updateDistanceAndRssiTextView() {
        if (mPinoutInfo != null) {
            if (mPinoutInfo.isBleConnected()) {
                rssiText.setText(String.valueOf(mPinoutInfo.mRSSI));
                double distance = BluetoothLeService.CalculateAccuracy(mPinoutInfo.mRSSI);
                if (distance <= 0) {
                    distanceText.setText(getString(R.string.msg_distance_unknown));
                } else if (distance < 10) {
                    distanceText.setText(getString(R.string.msg_distance_immediate));
                } else if (distance < 20) {
                    distanceText.setText(getString(R.string.msg_distance_near));
                } else if (distance < 30) {
                    distanceText.setText(getString(R.string.msg_distance_far));
                } else if (distance < 50) {
                    distanceText.setText(getString(R.string.msg_distance_faraway));
                } else {
                    distanceText.setText(getString(R.string.msg_distance_unknown));
                }
            } else {
                rssiText.setText("");
                distanceText.setText(getString(R.string.msg_distance_unknown));
            }
        }
    }

    private static IntentFilter intentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zesty.pinout.bluetooth.le.ActionAccessedDeviceRssiUpdate");
        return intentFilter;
    }

    /**
     * Picks the camera models to offer from the first letter of the device serial. A serial
     * starting with A gives only list A, and one starting with B gives only list B. A missing
     * entry, a missing serial, or any other first letter gives A followed by B. For example, lists
     * of 3 and 2 names give a 5-element array with B's names at indices 3 and 4.
     */
    public String[] getCameraListArray() {
        String[] cameraList_A_Array = this.getResources().getStringArray(R.array.camera_models_a);
        String[] cameraList_B_Array = this.getResources().getStringArray(R.array.camera_models_b);
        // Allocated up front, though it is used only on the two combined paths.
        String[] allList = new String[cameraList_A_Array.length + cameraList_B_Array.length];

        if (mPinoutInfo == null || mPinoutInfo.mDevInfo == null || mPinoutInfo.mDevInfo.mSerial == null) {
            System.arraycopy(cameraList_A_Array, 0, allList, 0, cameraList_A_Array.length);
            System.arraycopy(cameraList_B_Array, 0, allList, cameraList_A_Array.length, cameraList_B_Array.length);
            return allList;
        }
        if (mPinoutInfo.mDevInfo.mSerial.startsWith("A")) {
            return cameraList_A_Array;
        } else if (mPinoutInfo.mDevInfo.mSerial.startsWith("B")) {
            return cameraList_B_Array;
        }

        System.arraycopy(cameraList_A_Array, 0, allList, 0, cameraList_A_Array.length);
        System.arraycopy(cameraList_B_Array, 0, allList, cameraList_A_Array.length, cameraList_B_Array.length);
        return allList;
    }

    private void setCameraSpinner() {
        cameraSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getCameraListArray());
        cameraSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraSpinner.setAdapter(cameraSpinnerAdapter);
        // getPosition returns -1 for a null cameraType or for one not in the offered list, such as
        // a type from the other list, so the first model is selected instead.
        int pos = cameraSpinnerAdapter.getPosition(cameraType);
        if (pos == -1)
            pos = 0;
        cameraSpinner.setSelection(pos);
        // Keeps cameraType in step with the user's choice, so Done saves whatever is selected at
        // that moment.
        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                cameraType = (String) parent.getSelectedItem();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
