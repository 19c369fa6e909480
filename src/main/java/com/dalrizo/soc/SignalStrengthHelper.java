/*
 * Tracks GSM signal strength by registering a listener with the telephony service as soon as an
 * instance is built. Each callback stores a 0–4 level in a static field, so getSignalLevel returns
 * the latest GSM update from any instance, or 0 before the first one. stopSignalStrengthMonitoring
 * unregisters the listener, and the last level stays readable afterwards.
 */
package com.dalrizo.soc;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class SignalStrengthHelper {
    private TelephonyManager telephonyManager;
    private SignalStrengthListener signalStrengthListener;
    /**
     * Static and shared by all instances; non-GSM updates leave it unchanged.
     */
    private static int signalLevel = 0;
    public SignalStrengthHelper(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        signalStrengthListener = new SignalStrengthListener();
        // 开始监听信号强度变化
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    // 停止监听信号强度变化
    public void stopSignalStrengthMonitoring() {
        if (telephonyManager != null && signalStrengthListener != null) {
            telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    public static int getSignalLevel() {
        return signalLevel;
    }
    // PhoneStateListener 内部类用于监听信号强度变化
    private class SignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // 通用信号强度
            if (signalStrength.isGsm()) {
                // GSM 网络信号强度
                int gsmSignalStrength = signalStrength.getGsmSignalStrength();
                // 99 is turned into -1, which falls in the <= 2 band below and yields level 0.
                gsmSignalStrength = (gsmSignalStrength == 99) ? -1 : gsmSignalStrength;
                signalLevel = calculateSignalLevel(gsmSignalStrength);
            }
        }
    }

    // 计算信号强度等级
    private int calculateSignalLevel(int gsmSignalStrength) {
        // Banded on the GSM value: e.g. 10 fails >= 12 but passes >= 8, giving 3, while 4 gives 1.
        if (gsmSignalStrength <= 2 || gsmSignalStrength == 99) {
            return 0;
        } else if (gsmSignalStrength >= 12) {
            return 4;
        } else if (gsmSignalStrength >= 8) {
            return 3;
        } else if (gsmSignalStrength >= 5) {
            return 2;
        } else {
            return 1;
        }
    }
}
