/*
 * Lets the user edit the four star-trail settings (start time, frame count, exposure duration and
 * gap) that live as static fields in AppStatusMgr. Tapping one of the four text views opens a
 * PickerDialog of the matching type, seeded with the stored value. The listener for that field
 * writes the chosen value back to AppStatusMgr and redisplays it. recoverSettings fills all four
 * views when the view is built, after checkSettings has raised frames to at least 1 and the gap to
 * at least 1000.
 */
package zesty.pinout.home.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zesty.pinout.R;
import zesty.pinout.common.PickerDialog;
import zesty.pinout.common.UserHelpInfo;
import zesty.pinout.database.AppStatusMgr;

public class StarTrailSetTimeFragment extends ShutterSettingFragment {
    private TextView mTvFrames;
    private TextView mTvStartSetTime;

    private TextView mTvDurationSetTime;

    private TextView mTvGapSetTime;

    /**
     * One listener serves all four text views and picks the dialog type and result listener by
     * view id; each case passes the current stored value so the picker opens on it, and ids not
     * listed do nothing.
     */
    private View.OnClickListener mOnTextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_start_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.DateTime, AppStatusMgr.gStarTrailStart, mStartTimePickerListener);
                    break;
                case R.id.tv_frame_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.NumDecimal5, AppStatusMgr.gStarTrailFrames, mFramePickerListener);
                    break;
                case R.id.tv_duration_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gStarTrailDuration, mDurationPickerListener);
                    break;
                case R.id.tv_gap_set_text:
                    new PickerDialog(getActivity(), PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gStarTrailGap, mGapPickerListener);
                    break;
            }
        }
    };

    /**
     * The picker hands back a long, but frames are kept as an int, so the value is narrowed;
     * checkSettings then lifts a picked 0 up to 1 and rewrites the text.
     */
    PickerDialog.OnDateTimeSetListener mFramePickerListener = new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long dateValue) {
            AppStatusMgr.gStarTrailFrames = (int) dateValue;
            mTvFrames.setText(PickerDialog.ToString(dialog.mPickerType, AppStatusMgr.gStarTrailFrames));

            checkSettings();
        }
    };

    /**
     * The duration is stored without calling checkSettings, so no lower bound is applied to the
     * exposure duration here.
     */
    PickerDialog.OnDateTimeSetListener mDurationPickerListener = new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long dateValue) {
            AppStatusMgr.gStarTrailDuration = dateValue;
            mTvDurationSetTime.setText(PickerDialog.ToString(dialog.mPickerType, AppStatusMgr.gStarTrailDuration));
        }
    };

    /**
     * The gap is stored first and clamped afterwards: picking 500 stores 500, then checkSettings
     * raises it to 1000 and overwrites the text just set.
     */
    PickerDialog.OnDateTimeSetListener mGapPickerListener = new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long dateValue) {
            AppStatusMgr.gStarTrailGap = dateValue;
            mTvGapSetTime.setText(PickerDialog.ToString(dialog.mPickerType, AppStatusMgr.gStarTrailGap));

            checkSettings();
        }
    };

    /**
     * The start time is stored and shown as picked; nothing here requires it to lie in the future.
     */
    PickerDialog.OnDateTimeSetListener mStartTimePickerListener = new PickerDialog.OnDateTimeSetListener() {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long dateValue) {
            AppStatusMgr.gStarTrailStart = dateValue;
            mTvStartSetTime.setText(PickerDialog.ToString(dialog.mPickerType, dateValue));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All four views must be looked up before recoverSettings runs, because it and
        // checkSettings write into every one of them.
        View rootView = inflater.inflate(R.layout.fragment_star_trial, container, false);
        mTvFrames = (TextView) rootView.findViewById(R.id.tv_frame_set_text);
        mTvDurationSetTime = (TextView) rootView.findViewById(R.id.tv_duration_set_text);
        mTvGapSetTime = (TextView) rootView.findViewById(R.id.tv_gap_set_text);
        mTvStartSetTime = (TextView) rootView.findViewById(R.id.tv_start_set_text);

        recoverSettings();

        mTvFrames.setOnClickListener(mOnTextClick);
        mTvDurationSetTime.setOnClickListener(mOnTextClick);
        mTvGapSetTime.setOnClickListener(mOnTextClick);
        mTvStartSetTime.setOnClickListener(mOnTextClick);

        // The layout root is cast to RelativeLayout, so the inflated layout's root must be one or
        // this cast throws ClassCastException.
        UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex, (RelativeLayout) rootView);

        return rootView;
    }

    @Override
    protected void recoverSettings() {
        // Clamping runs first so the texts set below show the corrected values rather than
        // out-of-range stored ones.
        checkSettings();
        mTvFrames.setText(PickerDialog.ToString(PickerDialog.PickerType.NumDecimal5, AppStatusMgr.gStarTrailFrames));
        mTvDurationSetTime.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gStarTrailDuration));
        mTvGapSetTime.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gStarTrailGap));
        mTvStartSetTime.setText(PickerDialog.ToString(PickerDialog.PickerType.DateTime, AppStatusMgr.gStarTrailStart));
    }

    /**
     * Corrects the stored values in place and touches a view only when its value changed; for
     * example, frames 0 becomes 1 and the frames text shows 1, while duration and start time are
     * never checked.
     */
    private void checkSettings() {
        if (AppStatusMgr.gStarTrailFrames < 1) {
            AppStatusMgr.gStarTrailFrames = 1;
            mTvFrames.setText(PickerDialog.ToString(PickerDialog.PickerType.NumDecimal5, AppStatusMgr.gStarTrailFrames));
        }

        if (AppStatusMgr.gStarTrailGap < 1000) {
            AppStatusMgr.gStarTrailGap = 1000;
            mTvGapSetTime.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gStarTrailGap));
        }
    }
}
