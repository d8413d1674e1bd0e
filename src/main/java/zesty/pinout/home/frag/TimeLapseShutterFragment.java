/*
 * Shows the settings and live progress of a time-lapse shutter run and starts that run over BLE.
 * shutterDown sends the stored frame count, interval and start time to the BLE service, and the
 * running info it returns drives everything else. updateRunningStatus, called by the base class,
 * works out from that info and the clock whether the run is still waiting to start, exposing or in
 * the gap between frames. showRunningStatus then switches between the settings summary (null) and
 * the live countdown. The global time-lapse settings in AppStatusMgr are read here, never written.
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
import zesty.pinout.ble.BluetoothLeService;
import zesty.pinout.common.ShutterFragment;
import zesty.pinout.common.StatusBar;
import zesty.pinout.database.AppStatusMgr;

public class TimeLapseShutterFragment extends ShutterFragment {

    /**
     * Holds the values for the live view, reused on every update: frames still to take,
     * milliseconds left in the current cycle (or the full interval while waiting), and
     * milliseconds until the start.
     */
    class RunningStatus {
        long mFrames;
        long mInterval;
        long mDelay;
    }

    private RunningStatus mRunningStatus;

    private RelativeLayout mRunningStatusLayout;
    TextView mRunningStatusFrames;
    TextView mRunningStatusInterval;
    TextView mRunningStatusStartTime;
    TextView mRunningStatusStartLabel;

    private RelativeLayout mSettingResultLayout;
    TextView mSettingResultFrames;
    TextView mSettingResultInterval;
    TextView mSettingResultStartTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(R.layout.fragment_shutter_status_timed_lapse, container, false);
        mShutterStatusLayout.addView(mainView);

        mSettingResultLayout = mainView.findViewById(R.id.setting_result);
        mSettingResultFrames = mainView.findViewById(R.id.setting_result_frames);
        mSettingResultInterval = mainView.findViewById(R.id.setting_result_interval);
        mSettingResultStartTime = mainView.findViewById(R.id.setting_result_start_time);

        mRunningStatusLayout = mainView.findViewById(R.id.running_status);
        mRunningStatusFrames = mainView.findViewById(R.id.running_status_frames);
        mRunningStatusInterval = mainView.findViewById(R.id.running_status_interval);
        mRunningStatusStartTime = mainView.findViewById(R.id.running_status_start_time);
        mRunningStatusStartLabel = mainView.findViewById(R.id.running_status_start_label);

        // The views must be found before this call, since it writes to them; the settings summary
        // shows first.
        showRunningStatus(null);
        mRunningStatus = new RunningStatus();

        return rootView;
    }

    @Override
    public BlePinoutRunningInfo shutterDown() {
        if (BlePinoutInfoMgr.gBleService != null) {
            long nowTime = System.currentTimeMillis();
            return BlePinoutInfoMgr.gBleService.shutterStart_TimedLapse(nowTime,
                    getStartDelay(AppStatusMgr.gTimeLapseStart, nowTime),
                    (int)AppStatusMgr.gTimeLapseInterval,
                    AppStatusMgr.gTimeLapseFrames);
        }
        return null;
    }

    @Override
    public void startProgressAnimation() {
        startProgressAnimation(mRunningInfo.mEventStartTime,
                mRunningInfo.mEventEndTime - mRunningInfo.mEventStartTime,
                true);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Before onCreateView has run, the view fields are still null, so nothing is shown until
        // the view exists.
        if (getView() != null) {
            if (isVisibleToUser) {
                showRunningStatus(null);
            }
        }
    }

    @Override
    protected boolean stopExposure(boolean isOnlyUpdateUI, boolean isTimeup) {
        // When the base class declines to stop, the view is left as it is.
        if (!super.stopExposure(isOnlyUpdateUI, isTimeup)) {
            return false;
        }

        showRunningStatus(null);

        return true;
    }

    private void showRunningStatus(RunningStatus status) {
        if (status == null) {
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, false);

            mSettingResultLayout.setVisibility(View.VISIBLE);
            mRunningStatusLayout.setVisibility(View.GONE);
            mSettingResultFrames.setText(String.valueOf(AppStatusMgr.gTimeLapseFrames));
            mSettingResultInterval.setText(formatMillisTimeHHmmssMS(
                    AppStatusMgr.gTimeLapseInterval, true));
            // A start time less than one second away counts as already reached and is shown as
            // "immediately".
            if (System.currentTimeMillis() + 1000 > AppStatusMgr.gTimeLapseStart) {
                mSettingResultStartTime.setText("immediately");
            } else {
                mSettingResultStartTime.setText(
                        formatMillisTimeyyyyMMddHHmm(AppStatusMgr.gTimeLapseStart));
            }
        } else {
            mSettingResultLayout.setVisibility(View.GONE);
            mRunningStatusLayout.setVisibility(View.VISIBLE);
            mRunningStatusFrames.setText(String.valueOf(status.mFrames));
            mRunningStatusInterval.setText(formatMillisTimeHHmmssMS(status.mInterval, true));
            // The start countdown and its label are shown only while the start is still in the
            // future.
            if (status.mDelay > 0) {
                mRunningStatusStartTime.setVisibility(View.VISIBLE);
                mRunningStatusStartLabel.setVisibility(View.VISIBLE);
                mRunningStatusStartTime.setText(
                        formatMillisTimeHHmmssMS(status.mDelay, true));
            } else {
                mRunningStatusStartTime.setVisibility(View.GONE);
                mRunningStatusStartLabel.setVisibility(View.GONE);
            }

            mProgressText.setText(formatMillisTimeHHmmssMS(
                    mRunningInfo.mEventEndTime - System.currentTimeMillis(), true));
        }
    }

    @Override
    protected boolean updateRunningStatus() {
        // When there is no run or the view is not built, it falls back to the settings view, and
        // false reports that no run is active.
        if ((mRunningInfo == null) || (mRunningStatus == null)) {
            showRunningStatus(null);
            return false;
        }

        long totalFrames = mRunningInfo.shutterTimes_6_9;
        // One full cycle is the pause between frames plus the exposure time.
        long interval = mRunningInfo.shutterIntervalB_27_30 + mRunningInfo.exposureTimeB_14_17;
        long startTime = mRunningInfo.mEventStartTime + mRunningInfo.startDelay_2_5;
        long currentTime = System.currentTimeMillis();

        mRunningStatus.mDelay = startTime - currentTime;
        // While the start delay is still running, the full frame count and whole interval are
        // shown, with the status icons unchanged.
        if (mRunningStatus.mDelay > 0) {
            mRunningStatus.mFrames = totalFrames;
            mRunningStatus.mInterval = interval;
            showRunningStatus(mRunningStatus);
            return true;
        }

        long remainTime = mRunningInfo.mEventEndTime - currentTime;
        // Adding the part of the cycle that follows the exposure window aligns lastTime to whole
        // cycles.
        long lastTime = remainTime + (interval - BluetoothLeService.timedLapseExposureInterval);  // include the pause after the last frame

        if (remainTime <= 0) {
            showRunningStatus(null);
            return false;
        }

        // The remainder is the time left in the current cycle. If it lies above interval minus the
        // exposure constant, a frame is exposing and is counted as well. Example with interval
        // 5000 and the constant taken as 1000: remainTime 15500 gives lastTime 19500, remainder
        // 4500 > 4000, so it is exposing and frames = 3 + 1 = 4. remainTime 12500 gives 16500,
        // remainder 1500, so it is in the gap and frames = 3.
        mRunningStatus.mInterval = lastTime % interval;
        boolean isExpose = mRunningStatus.mInterval > (interval - BluetoothLeService.timedLapseExposureInterval);
        if (isExpose) {
            mRunningStatus.mFrames = lastTime / interval + 1;
        } else {
            mRunningStatus.mFrames = lastTime / interval;
        }

        // The two icons are set in opposition, so exactly one of exposing or gap is lit.
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, isExpose);
        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, !isExpose);

        showRunningStatus(mRunningStatus);
        return true;
    }

}
