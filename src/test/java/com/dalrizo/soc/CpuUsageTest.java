/*
 * Checks CPU usage sampling. Shadows fix the process stat read and the clock-tick rate, so process
 * times can be checked in milliseconds. Hand-built snapshots then check usage between two samples,
 * both per core and overall.
 */
package com.dalrizo.soc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Process;
import android.system.Os;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CpuUsageTest.ProcStat.class, CpuUsageTest.ClockTicks.class})
public class CpuUsageTest {
    /** /proc/7/stat with utime 30, stime 5 ticks and 12 threads. */
    @Implements(Process.class)
    public static class ProcStat {
        @Implementation
        protected static boolean readProcFile(String file, int[] format, String[] s, long[] out, float[] f) {
            // The values are written whatever the path, but success is reported only for
            // /proc/7/stat.
            out[0] = 30; out[1] = 5; out[2] = 12;
            return file.equals("/proc/7/stat");
        }
    }

    /** 100 ticks per second: 10 ms per tick. */
    @Implements(Os.class)
    public static class ClockTicks {
        @Implementation
        protected static long sysconf(int name) { return 100; }
    }

    @Test
    public void processTimesInMilliseconds() {
        CpuUsageData data = new CpuUsageData();
        data.BuildCpuData(7);
        // 30 ticks × 10 ms gives 300 ms and 5 ticks gives 50 ms; the thread count passes through
        // unchanged.
        assertEquals(300, data.utimeMs);
        assertEquals(50, data.stimeMs);
        assertEquals(12, data.numThreads);
        assertEquals(Runtime.getRuntime().availableProcessors(), data.CpuPerCoreDataList.length);
    }

    private static CpuUsageData snapshot(long timeMs, long... totalIdle) {
        CpuUsageData data = new CpuUsageData();
        data.TimeMs = timeMs;
        // Values come as (total, idle) pairs per core, so an odd trailing value is dropped by the
        // integer division.
        data.CpuPerCoreDataList = new CpuUsageData.CpuPerCoreData[totalIdle.length / 2];
        for (int i = 0; i < data.CpuPerCoreDataList.length; i++) {
            // CpuPerCoreData is an inner class, so each instance is created from the enclosing
            // snapshot.
            data.CpuPerCoreDataList[i] = data.new CpuPerCoreData();
            data.CpuPerCoreDataList[i].CpuTotalFreqTimeMs = totalIdle[2 * i];
            data.CpuPerCoreDataList[i].CpuIdleTimeMs = totalIdle[2 * i + 1];
        }
        return data;
    }

    @Test
    public void usageBetweenSnapshots() {
        CpuUsageData older = snapshot(5000, 1000, 200, 1000, 500);
        // core 0 idles 500 of 1000 ms; core 1 reports 2000 ms idle, capped at the 1000 ms between snapshots
        CpuUsageData newer = snapshot(6000, 2000, 700, 2000, 2500);
        // Core 0 uses (1000 − 500) / 1000 = 0.5 and core 1 uses 0; the overall 0.25 is their mean.
        assertEquals(0.25f, newer.GetCpuUsageFrom(older), 1e-6);
        assertArrayEquals(new float[] {0.5f, 0f}, newer.GetCpuCoresUsageFrom(older), 1e-6f);
        // a core the older snapshot lacks counts as busy
        assertArrayEquals(new float[] {0.5f, 1f}, newer.GetCpuCoresUsageFrom(snapshot(5000, 1000, 200)), 1e-6f);
        // Without an older snapshot there is nothing to compare against, and -1 marks that.
        assertEquals(-1f, newer.GetCpuUsageFrom(null), 0);
    }
}
