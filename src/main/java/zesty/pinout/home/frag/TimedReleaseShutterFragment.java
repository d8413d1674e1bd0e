/*
 * Shows the setting and live countdown of a timed-release shutter, where one exposure lasts a
 * chosen duration, and starts it over BLE. shutterDown sends the current time and the stored
 * duration to the BLE service, and the running info it returns holds the event end time. After
 * that, the base class calls updateRunningStatus, which counts down to that end and shows the time
 * left both in the status layout and in the progress text. When the run ends, stops, or the page
 * becomes visible, showRunningStatus(null) returns to the stored-duration summary and clears both
 * status-bar icons.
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

public class TimedReleaseShutterFragment extends ShutterFragment {

    class RunningStatus {
        long mDuration;
    }

    private RunningStatus mRunningStatus;

    private RelativeLayout mRunningStatusLayout;
    private TextView mRunningStatusExposureTimeText;

    private RelativeLayout mSettingResultLayout;
    private TextView mSettingResultExposureTimeText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(R.layout.fragment_shutter_status_timed_release, container, false);
        mShutterStatusLayout.addView(mainView);

        mSettingResultLayout = mainView.findViewById(R.id.setting_result);
        mSettingResultExposureTimeText = mainView.findViewById(R.id.setting_result_exposure_time);

        mRunningStatusLayout = mainView.findViewById(R.id.running_status);
        mRunningStatusExposureTimeText = mainView.findViewById(R.id.running_status_exposure_time);

        mRunningStatus = new RunningStatus();

        return rootView;
    }

    @Override
    public BlePinoutRunningInfo shutterDown() {
        if (BlePinoutInfoMgr.gBleService != null) {
            long nowTime = System.currentTimeMillis();
            return BlePinoutInfoMgr.gBleService.shutterStart_TimedRelease(nowTime, AppStatusMgr.gTimeReleaseDuration);
        }
        return null;
    }

    @Override
    public void startProgressAnimation() {
        // The animation runs from the event start over the whole start-to-end span of the returned
        // running info.
        startProgressAnimation(mRunningInfo.mEventStartTime,
                mRunningInfo.mEventEndTime - mRunningInfo.mEventStartTime,
                true);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The view fields exist only after onCreateView, so they are touched only then.
        if (getView() != null) {
            if (isVisibleToUser) {
                showRunningStatus(null);
            }
        }
    }

    @Override
    protected boolean stopExposure(boolean isOnlyUpdateUI, boolean isTimeup) {
        // Resets to the summary only when the base class really stopped the exposure.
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
            mSettingResultExposureTimeText.setText(formatMillisTimeHHmmssMS(
                    AppStatusMgr.gTimeReleaseDuration, true));
        } else {
            mSettingResultLayout.setVisibility(View.GONE);
            mRunningStatusLayout.setVisibility(View.VISIBLE);

            // The same formatted remaining time goes to both the status text and the progress
            // text.
            String formatTimeString = formatMillisTimeHHmmssMS(status.mDuration, true);
            mRunningStatusExposureTimeText.setText(formatTimeString);

            mProgressText.setText(formatTimeString);
        }
    }

    @Override
    protected boolean updateRunningStatus() {
        if ((mRunningInfo == null) || (mRunningStatus == null)) {
            showRunningStatus(null);
            return false;
        }

        // The time left is the event end minus now. Zero or less means the exposure is over, so
        // the summary returns and false is reported.
        mRunningStatus.mDuration = mRunningInfo.mEventEndTime - System.currentTimeMillis();
        if (mRunningStatus.mDuration <= 0) {
            showRunningStatus(null);
            return false;
        } else {
            showRunningStatus(mRunningStatus);
            return true;
        }
    }

}
