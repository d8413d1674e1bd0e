/*
 * Shows the shake and volume shutter switches for the simple-release page. They use the same
 * binding as the main settings screen: each switch starts from its AppStatusMgr flag, and each
 * toggle writes the flag back and updates the matching status-bar icon. A help button chosen by
 * the current view index is added to the root layout.
 */
package zesty.pinout.home.frag;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import zesty.pinout.R;
import zesty.pinout.common.StatusBar;
import zesty.pinout.common.SwitchView;
import zesty.pinout.common.UserHelpInfo;
import zesty.pinout.database.AppStatusMgr;

public class SimpleReleaseSettingFragment extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";

    private int mPage;

    private SwitchView mVolumeCheckBox;
    private SwitchView mShakeCheckBox;


    /**
     * Fragments must be made through this factory because onCreate reads the page number back from
     * the arguments bundle; without arguments, getArguments() returns null and onCreate fails.
     */
    public static SimpleReleaseSettingFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        SimpleReleaseSettingFragment pageFragment = new SimpleReleaseSettingFragment();
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The root of this layout must be a RelativeLayout, because it is cast to one when the
        // help button is added below.
        View view = inflater.inflate(R.layout.fragment_simple_release_setting, container, false);

        // Shake
        mShakeCheckBox = (SwitchView) view.findViewById(R.id.checkBox2);
        // The switch starts from the stored flag, so it matches the main settings screen, which
        // reads and writes the same flag.
        mShakeCheckBox.setColor(Color.RED);
        mShakeCheckBox.setOpened(AppStatusMgr.gIsEnableShakeShutter);
        mShakeCheckBox.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View view) {
                // As in the settings screen, the listener flips the switch itself, then updates
                // the shared flag and the status-bar icon.
                mShakeCheckBox.toggleSwitch(true);
                AppStatusMgr.gIsEnableShakeShutter = true;
                StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShakeSwitchStatus, true);
            }

            @Override
            public void toggleToOff(View view) {
                mShakeCheckBox.toggleSwitch(false);
                AppStatusMgr.gIsEnableShakeShutter = false;
                StatusBar.SetStatusBar(StatusBar.IconID.Icon_ShakeSwitchStatus, false);
            }
        });
        // Volume
        mVolumeCheckBox = (SwitchView) view.findViewById(R.id.checkBox1);
        // The volume switch follows the same pattern, using its own flag and icon.
        mVolumeCheckBox.setColor(Color.RED);
        mVolumeCheckBox.setOpened(AppStatusMgr.gIsEnableVolumeShutter);
        mVolumeCheckBox.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View view) {
                mVolumeCheckBox.toggleSwitch(true);
                AppStatusMgr.gIsEnableVolumeShutter = true;
                StatusBar.SetStatusBar(StatusBar.IconID.Icon_VolumeKeyStatus, true);
            }

            @Override
            public void toggleToOff(View view) {
                mVolumeCheckBox.toggleSwitch(false);
                AppStatusMgr.gIsEnableVolumeShutter = false;
                StatusBar.SetStatusBar(StatusBar.IconID.Icon_VolumeKeyStatus, false);
            }
        });
        // Add user guide button
        UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex, (RelativeLayout) view);
        return view;
    }

}
