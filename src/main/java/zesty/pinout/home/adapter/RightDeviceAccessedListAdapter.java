/*
 * Fills the accessed-devices drawer from the shared list, one row per device: name, a check box or
 * radio button, a status line, and an arrow that opens the edit screen. A device with running info
 * shows the radio button and its running status. Otherwise it shows the check box, which toggles
 * only when the device is authenticated and not running. Authenticated devices get a signal icon
 * chosen from the estimated distance, placed at the end of a padded status string.
 */
package zesty.pinout.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.ble.BluetoothLeService;
import zesty.pinout.common.PinoutAssert;
import zesty.pinout.home.EditPinoutInfoActivity;
import zesty.pinout.home.HomeActivity;

/**
 * Connected-devices drawer list. It shares BlePinoutInfoMgr.accessedInfoList with
 * LossPreventionListViewAdapter.
 */
public class RightDeviceAccessedListAdapter extends BaseAdapter {
    /**
     * The tag uses BluetoothLeService's simple name, so this adapter's log lines appear under that
     * service's tag.
     */
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    private LayoutInflater mInflater;
    private ArrayList<BlePinoutInfo> mPinoutList;
    Context mContext;

    public RightDeviceAccessedListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mPinoutList = BlePinoutInfoMgr.accessedInfoList;
        mContext = context;
    }

    /**
     * Every branch ends in notifyDataSetChanged, so the check box is redrawn from the stored
     * state. A click on a device that cannot toggle, such as one still connecting, shows the box
     * flipping and then returns it to its stored value.
     */
    public void clickItemCheckBox(BlePinoutInfo info) {
        if (info == null) {
            Log.e(TAG, "clickItemCheckBox()  info is null");
            notifyDataSetChanged();
        } else if (info.isAuthenticated() && (info.getRunningInfo() == null)) {
            // if the device status is connected, then toggle.
            info.setChecked(info.isUnchecked());
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mPinoutList.size();
    }
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.right_drawer_accessed_item, null);

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.device_checkbtn);
            holder.title = (TextView) convertView.findViewById(R.id.device_name);
            holder.arrowLayout = (RelativeLayout) convertView.findViewById(R.id.arrow_layout);

            holder.exposingRadio = (RadioButton) convertView.findViewById(R.id.device_radiobtn);
            holder.deviceStatusText = (TextView) convertView.findViewById(R.id.device_status);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are rebound from the shared list at this position on every call.
        final BlePinoutInfo info = mPinoutList.get(position);
        PinoutAssert.ASSERT(info != null);
        String devName = info.mDevInfo.mName;
        holder.title.setText(devName);

        // The listener is rebuilt on each bind so it captures this row's current device. The
        // address goes into a bundle under "pinout_info". mContext must be a HomeActivity for the
        // cast, since the result is requested through that activity.
        holder.arrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String address = info.mDevInfo.mAddress;
                Intent intent = new Intent();
                intent.setClass(mContext, EditPinoutInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                intent.putExtra("pinout_info", bundle);
                ((HomeActivity) mContext).startActivityForResult(intent, HomeActivity.NotifyRequestCode_EditPinoutInfoActivity);
            }
        });


        String statusMsg = "";
        // A running device hides the check box with INVISIBLE, keeping its space, and shows the
        // radio. Its status text is the running status's toString.
        if ((info.getRunningInfo() != null)) {
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.exposingRadio.setVisibility(View.VISIBLE);
            BlePinoutRunningInfo runningInfo = info.getRunningInfo();

            if (runningInfo != null){
                statusMsg = runningInfo.mStatus.toString();
            }

        } else {
            // The radio is GONE here. Check state and click listener are reset on every bind
            // because views are recycled.
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.exposingRadio.setVisibility(View.GONE);
            holder.checkBox.setChecked(info.isChecked());

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickItemCheckBox(info);
                }
            });
            // Status priority: authenticated, then connecting or authenticating, otherwise
            // "Disconnected".
            if (info.isAuthenticated()) {
                statusMsg = "Connected";
            } else if (info.isConnecting() || info.isAuthenticating()) {
                statusMsg = "Connecting";
            } else {
                statusMsg = "Disconnected";
            }
        }
        // append a signal strength icon for connected devices
        if (info.isAuthenticated()) {
            // Distance below 10 picks the full-signal icon, below 20 three quarters, below 30
            // half, and anything else a quarter. For example, 15 gives signal_75_2x. A negative
            // value is also below 10 and gets the full icon.
            double distance = BluetoothLeService.CalculateAccuracy(info.mRSSI);
            int imgResId = 0;
            if (distance < 10) {
                imgResId = R.drawable.signal_100_2x;
            } else if (distance < 20) {
                imgResId = R.drawable.signal_75_2x;
            } else if (distance < 30) {
                imgResId = R.drawable.signal_50_2x;
            } else {
                imgResId = R.drawable.signal_25_2x;
            }

            Drawable signalImg = mContext.getResources().getDrawable(imgResId);
            // The icon is square, eight pixels larger than the text size on each side.
            signalImg.setBounds(0, 0, (int)holder.deviceStatusText.getTextSize() + 8, (int)holder.deviceStatusText.getTextSize() + 8);
            ImageSpan span = new ImageSpan(signalImg, DynamicDrawableSpan.ALIGN_BASELINE);
            // Left-justifies the status to 37 characters, then the span draws the icon over the
            // last character so it sits at a fixed spot. "Connected" has 9 letters plus 28 spaces,
            // and the 37th character, a space, shows the icon. A status of 37 or more characters
            // would have its last character covered.
            SpannableString spannable = new SpannableString(String.format(Locale.US, "%-37s", statusMsg));
            spannable.setSpan(span, spannable.length() - 1, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.deviceStatusText.setText(spannable);
        } else {
            holder.deviceStatusText.setText(statusMsg);
        }
        return convertView;
    }

    /**
     * Sends a broadcast with the given action, carrying the address under the ActionExtraData key.
     */
    private void broadcastCheckedStatus(final String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra("com.zesty.pinout.bluetooth.le.ActionExtraData", address);
        mContext.sendBroadcast(intent);
    }

    public final class ViewHolder {
        public CheckBox checkBox;
        public TextView deviceStatusText;
        public TextView title;

        public RelativeLayout arrowLayout;
        public RadioButton exposingRadio;
    }
 }
