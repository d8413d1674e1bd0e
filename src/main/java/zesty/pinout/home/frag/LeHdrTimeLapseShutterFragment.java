/*
 * Runs an HDR time-lapse. The saved settings start a shot sequence on the BLE service, and the
 * fragment then shows either those settings or a live status worked out from the running info.
 * shutterDown first checks that the chosen interval leaves enough gap after each bracketed set.
 * updateRunningStatus places the current time in the start countdown, in a gap between sets, or
 * inside a set. showRunningStatus switches between a settings panel and a status panel, and
 * mRunningStatus is the one status object both use. onCreateView must run before either of them,
 * since it finds every view they write to.
 */
package zesty.pinout.home.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.ble.BluetoothLeService;
import zesty.pinout.common.PickerDialog;
import zesty.pinout.common.PinoutAssert;
import zesty.pinout.common.ShutterFragment;
import zesty.pinout.common.StatusBar;
import zesty.pinout.database.AppStatusMgr;

public class LeHdrTimeLapseShutterFragment extends ShutterFragment {
	/**
	 * Settings panel texts: middle exposure, EV step, interval, number of HDR sets and start time,
	 * filled from AppStatusMgr when no run is shown.
	 */
	TextView mSettingResultMiddleExposure;
    TextView mSettingResultEvStep;
    TextView mSettingInterval;
    TextView mSettingHdrSets;
	TextView mSettingStart;
    /**
     * Status panel texts: set and frame counters, current exposure and remaining pause.
     */
    TextView mRunningStatusFrames;
    TextView mRunningStatusExposure;
    TextView mRunningStatusPause;

	private RelativeLayout mSettingResultLayout;
    private RelativeLayout mRunningStatusLayout;

    /**
     * Created in onCreateView and reused on every update; it is null until then, which
     * updateRunningStatus checks.
     */
    private RunningStatus mRunningStatus;

    /**
     * Adds the current HDR set number, counting down from the total, to the inherited frame,
     * exposure and pause values set during updates.
     */
    class RunningStatus extends LeHdrInsideRunningStatus {
        int mHdrSetFrame;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View statusLayout = inflater.inflate(R.layout.fragment_shutter_status_le_hdr_time_lapse,
                container, false);

        // The mode-specific panel goes inside the base fragment's shared status container, so both
        // panels found below live in it.
        mShutterStatusLayout.addView(statusLayout);

        mSettingResultLayout = (RelativeLayout) statusLayout.findViewById(R.id.setting_result);
        mSettingResultMiddleExposure = (TextView) statusLayout.findViewById(R.id.setting_result_middle_exposure);
        mSettingResultEvStep = (TextView) statusLayout.findViewById(R.id.setting_result_ev_step);
        mSettingInterval = (TextView) statusLayout.findViewById(R.id.setting_result_interval);
        mSettingHdrSets = (TextView) statusLayout.findViewById(R.id.setting_result_hdr_sets);
        mSettingStart = (TextView) statusLayout.findViewById(R.id.setting_result_start);

        mRunningStatusLayout  = (RelativeLayout) statusLayout.findViewById(R.id.running_status);
        mRunningStatusFrames = (TextView) statusLayout.findViewById(R.id.running_status_frames);
        mRunningStatusExposure = (TextView) statusLayout.findViewById(R.id.running_status_exposure);
        mRunningStatusPause = (TextView) statusLayout.findViewById(R.id.running_status_pause);

        // Starts on the settings panel; the null branch does not read mRunningStatus, so it can
        // still be created afterwards.
        showRunningStatus(null);
        mRunningStatus = new RunningStatus();

        return view;
    }
	
