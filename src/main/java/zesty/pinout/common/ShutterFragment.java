/*
 * Runs one shutter page inside a tabbed pager: it fires a camera release through the shared BLE
 * service, swaps the page between idle and exposure layouts, and tracks the release until it ends.
 * A shutter click goes to startExposure, which calls the subclass's shutterDown and then starts
 * the progress animation and a 10 ms status poll. The poll calls updateRunningStatus until it
 * returns false, then calls stopExposure, which tears down the UI and, for a real stop, sends
 * shutterStop through shutterUp. mRunningInfo and mAnimation are state shared across these steps,
 * and mAnimation being non-null blocks a second start. A broadcast receiver is live only between
 * onResume and onPause.
 */
package zesty.pinout.common;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfo;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.HomeActivity;
import zesty.pinout.home.frag.MainFragment;

/**
 * Subclasses supply shutterDown and startProgressAnimation. The base updateRunningStatus returns
 * false, so a subclass must override it to keep an exposure running past the first poll.
 */
public abstract class ShutterFragment extends Fragment {
    /**
     * Running info for the current release, or null when nothing is running. It is refreshed in
     * initRunningStatus and replaced by shutterDown or an external one-shot. updateHdrInsideStatus
     * reads its end time, so it must be set before that method is called.
     */
    protected BlePinoutRunningInfo mRunningInfo;
    public RelativeLayout mShutterStatusLayout;
    protected TextView mProgressText, mProgressText2;

    /**
     * Window in milliseconds in which a second stop click counts as a double click.
     */
    private static final int DOUBLE_CLICK_TIME = 500;

    public static final String ARG_PAGE = "ARG_PAGE";
    private int mPage;

    protected TextView mShutterButton;
    private TextView mFocusButton;
    private TextView mStopButton;
    private TextView mStopHint;
    private ProgressBar mProgressBar;

    /**
     * May stay null, so every use checks it first.
     */
    protected RelativeLayout mHelpInfoLayout = null;

    /**
     * True means the next stop click is the first of a pair. It is volatile because a background
     * thread sets it back after the window.
     */
    private volatile boolean mWaitDouble = true;

    /**
     * Non-null while a progress animation exists. startExposure returns early in that case, so it
     * also works as the "exposure in progress" flag.
     */
    private ObjectAnimator mAnimation;


    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while this page is not the visible one.
            if (getUserVisibleHint() == false) {
                return;
            }

