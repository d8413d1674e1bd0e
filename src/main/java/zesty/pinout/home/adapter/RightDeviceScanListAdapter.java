/*
 * Fills the scan-results drawer from BlePinoutInfoMgr.scannedDeviceList, one row per device: a
 * name, a progress bar and a distance line. Callers set a per-device progress flag with
 * setProgressVisible, and getView reads it on the next bind. The distance line reads "Not Found"
 * for a negative estimated distance. Otherwise it reads "Disconnected" followed by a signal icon
 * picked by distance.
 */
package zesty.pinout.home.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BleScannedDeviceInfo;
import zesty.pinout.ble.BluetoothLeService;

/**
 * Scan results drawer list. It reads the same list object as BlePinoutInfoMgr.scannedDeviceList.
 */
public class RightDeviceScanListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Only the reference is kept, so the row count tracks changes made to the manager's list.
     */
    final ArrayList<BleScannedDeviceInfo> mDevices;

    public RightDeviceScanListAdapter(Context context) {
        mInflater =  LayoutInflater.from(context);
        mDevices = BlePinoutInfoMgr.scannedDeviceList;
    }

    /**
     * Returns the shared list's entry; an out-of-range position throws IndexOutOfBoundsException.
     */
    public BleScannedDeviceInfo getDevice(int position) {
        return mDevices.get(position);
    }

    /**
     * The flag is stored on the device object, not the row, so it survives recycling. It shows
     * when the row is next bound, for example after notifyDataSetChanged.
     */
    public void setProgressVisible(int pos, boolean isVisible) {
        BleScannedDeviceInfo info = mDevices.get(pos);
        info.mIsProgressBarVisible = isVisible;
    }

    @Override
    public int getCount() {
        return mDevices.size();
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
            convertView = mInflater.inflate(R.layout.right_drawer_find_device_result_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.device_name);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.progressbar = (ProgressBar) convertView.findViewById(R.id.progressbar);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BleScannedDeviceInfo info = mDevices.get(position);
        if (info != null) {
            // A device with no name is shown by its address.
            String deviceName = info.mName != null ? info.mName : info.mAddress;
            holder.title.setText(deviceName);
            // Visibility is set on every bind so a recycled row does not keep another device's
            // spinner.
            holder.progressbar.setVisibility(info.mIsProgressBarVisible ? View.VISIBLE : View.INVISIBLE);
        }
        // The distance is estimated from the device's RSSI by
        // BluetoothLeService.CalculateAccuracy.
        double distance = BluetoothLeService.CalculateAccuracy(info.mRSSI);
        // Distance < 0.0: not found, disconnected.
        // Distance < 10: signal_100_2x
        // Distance < 20: signal_75_2x
        // Distance < 30: signal_50_2x
        // Distance >= 30: signal_25_2x
        int imgResId = 0;
        // An imgResId of 0 means "no icon". A distance of 25 picks signal_50_2x, while -1 leads to
        // "Not Found".
        if (distance < 0.0) {
            imgResId = 0;
        } else if (distance < 10) {
            imgResId = R.drawable.signal_100_2x;
        } else if (distance < 20) {
            imgResId = R.drawable.signal_75_2x;
        } else if (distance < 30) {
            imgResId = R.drawable.signal_50_2x;
        } else {
            imgResId = R.drawable.signal_25_2x;
        }

        if (imgResId == 0) {
            holder.distance.setText("Not Found");
        } else {
            // The drawable comes from the parent's context. The icon is square, three pixels
            // larger than the text size.
            Drawable signalImg = parent.getContext().getResources().getDrawable(imgResId);
            signalImg.setBounds(0, 0, (int) holder.distance.getTextSize() + 3, (int) holder.distance.getTextSize() + 3);
            ImageSpan span = new ImageSpan(signalImg, DynamicDrawableSpan.ALIGN_BASELINE);
            // "Disconnected" (12 characters) is padded to 37, and the icon replaces the final
            // space, so it lines up at a fixed spot.
            SpannableString spannable = new SpannableString(String.format(Locale.US, "%-37s", "Disconnected"));
            spannable.setSpan(span, spannable.length() - 1, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.distance.setText(spannable);
        }
        return convertView;
    }

    public final class ViewHolder {
        public TextView title;
        public TextView distance;
        public ProgressBar progressbar;
    }
}
