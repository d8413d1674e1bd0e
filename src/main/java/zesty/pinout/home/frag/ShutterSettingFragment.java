package zesty.pinout.home.frag;

import android.content.Context;
import android.support.v4.app.Fragment;

import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.database.AppStatusMgr;

public abstract class ShutterSettingFragment extends Fragment {
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Settings are saved each time the page leaves view. The save is skipped once detached,
        // when getContext() returns null.
        if(!isVisibleToUser){
            Context context = getContext();
            if(context != null){
                AppStatusMgr.Save(context);
            }
        }
    }

    public long getMinMiddleExposureValue(int evStepIndex, int selectedFrameCount) {
        // k is the number of frames on each side of the middle one. With 5 frames, k = 2, so the
        // result is twice the table value at evStepIndex.
        int k = (selectedFrameCount - 1) / 2;
        return BlePinoutRunningInfo.gHdrAdjustTime_18_19_Values[evStepIndex] * k;
    }

    protected abstract void recoverSettings();
}