            final String action = intent.getAction();
            if ("com.zesty.pinout.home.NotificationRightDrawerClosed".equals(action)) {
                initRunningStatus();
            } else if ("com.zesty.pinout.home.NotificationExtendedOperationShutter".equals(action)) {
                // An external shutter is ignored while the current event's end time is still
                // ahead. For example, an end time two seconds in the future returns here.
                if (mRunningInfo != null && mRunningInfo.mEventEndTime > 0) {
                    if (System.currentTimeMillis() < mRunningInfo.mEventEndTime) {
                        return;
                    }
                }
                // On view index 0 the external trigger runs a one-shot release directly. This
                // skips startExposure's mAnimation guard and shutterDown. Every other page goes
                // through the normal start path.
                if (AppStatusMgr.gViewIndex == 0) {
                    setView4SimpleRelease(true);

                    if (BlePinoutInfoMgr.gBleService != null) {
                        mRunningInfo = BlePinoutInfoMgr.gBleService.shutter_OneShutterByExternOperation(1000);
                    }
                    startProgressAnimation();
                    startRunningStatusTimer();
                } else {
                    startExposure(false);
                }
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // HomeActivity reads this flag for the volume keys.
        AppStatusMgr.gIsShutterViewVisiable = isVisibleToUser;

        // The shake setting is passed on only when it is enabled. The activity and context checks
        // cover a hint that arrives while the fragment is not attached.
        if (AppStatusMgr.gIsEnableShakeShutter) {
            HomeActivity activity = (HomeActivity) getActivity();
            if (activity != null) {
                Context context = getContext();

                if (context != null) {
                    final Intent intent = new Intent("com.zesty.pinout.home.ActionShakeShutterEnable");
                    intent.putExtra("com.zesty.pinout.bluetooth.le.ActionExtraData", isVisibleToUser);
                    context.sendBroadcast(intent);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle, or getArguments returns null
        // here.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shutter_common, container, false);
        mShutterButton = (TextView) view.findViewById(R.id.shutter_button);
        mFocusButton = (TextView) view.findViewById(R.id.focus_button);
        mStopButton = (TextView) view.findViewById(R.id.stop_button);
        mStopHint = (TextView) view.findViewById(R.id.stop_hint);
        mProgressBar = (ProgressBar) view.findViewById(R.id.loadProgressBar);

        mShutterButton.setOnClickListener(shutterClickListener);
        mStopButton.setOnClickListener(stopClickListener);
        mFocusButton.setOnTouchListener(focusTouchListener);

        mShutterStatusLayout = (RelativeLayout) view.findViewById(R.id.pinout_shutter_status);
        mProgressText = (TextView) view.findViewById(R.id.progressText);
        mProgressText2 = (TextView) view.findViewById(R.id.progressText2);

        // The cast requires the inflated root to be a RelativeLayout.
        mHelpInfoLayout = UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex, (RelativeLayout) view);
        {
            // The page starts in the idle layout. The stop row is pinned to the parent's bottom by
            // copying its layout params and adding the rule.
            setView4Exposure(false);
            RelativeLayout stopLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_stop);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(stopLayout.getLayoutParams());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            stopLayout.setLayoutParams(params);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here pairs with unregistration in onPause, so broadcasts are handled only
        // while the page is resumed.
        getContext().registerReceiver(mBroadcastReceiver, mIntentFilter());
        // The first page gets its hint before it is attached, and HomeActivity drops the shake
        // listener on pause, so the visible page passes its hint on again here.
        if (getUserVisibleHint()) setUserVisibleHint(true);

        // If the device is still running, this restores the exposure layout after the page
        // resumes.
        initRunningStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(mBroadcastReceiver);
        // Only the UI is reset here, so the device keeps running. Because the poll is removed,
        // nothing updates while the page is paused.
        stopExposure(true, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * @return Broadcast Filter Action.
     */
    private static IntentFilter mIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zesty.pinout.home.NotificationRightDrawerClosed");
        intentFilter.addAction("com.zesty.pinout.home.NotificationExtendedOperationShutter");
        intentFilter.addAction("com.zesty.pinout.home.NotificationExtendedOperationShutterDown");
        intentFilter.addAction("com.zesty.pinout.home.NotificationExtendedOperationShutterUp");

        return intentFilter;
    }

    /**
     * Clears both shutter icons and fetches the selected running info. It restores the exposure
     * layout only for a started, non-simple release that is a long exposure or has not reached its
     * end time. stopExposure is called first because it nulls mAnimation, which lets startExposure
     * pass its guard.
     */
    private void initRunningStatus() {
        StatusBar.UpdatePinoutStatus();
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, false);

        mRunningInfo = BlePinoutInfoMgr.GetSelectedRunningInfo();
        if (mRunningInfo == null) {
            stopExposure(true, false);
        } else {
            if ((mRunningInfo.mStatus != BlePinoutRunningInfo.Status.SimppleRelease) && (mRunningInfo.mEventStartTime > 0)) {
                if ((mRunningInfo.mStatus == BlePinoutRunningInfo.Status.LongExposure) || (System.currentTimeMillis() < mRunningInfo.mEventEndTime)) {
                    stopExposure(true, false);

                    startExposure(true);
                }
            }
        }
    }

    /**
     * With onlyChangeUI true, only the layout, animation and poll are restored. Otherwise
     * shutterDown fires the release, and a null result is treated as failure and reverts to the
     * idle layout.
     */
    protected void startExposure(boolean onlyChangeUI) {
        if (mAnimation != null) return;

        showScrollBar(false);
        setView4Exposure(true);

        if (!onlyChangeUI) {
            mRunningInfo = shutterDown();
            if (mRunningInfo == null) {
                stopExposure(true, false);
                return;
            }
        }

        startProgressAnimation();
        startRunningStatusTimer();
    }

    /**
     * Returns null when no group is selected. With the flag set, any item in the group that is
     * still authenticating returns null at once; otherwise the running info of the last matching
     * item is returned. Without the flag, the first unauthenticated item in the group wins. For
     * example, group items A (authenticated) and B (not) give B's info.
     */
    public static BlePinoutRunningInfo CheckRunningPinoutDisconnected(boolean ifCheckIsAuthenticating) {
        BlePinoutRunningInfo runningInfo = null;
        long selectedGroup = BlePinoutInfoMgr.GetSelectedGroup();
        if (selectedGroup == 0) {
            return null;
        }

        for (BlePinoutInfo item : BlePinoutInfoMgr.accessedInfoList) {
            if (item.getGroupID() == selectedGroup) {
                if (ifCheckIsAuthenticating) {
                    if (item.isAuthenticating()) {
                        return null;
                    } else {
                        runningInfo = item.getRunningInfo();
                    }
                } else {
                    if (item.isAuthenticated() == false) {
                        return item.getRunningInfo();
                    }
                }
            }
        }

        return runningInfo;
    }

    /**
     * True only when an unauthenticated item in the selected group has a running status other than
     * simple release, long exposure or distance lapse. Those three statuses never count as
     * disconnected.
     */
    public boolean isRunningPinoutDisconnected() {
        boolean ifDisconnect = false;

        BlePinoutRunningInfo runningInfo = CheckRunningPinoutDisconnected(false);
        if (runningInfo != null) {
            switch (runningInfo.mStatus) {
                case SimppleRelease:
                case LongExposure:
                case DistanceLapse:
                    break;

                default:
                    ifDisconnect = true;
                    break;
            }
        }

        return ifDisconnect;
    }

    /**
     * @param onlyChangeUI
     * @param ifCausedByTimeUp
     * @return success{true} or fail{false}
     * @Description Click stop button to stop exposuring, or trigger auto stop.
     */
    protected boolean stopExposure(boolean onlyChangeUI, boolean ifCausedByTimeUp) {
        // Device status is refreshed before deciding. A real stop on a disconnected run shows a
        // dialog and returns false at once; the stop happens later only if the user forces it. All
        // other cases tear down the poll, animation, pager lock and layout immediately and return
        // true.
        boolean isSuccess = false;

        if (BlePinoutInfoMgr.gBleService != null) {
            BlePinoutInfoMgr.gBleService.checkDevicesRunningStatus(false);
        }

        if ((onlyChangeUI == false) && isRunningPinoutDisconnected()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.shutter_stop_msg_can_not_stop_tittle)
                    .setMessage(R.string.shutter_stop_msg_can_not_stop_msg)
                    .setPositiveButton(R.string.shutter_stop_btn_force_stop, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            stopProgressAnimation();
                            stopRunningStatusTimer();
                            showScrollBar(true);
                            setView4Exposure(false);

                            // onlyChangeUI is always false on this path, so a forced stop always
                            // sends shutterUp.
                            if (!onlyChangeUI) {
                                shutterUp(ifCausedByTimeUp);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)

                    .show();

        } else {
            stopProgressAnimation();
            stopRunningStatusTimer();
            showScrollBar(true);
            setView4Exposure(false);

            if (!onlyChangeUI) {
                shutterUp(ifCausedByTimeUp);
            }
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * While focus is held, the pager is locked and the tabs are hidden. Releasing restores them
     * and turns focus off on the device.
     */
    protected void setFocus(boolean isON) {
        if (isON) {
            showScrollBar(false);
            mFocusButton.setBackgroundResource(R.drawable.background_circle_white_touched);

            if (BlePinoutInfoMgr.gBleService != null) {
                BlePinoutInfoMgr.gBleService.setFocus(true);
            }
        } else {
            showScrollBar(true);
            mFocusButton.setBackgroundResource(R.drawable.background_circle_white);

            if (BlePinoutInfoMgr.gBleService != null) {
                BlePinoutInfoMgr.gBleService.setFocus(false);
            }
        }
    }


    /**
     * @return success{true} or fail{false}
     * @Description return running status
     */
    protected boolean updateRunningStatus() {
        // Returning false makes the next poll end the exposure, marked as time up, with a UI-only
        // stop.
        return false;
    }


    protected void shutterUp(boolean ifCausedByTimeUp) {
        if (BlePinoutInfoMgr.gBleService != null) {
            BlePinoutInfoMgr.gBleService.shutterStop(ifCausedByTimeUp);
        }
    }


    /**
     * Poll interval in milliseconds. The Handler is bound to the looper of the thread that
     * constructs the fragment.
     */
    final long mUpdateRunningStatusPeriod = 10;
    final Handler mUpdateRunningStatusHandler = new Handler();
    final Runnable mUpdateRunningStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the exposure, UI-only and marked as time up, when a group is selected but none
            // of its pinouts is running, or when the subclass reports the run is over. Otherwise
            // the poll reschedules itself.
            if ((BlePinoutInfoMgr.GetSelectedGroup() != 0) && (BlePinoutInfoMgr.GetSelectedRunningPinoutCount() == 0)) {
                stopExposure(true, true);
            } else if (updateRunningStatus() == false) {
                stopExposure(true, true);
            } else {
                mUpdateRunningStatusHandler.postDelayed(this, mUpdateRunningStatusPeriod);
            }
        }
    };

    protected void startRunningStatusTimer() {
        mUpdateRunningStatusHandler.postDelayed(mUpdateRunningStatusRunnable, mUpdateRunningStatusPeriod);
    }

    protected void stopRunningStatusTimer() {
        mUpdateRunningStatusHandler.removeCallbacks(mUpdateRunningStatusRunnable);
    }


    public abstract BlePinoutRunningInfo shutterDown();

    public abstract void startProgressAnimation();

    /**
     * Any earlier animation is cancelled first. In countdown mode, progress starts at the elapsed
     * fraction and runs linearly to 500 over the remaining time. For example, exposure 10000 with
     * timebase 4000 ms ago gives leftTime 6000, t 0.6, and a start of 200. Without countdown, the
     * bar loops 0 to 500 every second.
     */
    protected void startProgressAnimation(long timebase, long exposure, boolean ifCountdown) {
        stopProgressAnimation();

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.bringToFront();

        if (ifCountdown) {
            long passTime = System.currentTimeMillis() - timebase;
            long leftTime = exposure - passTime;
            double t = ((double) leftTime) / exposure;

            // The clamp runs after t is computed, so it only keeps the duration from going
            // negative.
            if (leftTime < 0)
                leftTime = 0;

            mAnimation = ObjectAnimator.ofInt(mProgressBar, "progress", (int) ((1.0 - t) * 500), 500);
            mAnimation.setDuration(leftTime);
            mAnimation.setInterpolator(new LinearInterpolator());
        } else {
            mAnimation = ObjectAnimator.ofInt(mProgressBar, "progress", 0, 500);
            mAnimation.setDuration(1000);
            mAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        }

        mAnimation.start();
    }

    /**
     * The animation is nulled as well as cancelled, which reopens startExposure's guard.
     */
    protected void stopProgressAnimation() {
        if (mAnimation != null) {
            if (mAnimation.isRunning())
                mAnimation.cancel();
            mAnimation = null;
        }
    }

    /**
     * Requires the parent fragment to be a MainFragment. Locking the pager and hiding the tabs
     * keeps the user on this page during a run.
     */
    private void showScrollBar(boolean isShow) {
        if (isShow) {
            ((MainFragment) this.getParentFragment()).viewPager.setCanScroll(true);
            ((MainFragment) this.getParentFragment()).tabLayout.setVisibility(View.VISIBLE);
        } else {
            ((MainFragment) this.getParentFragment()).viewPager.setCanScroll(false);
            ((MainFragment) this.getParentFragment()).tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The exposure layout shows the progress bar, stop button and hint; the idle layout shows the
     * shutter and focus buttons. The stop hint goes INVISIBLE rather than GONE, so it keeps its
     * space. The focus listener is removed while exposing.
     */
    private void setView4Exposure(boolean isStart) {
        if (isStart) {
            mShutterButton.setVisibility(View.GONE);
            mFocusButton.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressText.setVisibility(View.VISIBLE);
            mStopHint.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.VISIBLE);
        } else {
            mShutterButton.setVisibility(View.VISIBLE);
            mFocusButton.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mStopHint.setVisibility(View.INVISIBLE);
            mStopButton.setVisibility(View.GONE);
        }
        mProgressText2.setVisibility(View.GONE);

        if (mHelpInfoLayout != null) {
            mHelpInfoLayout.setVisibility(isStart ? View.GONE : View.VISIBLE);
        }
        mFocusButton.setOnTouchListener(isStart ? null : focusTouchListener);
    }

    /**
     * Everything except the bar and the second text is hidden. On end, setView4Exposure sets the
     * second text to GONE, and the next line then sets it INVISIBLE so it keeps its space; this
     * order matters.
     */
    protected void setView4SimpleRelease(boolean isStart) {
        showScrollBar(!isStart);

        if (isStart) {
            setAllItemInvisible();
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressText2.setVisibility(View.VISIBLE);
        } else {
            setView4Exposure(false);
            mProgressText2.setVisibility(View.INVISIBLE);
        }

        mFocusButton.setOnTouchListener(isStart ? null : focusTouchListener);
    }

    /**
     * Only the stop button and hint stay visible. The button background is drawn at alpha 200 of
     * 255.
     */
    protected void setView4DistanceLapseExposure(boolean isStart) {
        if (isStart) {
            showScrollBar(false);
            setAllItemInvisible();

            mStopHint.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.VISIBLE);
            Drawable drawable = mStopButton.getBackground();
            drawable.setAlpha(200);
            mStopButton.setBackground(drawable);
        } else {
            showScrollBar(true);
            setView4Exposure(false);
        }

        if (mHelpInfoLayout != null) {
            mHelpInfoLayout.setVisibility(isStart ? View.GONE : View.VISIBLE);
        }
        mFocusButton.setOnTouchListener(isStart ? null : focusTouchListener);
    }

    private void setAllItemInvisible() {
        mShutterButton.setVisibility(View.INVISIBLE);
        mFocusButton.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText.setVisibility(View.INVISIBLE);
        mProgressText2.setVisibility(View.INVISIBLE);
        mStopHint.setVisibility(View.INVISIBLE);
        mStopButton.setVisibility(View.INVISIBLE);
    }


    @SuppressLint("DefaultLocale")
    public String formatMillisTimeHHmmssMS(long m, boolean useShortFormat) {
        String str = "";

        long h = m / 1000 / 3600;
        long M = m / 1000 / 60 % 60;
        long s = m / 1000 % 60;
        long ms = m / 10 % 100;

        if (useShortFormat == false) {
            str = String.format(Locale.US, "%d:%02d:%02d.%02ds", h, M, s, ms);
        } else {
            if (h > 0) {
                str += String.format(Locale.US, "%d:", h);
            }
            if (M > 0) {
                str += String.format(Locale.US, "%02d:", M);
            } else if (h > 0) {
                str += "00:";
            }
            str += String.format(Locale.US, "%02d.", s);
            str += String.format(Locale.US, "%02d", ms);
        }

        return str;
    }

    @SuppressLint("SimpleDateFormat")
    public String formatMillisTimeyyyyMMddHHmm(long m) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = new Date(m);
        return formatter.format(date);
    }

    /**
     * Returns how far the event started before the setting start, otherwise 0. For example,
     * setting 5000 and event 3000 give 2000. Differences above Integer.MAX_VALUE wrap when cast.
     */
    public int getStartDelay(long settingStartTime, long eventStartTime) {
        int startDelay = 0;

        if (eventStartTime < settingStartTime) {
            startDelay = (int) (settingStartTime - eventStartTime);
        }

        return startDelay;
    }


    /**
     * Filled by updateHdrInsideStatus: frames left, milliseconds left or next exposure, and pause
     * time left.
     */
    public static class LeHdrInsideRunningStatus {
        public long mHdrFrame;
        public long mExposure;
        public long mPause;
    }

    /**
     * Frames are centred on mExposure and step by mStep, each followed by mPause. Returns false
     * before start or after the event end time. The caller's fields are left unchanged if elapsed
     * time is past every frame.
     */
    protected boolean updateHdrInsideStatus(LeHdrInsideRunningStatus currentStatus, long startTime, long mExposure, int mStep, int mPause, int mHdr) {
        long currentTime = System.currentTimeMillis();
        long usePassMS = currentTime - startTime;

        if ((usePassMS < 0) || (currentTime >= mRunningInfo.mEventEndTime)) {
            return false;
        }

        boolean isRun = true;

        // Integer division sets the first frame. For example, mExposure 1000, mStep 200 and mHdr 3
        // give frames of 800, 1000 and 1200.
        long es = mExposure - (mHdr - 1) / 2 * mStep;

        long passed = 0;
        for (int i = 0; i < mHdr; i++) {
            long fs = es + i * mStep;

            passed += fs;
            // With a pause of 500 and 1500 ms elapsed, frame 0 and its pause end at 1300. Frame 1
            // gives mHdrFrame 2 and mExposure 1000-(1500-1300)=800.
            if (usePassMS < passed) {
                currentStatus.mHdrFrame = mHdr - (i + 0);
                currentStatus.mExposure = fs - (usePassMS - (passed - fs));
                currentStatus.mPause = mPause;
                isRun = false;
                break;
            }
            passed += mPause;
            // In a pause, mExposure holds the next frame's exposure and mPause holds the time left
            // in the pause.
            if (usePassMS < passed) {
                currentStatus.mHdrFrame = mHdr - (i + 0);
                currentStatus.mExposure = es + (i + 1) * mStep;
                currentStatus.mPause = passed - usePassMS;
                break;
            }
        }

        if (currentStatus.mHdrFrame < 0)
            return false;

        // isRun stays true in a pause or past the last frame, so the gap icon shows. During an
        // exposure it is false, so the shutter icon shows.
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, !isRun);
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, isRun);

