/*
 * Lists devices with a name and a text state, reading BlePinoutInfoMgr.accessedInfoList directly.
 * States are tested in this order: loss status beyond 50 m, loss status not found, connecting or
 * authenticating, authenticated, and otherwise "Not Found". A loss status therefore takes priority
 * over the connection state.
 */
package zesty.pinout.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;

/**
 * Reads the same list object as BlePinoutInfoMgr.accessedInfoList. Changes made there appear here after
 * notifyDataSetChanged.
 */
public class LossPreventionListViewAdapter extends BaseAdapter {
    private Context mContext;

    public ArrayList<BlePinoutInfo> mPinoutInfoList;

    public LossPreventionListViewAdapter(Context context) {
        mContext = context;
        mPinoutInfoList = BlePinoutInfoMgr.accessedInfoList;
    }

    @Override
    public int getCount() {
        // The count follows the shared list at call time, so rows added or removed elsewhere
        // appear on the next refresh.
        return mPinoutInfoList.size();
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
        // A new row is inflated only when there is nothing to recycle. Otherwise the holder stored
        // in the tag is reused, and both text views are overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.loss_prevention_list_item, null);
            holder = new ViewHolder();
            holder.mTv_CameraName = (TextView) convertView.findViewById(R.id.tv_camera_name);
            holder.mTv_State = (TextView) convertView.findViewById(R.id.tv_camera_state);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // This bound check keeps a row from reading past the end if the shared list shrank before
        // the list view refreshed. That row then keeps whatever text its recycled view held.
        if (position < mPinoutInfoList.size()) {
            BlePinoutInfo pinoutInfo = mPinoutInfoList.get(position);
            holder.mTv_CameraName.setText(pinoutInfo.mDevInfo.mName);

            // The order of checks sets priority: an authenticated device whose loss status is
            // NotFound shows "Not Found", not "Connected".
            if (pinoutInfo.mLossInfo.mStatus == BlePinoutInfo.LossStatus.DistanceLargerThen50) {
                holder.mTv_State.setText("> 50m");
            } else if (pinoutInfo.mLossInfo.mStatus == BlePinoutInfo.LossStatus.NotFound) {
                holder.mTv_State.setText("Not Found");
            } else if (pinoutInfo.isConnecting() || pinoutInfo.isAuthenticating()) {
                holder.mTv_State.setText("Connecting");
            } else if (pinoutInfo.isAuthenticated()) {
                holder.mTv_State.setText("Connected");
            } else {
                // Any other case, such as a device that is neither connecting nor authenticated,
                // also shows "Not Found".
                holder.mTv_State.setText("Not Found");
            }
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView mTv_CameraName;
        TextView mTv_State;
    }
}
