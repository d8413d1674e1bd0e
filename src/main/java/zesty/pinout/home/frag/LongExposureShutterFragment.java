/*
 * Runs a long exposure with no set length. shutterDown starts it on the BLE service, and each
 * updateRunningStatus writes the time spent since the event start into the progress text.
 */
package zesty.pinout.home.frag;

import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.common.ShutterFragment;
import zesty.pinout.common.StatusBar;

public class LongExposureShutterFragment extends ShutterFragment {
    private RunningStatus mRunningStatus;

    class RunningStatus {
        long mSpentTime;
    }

    @Override
    public BlePinoutRunningInfo shutterDown() {
        BlePinoutRunningInfo info = null;
        if (BlePinoutInfoMgr.gBleService != null) {
            long lCurrentTime = System.currentTimeMillis();
            info = BlePinoutInfoMgr.gBleService.shutterStart_LongExposure(lCurrentTime);
        }
        return info;
    }

    @Override
    public void startProgressAnimation(){
        // Passes no start time or length; progress is shown only as elapsed-time text.
        startProgressAnimation(0, 0, false);
    }

    private void showRunningStatus(RunningStatus runningStatus){
        if (runningStatus == null) {
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterStatus, false);
            StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShutterGapTime, false);
        }
        else {
            mProgressText.setText(formatMillisTimeHHmmssMS(runningStatus.mSpentTime, true));
        }
    }

    @Override
    protected boolean updateRunningStatus() {
        boolean valid = false;

        if (mRunningInfo != null) {
            valid = true;
            // The status object is made on the first update and reused after that.
            if(mRunningStatus == null){
                mRunningStatus = new RunningStatus();
            }
            // Elapsed time since the event start; any update with running info returns true.
            mRunningStatus.mSpentTime = System.currentTimeMillis() - mRunningInfo.mEventStartTime;
            showRunningStatus(mRunningStatus);
        }

        return valid;
    }
}
