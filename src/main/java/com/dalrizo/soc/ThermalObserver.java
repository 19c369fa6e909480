/*
 * Reports device thermal state to code running under Unity. Init finds the current Unity activity
 * by reflection, gets the power service and, on Android 10 and later, registers a listener that
 * caches each status change. GetThermalStatus returns that cache, while the other getters query
 * the power service directly and fall back to defaults before Init or on older releases. Destroy
 * unregisters the listener and drops both references.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class ThermalObserver {
    private Activity m_UnityActivity = null;
    private PowerManager m_PowerManager = null;
    /**
     * Stays -1 until the first change event, and for good below Android 10, where no listener is
     * registered.
     */
    private int m_ThermalStatus = -1;

    private PowerManager.OnThermalStatusChangedListener m_ThermalStatusChangedListener =
            new PowerManager.OnThermalStatusChangedListener() {
        @Override
        public void onThermalStatusChanged(int status) {
            m_ThermalStatus = status;
        }
    };

    public boolean Init() {
        if (m_UnityActivity == null) {
            try {
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                m_UnityActivity = (Activity)unityPlayerClass.getDeclaredField("currentActivity").get(unityPlayerClass);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
                // A failed reflective lookup leaves the power service unset, so the getters keep
                // returning their fallbacks.
                return false;
            }
        }

        m_PowerManager = (PowerManager)m_UnityActivity.getSystemService(Context.POWER_SERVICE);
        // Thermal listeners need API 29, so older devices still report success without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        if (m_PowerManager != null) {
            m_PowerManager.addThermalStatusListener(m_ThermalStatusChangedListener);
        }

        return true;
    }

    public void Destroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (m_PowerManager != null) {
                m_PowerManager.removeThermalStatusListener(m_ThermalStatusChangedListener);
            }
        }
        m_PowerManager = null;
        m_UnityActivity = null;
    }

    public int GetThermalStatus() {
        return m_ThermalStatus;
    }

    public int GetCurrentThermalStatus() {
        if (m_PowerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return m_PowerManager.getCurrentThermalStatus();
        } else {
            return PowerManager.THERMAL_STATUS_NONE;
        }
    }

    public float GetThermalHeadroom(int forecastSeconds) {
        // Headroom queries need API 30, one level above the other thermal calls.
        if (m_PowerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return m_PowerManager.getThermalHeadroom(forecastSeconds);
        } else {
            return 0.0f;
        }
    }
}
