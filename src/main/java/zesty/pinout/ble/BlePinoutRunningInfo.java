/*
 * Describes one shooting task sent to a pinout. The mode, group, event start and end times and
 * task ID are fixed at construction. The shooting parameters and the progress counters stay public
 * and mutable so callers can fill them in and update them. Each construction takes the next ID
 * from BlePinoutInfoMgr.GetNewTaskID, so creating an instance consumes an ID even if it is never
 * sent.
 */
package zesty.pinout.ble;

public class BlePinoutRunningInfo {

    public final Status mStatus;
    public final long mGroupID;
    public final long mEventStartTime;
    public final long mEventEndTime;
    /**
     * Drawn from the shared wrapping counter, so it ranges over 0 to 32766.
     */
    public final short taskID_0_1;

    public int startDelay_2_5 = 0;
    public int shutterTimes_6_9 = 0;
    public int exposureTimeA_10_13 = 0;
    public int exposureTimeB_14_17 = 0;
    public short hdrAdjustTime_18_19 = 0;
    public short hdrInsideInterval_20_21 = 0;
    public byte hdrInsideExposureTimes_22 = 0;
    public int shutterIntervalA_23_26 = 0;
    public int shutterIntervalB_27_30 = 0;

    /**
     * Progress counters start at 0; this class never advances them.
     */
    public long mCurrentFrameIndex = 0;                     // 当前拍摄帧index
    public long mDurationAddUp = 0;                         // 当前累计时长


    public BlePinoutRunningInfo(Status status, long groupID, long startTime, long endTime) {
        this.mStatus = status;
        this.mGroupID = groupID;
        this.mEventStartTime = startTime;
        this.mEventEndTime = endTime;

        taskID_0_1 = BlePinoutInfoMgr.GetNewTaskID();
    }

    public long getGroupID() {
        return mGroupID;
    }

    /**
     * Shooting modes a task can run in; the mode is fixed for the lifetime of a running info.
     */
    public enum Status {
        SimppleRelease,                                     // 单次曝光
        LongExposure,                                       // 长时间曝光
        TimedRelease,                                       // 定时曝光
        TimeLapse,                                          // 延时
        DistanceLapse,                                      // 距离

        StarTrail,                                          // 星轨
        BulbRamping,                                        // Bulb Ramping
        LeHdr,                                              // LE HDR
        LeHdrTimeLapse                                      // LE HDR & 延时
    }

    // BLE HDR 调整时间 数值对照表
    public static final int[] gHdrAdjustTime_18_19_Values = {
            333,
            500,
            1000,
            1500,
            2000
    };
}
