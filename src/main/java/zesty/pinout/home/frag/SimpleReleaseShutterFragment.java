/*
 * A shutter screen for simple release, where the shutter button is driven by touch events rather
 * than clicks. Starting an exposure asks the BLE service to press the shutter, keeps the returned
 * running info, and starts the progress animation and a status timer. The timer shows the elapsed
 * time until the event ends. Stopping sends the release, then clears the time text three seconds
 * later. The shutter button, status layout, running info and timers are shared with the
 * ShutterFragment base class.
 */
package zesty.pinout.home.frag;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zesty.pinout.R;
import zesty.pinout.ble.BlePinoutInfoMgr;
import zesty.pinout.ble.BlePinoutRunningInfo;
import zesty.pinout.common.ShutterFragment;

public class SimpleReleaseShutterFragment extends ShutterFragment {
    private TextView mExposureTimeTextView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The base class creates the view and sets up mShutterButton and mShutterStatusLayout, so
        // it must run before they are used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Override the shutter press behavior
        mShutterButton.setOnClickListener(null);
        mShutterButton.setOnTouchListener(shutterButtonTouchListener);

        // Overlap Exposure time
        View overlappedView = inflater.inflate(R.layout.fragment_shutter_status_simple_release, container, false);
        mExposureTimeTextView = (TextView)overlappedView.findViewById(R.id.shutter_status_simple_release_exposure_time);
        mShutterStatusLayout.addView(overlappedView);

        return view;
    }

    @Override
    protected void startExposure(boolean isOnlyUpdateUI) {
        setView4SimpleRelease(true);

        // When only the UI is being restored, mRunningInfo must already be set, because
        // startProgressAnimation reads its start time.
        if (!isOnlyUpdateUI) {
            mRunningInfo = shutterDown();
            // A null result, either because there is no BLE service or because the service
            // returned none, undoes the UI changes through a UI-only stop, so no release is sent.
            if(mRunningInfo == null){
                stopExposure(true, false);
                return;
            }
        }
        startProgressAnimation();
        startRunningStatusTimer();
    }

    @Override
    protected boolean stopExposure(boolean isOnlyUpdateUI, boolean isTimeup) {
        stopProgressAnimation();
        stopRunningStatusTimer();

        setView4SimpleRelease(false);

        if (!isOnlyUpdateUI) {
            shutterUp(isTimeup);
        }

        return true;
    }

    @Override
    public BlePinoutRunningInfo shutterDown() {
        return BlePinoutInfoMgr.gBleService != null
                ? BlePinoutInfoMgr.gBleService.shutter_SimpleRelease(true)
                : null;
    }

    @Override
    public void startProgressAnimation(){
        // The animation is anchored at the event's start time, so a restored screen continues from
        // the real start, not from when the screen was redrawn.
        startProgressAnimation(mRunningInfo.mEventStartTime, 0, false);
    }

    @Override
    protected void shutterUp(boolean isCausedByTimeUp) {
        if(BlePinoutInfoMgr.gBleService != null){
            BlePinoutInfoMgr.gBleService.shutter_SimpleRelease(false);
        }

        // Remove exposure time info
        removeExposureTimeTextHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mExposureTimeTextView.setText(null);
            }
        }, 3000);
    }

    @Override
    protected void setFocus(boolean isDown) {
        super.setFocus(isDown);

        // Clear the exposure time immediately.
        mExposureTimeTextView.setText(null);
    }

    /**
     * new Handler() binds to the Looper of the thread that builds the fragment, so the delayed
     * clear runs on that thread.
     */
    final Handler removeExposureTimeTextHandler = new Handler();

    @Override
    protected boolean updateRunningStatus() {
        // Returns true to keep the timer running. With start 10000 and no end set (0), at time
        // 12500 the text shows 2500 ms and the method returns true. With end 15000, at time 16000
        // it shows the final 5000 ms and returns false.
        boolean isContinue = false;

        if (mRunningInfo != null) {
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - mRunningInfo.mEventStartTime;
            if (mRunningInfo.mEventEndTime <= 0 || currentTime < mRunningInfo.mEventEndTime) {
                mExposureTimeTextView.setText(formatMillisTimeHHmmssMS(elapsedTime, true));
                isContinue = true;
            }
            else {
                mExposureTimeTextView.setText(formatMillisTimeHHmmssMS(mRunningInfo.mEventEndTime - mRunningInfo.mEventStartTime, true));
            }
        }
        return isContinue;
    }
}
