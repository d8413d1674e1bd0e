/*
 * Builds the settings screen, where each control reads a static flag in AppStatusMgr when the view
 * is inflated and writes the flag back whenever the user changes it. The shake and volume switches
 * also update their status-bar icons. The loss-prevention segment control stores the chosen index
 * and asks for GPS permission. The two notification switches share one listener that picks its
 * branch by view id. The four About rows share one click listener that starts a view, share or
 * email intent.
 */
package zesty.pinout.home.frag;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import zesty.pinout.R;
import zesty.pinout.common.CommonFragment;
import zesty.pinout.common.PinoutPermissionRequester;
import zesty.pinout.common.SegmentView;
import zesty.pinout.common.StatusBar;
import zesty.pinout.common.SwitchView;
import zesty.pinout.database.AppStatusMgr;

/**
 * The view is rebuilt from the AppStatusMgr flags each time onCreateView runs, so the screen shows
 * the current shared state rather than any state held in the fragment.
 */
public class SettingFragment extends CommonFragment {
    public static final String ARG_PLANET_NUMBER = "planet_number";

    /**
     * These switches are kept in fields so the anonymous listeners below can flip them with
     * toggleSwitch.
     */
    private SwitchView mVolumeCheckBox;
    private SwitchView mShakeCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // Shake
        mShakeCheckBox = (SwitchView) rootView.findViewById(R.id.checkBox_shake);
        // setOpened sets the starting position from the stored flag; the listener below is
        // attached afterwards.
        mShakeCheckBox.setColor(Color.RED);
        mShakeCheckBox.setOpened(AppStatusMgr.gIsEnableShakeShutter);
        mShakeCheckBox.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View view) {
                // The listener flips the switch itself with toggleSwitch and then copies the new
                // state into the shared flag and the status-bar icon, so the three stay in step.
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
        mVolumeCheckBox = (SwitchView) rootView.findViewById(R.id.checkBox_volume);
        // The volume switch follows the same pattern as the shake switch, using its own flag and
        // status-bar icon.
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
        // Loss prevention
        SegmentView segmentView = (SegmentView) rootView.findViewById(R.id.sv_loss_prevetion_type);
        //定义文字
        segmentView.setSegmentText(getString(R.string.settings_msg_loss_prev_sensitive), 0);
        // The segment index is stored directly as gSettingsValueLossPrevention, so index 0, 1 and
        // 2 must keep matching these labels; changing the order here changes the meaning of values
        // that are already stored.
        segmentView.setSegmentText(getString(R.string.settings_msg_loss_prev_lazy), 1);
        segmentView.setSegmentText(getString(R.string.settings_msg_loss_prev_disable), 2);
        //设置字体选择器
        segmentView.setSegTextColor(R.xml.seg_text_color_red_selector);
        //设置字体大小
        segmentView.setSegmentTextSize(18);
        //设置默认选项
        segmentView.setTextSelected(AppStatusMgr.gSettingsValueLossPrevention);
        //设置背景
        segmentView.setTextBackgroundResource(R.drawable.seg_left_loss_prevetion, R.drawable.seg_middle_loss_prevetion, R.drawable.seg_right_loss_prevetion);
        //点击监听
        segmentView.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
            @Override
            public void onSegmentViewClick(View v, int position) {
                // The GPS permission request runs on every segment click, before the value is
                // stored, whichever option was picked.
                PinoutPermissionRequester.Request(PinoutPermissionRequester.PermissionType.GPS, getActivity());
                // Only positions 0 to 2, one for each label set above, are stored; any other
                // position falls through and leaves the setting unchanged.
                switch (position) {
                    case 0:
                    case 1:
                    case 2:
                        AppStatusMgr.gSettingsValueLossPrevention = position;
                        break;
                }
            }
        });

        // Notification

        final SwitchView sv_expose = (SwitchView) rootView.findViewById(R.id.checkBox_notification_expose_start_end);
        // Both switches are final so the shared anonymous listener can capture them.
        sv_expose.setColor(Color.RED);
        sv_expose.setOpened(AppStatusMgr.gIsEnableSettingNotifyExposure);
        final SwitchView sv_gps = (SwitchView) rootView.findViewById(R.id.checkBox_notification_use_gps_longtime);
        sv_gps.setColor(Color.RED);
        sv_gps.setOpened(AppStatusMgr.gIsEnableSettingNotifyUsingGps);
        // One listener serves both notification switches and chooses a branch by view.getId(). A
        // switch added here without its own case would have its toggles ignored: it would not move
        // and no flag would change.
        SwitchView.OnStateChangedListener notificationChangeListener = new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View view) {
                // For example, turning on the expose switch matches the first case, flips
                // sv_expose and sets gIsEnableSettingNotifyExposure to true, and leaves the GPS
                // flag alone.
                switch (view.getId()) {
                    case R.id.checkBox_notification_expose_start_end:
                        sv_expose.toggleSwitch(true);
                        AppStatusMgr.gIsEnableSettingNotifyExposure = true;
                        break;
                    case R.id.checkBox_notification_use_gps_longtime:
                        sv_gps.toggleSwitch(true);
                        AppStatusMgr.gIsEnableSettingNotifyUsingGps = true;
                        break;
                }
            }

            @Override
            public void toggleToOff(View view) {
                switch (view.getId()) {
                    case R.id.checkBox_notification_expose_start_end:
                        sv_expose.toggleSwitch(false);
                        AppStatusMgr.gIsEnableSettingNotifyExposure = false;
                        break;
                    case R.id.checkBox_notification_use_gps_longtime:
                        sv_gps.toggleSwitch(false);
                        AppStatusMgr.gIsEnableSettingNotifyUsingGps = false;
                        break;
                }
            }
        };
        sv_expose.setOnStateChangedListener(notificationChangeListener);
        sv_gps.setOnStateChangedListener(notificationChangeListener);

        //About

        RelativeLayout rl_rateApp = (RelativeLayout) rootView.findViewById(R.id.rl_about_rate_app);
        RelativeLayout rl_share = (RelativeLayout) rootView.findViewById(R.id.rl_about_share_friends);
        RelativeLayout rl_suggest = (RelativeLayout) rootView.findViewById(R.id.rl_about_suggest_report);
        RelativeLayout rl_by = (RelativeLayout) rootView.findViewById(R.id.rl_about_homepage_buy);


        // A single click listener serves all four About rows and chooses a branch by the clicked
        // view's id.
        View.OnClickListener aboutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_about_rate_app:
                        openLink("https://play.google.com/store/apps/details?id=zesty.pinout");
                        break;
                    case R.id.rl_about_share_friends:
                        final String baseWebURL = "http://www.app-homepage.example";
                        // The share row sends the homepage address as plain text through
                        // ACTION_SEND, so the user chooses which app to share it with.
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, baseWebURL);
                        shareIntent.setType("text/plain");
                        startActivity(shareIntent);
                        break;
                    case R.id.rl_about_suggest_report:
                        // The device summary is built line by line as MODEL(PRODUCT), then the API
                        // level, the OS release and the app version, each on its own line,
                        // followed by a blank line.
                        String phoneInfo = "";
                        phoneInfo += Build.MODEL;
                        phoneInfo += "(";
                        phoneInfo += Build.PRODUCT;
                        phoneInfo += ")";
                        phoneInfo += "\nAPI Level: ";
                        phoneInfo += Build.VERSION.SDK_INT;
                        phoneInfo += "\nOS Version: ";
                        phoneInfo += Build.VERSION.RELEASE;
                        phoneInfo += "\nApp Version: ";
                        phoneInfo += "5.6.0";
                        phoneInfo += "\n \n";
                        // The support email uses ACTION_SENDTO with a mailto address and a fixed
                        // subject, so an email app handles it.
                        Intent it = new Intent(Intent.ACTION_SENDTO);
                        it.setType("message/rfc822");
                        it.setData(Uri.parse("mailto: support@vendor.example"));
                        it.putExtra(Intent.EXTRA_SUBJECT, "Pinout:");
                        // The body starts with blank lines and a separator so the user can type
                        // above them. Three localized strings are placed around the device summary
                        // in the order text1, text2, summary, text3.
                        String supportText = "";
                        supportText += "\n\n\n---\n";
                        supportText += getString(R.string.settings_msg_about_suggest_report_text1);
                        supportText += getString(R.string.settings_msg_about_suggest_report_text2);
                        supportText += phoneInfo;
                        supportText += getString(R.string.settings_msg_about_suggest_report_text3);
                        it.putExtra(Intent.EXTRA_TEXT, supportText);
                        startActivity(it);
                        break;
                    case R.id.rl_about_homepage_buy:
                        openLink("http://www.app-homepage.example");
                        break;
                }
            }
        };

        rl_rateApp.setOnClickListener(aboutClickListener);
        rl_share.setOnClickListener(aboutClickListener);
        rl_suggest.setOnClickListener(aboutClickListener);
        rl_by.setOnClickListener(aboutClickListener);

        return rootView;
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it, usually a browser.
     */
    private void openLink(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

}
