/*
 * Turns accelerometer readings into shake events. When any axis exceeds 17 in magnitude and more
 * than 1000 ms of elapsed real time have passed since the last reported shake, it records the time
 * and calls the OnShakeListener set through setOnShakeListener. Readings from any other sensor
 * type are ignored.
 */
package zesty.pinout.common;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;

/**
 * 设备震动的检测类
 * 其使用方法是当设备发生震动的时候执行一些操作
 * 检测设备震动的方法首先需要一个传感器
 * 在这里也就是加速度传感器
 * 当设备发生震动的时候，安卓的传感器会
 * 有一个事件的传递
 * 接下来是对这些事件的处理
 * 比如基本操作为检测某个震动事件发生时候的状态，记录下发生的时间，
 * 等到下一个震动事件的时候判断其发生的时间是否可以传递信息，如果满足则通过对外方法向外传递信息。
 */

public class ShakeListener implements SensorEventListener {

    private Activity context;
    // 震动时间
    private long pastTime;
    // 震动的监听接口
    private OnShakeListener mOnShakeListener;

    public ShakeListener(Activity context) {
        this.context = context;
    }

    public interface OnShakeListener {
        void actionWhenShake();
    }

    /**
     * 当事件发生时候所要执行的方法
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Accelerometer values are in m/s², so 17 is well above gravity's roughly 9.8, and a
            // device lying still stays below it on every axis.
            if (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17) {
                // 获取系统时间
                if ((SystemClock.elapsedRealtime() - pastTime) > 1000) {
                    // Readings that arrive within 1000 ms of the last shake are dropped, so one
                    // burst of strong readings gives one callback. elapsedRealtime does not jump
                    // when the wall clock is changed.
                    pastTime = SystemClock.elapsedRealtime();
                    Log.e("PINOUT", " Shake");
                    mOnShakeListener.actionWhenShake();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void setOnShakeListener(OnShakeListener onShakeListener) {
        mOnShakeListener = onShakeListener;
    }
}
