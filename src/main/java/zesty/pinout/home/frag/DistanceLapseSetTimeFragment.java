/*
 * Edits the single distance lapse gap, stored as an int in AppStatusMgr.gDistanceLapseGap, through
 * a NumDecimal5 PickerDialog opened by tapping its text view. recoverSettings and the picker
 * listener both enforce a minimum of 10 before the value is shown.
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

public class DistanceLapseSetTimeFragment extends ShutterSettingFragment {
    private TextView mTvGap;

    /***********************************************************************************************
     * Function name    : onCreateView
     * Description      : Initialization.
     **********************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_distance_lapse_settime, container, false);

        mTvGap = (TextView) rootView.findViewById(R.id.distance_lapse_set_text);

        // mTvGap must be bound before this call, because checkSettings may write to it.
        recoverSettings();

        mTvGap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PickerDialog(getActivity(), PickerDialog.PickerType.NumDecimal5,
                        AppStatusMgr.gDistanceLapseGap,
                        new PickerDialog.OnDateTimeSetListener()
                        {
                            @Override
                            public void OnDateTimeSet(PickerDialog dialog, long data)
                            {
                                // Picks below 10 are raised to 10 before they are stored, so 3
                                // becomes 10. The long value is then narrowed to int.
                                if (data < 10) {
                                    data = 10;
                                }
                                AppStatusMgr.gDistanceLapseGap = (int) data;
                                mTvGap.setText(String.valueOf(AppStatusMgr.gDistanceLapseGap));
                                checkSettings();
                            }
                        });
            }
        });

        // The root view is cast to LinearLayout, so the layout's root must be one or the cast
        // throws.
        UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex,(LinearLayout)rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * It can be used to recover last user's settings.
     */
    @Override
    protected void recoverSettings () {
        checkSettings();
        mTvGap.setText(String.valueOf(AppStatusMgr.gDistanceLapseGap));
    }

    /**
     * Raises a stored gap below 10 to 10 and redraws the text; values of 10 or more are left as
     * they are.
     */
    private void checkSettings() {
        if (AppStatusMgr.gDistanceLapseGap < 10) {
            AppStatusMgr.gDistanceLapseGap = 10;
            mTvGap.setText(String.valueOf(AppStatusMgr.gDistanceLapseGap));
        }
    }
}
