/*
 * Builds the rows of the left navigation drawer from LeftDrawerListViewMgr: the row count, each
 * title, a text color set by the item's show style, and a lock icon shown while the feature is not
 * enabled. A recycled row is reused only when its holder was built for the same position.
 * Otherwise a new row is inflated, so the title is set once per row while color and lock state are
 * refreshed on every call.
 */
package zesty.pinout.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zesty.pinout.R;
import zesty.pinout.common.LeftDrawerListViewMgr;

public class LeftDrawerListViewAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Context mContext;

    public LeftDrawerListViewAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return LeftDrawerListViewMgr.GetItemCount();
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
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled view is kept only if its holder was created for this exact position, so its
        // title is already right. A row recycled from another position is dropped and a new one
        // inflated, instead of being re-titled.
        if ((holder != null) && (holder.index == position)) {
            holder = (ViewHolder) convertView.getTag();
        }
        else {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.left_drawer_item, null);
            // Storing the position lets a later getView call recognise this row. The lock drawable
            // is set only here; afterwards only its visibility changes.
            holder.index = position;

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.title.setText(LeftDrawerListViewMgr.GetItemTittle(mContext, position));

            holder.lockImage = (ImageView) convertView.findViewById(R.id.lock_img);
            holder.lockImage.setImageResource(R.drawable.lock);
            convertView.setTag(holder);

        }

        // Color is recomputed on every call, even for reused rows, so a style change shows after
        // notifyDataSetChanged: Disable is gray, Enable black, Running red.
        switch (LeftDrawerListViewMgr.GetItemShowStyle(position)) {
            case Disable:
                holder.title.setTextColor(Color.GRAY);
                break;

            case Enable:
                holder.title.setTextColor(Color.BLACK);
                break;

            case Running:
                holder.title.setTextColor(Color.RED);
                break;
        }

        // INVISIBLE, not GONE, so an enabled row keeps the lock's space and titles stay aligned.
        holder.lockImage.setVisibility(LeftDrawerListViewMgr.IsFeatureEnabled(position) ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    public final class ViewHolder {
        public TextView title;
        public ImageView lockImage;
        /**
         * MIN_VALUE never equals a list position, so a holder whose index was never set cannot
         * match in getView.
         */
        int index = Integer.MIN_VALUE;
    }
}