	@Override
    public BlePinoutRunningInfo shutterDown() {
        // Stays null when no BLE service exists or the gap check fails, so no run is started.
        BlePinoutRunningInfo info = null;

        if (BlePinoutInfoMgr.gBleService != null) {
            long lCurrentTime = System.currentTimeMillis();
            // Length of one bracketed set, using the middle exposure for every frame plus a gap
            // between frames but not after the last. Example: exposure 1000 ms, inside gap 500 ms,
            // 3 frames gives 1500 * 3 - 500 = 4000 ms.
            long hdrSetShutterTime = (AppStatusMgr.gLeHDRTimeLapseMiddleExposure+BluetoothLeService.leHdrInsideGap) * BluetoothLeService.leHdrTimeLapseInsideFrames - BluetoothLeService.leHdrInsideGap;
            // Idle time between sets is what the interval leaves after a set; a 10000 ms interval
            // with the set above leaves 6000 ms.
            int shutterGap = (int) (AppStatusMgr.gLeHDRTimeLapseInterval - hdrSetShutterTime);
            // An interval too short to leave at least leHdrSetGap_Min between sets starts nothing.
            if (shutterGap >= BluetoothLeService.leHdrSetGap_Min) {
                info = BlePinoutInfoMgr.gBleService.shutterStart_LeHdrTimeLapse(lCurrentTime,
                        getStartDelay(AppStatusMgr.gLeHDRTimeLapseStart, lCurrentTime),
                        (int) AppStatusMgr.gLeHDRTimeLapseMiddleExposure,
                        AppStatusMgr.gLeHDRTimeLapseEVStepIndex,
                        BluetoothLeService.leHdrInsideGap,
                        BluetoothLeService.leHdrTimeLapseInsideFrames,
                        shutterGap,
                        AppStatusMgr.gLeHDRTimeLapseFrames);
            }
        }

        return info;
    }

    @Override
    public void startProgressAnimation(){
        // The bar spans the whole run, from the event start to the event end that the running info
        // reports.
        long totalTime = mRunningInfo.mEventEndTime - mRunningInfo.mEventStartTime;

        startProgressAnimation(mRunningInfo.mEventStartTime, totalTime, true);
    }

    @Override
    public void setUserVisibleHint(boolean fragmentIsVisible) {
        super.setUserVisibleHint(fragmentIsVisible);

        // Before onCreateView has run there is no view and the text fields are still null, so the
        // refresh is skipped.
        if (getView() != null){
            if(fragmentIsVisible){
                // Becoming visible re-reads the saved settings from AppStatusMgr into the settings
                // panel.
                showRunningStatus(null);
            }
        }
    }

    @Override
    protected boolean stopExposure(boolean isOnlyUpdateUI, boolean isTimeup) {
        boolean isSuccess = super.stopExposure(isOnlyUpdateUI, isTimeup);

        // Only a successful stop returns the display to the settings panel.
        if(isSuccess){
            showRunningStatus(null);
        }

        return isSuccess;
    }

