/*
 * A sound-triggered release page, where the SeekBar position is the loudness threshold. An
 * AudioRecordManager reports volume levels through a callback. When a level reaches the threshold
 * and at least a second has passed since the last trigger, the callback does one of three things:
 * fires the shutter over BLE, prompts the user to pick a camera, or starts the feature-upgrade
 * check. Recording is started when the page becomes visible or a drag ends, and stopped when the
 * page is hidden, a drag starts or the fragment is destroyed.
 */
package zesty.pinout.home.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.common.AudioRecordManager;
import zesty.pinout.common.UserHelpInfo;
import zesty.pinout.database.AppStatusMgr;
import zesty.pinout.database.UserMgr;
import zesty.pinout.home.HomeActivity;

public class SimpleReleaseVoiceFragment extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";

    private SeekBar mVoiceSeekBar;
    private AudioRecordManager mAudioRecordManager;
    /**
     * This value is static, so all instances share it. It holds the time of the last trigger plus
     * any extra delay added after a prompt.
     */
    private static long _lastShutterTime = 0;

    /**
     * The page number goes into the arguments bundle, which onCreate reads back; other ways of
     * creating the fragment leave getArguments() null.
     */
    public static SimpleReleaseVoiceFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        SimpleReleaseVoiceFragment pageFragment = new SimpleReleaseVoiceFragment();
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().getInt(ARG_PAGE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The root of this layout must be a RelativeLayout for the help-button cast below.
        View view = inflater.inflate(R.layout.fragment_simple_release_voice, container, false);

        mVoiceSeekBar = (SeekBar) view.findViewById(R.id.voice_seekbar);
        mVoiceSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Add user guide button
        UserHelpInfo.AddInfoButton(AppStatusMgr.gViewIndex, (RelativeLayout)view);

        return view;
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Dragging stops and drops the recorder, which was given this SeekBar, so that it does
            // not run while the threshold changes; a new one is built when the drag ends.
            mVoiceSeekBar.setProgress(0);
            if (mAudioRecordManager != null) {
                mAudioRecordManager.stopRecord();
                mAudioRecordManager = null;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mVoiceSeekBar.setProgress(seekBar.getProgress());
            // The callback reads the threshold from the SeekBar progress on every level, so the
            // position where the drag ends is the new threshold.
            initRecordManager();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAudioRecordManager != null) {
            mAudioRecordManager.stopRecord();
            mAudioRecordManager = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("PINOUT", "fragment hidden:" + hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can be called before onCreateView; until the view exists,
        // mVoiceSeekBar is null and no recorder can be built.
        if (getView() != null) {
            Log.e("PINOUT", "fragment setUserVisibleHint:" + isVisibleToUser);
            if (isVisibleToUser) {
                initRecordManager();
            } else  {
                if (mAudioRecordManager != null) {
                    mAudioRecordManager.stopRecord();
                    mAudioRecordManager = null;
                }
            }
        }
    }

    private void initRecordManager() {
        // An existing recorder is reused, but the volume callback is set again on every call.
        if (mAudioRecordManager == null)
            mAudioRecordManager = new AudioRecordManager(mVoiceSeekBar);
        if (mAudioRecordManager != null) {
            mAudioRecordManager.setCallbackVolume(new AudioRecordManager.CallbackVolume() {
                @Override
                public void setVolume(double volume) {
                    // Example: with the threshold at 40, a level of 42.5 and the last trigger at
                    // t=10000, a level at t=10500 is ignored, while one at t=11200 passes.
                    if (Double.compare(volume, mVoiceSeekBar.getProgress()) >= 0 && System.currentTimeMillis() >= _lastShutterTime + 1000) {
                        // The timestamp is updated before the branches, so even a level that only
                        // shows a prompt uses up the one-second window.
                        _lastShutterTime = System.currentTimeMillis();
                        if (UserMgr.gFeatures != null && UserMgr.gFeatures.mFeature_SoundRelease == 1) {
                            // A count of zero or less means no camera is selected. The side panel
                            // is opened and a toast is shown, and the extra 5000 ms keeps the next
                            // prompt at least six seconds away.
                            if (BlePinoutInfoMgr.GetAccessedListItemInfo().mCheckedNum <= 0) {
                                if (!BlePinoutInfoMgr.bIsActivityBG) {
                                    _lastShutterTime += 5000;
                                    // The prompt touches views and the activity, so it is posted
                                    // to the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((HomeActivity) getActivity()).openRightLayout();
                                            Toast.makeText(getActivity(), getString(R.string.msg_select_camera), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                Log.d("PINOUT", "volume:" + volume);
                                if (BlePinoutInfoMgr.gBleService != null) {
                                    BlePinoutInfoMgr.gBleService.shutter_OneShutterByExternOperation(1000);
                                }
                            }
                        } else {
                            // Without the sound-release feature, the upgrade check runs only while
                            // the activity window has focus, and the extra 3000 ms spaces repeated
                            // checks at least four seconds apart.
                            if (getActivity().hasWindowFocus()) {
                                _lastShutterTime = _lastShutterTime + 3000;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UserMgr.CheckFeatureAndUpgrade(-1, getActivity(), 103, -1);
                                    }
                                });
                            }
                        }
                    }
                }
            });
            // On failure only a toast is shown; the recorder stays in the field, so the next call
            // to initRecordManager reuses it.
            boolean success = mAudioRecordManager.getNoiseLevel();
            if (!success) {
                Toast.makeText(getContext(), "AudioRecordManager failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
