/*
 * Shows the star-trail session on the shutter screen. Outside a run it displays the configured
 * frames, duration, gap and start time from AppStatusMgr. During a run it derives remaining frames
 * and the exposure and pause countdowns from the inherited mRunningInfo. shutterDown starts a
 * session through the BLE service with the stored settings. updateRunningStatus computes the phase
 * into a single reused RunningStatus, and showRunningStatus switches the custom layout between the
 * settings panel and the running panel.
 */
package zesty.pinout.home.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.common.ShutterFragment;
import zesty.pinout.common.StatusBar;
import zesty.pinout.database.AppStatusMgr;

public class StarTrailShutterFragment extends ShutterFragment {
    private RelativeLayout mSettingResultLayout;
    TextView mSettingResultFrames;
    TextView mSettingResultDuration;
    TextView mSettingResultGap;
    TextView mSettingResultStartTime;

    private RelativeLayout mRunningStatusLayout;
    TextView mRunningStatusFrames;
    TextView mRunningStatusExposure;
    TextView mRunningStatusPause;

    private RunningStatus mRunningStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the screen first; mShutterStatusLayout, used just below, must
        // exist before the custom status layout is added to it.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Add Shutter status UI
        View customLayout = inflater.inflate(R.layout.fragment_shutter_status_star_trail, container, false);
        mShutterStatusLayout.addView(customLayout);

        mSettingResultLayout = (RelativeLayout) customLayout.findViewById(R.id.setting_result);
        mSettingResultFrames = (TextView) customLayout.findViewById(R.id.setting_result_frames);
        mSettingResultDuration = (TextView) customLayout.findViewById(R.id.setting_result_duration);
        mSettingResultGap = (TextView) customLayout.findViewById(R.id.setting_result_gap);
        mSettingResultStartTime = (TextView) customLayout.findViewById(R.id.setting_result_start_time);

        mRunningStatusLayout = (RelativeLayout) customLayout.findViewById(R.id.running_status);
        mRunningStatusFrames = (TextView) customLayout.findViewById(R.id.running_status_frames);
        mRunningStatusExposure = (TextView) customLayout.findViewById(R.id.running_status_exposure);
        mRunningStatusPause = (TextView) customLayout.findViewById(R.id.running_status_pause);

        // Initial status
        showRunningStatus(null);
        // The holder is created after the initial display, so until it exists updateRunningStatus
        // falls back to the settings panel.
        mRunningStatus = new RunningStatus();