        return true;
    }

    TextView.OnClickListener shutterClickListener = new TextView.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs only when the feature check passes. If no camera is checked, it opens the right
            // drawer with a toast instead of starting.
            if (UserMgr.CheckFeatureAndUpgrade(AppStatusMgr.gViewIndex, getActivity(), 103, -1)) {
                if (BlePinoutInfoMgr.gBleService != null) {
                    BlePinoutInfoMgr.gBleService.checkDevicesRunningStatus(false);
                }
                if (BlePinoutInfoMgr.GetAccessedListItemInfo().mCheckedNum <= 0) {
                    ((HomeActivity) getActivity()).openRightLayout();

                    Toast.makeText(getActivity(), getString(R.string.msg_select_camera),
                            Toast.LENGTH_SHORT).show();
                } else {
                    startExposure(false);
                }
            }
        }
    };

    // Stopping requires a double click
    TextView.OnClickListener stopClickListener = new TextView.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The first click clears the flag and starts a thread that sets it back after
            // DOUBLE_CLICK_TIME. A second click inside that window sends a real stop. Each first
            // click starts a new thread.
            if (mWaitDouble) {
                mWaitDouble = false;

                Thread checkThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(DOUBLE_CLICK_TIME);
                            if (mWaitDouble == false) {
                                mWaitDouble = true;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                checkThread.start();
            } else {
                stopExposure(false, false);
            }
        }

    };

    View.OnTouchListener focusTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Device status is refreshed on every touch event. The listener returns true, so it
            // consumes every event. Down turns focus on and up turns it off.
            if (BlePinoutInfoMgr.gBleService != null) {
                BlePinoutInfoMgr.gBleService.checkDevicesRunningStatus(false);
            }
            if (BlePinoutInfoMgr.GetAccessedListItemInfo().mCheckedNum <= 0) {
                ((HomeActivity) getActivity()).openRightLayout();

                Toast.makeText(getActivity(), getString(R.string.msg_select_camera),
                        Toast.LENGTH_SHORT).show();
            } else {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setFocus(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        setFocus(false);
                        break;
                }
            }

            return true;
        }
    };

    /**
     * Hold-to-expose for subclasses that attach it: press starts a real exposure and release sends
     * a real stop.
     */
    protected View.OnTouchListener shutterButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (BlePinoutInfoMgr.GetAccessedListItemInfo().mCheckedNum <= 0) {
                        ((HomeActivity) getActivity()).openRightLayout();

                        Toast.makeText(getActivity(), getString(R.string.msg_select_camera),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        startExposure(false);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    stopExposure(false, false);
                    break;
            }
            return true;
        }

    };
}
