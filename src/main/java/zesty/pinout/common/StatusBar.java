/*
 * Draws a bar of rounded cells. The first cell shows the checked/connected remote counts and is
 * lit while any remote is connected; each later cell shows one IconID label, lit by its flag.
 * Static setters store the state and ask the most recently constructed StatusBar, held weakly, to
 * redraw through postInvalidate, which can be called from any thread. onDraw copies the flags
 * under the lock the setter uses, so each frame draws one consistent snapshot.
 */
package zesty.pinout.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import zesty.pinout.ble.BlePinoutInfoMgr;

/**
 * A row of status icons: the remotes (checked/connected), then one cell per IconID. The state is
 * static, so it may be set from any thread with or without a view; a live view only redraws it.
 */
public class StatusBar extends View {

    public enum IconID {
        Icon_ShutterStatus,
        Icon_ShutterGapTime,
        Icon_FocusStatus,
        Icon_ShakeSwitchStatus,
        Icon_VolumeKeyStatus,
        Icon_PinoutGpsSwitchStatus,
        Icon_GpsLogSwitchStatus,
    }

    /**
     * The labels must stay in IconID order and match its count, because onDraw indexes them by
     * position.
     */
    private static final String[] gIconText = {"SHUT", "GAP", "FOCUS", "SHAKE", "VOL", "GPS", "LOG"};
    private static final boolean[] gIconStatus = new boolean[IconID.values().length];
    /**
     * The counts are volatile, so the UI thread sees values written on another thread.
     */
    private static volatile int gConnectedNum = 0;
    private static volatile int gCheckedNum = 0;
    /**
     * Held weakly so a detached bar can be collected. Only the latest bar constructed is redrawn.
     */
    private static volatile WeakReference<StatusBar> gView = null;

    private static final int ON_COLOR = 0xFF1E88E5;
    private static final int OFF_COLOR = 0xFFBDBDBD;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public StatusBar(Context context) {
        super(context);
        gView = new WeakReference<>(this);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        gView = new WeakReference<>(this);
    }

    public static void SetStatusBar(IconID id, boolean isOn) {
        synchronized (gIconStatus) {
            gIconStatus[id.ordinal()] = isOn;
        }
        redraw();
    }

    /**
     * Takes the remote counts from BlePinoutInfoMgr.
     */
    public static void UpdatePinoutStatus() {
        BlePinoutInfoMgr.AccessedListItemInfo info = BlePinoutInfoMgr.GetAccessedListItemInfo();
        gConnectedNum = info.mConnectedNum;
        gCheckedNum = info.mCheckedNum;
        redraw();
    }

    private static void redraw() {
        WeakReference<StatusBar> ref = gView;
        StatusBar view = ref == null ? null : ref.get();
        if (view != null)
            view.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean[] status;
        synchronized (gIconStatus) {
            status = gIconStatus.clone();
        }
        // Example: seven icons give eight cells, so a bar 400 px wide has 50 px cells. At a height
        // of 40 the inset is 4, the corner radius 8 and the text 18 px.
        int cells = status.length + 1;
        float cellWidth = (float) getWidth() / cells;
        float height = getHeight();
        float inset = height / 10;
        mPaint.setTextSize(height * 0.45f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < cells; i++) {
            boolean isOn = i == 0 ? gConnectedNum > 0 : status[i - 1];
            String text = i == 0 ? gCheckedNum + "/" + gConnectedNum : gIconText[i - 1];
            mRect.set(i * cellWidth + inset, inset, (i + 1) * cellWidth - inset, height - inset);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(isOn ? ON_COLOR : OFF_COLOR);
            canvas.drawRoundRect(mRect, inset * 2, inset * 2, mPaint);
            mPaint.setColor(Color.WHITE);
            // Shifting the baseline by half of ascent plus descent centres the text vertically in
            // the cell.
            canvas.drawText(text, mRect.centerX(), mRect.centerY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }
}
