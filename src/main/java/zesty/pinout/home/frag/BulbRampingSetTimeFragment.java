/*
 * Lets the user edit five bulb ramping settings held in static AppStatusMgr fields: frame count,
 * first and last exposure length, gap between frames and start date-time. onCreateView binds five
 * text views, fills them through recoverSettings and sends every tap to one click listener. That
 * listener opens a PickerDialog seeded with the tapped setting's current value. Each pick comes
 * back through its own listener, which writes the static field and refreshes the matching text.
 * checkSettings keeps frames at 2 or more and the gap at 1000 or more, both on start and after
 * frame or gap picks.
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

public class BulbRampingSetTimeFragment extends ShutterSettingFragment {

    /**
     * Each view shows one static AppStatusMgr setting. They must be bound before recoverSettings
     * runs, because checkSettings may write into mTvFrames and mTvGapSetTime.
     */
    private TextView mTvFrames, mTvStartOfExposure, mTvEndOfExposure, mTvGapSetTime, mTvStartSetTime;

    /***********************************************************************************************
     * Function name    : onCreateView
     * Description      : Initialization.
     **********************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blub_ramping, container, false);

        mTvFrames = (TextView) rootView.findViewById(R.id.tv_frame_set_text);
        mTvStartOfExposure = (TextView) rootView.findViewById(R.id.tv_start_of_exposure_set_text);
        mTvEndOfExposure = (TextView) rootView.findViewById(R.id.tv_end_of_exposure_set_text);
        mTvGapSetTime = (TextView) rootView.findViewById(R.id.tv_gap_set_text);
        mTvStartSetTime = (TextView) rootView.findViewById(R.id.tv_start_set_text);

        // Runs after the views are bound and before the click listeners are set, so the first
        // texts shown already carry clamped values.
        recoverSettings();

        mTvFrames.setOnClickListener(mOnTextClick);
        mTvStartOfExposure.setOnClickListener(mOnTextClick);
        mTvEndOfExposure.setOnClickListener(mOnTextClick);
        mTvGapSetTime.setOnClickListener(mOnTextClick);
        mTvStartSetTime.setOnClickListener(mOnTextClick);

        // The layout's root is cast to RelativeLayout here, so any other root type throws
        // ClassCastException.
        UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex, (RelativeLayout)rootView);

        return rootView;
    }

    /**
     * It can be used to recover last user's settings.
     */
    @Override
    protected void recoverSettings () {
        // Clamping happens before the texts are set, so they show corrected values. For example, a
        // stored frame count of 0 becomes 2 before it is formatted.
        checkSettings();

        mTvFrames.setText(PickerDialog.ToString(PickerDialog.PickerType.NumDecimal5, AppStatusMgr.gBulbRampingFrames));
        mTvStartOfExposure.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gBulbRampingStartOfExposure));
        mTvEndOfExposure.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gBulbRampingEndOfExposure));
        mTvGapSetTime.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gBulbRampingGap));
        mTvStartSetTime.setText(PickerDialog.ToString(PickerDialog.PickerType.DateTime, AppStatusMgr.gBulbRampingStart));
    }

    /**
     * Frames below 2 become 2 and a gap below 1000 becomes 1000, each redrawing only its own view.
     * The two exposure lengths and the start time pass through unchanged.
     */
    private void checkSettings() {
        if (AppStatusMgr.gBulbRampingFrames < 2) {
            AppStatusMgr.gBulbRampingFrames = 2;
            mTvFrames.setText(PickerDialog.ToString(PickerDialog.PickerType.NumDecimal5, AppStatusMgr.gBulbRampingFrames));
        }

        if (AppStatusMgr.gBulbRampingGap < 1000) {
            AppStatusMgr.gBulbRampingGap = 1000;
            mTvGapSetTime.setText(PickerDialog.ToString(PickerDialog.PickerType.hhmmssMM, AppStatusMgr.gBulbRampingGap));
        }
    }
    //暴露控件的单击事件
    private View.OnClickListener mOnTextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Dispatches on the tapped view's id. Each picker opens with that setting's current
            // value and the listener that will store the result; taps on any other id do nothing.
            switch (v.getId()) {
                case R.id.tv_frame_set_text: {
                    new PickerDialog(getActivity(), PickerDialog.PickerType.NumDecimal5,
                            AppStatusMgr.gBulbRampingFrames, mFramesPickerListener);
                    break;
                }

                case R.id.tv_start_of_exposure_set_text: {
                    new PickerDialog(getActivity(), PickerDialog.PickerType.hhmmssMM,
                            AppStatusMgr.gBulbRampingStartOfExposure, mStartOfExposurePickerListener);
                    break;
                }

                case R.id.tv_end_of_exposure_set_text: {
                    new PickerDialog(getActivity(), PickerDialog.PickerType.hhmmssMM,
                            AppStatusMgr.gBulbRampingEndOfExposure, mEndOfExposurePickerListener);
                    break;
                }

                case R.id.tv_gap_set_text: {
                    new PickerDialog(getActivity(), PickerDialog.PickerType.hhmmssMM,
                            AppStatusMgr.gBulbRampingGap, mGapPickerListener);
                    break;
                }

                case R.id.tv_start_set_text: {
                    new PickerDialog(getActivity(), PickerDialog.PickerType.DateTime,
                            AppStatusMgr.gBulbRampingStart, mStartTimePickerListener);
                    break;
                }
            } //end switch
        }
    };

    /**
     * Picker results arrive as long, and the frame count is stored through an int cast. The text
     * is first set from the raw pick, and then checkSettings replaces it with 2 if the pick was
     * below 2.
     */
    PickerDialog.OnDateTimeSetListener mFramesPickerListener = new PickerDialog.OnDateTimeSetListener () {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long timeInMs) {
            AppStatusMgr.gBulbRampingFrames = (int)timeInMs;
            mTvFrames.setText(PickerDialog.ToString(dialog.mPickerType, timeInMs));
            checkSettings();
        }
    };

    /**
     * The start-of-exposure and end-of-exposure values are stored and shown exactly as picked,
     * with no bound and no ordering between the two.
     */
    PickerDialog.OnDateTimeSetListener mStartOfExposurePickerListener = new PickerDialog.OnDateTimeSetListener () {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long timeInMs) {
            AppStatusMgr.gBulbRampingStartOfExposure = timeInMs;
            mTvStartOfExposure.setText(PickerDialog.ToString(dialog.mPickerType, timeInMs));
        }
    };

    PickerDialog.OnDateTimeSetListener mEndOfExposurePickerListener = new PickerDialog.OnDateTimeSetListener () {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long timeInMs) {
            AppStatusMgr.gBulbRampingEndOfExposure = timeInMs;
            mTvEndOfExposure.setText(PickerDialog.ToString(dialog.mPickerType, timeInMs));
        }
    };

    PickerDialog.OnDateTimeSetListener mGapPickerListener = new PickerDialog.OnDateTimeSetListener () {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long timeInMs) {
            AppStatusMgr.gBulbRampingGap = timeInMs;
            // Clamping before setText means a pick of 500 is stored and shown as 1000. The frames
            // listener works the other way: it shows the pick first and corrects it afterwards.
            checkSettings();
            mTvGapSetTime.setText(PickerDialog.ToString(dialog.mPickerType, AppStatusMgr.gBulbRampingGap));
        }
    };

    PickerDialog.OnDateTimeSetListener mStartTimePickerListener = new PickerDialog.OnDateTimeSetListener () {
        @Override
        public void OnDateTimeSet(PickerDialog dialog, long timeInMs) {
            // BulbRampingShutterFragment compares this value with System.currentTimeMillis, so it
            // is a wall-clock millisecond instant.
            AppStatusMgr.gBulbRampingStart = timeInMs;
            mTvStartSetTime.setText(PickerDialog.ToString(dialog.mPickerType, timeInMs));
        }
    };
}
