/*
 * Lets the user pick the timed-release exposure duration in an hours/minutes/seconds picker and
 * stores it in AppStatusMgr.gTimeReleaseDuration. The shutter page reads that global for its
 * summary and its BLE command.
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

public class TimedReleaseSetTimeFragment extends ShutterSettingFragment {

    private TextView mSetTimeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_timed_release_settime, container, false);

        mSetTimeText = mainView.findViewById(R.id.timed_release_set_text);
        mSetTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        recoverSettings();

        UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex, (LinearLayout) mainView);

        return mainView;
    }

    public void showDialog() {
        // The picker opens at the stored duration.
        PickerDialog dialog = new PickerDialog(getActivity(),
                PickerDialog.PickerType.hhmmssMM,
                AppStatusMgr.gTimeReleaseDuration,
                new PickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void OnDateTimeSet(PickerDialog dialog, long data) {

                        // The picked value is narrowed to int before it is stored.
                        AppStatusMgr.gTimeReleaseDuration = (int)data;

                        mSetTimeText.setText(PickerDialog.ToString(
                                PickerDialog.PickerType.hhmmssMM,
                                AppStatusMgr.gTimeReleaseDuration));

                        // Assumes the parent fragment is a MainFragment, then moves its pager to
                        // page 1 so the new setting is seen with the shutter controls.
                        if (((MainFragment)getParentFragment()).viewPager != null) {
                            ((MainFragment)getParentFragment()).viewPager.setCurrentItem(1, true);
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Refreshes the label from the global, so a value picked earlier shows again when the view is
     * rebuilt.
     */
    protected void recoverSettings() {
        mSetTimeText.setText(PickerDialog.ToString(
                PickerDialog.PickerType.hhmmssMM,
                AppStatusMgr.gTimeReleaseDuration));
    }
}
