/*
 * Shows the LE HDR shutter status panel. It adds a status view to the base shutter layout and
 * shows one of two blocks. While idle, the block shows the saved frames, middle exposure and EV
 * step from AppStatusMgr. While running, it shows the live frame, exposure, pause and remaining
 * time. shutterDown sends the saved settings through the shared BLE service. Each
 * updateRunningStatus call rebuilds mRunningStatus from mRunningInfo and switches to the running
 * block. stopExposure and becoming visible switch back to the settings block. Every path into
 * showRunningStatus needs onCreateView to have bound the views first.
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
import zesty.pinout.common.PickerDialog;
import zesty.pinout.common.ShutterFragment;
import zesty.pinout.common.StatusBar;
import zesty.pinout.database.AppStatusMgr;

public class LeHdrShutterFragment extends ShutterFragment {

    /**
     * Adds no members of its own. The mHdrFrame, mExposure and mPause fields read in
     * showRunningStatus come from LeHdrInsideRunningStatus.
     */
    class RunningStatus extends LeHdrInsideRunningStatus {
    }

    /**
     * One instance is created in onCreateView and reused by every updateRunningStatus call instead
     * of being reallocated each tick.
     */
    private RunningStatus mRunningStatus;

    private RelativeLayout mSettingResultLayout;
    TextView mSettingResultFrames;
    TextView mSettingResultMiddleExposure;
    TextView mSettingResultEvStep;

    private RelativeLayout mRunningStatusLayout;
    TextView mRunningStatusFrames;
    TextView mRunningStatusExposure;
    TextView mRunningStatusPause;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base view must be built first, because mShutterStatusLayout is used on the next
        // lines to hold the LE HDR status view.
        View mainView = super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false and then added explicitly, so the view lands in
        // mShutterStatusLayout rather than in container.
        View statusView = inflater.inflate(R.layout.fragment_shutter_status_le_hdr, container, false);
        mShutterStatusLayout.addView(statusView);

        mSettingResultLayout = (RelativeLayout) statusView.findViewById(R.id.setting_result);
        mSettingResultFrames = (TextView) statusView.findViewById(R.id.setting_result_frames);
        mSettingResultMiddleExposure = (TextView) statusView.findViewById(R.id.setting_result_middle_exposure);
        mSettingResultEvStep = (TextView) statusView.findViewById(R.id.setting_result_ev_step);

        mRunningStatusLayout = (RelativeLayout) statusView.findViewById(R.id.running_status);
        mRunningStatusFrames = (TextView) statusView.findViewById(R.id.running_status_frames);
        mRunningStatusExposure = (TextView) statusView.findViewById(R.id.running_status_exposure);
        mRunningStatusPause = (TextView) statusView.findViewById(R.id.running_status_pause);

        // Starts in the settings block. This runs before mRunningStatus is assigned, which works
        // because the null branch never reads it.
        showRunningStatus(null);
        mRunningStatus = new RunningStatus();

        return mainView;
    }

    @Override
    public BlePinoutRunningInfo shutterDown() {
        // Stays null when BlePinoutInfoMgr.gBleService is null, so nothing is sent and the caller
        // receives null.
        BlePinoutRunningInfo runningInfo = null;
        if (BlePinoutInfoMgr.gBleService != null) {
            long shutterDownTime = System.currentTimeMillis();
            // The middle exposure is cast from long to int. The leHdrInsideGap here matches
            // the one passed in updateRunningStatus.
            runningInfo = BlePinoutInfoMgr.gBleService.shutterStart_LeHdr(shutterDownTime, (int) AppStatusMgr.gLeHDRMiddleExposure, AppStatusMgr.gLeHDREVStepIndex, BluetoothLeService.leHdrInsideGap, AppStatusMgr.gLeHDRFrames);
        }
        return runningInfo;
    }

    @Override
    public void startProgressAnimation() {
        // The progress span runs from event start to event end. For example, a start of 1000 and
        // an end of 61000 give a length of 60000 ms.
        long startTime = mRunningInfo.mEventStartTime;
        long timeLen = mRunningInfo.mEventEndTime - mRunningInfo.mEventStartTime;
        startProgressAnimation(startTime, timeLen, true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visibility hint can arrive before onCreateView or after the view is gone. Without
        // this return, showRunningStatus would dereference unbound layouts.
        if (getView() == null) {
            return;
        }

        // Only the change to visible resets the panel to the settings block, so the values are
        // re-read from AppStatusMgr each time the page is shown.
        if (isVisibleToUser) {
            showRunningStatus(null);
        }
    }

    @Override
    protected boolean stopExposure(boolean isOnlyUpdateUI, boolean isTimeup) {
        // The panel is reset only when the base stop reports success. Otherwise false is passed on
        // and the running block stays.
        if (!super.stopExposure(isOnlyUpdateUI, isTimeup)) {
            return false;
        }
        showRunningStatus(null);
        return true;
    }

    private void showRunningStatus(RunningStatus status) {
        // A null status means idle. It hides both shutter status bar icons and fills the settings
        // block from the saved LE HDR values.
        if (status == null) {
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, false);

            mSettingResultLayout.setVisibility(View.VISIBLE);
            mRunningStatusLayout.setVisibility(View.GONE);

            mSettingResultFrames.setText(String.valueOf(AppStatusMgr.gLeHDRFrames));
            mSettingResultMiddleExposure.setText(formatMillisTimeHHmmssMS(AppStatusMgr.gLeHDRMiddleExposure, true));
            mSettingResultEvStep.setText(PickerDialog.ToString(PickerDialog.PickerType.SpecialLeHdrEvStep, AppStatusMgr.gLeHDREVStepIndex));
        } else {
            mSettingResultLayout.setVisibility(View.GONE);
            mRunningStatusLayout.setVisibility(View.VISIBLE);

            mRunningStatusFrames.setText(String.valueOf(status.mHdrFrame));
            mRunningStatusExposure.setText(formatMillisTimeHHmmssMS(status.mExposure, true));
            mRunningStatusPause.setText(formatMillisTimeHHmmssMS(status.mPause, true));

            // Remaining time is end time minus now. For example, an end of 90000 with now at 30000
            // shows 60000 ms, and the value goes negative once now passes the end.
            long remainTime = mRunningInfo.mEventEndTime - System.currentTimeMillis();
            mProgressText.setText(formatMillisTimeHHmmssMS(remainTime, true));
        }
    }

    @Override
    protected boolean updateRunningStatus() {
        // The last argument is hdrInsideExposureTimes_22 * 2 + 1, so 1 gives 3 and 2 gives 5. When
        // the helper returns false, the panel is left untouched and false is returned.
        if (!updateHdrInsideStatus(mRunningStatus, mRunningInfo.mEventStartTime, mRunningInfo.exposureTimeB_14_17, mRunningInfo.hdrAdjustTime_18_19, BluetoothLeService.leHdrInsideGap, mRunningInfo.hdrInsideExposureTimes_22 * 2 + 1))
            return false;

        showRunningStatus(mRunningStatus);
        return true;
    }
}
