/*
 * Runs and monitors a bulb ramping shutter sequence, in which the exposure length changes by a
 * fixed step from frame to frame. It adds a status panel to the base ShutterFragment layout that
 * shows either a summary of the saved settings or live counters. shutterDown sends the
 * AppStatusMgr settings to the BLE service. During the run, the updateRunningStatus callback uses
 * the clock and mRunningInfo to work out whether a start delay, a gap or an exposure is in
 * progress. Whenever the run is missing, over or stopped, the panel falls back to the summary with
 * both status-bar icons cleared.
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

public class BulbRampingShutterFragment extends ShutterFragment {
    private RelativeLayout mSettingResultLayout;
    private RelativeLayout mRunningStatusLayout;
    private TextView mSettingResultFrames;
    private TextView mSettingResultDuration;
    private TextView mSettingResultGap;
    private TextView mSettingResultStartTime;
    private TextView mRunningStatusFrames;
    private TextView mRunningStatusPause;
    private TextView mRunningStatusExposure;

    /**
     * Holds the values shown in the running panel, all in milliseconds except mFrames. A single
     * instance is reused and overwritten on every update.
     */
    class RunningStatus {
        long mPause, mExposure, mFrames, mRemainTime;
    }
    private RunningStatus mRunningStatus;

    /**
     * Initialize sub views in the shutter status layout
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        // super.onCreateView must run first, because it supplies mShutterStatusLayout, which the
        // ramping panel is added to.
        View v = super.onCreateView(inflater, container, inState);

        View RampingStatus = inflater.inflate(R.layout.fragment_shutter_status_bulb_ramping, container, false);
        mShutterStatusLayout.addView(RampingStatus);

        mSettingResultLayout = (RelativeLayout)RampingStatus.findViewById(R.id.setting_result);
        mSettingResultFrames = (TextView)RampingStatus.findViewById(R.id.setting_result_frames);
        mSettingResultDuration = (TextView)RampingStatus.findViewById(R.id.setting_result_duration);
        mSettingResultGap = (TextView)RampingStatus.findViewById(R.id.setting_result_gap);
        mSettingResultStartTime = (TextView)RampingStatus.findViewById(R.id.setting_result_start_time);

        mRunningStatusLayout = (RelativeLayout)RampingStatus.findViewById(R.id.running_status);
        mRunningStatusFrames = (TextView)RampingStatus.findViewById(R.id.running_status_frames);
        mRunningStatusExposure = (TextView)RampingStatus.findViewById(R.id.running_status_exposure);
        mRunningStatusPause = (TextView)RampingStatus.findViewById(R.id.running_status_pause);

        // The summary is drawn before mRunningStatus exists. updateRunningStatus treats a null
        // mRunningStatus the same as having no run.
        showRunningStatus(null);
        mRunningStatus = new RunningStatus();
        return v;
    }

    @Override
    public BlePinoutRunningInfo shutterDown() {
        // Without a BLE service nothing is started and null is returned.
        if (BlePinoutInfoMgr.gBleService == null) {
            return null;
        }

        // One timestamp serves both as the event start and as the reference for getStartDelay, so
        // the delay and the start time agree. The millisecond settings are narrowed to int for the
        // device call.
        long eventTime = System.currentTimeMillis();
        return BlePinoutInfoMgr.gBleService.shutterStart_BulbRamping(
                eventTime,
                getStartDelay(AppStatusMgr.gBulbRampingStart, eventTime),
                (int)AppStatusMgr.gBulbRampingStartOfExposure,
                (int)AppStatusMgr.gBulbRampingEndOfExposure,
                (int)AppStatusMgr.gBulbRampingGap,
                AppStatusMgr.gBulbRampingFrames);
    }

    @Override
    public void startProgressAnimation() {
        // Animates over the whole run, from mEventStartTime to mEventEndTime.
        startProgressAnimation(mRunningInfo.mEventStartTime,
                mRunningInfo.mEventEndTime-mRunningInfo.mEventStartTime, true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getView is null before onCreateView, when the summary text views are not yet bound, so
        // the redraw waits for both a view and visibility.
        if (getView() != null && isVisibleToUser) {
            showRunningStatus(null);
        }
    }

    @Override
    protected boolean stopExposure(boolean isOnlyUpdateUI, boolean isTimeup) {
        boolean isSuccess = super.stopExposure(isOnlyUpdateUI, isTimeup);
        // The summary replaces the running panel only when the base class reports that the stop
        // succeeded.
        if (isSuccess) {
            showRunningStatus(null);
        }
        return isSuccess;
    }
    /**
     * Show the Bulb Ramping Shutter setting result or running status according to input parameter.
     * @param  info     if 'info' is null, there are no running info, if not, it is the running info.
     */
    private void showRunningStatus(RunningStatus info) {
        // Null selects the settings summary. Both status-bar icons are switched off, and the
        // summary texts are rebuilt from AppStatusMgr on every call.
        if (info == null) {
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, false);

            mSettingResultLayout.setVisibility(View.VISIBLE);
            mRunningStatusLayout.setVisibility(View.GONE);
            mSettingResultFrames.setText(String.valueOf(AppStatusMgr.gBulbRampingFrames));

            mSettingResultDuration.setText(formatMillisTimeHHmmssMS(AppStatusMgr.gBulbRampingStartOfExposure, true) +
                    "~" + formatMillisTimeHHmmssMS(AppStatusMgr.gBulbRampingEndOfExposure, true));

            mSettingResultGap.setText(formatMillisTimeHHmmssMS(AppStatusMgr.gBulbRampingGap, true));

            // A start less than one second ahead, or already past, is shown as "immediately". A
            // start 800 ms away shows that text, while one 5 s away shows the formatted date and
            // time.
            if ((System.currentTimeMillis() + 1000L) > AppStatusMgr.gBulbRampingStart) {
                mSettingResultStartTime.setText("immediately");
            } else {
                mSettingResultStartTime.setText(formatMillisTimeyyyyMMddHHmm(AppStatusMgr.gBulbRampingStart));
            }

        } else {
            mSettingResultLayout.setVisibility(View.GONE);
            mRunningStatusLayout.setVisibility(View.VISIBLE);
            mRunningStatusFrames.setText(String.valueOf(info.mFrames));
            mRunningStatusExposure.setText(formatMillisTimeHHmmssMS(info.mExposure, true));
            mRunningStatusPause.setText(formatMillisTimeHHmmssMS(info.mPause, true));
            // Running mode also writes the remaining run time into mProgressText, which comes from
            // the base class.
            mProgressText.setText(formatMillisTimeHHmmssMS(info.mRemainTime, true));
        }
    }

    /**
     * When running shutter, update the running status.
     * This is a call back method.
     */
    @Override
    protected boolean updateRunningStatus() {
        // A missing run, or a call before onCreateView, falls back to the summary and returns
        // false.
        if (mRunningInfo == null || mRunningStatus == null) {
            showRunningStatus(null);
            return false;
        }

        // Timing comes from the settings recorded in mRunningInfo, not from the current
        // AppStatusMgr values, so edits made during a run do not change what is counted here.
        long settings_frames = mRunningInfo.shutterTimes_6_9;
        long settings_gradient = mRunningInfo.exposureTimeA_10_13;
        long settings_startExpose = mRunningInfo.exposureTimeB_14_17;
        long settings_gap = mRunningInfo.shutterIntervalB_27_30;
        long settings_startTime = mRunningInfo.mEventStartTime + mRunningInfo.startDelay_2_5;
        long currentTime = System.currentTimeMillis();
        long delay = settings_startTime - currentTime;
        mRunningStatus.mRemainTime = mRunningInfo.mEventEndTime - currentTime;
        // At or past mEventEndTime the run is over, so the summary returns along with false.
        if (mRunningStatus.mRemainTime <= 0) {
            showRunningStatus(null);
            return false;
        }

        // Before the first exposure starts, the pause counts down the delay, the exposure shows
        // the first frame's length and all frames are still to come.
        if (delay > 0) {
            mRunningStatus.mFrames = settings_frames;
            mRunningStatus.mPause = delay;
            mRunningStatus.mExposure = settings_startExpose;
            showRunningStatus(mRunningStatus);
            return true;
        }

        // pos0 is the time since the first exposure should have ended. Zero or less means the
        // first exposure is still open, which the final else handles.
        long pos0 = currentTime - (mRunningInfo.mEventStartTime + mRunningInfo.startDelay_2_5 + settings_startExpose);
        if (pos0 > 0) {
            long duration, pos1 = 0;

            // The frame index and accumulated durations live on mRunningInfo, so each tick skips
            // the cycles already passed instead of rescanning from the start. An index of 0 marks
            // a fresh run and becomes 1.
            if (mRunningInfo.mCurrentFrameIndex == 0) {
                mRunningInfo.mCurrentFrameIndex = 1;
            }
            pos0 -= mRunningInfo.mDurationAddUp;
            while (mRunningInfo.mCurrentFrameIndex <= settings_frames) {
                // Cycle i is a gap followed by an exposure of startExpose + i*gradient. Take
                // startExpose 1000, gap 2000 and gradient 100: cycle 1 lasts 3100. When pos1 is
                // 3000, that is past the gap, so 100 ms of exposure remain and the pause shows the
                // full 2000.
                duration = settings_startExpose + settings_gap +
                        mRunningInfo.mCurrentFrameIndex * settings_gradient;
                pos1 = pos0;
                pos0 -= duration;
                if (pos0 > 0) {
                    mRunningInfo.mCurrentFrameIndex++;
                    mRunningInfo.mDurationAddUp += duration;
                } else {
                    // Frames left counts the cycles after the current one. When it reaches 0 the
                    // loop breaks and the summary is shown, yet true is still returned.
                    mRunningStatus.mFrames = settings_frames - mRunningInfo.mCurrentFrameIndex;
                    if (mRunningStatus.mFrames > 0) {
                        // pos1 is the position inside the current cycle, and up to the gap length
                        // it counts as pause. In the example above, a pos1 of 1500 shows a pause
                        // of 500 and the coming exposure of 1100.
                        boolean isGapTime = (pos1 <= settings_gap);
                        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, !isGapTime);
                        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, isGapTime);
                        if (isGapTime) {
                            mRunningStatus.mPause = settings_gap - pos1;
                            mRunningStatus.mExposure = duration - settings_gap;
                        } else {
                            mRunningStatus.mPause = settings_gap;
                            mRunningStatus.mExposure = duration - pos1;
                        }
                        showRunningStatus(mRunningStatus);
                        return true;
                    } else {
                        break;
                    }
                }
            }

            showRunningStatus(null);
        } else {
            mRunningStatus.mFrames = settings_frames;
            mRunningStatus.mPause = settings_gap;
            // Still in the first exposure, so -pos0 is its remaining time. For example, 500 ms
            // after the start with a 1000 ms first exposure shows 500.
            mRunningStatus.mExposure = -pos0;
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, true);
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, false);
            showRunningStatus(mRunningStatus);
        }

        return true;
    }
}