        return v;
    }

    @Override
    public BlePinoutRunningInfo shutterDown() {
        // Without a BLE service no session is started and null is returned.
        if (BlePinoutInfoMgr.gBleService == null)
            return null;

        long systemStartTime = System.currentTimeMillis();
        // The same systemStartTime is used for the delay and passed to the service, so the delay
        // is measured from the very reference sent with the command.
        int delay = getStartDelay(AppStatusMgr.gStarTrailStart, systemStartTime);
        // Duration and gap are narrowed from long to int here; values beyond Integer.MAX_VALUE
        // would wrap.
        return BlePinoutInfoMgr.gBleService.shutterStart_StarTrail(
                systemStartTime,
                delay,
                (int) AppStatusMgr.gStarTrailDuration,
                (int) AppStatusMgr.gStarTrailGap,
                AppStatusMgr.gStarTrailFrames);
    }

    @Override
    public void startProgressAnimation() {
        // The progress animation starts at the event start and spans the whole event, end minus
        // start.
        startProgressAnimation(mRunningInfo.mEventStartTime, (mRunningInfo.mEventEndTime - mRunningInfo.mEventStartTime), true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getView() is null before onCreateView, so the refresh only happens once the views exist
        // and the page is becoming visible.
        if (getView() != null && isVisibleToUser) {
            showRunningStatus(null);
        }
    }

    @Override
    protected boolean stopExposure(boolean isOnlyUpdateUI, boolean isTimeup) {
        // If the base class does not stop, the display is left as it was and false is passed on.
        if (!super.stopExposure(isOnlyUpdateUI, isTimeup))
            return false;

        showRunningStatus(null);
        return true;
    }

    /**
     * Null shows the settings panel and clears both status-bar icons; a non-null status shows the
     * running panel with its values and puts the time left until mEventEndTime into mProgressText.
     */
    private void showRunningStatus(RunningStatus runningStatus) {
        if (runningStatus == null) {
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, false);

            mSettingResultLayout.setVisibility(View.VISIBLE);
            mRunningStatusLayout.setVisibility(View.GONE);

            mSettingResultFrames.setText(String.valueOf(AppStatusMgr.gStarTrailFrames));
            mSettingResultDuration.setText(formatMillisTimeHHmmssMS(AppStatusMgr.gStarTrailDuration, true));
            mSettingResultGap.setText(formatMillisTimeHHmmssMS(AppStatusMgr.gStarTrailGap, true));

            // A start time in the past or within the next second is shown as "immediately"; for
            // example, a start at now plus 500 ms falls in this case.
            if ((System.currentTimeMillis() + 1000) > AppStatusMgr.gStarTrailStart)
                mSettingResultStartTime.setText("immediately");
            else
                mSettingResultStartTime.setText(formatMillisTimeyyyyMMddHHmm(AppStatusMgr.gStarTrailStart));
        }
        else {
            mSettingResultLayout.setVisibility(View.GONE);
            mRunningStatusLayout.setVisibility(View.VISIBLE);

            mRunningStatusFrames.setText(String.valueOf(runningStatus.mFrames));
            mRunningStatusExposure.setText(formatMillisTimeHHmmssMS(runningStatus.mExposure, true));
            mRunningStatusPause.setText(formatMillisTimeHHmmssMS(runningStatus.mPause, true));

            mProgressText.setText(formatMillisTimeHHmmssMS(mRunningInfo.mEventEndTime - System.currentTimeMillis(), true));
        }
    }

    @Override
    protected boolean updateRunningStatus() {
        if (mRunningInfo == null || mRunningStatus == null) {
            showRunningStatus(null);
            return false;
        }

        // Values come from the running info of this run rather than from AppStatusMgr, so edits
        // made during a run do not change the countdown.
        long settings_frames = mRunningInfo.shutterTimes_6_9;
        long settings_duration = mRunningInfo.exposureTimeB_14_17;
        long settings_gap = mRunningInfo.shutterIntervalB_27_30;
        // The first exposure begins at the event start plus the start delay sent with the command.
        long settings_startTime = mRunningInfo.mEventStartTime + mRunningInfo.startDelay_2_5;

        long systemCurrentTime = System.currentTimeMillis();

        // Before start
        long waitTillStart = settings_startTime - systemCurrentTime;
        // Before the first exposure, the full frame count and duration are shown and the pause
        // field counts down to the start.
        if (waitTillStart > 0) {
            mRunningStatus.mFrames = settings_frames;
            mRunningStatus.mExposure = settings_duration;
            mRunningStatus.mPause = waitTillStart;

            showRunningStatus(mRunningStatus);
            return true;
        }

        // After end
        long waitTillEnd = mRunningInfo.mEventEndTime - systemCurrentTime;
        // Adding one gap treats the run as if it ended with a trailing pause, so the remaining
        // time splits into whole exposure-then-gap cycles.
        long waitTillEndWithLastPause = waitTillEnd + settings_gap;
        if (waitTillEnd <= 0) {
            showRunningStatus(null);
            return false;
        }

        // In running period, Show the real exposure status
        long exposureAndGap = settings_duration + settings_gap;
        // Example: duration 10000, gap 2000, 25000 left gives 27000 % 12000 = 3000, which is over
        // 2000, so exposure is running with 1000 left and 27000/12000+1 = 3 frames; if duration
        // and gap are both 0, this modulo throws ArithmeticException.
        long inCycleTime = waitTillEndWithLastPause % exposureAndGap;
        // A position exactly equal to the gap counts as gap time, not exposure.
        boolean isExposeTime = inCycleTime > settings_gap;

        if (isExposeTime) {
            // Expose time, remaining frames include the current one
            mRunningStatus.mFrames = (waitTillEndWithLastPause / exposureAndGap) + 1;
            mRunningStatus.mExposure = inCycleTime - settings_gap;
            mRunningStatus.mPause = settings_gap;
        }
        else  {
            // Gap time, show remaining frames
            mRunningStatus.mFrames = (waitTillEndWithLastPause / exposureAndGap);
            mRunningStatus.mExposure = settings_duration;
            mRunningStatus.mPause = inCycleTime;
        }

        // Exactly one of the two status icons is lit, matching the current phase.
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, isExposeTime);
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, !isExposeTime);

        showRunningStatus(mRunningStatus);
        return true;
    }

    /**
     * A mutable holder reused on every update, with exposure and pause in milliseconds as
     * formatted by formatMillisTimeHHmmssMS.
     */
    class RunningStatus {
        long mFrames;
        long mExposure;
        long mPause;
    }
}
