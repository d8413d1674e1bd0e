/*
 * Shows logged sessions from a list of maps, each holding startDate, endDate and address, and
 * deletes a session from the database when its row's delete view is tapped. A delete first removes
 * the session's index row and its position rows. It then prunes position rows in the gaps next to
 * it, and only then removes the map from mData and refreshes. The gap bounds come from the
 * neighbouring maps in mData, so both database steps must run while the entry is still in the
 * list.
 */
package zesty.pinout.home.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import zesty.pinout.R;
import zesty.pinout.common.DateUtils;
import zesty.pinout.common.SwipeDeleteListview;
import zesty.pinout.database.PinoutGeoLog;

public class LogHistoryListViewAdapter extends BaseAdapter {
    /**
     * Held by reference, so removals here also change the caller's list. Entries must be in time
     * order for the gap pruning in deleteUnusedDBData to hit only the gaps.
     */
    public ArrayList<Map<String, Object>> mData;
    private Context mContext;
    SwipeDeleteListview mListView;

    public LogHistoryListViewAdapter(ArrayList<Map<String, Object>> data, Context context, SwipeDeleteListview swipeDeleteListview) {
        mData = data;
        mContext = context;
        mListView = swipeDeleteListview;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.log_history_listview_item, null);
            holder = new ViewHolder();
            holder.mTv_StartTime = (TextView) convertView
                    .findViewById(R.id.tv_start_time);
            holder.mTv_Address = (TextView) convertView
                    .findViewById(R.id.tv_address);
            holder.mTv_Delete = (TextView) convertView
                    .findViewById(R.id.tv_delete);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is replaced on every bind because rows are recycled, so the captured
        // position is always the one this row currently shows. After the delete, the swipe list
        // view is returned to its normal state.
        holder.mTv_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteItem(position);
                mListView.turnToNormal();
            }
        });

        // The stored start date is parsed as a long and formatted by DateUtils, then a space and
        // the timezone text are appended.
        Object objStartDate = mData.get(position).get("startDate");
        String strStartDate = " ";
        if (objStartDate != null) {
            strStartDate = objStartDate.toString();
        }
        holder.mTv_StartTime.setText(DateUtils.formatGMTUnixTime(Long.valueOf(strStartDate), "yyyy-MM-dd HH:mm:ss") + " " + DateUtils.getTimezoneData());

        // A missing address is shown as a single space.
        Object objAddress = mData.get(position).get("address");
        String strAddress = " ";
        if (objAddress != null) {
            strAddress = objAddress.toString();
        }
        holder.mTv_Address.setText(strAddress);

        return convertView;
    }
    public static class ViewHolder {
        TextView mTv_StartTime;  // start time and date
        TextView mTv_Address;     // address
        TextView mTv_Delete;
    }

    /**
     * Both database steps read mData at pos and its neighbours, so mData.remove must come after
     * them; notifyDataSetChanged then rebuilds the rows.
     */
    public void deleteItem(int pos) {
        deleteDBData(pos);
        deleteUnusedDBData(pos);
        mData.remove(pos);
        notifyDataSetChanged();
    }

    //delete the record date
    public void deleteDBData (int pos) {
        // Each delete helper opens and closes its own database helper.
        PinoutGeoLog pinoutGeoLog = new PinoutGeoLog(mContext);
        SQLiteDatabase sqLiteDatabase = pinoutGeoLog.getWritableDatabase();
        // The index row is matched by its exact startDate. Position rows are matched by an
        // inclusive timestamp range from startDate to endDate.
        sqLiteDatabase.delete("pinout_geo_log_index", "startDate = ?", new String[] {mData.get(pos).get("startDate").toString()});
        sqLiteDatabase.delete("pinout_geo_log_position", "timestamp >= ? and timestamp <= ?", new String[] {mData.get(pos).get("startDate").toString(), mData.get(pos).get("endDate").toString()});
        pinoutGeoLog.close();
    }

    //delete the unused date (the time range does not has any position).
    public void deleteUnusedDBData(int pos) {
        // Deletes position rows lying strictly between this session and its neighbours. With
        // sessions 100–200, 300–400 and 500–600 and pos 1, rows with timestamps strictly between
        // 200 and 300 and strictly between 400 and 500 go. The first session also clears
        // everything before its endDate, and the last everything after it.
        PinoutGeoLog pinoutGeoLog = new PinoutGeoLog(mContext);
        SQLiteDatabase sqLiteDatabase = pinoutGeoLog.getWritableDatabase();

        // The strict bounds keep rows exactly at a neighbour's start or end date.
        if (pos == 0) {
            sqLiteDatabase.delete("pinout_geo_log_position", "timestamp < ?", new String[] {mData.get(pos).get("endDate").toString()});
        } else {
            sqLiteDatabase.delete("pinout_geo_log_position", "timestamp > ? and timestamp < ?", new String[] {mData.get(pos - 1).get("endDate").toString(), mData.get(pos).get("startDate").toString()});
        }

        // In a one-entry list, pos 0 is both first and last, so both open-ended deletes run.
        if (pos == mData.size() -1) {
            sqLiteDatabase.delete("pinout_geo_log_position", "timestamp > ?", new String[] {mData.get(pos).get("endDate").toString()});
        } else {
            sqLiteDatabase.delete("pinout_geo_log_position", "timestamp > ? and timestamp < ?", new String[] {mData.get(pos).get("endDate").toString(), mData.get(pos + 1).get("startDate").toString()});
        }
        pinoutGeoLog.close();
    }
}