    private void showRunningStatus(RunningStatus runningStatus){
        if (runningStatus == null) {
            //show current settings
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, false);

            mSettingResultLayout.setVisibility(View.VISIBLE);
            mRunningStatusLayout.setVisibility(View.GONE);

            mSettingResultMiddleExposure.setText(formatMillisTimeHHmmssMS(
                    AppStatusMgr.gLeHDRTimeLapseMiddleExposure, true));
            mSettingResultEvStep.setText(PickerDialog.ToString(
                    PickerDialog.PickerType.SpecialLeHdrEvStep, AppStatusMgr.gLeHDRTimeLapseEVStepIndex));

            mSettingInterval.setText(formatMillisTimeHHmmssMS(
                    AppStatusMgr.gLeHDRTimeLapseInterval, true));

            mSettingHdrSets.setText(String.valueOf(AppStatusMgr.gLeHDRTimeLapseFrames));

            // A start time less than one second ahead, or already past, is shown as immediately
            // instead of a date.
            if(System.currentTimeMillis() + 1000 > AppStatusMgr.gLeHDRTimeLapseStart) {
                mSettingStart.setText("immediately");
            }
            else {
                mSettingStart.setText(formatMillisTimeyyyyMMddHHmm(AppStatusMgr.gLeHDRTimeLapseStart));
            }
        }
        else {
            //show running status
            mSettingResultLayout.setVisibility(View.GONE);
            mRunningStatusLayout.setVisibility(View.VISIBLE);

            // Shows the set counter, then after the comma the frame position as
            // leHdrTimeLapseInsideFrames - mHdrFrame + 1; with 3 inside frames and mHdrFrame 3 it
            // reads 1. Counters come from the field and exposure and pause from the argument;
            // every non-null call here passes the field.
            mRunningStatusFrames.setText(
                    String.format(Locale.US, "%d,%d", mRunningStatus.mHdrSetFrame,
                    BluetoothLeService.leHdrTimeLapseInsideFrames - mRunningStatus.mHdrFrame + 1));

            mRunningStatusExposure.setText(formatMillisTimeHHmmssMS(runningStatus.mExposure, true));
            mRunningStatusPause.setText(formatMillisTimeHHmmssMS(runningStatus.mPause, true));

            // The progress text counts down the time left until the event end.
            mProgressText.setText(formatMillisTimeHHmmssMS(mRunningInfo.mEventEndTime-System.currentTimeMillis(),
                    true));
        }
    }

    @Override
    protected boolean updateRunningStatus(){
        boolean valid = false;
        // Without running info, or before onCreateView, the settings panel is shown and false is
        // returned.
        if(mRunningInfo != null && mRunningStatus != null){
            long now = System.currentTimeMillis();
            long middleExposure = mRunningInfo.exposureTimeB_14_17;
            long stepTime = mRunningInfo.hdrAdjustTime_18_19;
            long startTime = mRunningInfo.mEventStartTime  + mRunningInfo.startDelay_2_5;
            long shutterGap = mRunningInfo.shutterIntervalB_27_30;
            long evShots = mRunningInfo.hdrInsideExposureTimes_22;
            PinoutAssert.ASSERT(evShots > 0);
            // One middle frame plus evShots frames on each side; 1 EV shot gives 3 frames.
            long shots = evShots * 2 + 1;
            // Set length as in shutterDown, but taken from the device's running info: exposure
            // 1000, inside interval 500 and 3 shots give 4000 ms.
            long setTime =
                    (middleExposure + mRunningInfo.hdrInsideInterval_20_21) * shots -
                    mRunningInfo.hdrInsideInterval_20_21;
            // Exposure of the first frame in a set, evShots steps below the middle: 1000 - 1 * 300
            // = 700 ms.
            long startExposure = middleExposure - evShots * stepTime;
            long countdown = startTime - now;
            // After the event end the display falls back to the settings and false is returned.
            if(now > mRunningInfo.mEventEndTime){
                showRunningStatus(null);
            }
            else if(countdown > 0){
                // Before the start delay has passed, the status shows the full set count, a whole
                // set still to come, the first exposure and the countdown as the pause, with the
                // gap icon on.
                mRunningStatus.mHdrSetFrame = mRunningInfo.shutterTimes_6_9;
                mRunningStatus.mHdrFrame = shots;
                mRunningStatus.mExposure = startExposure;
                mRunningStatus.mPause = countdown;
                StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
                StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, true);
                showRunningStatus(mRunningStatus);
                valid = true;
            }
            else {
                // Time since the first set began.
                long pastTime = -countdown;
                long innerExposureStartTime;

                // still inside the first set, which starts without a gap
                if(pastTime < setTime) {
                    // During the first set the set counter still shows the full total.
                    mRunningStatus.mHdrSetFrame = mRunningInfo.shutterTimes_6_9;
                    innerExposureStartTime = startTime;
                }
                // calculate inner exposures
                else {
                    // remove the first set
                    pastTime -= setTime;
                    // for later sets, each set will have one gap before starting
                    long intervalTime = setTime + shutterGap;
                    // calculate how many sets done
                    int setsRemoved = (int) (pastTime / intervalTime);
                    // Example: set 4000 ms, gap 6000 ms, 5 sets, 21000 ms past start. 21000 - 4000
                    // = 17000, one full 10000 ms interval is removed, and the counter shows 5 - 2
                    // = 3.
                    mRunningStatus.mHdrSetFrame =
                            mRunningInfo.shutterTimes_6_9 - (setsRemoved + 1);
                    //check if it is in a gap
                    long remainder = pastTime % intervalTime;
                    // Continuing the example, the remainder of 7000 is past the 6000 ms gap, so
                    // the third set began 1000 ms ago. At 15000 ms past start the remainder of
                    // 1000 falls in the gap, and the pause shows 5000 ms.
                    if (remainder < shutterGap) {
                        mRunningStatus.mHdrFrame = shots;
                        mRunningStatus.mExposure = startExposure;
                        mRunningStatus.mPause = (shutterGap - remainder);
                        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
                        StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, true);
                        showRunningStatus(mRunningStatus);
                        // Returns at once, so the in-set step below is skipped while waiting
                        // between sets.
                        return true;
                    } else {
                        // Start of the current set: the part of the remainder after the gap has
                        // already been spent exposing.
                        innerExposureStartTime = now - (remainder - shutterGap);
                    }
                }
                // The helper is given the set start, middle exposure, step, inside gap and frame
                // count; when it returns false nothing is redrawn and false is returned.
                if(!updateHdrInsideStatus(mRunningStatus, innerExposureStartTime,
                        mRunningInfo.exposureTimeB_14_17,
                        mRunningInfo.hdrAdjustTime_18_19,
                        BluetoothLeService.leHdrInsideGap, (int) shots)){
                    valid = false;
                }
                else {
                    showRunningStatus(mRunningStatus);
                    valid = true;
                }
            }
        }
        else {
            showRunningStatus(null);
        }
        return valid;
    }
}
