/*
 * Draws a rounded track and a round knob. The knob's place follows mKnobPos, from 0 at the left to
 * 1 at the right, while mOpened alone picks the track colour. A click goes through performClick to
 * the listener, which decides whether to change the state. setOpened jumps the knob and
 * toggleSwitch slides it over 200 ms; both cancel a running slide first, so two animators never
 * write mKnobPos at once.
 */
package zesty.pinout.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. A click only asks the listener (toggleToOn when off, toggleToOff when on);
 * the listener changes the state with toggleSwitch or setOpened.
 */
public class SwitchView extends View {

    public interface OnStateChangedListener {
        void toggleToOn(View view);

        void toggleToOff(View view);
    }

    private boolean mOpened = false;
    private float mKnobPos = 0; // 0 = off, 1 = on
    private int mColor = 0xFF4CAF50;
    private OnStateChangedListener mListener;
    private ValueAnimator mAnimator;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchView(Context context) {
        super(context);
        setClickable(true);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * Sets the state at once, without telling the listener.
     */
    public void setOpened(boolean opened) {
        if (mAnimator != null)
            mAnimator.cancel();
        mOpened = opened;
        mKnobPos = opened ? 1 : 0;
        invalidate();
    }

    /**
     * Sets the state with the knob sliding over, without telling the listener.
     */
    public void toggleSwitch(boolean opened) {
        if (mAnimator != null)
            mAnimator.cancel();
        mOpened = opened;
        // Starts from the knob's current place, so a reversal mid-slide carries on from there.
        // mOpened is already the new state, so the track colour switches at the start and a click
        // during the slide asks from the new state.
        mAnimator = ValueAnimator.ofFloat(mKnobPos, opened ? 1 : 0);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mKnobPos = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any plain click listener and accessibility handling first. With
        // no state listener set, a click changes nothing.
        boolean handled = super.performClick();
        if (mListener != null) {
            if (mOpened)
                mListener.toggleToOff(this);
            else
                mListener.toggleToOn(this);
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float r = h / 2;
        mPaint.setColor(mOpened ? mColor : Color.LTGRAY);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        // The knob centre runs from r to w - r. With w 100 and h 40, r is 20 and the centre moves
        // from 20 to 80 (20 + 1 * 60). The knob radius of 16 leaves a 4-pixel rim inside the
        // track.
        canvas.drawCircle(r + mKnobPos * (w - h), r, r - h / 10, mPaint);
    }
}
