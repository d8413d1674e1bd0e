/*
 * Edits three long-exposure HDR settings (middle exposure time, EV step index and frame count)
 * through picker dialogs, keeping them in static fields of AppStatusMgr. Each picker listener
 * stores the chosen value, updates its label and runs checkSettings. That method fills defaults,
 * bounds the EV step index and raises the middle exposure to the minimum allowed by the current
 * step and frame count.
 */
package zesty.pinout.home.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.common.PickerDialog;
import zesty.pinout.common.UserHelpInfo;
import zesty.pinout.database.AppStatusMgr;

public class LeHdrSetTimeFragment extends ShutterSettingFragment {
    private TextView mTvMiddleExposure;
    private TextView mTvEvStep;
    private TextView mTvHDRFrames;

    /**
     * One listener serves all three labels, opening a picker of the matching type preset to the
     * current global value.
     */
    private View.OnClickListener mOnTextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_middle_exposure_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.hhmmssMM,
                            AppStatusMgr.gLeHDRMiddleExposure, mMiddleExposurePickerListener);
                    break;
                case R.id.tv_ev_step_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.SpecialLeHdrEvStep,
                            AppStatusMgr.gLeHDREVStepIndex, mEvStepPickerListener);
                    break;
                case R.id.tv_hdr_frames_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.SpecialLeHdrHdrFrames,
                            AppStatusMgr.gLeHDRFrames, mFramePickerListener);
                    break;
            }
        }
    };

    PickerDialog.OnDateTimeSetListener mMiddleExposurePickerListener =
            new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long data) {
            AppStatusMgr.gLeHDRMiddleExposure = data;
            mTvMiddleExposure.setText(
                    PickerDialog.ToString(dialog.mPickerType, data));
            // Changing any of the three values can change the minimum middle exposure, so each
            // listener ends with checkSettings.
            checkSettings();
        }
    };

    PickerDialog.OnDateTimeSetListener mEvStepPickerListener =
            new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long data) {
            AppStatusMgr.gLeHDREVStepIndex = (int) data;
            mTvEvStep.setText(
                    PickerDialog.ToString(dialog.mPickerType, data));
            checkSettings();
        }
    };

    PickerDialog.OnDateTimeSetListener mFramePickerListener =
            new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long data) {
            AppStatusMgr.gLeHDRFrames = (int) data;
            mTvHDRFrames.setText(
                    PickerDialog.ToString(dialog.mPickerType, data));
            checkSettings();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_le_hdr, container, false);

        mTvMiddleExposure = (TextView) rootView.findViewById(R.id.tv_middle_exposure_set_text);
        mTvEvStep = (TextView) rootView.findViewById(R.id.tv_ev_step_text);
        mTvHDRFrames = (TextView) rootView.findViewById(R.id.tv_hdr_frames_set_text);

        // Must run after the labels are found, because recoverSettings and checkSettings write to
        // them.
        recoverSettings();

        mTvMiddleExposure.setOnClickListener(mOnTextClick);
        mTvEvStep.setOnClickListener(mOnTextClick);
        mTvHDRFrames.setOnClickListener(mOnTextClick);

        // The cast expects the root of fragment_le_hdr to be a RelativeLayout; any other root
        // throws ClassCastException.
        UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex, (RelativeLayout) rootView);

        return rootView;
    }

    @Override
    protected void recoverSettings() {
        // Runs first, so the defaults and the exposure minimum are applied before the labels are
        // filled.
        checkSettings();
        mTvMiddleExposure.setText(
                PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gLeHDRMiddleExposure));
        // The EV step index goes through the picker's own check before display, and the result is
        // written back to the global.
        AppStatusMgr.gLeHDREVStepIndex = PickerDialog.CheckLeHdrEvStepValue(AppStatusMgr.gLeHDREVStepIndex);
        mTvEvStep.setText(
                PickerDialog.ToString(PickerDialog.PickerType.SpecialLeHdrEvStep, AppStatusMgr.gLeHDREVStepIndex));
        mTvHDRFrames.setText(
                PickerDialog.ToString(PickerDialog.PickerType.SpecialLeHdrHdrFrames, AppStatusMgr.gLeHDRFrames));
    }

    private void checkSettings() {
        // A frame count of 0 becomes 3.
        if (AppStatusMgr.gLeHDRFrames == 0) {
            AppStatusMgr.gLeHDRFrames = 3;
        }

        // An index outside gHdrAdjustTime_18_19_Values falls back to 0; e.g. with a 10-entry
        // table, both 10 and -1 become 0.
        if (AppStatusMgr.gLeHDREVStepIndex < 0 ||
                AppStatusMgr.gLeHDREVStepIndex >= BlePinoutRunningInfo.gHdrAdjustTime_18_19_Values.length) {
            AppStatusMgr.gLeHDREVStepIndex = 0;
        }

        // The minimum depends on both step and frame count, and it only raises: a middle exposure
        // below it is lifted to it and the label refreshed, while larger values are kept.
        long minMiddleTimeValue = getMinMiddleExposureValue(AppStatusMgr.gLeHDREVStepIndex, AppStatusMgr.gLeHDRFrames);
        if (AppStatusMgr.gLeHDRMiddleExposure < minMiddleTimeValue) {
            AppStatusMgr.gLeHDRMiddleExposure = minMiddleTimeValue;
            mTvMiddleExposure.setText(
                    PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gLeHDRMiddleExposure));
        }
    }
}
