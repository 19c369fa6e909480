/*
 * Turns accelerometer readings into shake events: each reading becomes a g-force magnitude, and
 * the listener fires once two strong readings land at least 500 ms apart and within 3 s of each
 * other. start and stop register and unregister with the SensorManager at UI rate, guarded by
 * isStarted so repeated calls do nothing. No counting happens while no listener is set.
 */
package com.tencent.grobot.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * 摇一摇检测器
 */
public class ShakeDetector implements SensorEventListener {

    // 摇晃阈值（重力加速度的倍数）
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    // 摇晃间隔时间（毫秒）
    private static final int SHAKE_SLOP_TIME_MS = 500;
    // 摇晃次数重置时间（毫秒）
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private final SensorManager sensorManager;
    /**
     * Null on devices without an accelerometer, and start then never registers.
     */
    private final Sensor accelerometer;
    private OnShakeListener mListener;
    /**
     * Uptime of the last counted shake; starting at 0 lets the first strong reading count.
     */
    private long mShakeTimestamp;
    private int mShakeCount;
    private boolean isStarted = false;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    public void start() {
        if (!isStarted && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            isStarted = true;
        }
    }

    public void stop() {
        if (isStarted) {
            sensorManager.unregisterListener(this);
            isStarted = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // 计算加速度
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            // At rest the magnitude is about 1 g, so only readings above 2.7 g (about 26.5 m/s²)
            // qualify.
            if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                final long now = SystemClock.uptimeMillis();
                // 忽略摇晃过于频繁的情况
                if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                    return;
                }

                // 重置计数
                if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                    mShakeCount = 0;
                }

                mShakeTimestamp = now;
                mShakeCount++;

                if (mShakeCount >= 2) {
                    mListener.onShake();
                    // The count is cleared after firing, so a further event needs two new peaks.
                    mShakeCount = 0;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 不需要处理精度变化
    }

    public interface OnShakeListener {
        void onShake();
    }
}
