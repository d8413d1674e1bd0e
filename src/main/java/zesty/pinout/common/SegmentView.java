/*
 * Builds a horizontal three-part segmented control out of three equally weighted TextViews whose
 * selected state is kept mutually exclusive. init creates, styles and adds the three segments,
 * selects the left one and attaches a click handler to each. A click on an unselected segment
 * selects it alone and reports its position, 0, 1 or 2, to the registered listener. The public
 * setters restyle all three segments at once or address one by position, and setTextSelected
 * changes the selection without notifying the listener.
 */
package zesty.pinout.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import zesty.pinout.R;

public class SegmentView extends LinearLayout {

    /**
     * Left, middle and right segments map to positions 0, 1 and 2; as long as selection changes
     * only through this class, exactly one of them is selected.
     */
    private TextView mTv_left;
    private TextView mTv_middle;
    private TextView mTv_right;
    private Context mContext;
    /**
     * Null until setOnSegmentViewClickListener is called; clicks still change the selection then,
     * but nothing is reported.
     */
    private onSegmentViewClickListener listener;

    public interface onSegmentViewClickListener {
        void onSegmentViewClick(View view, int position);
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public SegmentView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        mTv_left = new TextView(getContext());
        mTv_middle = new TextView(getContext());
        mTv_right = new TextView(getContext());
        // Width 0 with weight 1 gives each segment one third of the row, whatever the length of
        // its text.
        LayoutParams layoutParams_left = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1);
        LayoutParams layoutParams_middle = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1);
        LayoutParams layoutParams_right = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1);
        mTv_left.setLayoutParams(layoutParams_left);
        mTv_middle.setLayoutParams(layoutParams_middle);
        mTv_right.setLayoutParams(layoutParams_right);
        // A ColorStateList lets each segment's text colour follow its own selected state, so the
        // selected segment can stand out.
        setSegTextColor(R.xml.seg_text_color_blue_selector);
        mTv_left.setGravity(Gravity.CENTER);
        mTv_middle.setGravity(Gravity.CENTER);
        mTv_right.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, not dp.
        mTv_left.setPadding(3, 6, 3, 6);
        mTv_middle.setPadding(3, 6, 3, 6);
        mTv_right.setPadding(3, 6, 3, 6);
        // Sets the text size to 16 dp.
        setSegmentTextSize(16);
        mTv_left.setBackgroundResource(R.drawable.seg_left);
        mTv_middle.setBackgroundResource(R.drawable.seg_middle);
        mTv_right.setBackgroundResource(R.drawable.seg_right);
        // The control starts with position 0 selected.
        mTv_left.setSelected(true);
        // Clears any existing children so the row begins with just these three segments in
        // left-to-right order.
        removeAllViews();
        addView(mTv_left);
        addView(mTv_middle);
        addView(mTv_right);
        invalidate();

        mTv_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the segment that is already selected does nothing, so the listener
                // fires only when the selection actually changes.
                if (!mTv_left.isSelected()){
                    mTv_left.setSelected(true);
                    mTv_middle.setSelected(false);
                    mTv_right.setSelected(false);
                    if (listener != null){
                        listener.onSegmentViewClick(mTv_left, 0);
                    }
                }

            }
        });

        mTv_middle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mTv_middle.isSelected()){
                    mTv_left.setSelected(false);
                    mTv_middle.setSelected(true);
                    mTv_right.setSelected(false);
                    if (listener != null){
                        listener.onSegmentViewClick(mTv_middle, 1);
                    }
                }

            }
        });

        mTv_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mTv_right.isSelected()){
                    mTv_right.setSelected(true);
                    mTv_middle.setSelected(false);
                    mTv_left.setSelected(false);
                    if (listener != null){
                        listener.onSegmentViewClick(mTv_right, 2);
                    }
                }
            }
        });
    }

    /**
     * The value is read as density-independent pixels, so 16 gives the same physical size at any
     * screen density.
     */
    public void setSegmentTextSize(int dp) {
        mTv_left.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
        mTv_middle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
        mTv_right.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * Expects the id of an XML colour-state-list resource. If parsing fails, the error is only
     * printed and the current colours stay. The parser is closed in either case.
     */
    public void setSegTextColor(int xml){
        XmlResourceParser xrp = getResources().getXml(xml);
        try {
            ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
            mTv_left.setTextColor(csl);
            mTv_middle.setTextColor(csl);
            mTv_right.setTextColor(csl);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            xrp.close();
        }
    }

    /**
     * Positions other than 0, 1 or 2 change nothing.
     */
    public void setSegmentText(CharSequence text, int position){
        if (position == 0){
            mTv_left.setText(text);
        }
        if (position == 1){
            mTv_middle.setText(text);
        }
        if (position == 2){
            mTv_right.setText(text);
        }
    }

    /**
     * Unlike a click, this never calls the listener, even when the selection changes. Positions
     * other than 0 to 2 leave the selection as it is.
     */
    public void setTextSelected(int position){
        if (position == 0){
            mTv_left.setSelected(true);
            mTv_middle.setSelected(false);
            mTv_right.setSelected(false);
        }
        if (position == 1){
            mTv_left.setSelected(false);
            mTv_middle.setSelected(true);
            mTv_right.setSelected(false);
        }
        if (position == 2){
            mTv_left.setSelected(false);
            mTv_middle.setSelected(false);
            mTv_right.setSelected(true);
        }
    }

    /**
     * Resource ids are applied in left, middle, right order and replace the default seg_left,
     * seg_middle and seg_right backgrounds.
     */
    public void setTextBackgroundResource(int leftId, int middleId, int rightId){
        mTv_left.setBackgroundResource(leftId);
        mTv_middle.setBackgroundResource(middleId);
        mTv_right.setBackgroundResource(rightId);
    }
}
