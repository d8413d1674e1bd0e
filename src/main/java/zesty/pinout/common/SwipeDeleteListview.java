/*
 * Lets a row be dragged left by up to the width of its last child, then snaps it open or shut when
 * the finger lifts. ACTION_DOWN picks the row under the finger and closes any other open row.
 * ACTION_MOVE decides once per gesture whether it is a horizontal swipe, and then scrolls the row
 * itself. ACTION_UP or ACTION_CANCEL snaps the row. A gesture that never becomes a swipe goes on
 * to ListView unchanged, so taps and vertical scrolling still work.
 */
package zesty.pinout.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose rows hide a delete button as their last child, laid out past the right edge.
 * Swiping a row left scrolls it to show the button; turnToNormal() scrolls it back.
 */
public class SwipeDeleteListview extends ListView {

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * The row's horizontal scroll at ACTION_DOWN, so dragging a row that is already open carries
     * on from its open offset instead of jumping back to zero.
     */
    private int mStartScroll;
    private boolean mSwiping = false;
    private ViewGroup mTouchItem;
    private ViewGroup mOpenedItem;

    public SwipeDeleteListview(Context context) {
        this(context, null);
    }

    public SwipeDeleteListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void turnToNormal() {
        if (mOpenedItem != null)
            mOpenedItem.scrollTo(0, 0);
        mOpenedItem = null;
    }

    private int getDeleteWidth(ViewGroup item) {
        return item.getChildCount() > 0 ? item.getChildAt(item.getChildCount() - 1).getWidth() : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                int position = pointToPosition((int) mDownX, (int) mDownY);
                // pointToPosition gives an adapter position, but getChildAt counts only the
                // visible children, hence the first visible position is subtracted.
                View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                mTouchItem = row instanceof ViewGroup ? (ViewGroup) row : null;
                // A down on another row, or on no row at all, closes the open one; a down on the
                // open row leaves it open so it can be dragged shut.
                if (mOpenedItem != null && mOpenedItem != mTouchItem)
                    turnToNormal();
                mStartScroll = mTouchItem == null ? 0 : mTouchItem.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = mDownX - ev.getX();
                // dx grows as the finger moves left. The swipe starts only once the sideways
                // travel passes the slop and beats the vertical travel, and mSwiping then holds
                // for the rest of the gesture.
                if (!mSwiping && mTouchItem != null && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    // The list drops its own press and click for this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // Clamped to 0 through the delete width. With a 200-pixel button, start 0 and
                    // dx 250 give 200, an open row (start 200) dragged back by 50 gives 150, and
                    // dx -30 from 0 gives 0.
                    int scroll = (int) Math.max(0, Math.min(getDeleteWidth(mTouchItem), mStartScroll + dx));
                    mTouchItem.scrollTo(scroll, 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    int deleteWidth = getDeleteWidth(mTouchItem);
                    // Snaps by the halfway mark, strictly past it: with a 200-pixel button a
                    // scroll of 101 opens the row and 100 closes it. Returning true keeps the list
                    // from treating the lift as a click.
                    if (mTouchItem.getScrollX() > deleteWidth / 2) {
                        mTouchItem.scrollTo(deleteWidth, 0);
                        mOpenedItem = mTouchItem;
                    } else {
                        mTouchItem.scrollTo(0, 0);
                        mOpenedItem = null;
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
