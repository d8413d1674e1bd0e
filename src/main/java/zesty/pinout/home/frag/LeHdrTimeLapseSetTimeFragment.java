/*
 * Edits the LE HDR time-lapse settings, which are held in static AppStatusMgr fields: middle
 * exposure, EV step index, interval, frame count and start time. Tapping one of the five text
 * views opens a PickerDialog of the matching type. Its listener stores the picked value back into
 * AppStatusMgr and redraws that text. Every listener except the frames one then runs
 * checkSettings. checkSettings keeps the fields consistent: it resets an out-of-range EV index,
 * raises the middle exposure to its minimum, raises the interval to fit the inside frames, forces
 * at least one frame and redraws the start time. onCreateView binds the views and then calls
 * recoverSettings, which runs checkSettings before drawing the remaining fields.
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
import zesty.pinout.ble.BluetoothLeService;
import zesty.pinout.common.PickerDialog;
import zesty.pinout.common.UserHelpInfo;
import zesty.pinout.database.AppStatusMgr;

public class LeHdrTimeLapseSetTimeFragment extends ShutterSettingFragment {
    private TextView mTvMiddleExposure;
    private TextView mTvEvStep;
    private TextView mTvInterval;
    private TextView mTvFrames;
    private TextView mTvStartSetTime;

    /**
     * One listener serves all five text views and picks the dialog type, current value and result
     * listener by view id. Unknown ids do nothing.
     */
    private View.OnClickListener mOnTextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_middle_exposure_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gLeHDRTimeLapseMiddleExposure, mMiddleExposurePickerListener);
                    break;
                case R.id.tv_ev_step_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.SpecialLeHdrEvStep, AppStatusMgr.gLeHDRTimeLapseEVStepIndex, mEvStepPickerListener);
                    break;
                case R.id.tv_interval_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gLeHDRTimeLapseInterval, mIntervalPickerListener);
                    break;
                case R.id.tv_frames_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.NumDecimal5, AppStatusMgr.gLeHDRTimeLapseFrames, mFramePickerListener);
                    break;
                case R.id.tv_start_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.DateTime, AppStatusMgr.gLeHDRTimeLapseStart, mStartTimePickerListener);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Stores the picked value as is. checkSettings then may raise it to the minimum for the
     * current EV step and raise the interval to match.
     */
    PickerDialog.OnDateTimeSetListener mMiddleExposurePickerListener = new PickerDialog.OnDateTimeSetListener() {

        @Override
        public void OnDateTimeSet(PickerDialog dialogView, long date) {
            AppStatusMgr.gLeHDRTimeLapseMiddleExposure = date;

            mTvMiddleExposure.setText(PickerDialog.ToString(dialogView.mPickerType, AppStatusMgr.gLeHDRTimeLapseMiddleExposure));
            checkSettings();
            return;
        }
    };

    PickerDialog.OnDateTimeSetListener mEvStepPickerListener = new PickerDialog.OnDateTimeSetListener() {

        @Override
        public void OnDateTimeSet(PickerDialog dialogView, long date) {
            // The picker returns a long, which is narrowed to int for the stored index.
            // checkSettings then resets it to 0 if it falls outside gHdrAdjustTime_18_19_Values.
            AppStatusMgr.gLeHDRTimeLapseEVStepIndex = (int) date;

            mTvEvStep.setText(PickerDialog.ToString(dialogView.mPickerType, date));
            checkSettings();
            return;
        }
    };

    PickerDialog.OnDateTimeSetListener mIntervalPickerListener = new PickerDialog.OnDateTimeSetListener() {

        @Override
        public void OnDateTimeSet(PickerDialog dialogView, long date) {
            AppStatusMgr.gLeHDRTimeLapseInterval = date;

            mTvInterval.setText(PickerDialog.ToString(dialogView.mPickerType, AppStatusMgr.gLeHDRTimeLapseInterval));
            checkSettings();
            return;
        }
    };

    /**
     * This listener does not call checkSettings. A picked 0 therefore stays stored until the next
     * checkSettings run raises it to 1.
     */
    PickerDialog.OnDateTimeSetListener mFramePickerListener = new PickerDialog.OnDateTimeSetListener() {

        @Override
        public void OnDateTimeSet(PickerDialog dialogView, long date) {
            AppStatusMgr.gLeHDRTimeLapseFrames = (int) date;

            mTvFrames.setText(PickerDialog.ToString(dialogView.mPickerType, AppStatusMgr.gLeHDRTimeLapseFrames));
            return;
        }
    };

    PickerDialog.OnDateTimeSetListener mStartTimePickerListener = new PickerDialog.OnDateTimeSetListener() {

        @Override
        public void OnDateTimeSet(PickerDialog dialogView, long date) {
            // Changing the start time still runs checkSettings, which redraws mTvStartSetTime
            // along with any clamped fields.
            AppStatusMgr.gLeHDRTimeLapseStart = date;

            mTvStartSetTime.setText(PickerDialog.ToString(dialogView.mPickerType, AppStatusMgr.gLeHDRTimeLapseStart));
            checkSettings();
            return;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hdr_time_lapse, container, false);

        mTvMiddleExposure = (TextView) rootView.findViewById(R.id.tv_middle_exposure_set_text);
        mTvEvStep = (TextView) rootView.findViewById(R.id.tv_ev_step_text);
        mTvInterval = (TextView) rootView.findViewById(R.id.tv_interval_set_text);
        mTvFrames = (TextView) rootView.findViewById(R.id.tv_frames_set_text);
        mTvStartSetTime = (TextView) rootView.findViewById(R.id.tv_start_set_text);

        // Must come after every findViewById, because recoverSettings and checkSettings write to
        // all five text views. It also runs before the click listeners are attached.
        recoverSettings();

        mTvMiddleExposure.setOnClickListener(mOnTextClick);
        mTvEvStep.setOnClickListener(mOnTextClick);
        mTvFrames.setOnClickListener(mOnTextClick);
        mTvInterval.setOnClickListener(mOnTextClick);
        mTvStartSetTime.setOnClickListener(mOnTextClick);

        // Casts the inflated root to RelativeLayout, so fragment_hdr_time_lapse must have a
        // RelativeLayout at its root. Otherwise a ClassCastException is thrown.
        UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex, (RelativeLayout) rootView);

        return rootView;
    }

    @Override
    protected void recoverSettings() {
        // Runs first so the texts below show clamped values. It also sets the start-time text,
        // which is not redrawn here.
        checkSettings();

        mTvMiddleExposure.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gLeHDRTimeLapseMiddleExposure));

        // The normalized index is written back, so the stored index and the displayed EV step stay
        // the same value.
        AppStatusMgr.gLeHDRTimeLapseEVStepIndex = PickerDialog.CheckLeHdrEvStepValue(AppStatusMgr.gLeHDRTimeLapseEVStepIndex);
        mTvEvStep.setText(PickerDialog.ToString(PickerDialog.PickerType.SpecialLeHdrEvStep, AppStatusMgr.gLeHDRTimeLapseEVStepIndex));

        mTvInterval.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gLeHDRTimeLapseInterval));

        mTvFrames.setText(PickerDialog.ToString(PickerDialog.PickerType.NumDecimal5, AppStatusMgr.gLeHDRTimeLapseFrames));
    }

    private void checkSettings() {
        // ev step index must be in range before it is used for the minimum middle exposure
        if (AppStatusMgr.gLeHDRTimeLapseEVStepIndex < 0 || AppStatusMgr.gLeHDRTimeLapseEVStepIndex >= BlePinoutRunningInfo.gHdrAdjustTime_18_19_Values.length) {
            AppStatusMgr.gLeHDRTimeLapseEVStepIndex = 0;
        }

        // The frame count here goes with the same factor in the interval bound below.
        long minMiddleExposure = getMinMiddleExposureValue(AppStatusMgr.gLeHDRTimeLapseEVStepIndex, BluetoothLeService.leHdrTimeLapseInsideFrames);
        // Only a value below the minimum is changed and redrawn. A larger middle exposure is left
        // alone.
        if (AppStatusMgr.gLeHDRTimeLapseMiddleExposure < minMiddleExposure) {
            AppStatusMgr.gLeHDRTimeLapseMiddleExposure = minMiddleExposure;
            mTvMiddleExposure.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gLeHDRTimeLapseMiddleExposure));
        }

        // The inside gap and the minimum set gap are both 1000 and cancel, so the bound is
        // 3 * middle + 3000. For example, a middle exposure of 2000 gives 9000.
        long minInterval = (AppStatusMgr.gLeHDRTimeLapseMiddleExposure + BluetoothLeService.leHdrInsideGap) * BluetoothLeService.leHdrTimeLapseInsideFrames - BluetoothLeService.leHdrInsideGap + BluetoothLeService.leHdrSetGap_Min;
        // This check runs after the middle exposure clamp, so the bound uses any raised value. An
        // interval already at or above the bound is kept.
        if (AppStatusMgr.gLeHDRTimeLapseInterval < minInterval) {
            AppStatusMgr.gLeHDRTimeLapseInterval = minInterval;
            mTvInterval.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gLeHDRTimeLapseInterval));
        }

        // Zero or negative frame counts become 1, for example 0 → 1 and -5 → 1. Larger counts are
        // left as they are.
        if (AppStatusMgr.gLeHDRTimeLapseFrames <= 0)
            AppStatusMgr.gLeHDRTimeLapseFrames = 1;

        // The start time is only redrawn, never checked, so any stored value, including one in the
        // past, stays as chosen.
        mTvStartSetTime.setText(PickerDialog.ToString(PickerDialog.PickerType.DateTime, AppStatusMgr.gLeHDRTimeLapseStart));
    }
}
