/*
 * Checks the thermal observer and the signal-strength helper against shadowed system services.
 * Thermal status set on the PowerManager shadow is read back either live or as the stored last
 * value. Calls beyond the reported API level give 0. GSM strengths set on the TelephonyManager
 * shadow map to signal levels until monitoring stops.
 */
package com.dalrizo.soc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThermalSignalTest {
    @Test
    public void thermalStatusFromUnityActivity() {
        Activity activity = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        ThermalObserver observer = new ThermalObserver();
        assertTrue(observer.Init());
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, observer.GetThermalStatus());
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, observer.GetCurrentThermalStatus());
        observer.Destroy();
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        // After Destroy the stored status keeps SEVERE, while the live query returns 0 and ignores
        // the new LIGHT status.
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, observer.GetThermalStatus());
        assertEquals(0, observer.GetCurrentThermalStatus());
        assertEquals(0f, observer.GetThermalHeadroom(10), 0);
    }

    @Test
    public void thermalCallsNewerThanTheDeviceGiveZero() {
        Activity activity = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        ThermalObserver observer = new ThermalObserver();
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            assertTrue(observer.Init());
            // At P the live status query gives 0, while at Q the same observer reads SEVERE.
            assertEquals(0, observer.GetCurrentThermalStatus());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
            assertEquals(PowerManager.THERMAL_STATUS_SEVERE, observer.GetCurrentThermalStatus());
            // Even at Q the headroom query gives 0, as the test's name says this call is newer
            // than the device.
            assertEquals(0f, observer.GetThermalHeadroom(10), 0);
        } finally {
            // SDK_INT is static, so it is restored for later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static void gsm(TelephonyManager tm, int asu) {
        // GSM ASU maps to dBm as −113 + 2 × ASU: 10 gives −93 dBm, 3 gives −107 dBm and 15 gives
        // −83 dBm.
        List<CellSignalStrength> cells = List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-113 + 2 * asu).build());
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(cells).build());
    }

    @Test
    public void signalLevelFromGsmStrength() {
        Activity activity = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        SignalStrengthHelper helper = new SignalStrengthHelper(activity);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        gsm(tm, 10);
        assertEquals(3, SignalStrengthHelper.getSignalLevel());
        gsm(tm, 3);
        assertEquals(1, SignalStrengthHelper.getSignalLevel());
        helper.stopSignalStrengthMonitoring();
        gsm(tm, 15);
        // After monitoring stops, the stronger signal isn't seen, and the level stays 1.
        assertEquals(1, SignalStrengthHelper.getSignalLevel());
    }
}
