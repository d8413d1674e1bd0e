/*
 * Supplies one row per title and reuses recycled rows through a ViewHolder kept in each row's tag,
 * so the title and check views are looked up only when a row is inflated. Titles and statuses are
 * read by the same index.
 */
package zesty.pinout.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zesty.pinout.R;

/**
 * Rows of a map popup menu. The status array is the caller's own, so after it changes
 * notifyDataSetChanged shows the check mark on each row whose status is true.
 */
public class PopupWindowMenuListViewAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mItemsTitle;
    private Boolean[] mItemsStatus;

    public PopupWindowMenuListViewAdapter(Context context, String[] itemsTitle, Boolean[] itemsStatus) {
        mContext = context;
        mItemsTitle = itemsTitle;
        mItemsStatus = itemsStatus;
    }

    @Override
    public int getCount() {
        // The count comes from the titles alone, so the status array must be at least as long.
        return mItemsTitle.length;
    }

    @Override
    public Object getItem(int position) {
        return mItemsTitle[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with the parent but without attaching gives the row the list's layout
            // params, while leaving the attaching to the ListView.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.popup_window_menu_item, parent, false);
            holder = new ViewHolder();
            holder.mTv_Title = (TextView) convertView.findViewById(R.id.popup_menu_item_title);
            holder.mIv_Check = (ImageView) convertView.findViewById(R.id.popup_menu_item_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mTv_Title.setText(mItemsTitle[position]);
        // Each status entry is unboxed here, so a null entry throws. INVISIBLE rather than GONE
        // keeps the mark's space, so titles line up whether checked or not.
        holder.mIv_Check.setVisibility(mItemsStatus[position] ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    public static class ViewHolder {
        TextView mTv_Title;
        ImageView mIv_Check;
    }
}
