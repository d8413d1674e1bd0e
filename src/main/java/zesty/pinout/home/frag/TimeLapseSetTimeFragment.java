/*
 * Lets the user edit the time-lapse start time, interval and frame count stored as static fields
 * in AppStatusMgr. A single click listener opens a PickerDialog of the matching type, seeded with
 * the stored value. The result listeners write the value back and redisplay it, and the interval
 * and frame listeners then call checkSettings. recoverSettings fills the views on creation after
 * clamping frames to at least 1 and the interval to at least 1000.
 */
package zesty.pinout.home.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import zesty.pinout.R;
import zesty.pinout.common.PickerDialog;
import zesty.pinout.common.UserHelpInfo;
import zesty.pinout.database.AppStatusMgr;

public class TimeLapseSetTimeFragment extends ShutterSettingFragment {

    private TextView mSetStartTime;
    private TextView mSetInterval;
    private TextView mSetFrames;

    /**
     * The interval is stored, then clamped: a pick below 1000 is replaced by 1000 and the text is
     * rewritten.
     */
    PickerDialog.OnDateTimeSetListener mIntervalPickerListener = new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long dateValue) {
            AppStatusMgr.gTimeLapseInterval = dateValue;
            mSetInterval.setText(PickerDialog.ToString(dialog.mPickerType, dateValue));

            checkSettings();
        }
    };

    /**
     * The picked long is narrowed to the int frame field; the text is built from the unnarrowed
     * value, so the two could differ only if the pick exceeds the int range.
     */
    PickerDialog.OnDateTimeSetListener mFramesPickerListener = new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long dateValue) {
            AppStatusMgr.gTimeLapseFrames = (int) dateValue;
            mSetFrames.setText(PickerDialog.ToString(dialog.mPickerType, dateValue));

            checkSettings();
        }
    };

    /**
     * Dispatches by view id to the picker for that field; unknown ids are ignored.
     */
    private View.OnClickListener onTextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_start_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.DateTime, AppStatusMgr.gTimeLapseStart, mStartTimePickerListener);
                    break;
                case R.id.tv_interval_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gTimeLapseInterval, mIntervalPickerListener);
                    break;
                case R.id.tv_frames_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.NumDecimal5, AppStatusMgr.gTimeLapseFrames, mFramesPickerListener);
                    break;
            }
        }
    };

    /**
     * The start time is stored as picked, with no clamping and no check that it is in the future.
     */
    PickerDialog.OnDateTimeSetListener mStartTimePickerListener = new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long dateValue) {
            AppStatusMgr.gTimeLapseStart = dateValue;
            mSetStartTime.setText(PickerDialog.ToString(dialog.mPickerType, dateValue));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be looked up before recoverSettings, which writes to them; the root must
        // be a LinearLayout for the cast in the help-button call.
        View rootView = inflater.inflate(R.layout.fragment_time_lapse_settime, container, false);
        mSetFrames = (TextView) rootView.findViewById(R.id.tv_frames_set_text);
        mSetInterval = (TextView) rootView.findViewById(R.id.tv_interval_set_text);
        mSetStartTime = (TextView) rootView.findViewById(R.id.tv_start_set_text);

        recoverSettings();

        mSetFrames.setOnClickListener(onTextClick);
        mSetInterval.setOnClickListener(onTextClick);
        mSetStartTime.setOnClickListener(onTextClick);

        UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex, (LinearLayout) rootView);
        return rootView;
    }

    @Override
    protected void recoverSettings() {
        // Clamping runs first so the views below show corrected values.
        checkSettings();

        // Frames are shown with String.valueOf here and in checkSettings, while the picker
        // listener uses PickerDialog.ToString.
        mSetFrames.setText(String.valueOf(AppStatusMgr.gTimeLapseFrames));
        mSetInterval.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gTimeLapseInterval));
        mSetStartTime.setText(PickerDialog.ToString(PickerDialog.PickerType.DateTime, AppStatusMgr.gTimeLapseStart));
    }

    /**
     * Corrects the stored values in place and updates a view only when its value changed; the
     * start time is not checked.
     */
    private void checkSettings() {
        if (AppStatusMgr.gTimeLapseFrames < 1) {
            AppStatusMgr.gTimeLapseFrames = 1;
            mSetFrames.setText(String.valueOf(AppStatusMgr.gTimeLapseFrames));
        }

        if (AppStatusMgr.gTimeLapseInterval < 1000) {
            AppStatusMgr.gTimeLapseInterval = 1000;
            mSetInterval.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gTimeLapseInterval));
        }
    }
}
