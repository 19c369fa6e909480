/*
 * Takes a snapshot of CPU activity: one process's user and system time and thread count, and for
 * each core the time spent at each clock frequency plus its summed idle-state time, all read from
 * procfs and sysfs. Two snapshots taken at different moments are compared by GetCpuUsageFrom or
 * GetCpuCoresUsageFrom, called on the newer one with the older as argument. BuildCpuData must run
 * before either comparison, since both walk CpuPerCoreDataList, which stays null until then.
 */
package com.dalrizo.soc;

import android.os.StrictMode;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CpuUsageData {

    /**
     * Wall-clock time of the snapshot in ms; the difference between two snapshots' values is the
     * interval used to cap per-core idle deltas.
     */
    public long TimeMs;

    public CpuPerCoreData [] CpuPerCoreDataList;

    /**
     * Process user time in ms, converted from clock ticks; stays at its previous value (0 on a new
     * object) if the stat read fails.
     */
    public long utimeMs;

    public long stimeMs;

    public long numThreads;

    /**
     * Fills every field from the current system for process MonitorProcId. A failed stat read or
     * an unreadable sysfs file is logged rather than thrown, leaving the affected values at zero
     * or empty.
     */
    public void BuildCpuData(int MonitorProcId)
    {
        long clk_tck = Os.sysconf(OsConstants._SC_CLK_TCK);

        // Milliseconds per clock tick by integer division: with 100 ticks per second this is 10,
        // so 37 ticks become 370 ms.
        long clk_tick_ms = 1000 / clk_tck;

        this.TimeMs = System.currentTimeMillis();

        // Indices 0, 1 and 2 of the result are taken below as user ticks, system ticks and thread
        // count.
        long[] params = ProcessProxy.ReadProcPidStat(MonitorProcId, ProcessProxy.PROCESS_STATE_STATS_FORMAT);
        if (params == null || params.length == 0) {
            Log.e("CpuUsageData", "Failed to read /proc/pid/stat");
        }
        else
        {
            utimeMs = params[0] * clk_tick_ms;
            stimeMs = params[1] * clk_tick_ms;
            numThreads = params[2];
        }

        int numCpuCores = ProcessProxy.getNumberOfCores();
        this.CpuPerCoreDataList = new CpuPerCoreData[numCpuCores];

        for (int i = 0; i < numCpuCores; i++) {
            // 获取指定 CPU 核心的核信息
            CpuPerCoreData cpuPerCoreData = new CpuPerCoreData();
            List<ClockPerFreq> clockPerFreqList = new ArrayList<>();

            // sysfs reads count as disk reads under StrictMode, so they are allowed on this thread
            // only while the file is read; the finally restores the previous policy even when the
            // read fails.
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();

            try {
                // Each line holds a frequency and a time separated by one space, e.g. "1800000
                // 250" becomes Freq 1800000 and, at 10 ms per tick, TimeMs 2500.
                String fileName = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/stats/time_in_state", i);
                FileReader fr = new FileReader(fileName);
                try (BufferedReader br = new BufferedReader(fr)) {
                    String line;
                    TextUtils.SimpleStringSplitter vals = new TextUtils.SimpleStringSplitter(' ');
                    while ((line = br.readLine()) != null) {
                        vals.setString(line);
                        long freq = Long.parseLong(vals.next());
                        // The time column is treated as clock ticks, hence the same conversion as
                        // the stat values.
                        long timeMS = Long.parseLong(vals.next()) * clk_tick_ms;

                        ClockPerFreq clockPerFreq = new ClockPerFreq();
                        clockPerFreq.Freq = freq;
                        clockPerFreq.TimeMs = timeMS;

                        clockPerFreqList.add(clockPerFreq);
                    }
                }
            } catch (IOException e) {
                Log.e("CpuUsageData", "Failed to read cpu-freq: " + e.getMessage());
            } finally {
                StrictMode.setThreadPolicy(policy);
            }

            // CpuTotalFreqTimeMs, the sum over all frequencies, is the core's total accounted time
            // and serves as the denominator of both usage ratios.
            cpuPerCoreData.ClockPerFreqData = new ClockPerFreq[clockPerFreqList.size()];

            for (int j = 0; j < clockPerFreqList.size(); j++) {
                if (clockPerFreqList.get(j) != null) {
                    cpuPerCoreData.ClockPerFreqData[j] = clockPerFreqList.get(j);
                    cpuPerCoreData.CpuTotalFreqTimeMs += clockPerFreqList.get(j).TimeMs;
                }
            }


            String path = String.format("/sys/devices/system/cpu/cpu%d/cpuidle/", i);
            // Number of stateN directories, or 1 if the directory cannot be listed, so a read of
            // state0/time is still tried.
            int cpuidle_len = getStateNum(path);

            long idleTimeUs = 0;

            for (int j = 0; j < cpuidle_len; j++) {
                StrictMode.ThreadPolicy cpuIdlePolicy = StrictMode.allowThreadDiskReads();
                try {
                    String fileName = String.format("/sys/devices/system/cpu/cpu%d/cpuidle/state%d/time", i, j);
                    FileReader fr = new FileReader(fileName);
                    try (BufferedReader br = new BufferedReader(fr)) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Each state's time file holds a count read as microseconds; the
                            // values of all states are summed into the core's idle time.
                            idleTimeUs += Long.parseLong(line);
                        }
                    }
                } catch (IOException e) {
                    Log.e("CpuUsageData", "Failed to read cpuidle: " + e.getMessage());
                } finally {
                    StrictMode.setThreadPolicy(cpuIdlePolicy);
                }
            }

            // Microseconds to milliseconds, e.g. 2500000 becomes 2500.
            cpuPerCoreData.CpuIdleTimeMs = idleTimeUs / 1000;

            this.CpuPerCoreDataList[i] = cpuPerCoreData;
        }
    }

    /**
     * Whole-CPU usage from the earlier snapshot other to this one: 1 minus the idle delta over the
     * frequency-time delta. E.g. a total delta of 4000 ms across cores and an idle delta of 1000
     * ms give 0.75. Returns -1 for a null other and, unlike the per-core result, is not clamped.
     */
    public float GetCpuUsageFrom(CpuUsageData other)
    {
        if (other == null) return -1f;

        long total = GetCpuTotalTime() - other.GetCpuTotalTime();
        long idle = GetCpuIdleDeltaTime(other);
        return 1.0f - (float)idle / total;
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Per-core usage fractions indexed by this snapshot's cores. A core absent from other keeps
     * total 1 and idle 0, giving 1.0. Each value is clamped to 0..1, so a negative idle delta or
     * one above the total cannot leave that range; e.g. total 1000 and idle 250 give 0.75.
     */
    public float[] GetCpuCoresUsageFrom(CpuUsageData other)
    {
        if (other == null) return null;

        int length = this.CpuPerCoreDataList.length;
        float[] result = new float[length];

        for (int i = 0; i < length; i++) {
            long total = 1;

            if (i < other.CpuPerCoreDataList.length && i < length && i < other.CpuPerCoreDataList.length) {
                total = this.CpuPerCoreDataList[i].CpuTotalFreqTimeMs - other.CpuPerCoreDataList[i].CpuTotalFreqTimeMs;
            }

            long idle = 0;
            if (i < other.CpuPerCoreDataList.length && i < length && i < other.CpuPerCoreDataList.length) {
                idle = this.CpuPerCoreDataList[i].CpuIdleTimeMs - other.CpuPerCoreDataList[i].CpuIdleTimeMs;
            }

            result[i] = clamp(1.0f - ((float)idle / total), 0, 1f);
        }

        return result;
    }

    /**
     * Sum of CpuTotalFreqTimeMs over the non-null cores.
     */
    private long GetCpuTotalTime()
    {
        long time = 0;

        for (var i = 0; i < this.CpuPerCoreDataList.length; ++i)
        {
            if ( this.CpuPerCoreDataList[i] != null)
                time += this.CpuPerCoreDataList[i].CpuTotalFreqTimeMs;
        }

        return time;
    }

    /**
     * Sum of CpuIdleTimeMs over the non-null cores, the idle counterpart of GetCpuTotalTime.
     */
    private long GetCpuIdleTime()
    {
        long time = 0;

        for (var i = 0; i < this.CpuPerCoreDataList.length; ++i)
        {
            if ( this.CpuPerCoreDataList[i] != null)
                time += this.CpuPerCoreDataList[i].CpuIdleTimeMs;
        }

        return time;
    }


    /**
     * Summed per-core idle time between the two snapshots, with each core's share capped at the
     * wall-clock interval deltaTime; e.g. over 1000 ms a core reporting 1500 ms more idle counts
     * as 1000. Cores null in either snapshot are skipped.
     */
    private long GetCpuIdleDeltaTime(CpuUsageData other)
    {
        if (other == null) return 0;

        long idleDeltaTime = 0;
        long deltaTime = TimeMs - other.TimeMs;

        for (var i = 0; i < this.CpuPerCoreDataList.length; ++i)
        {
            if (this.CpuPerCoreDataList[i] == null || other.CpuPerCoreDataList[i] == null)
            {
                continue;
            }

            long tmpIdleTime = this.CpuPerCoreDataList[i].CpuIdleTimeMs - other.CpuPerCoreDataList[i].CpuIdleTimeMs;

            if (tmpIdleTime == 0) {
                // No idle time recorded: a core not running at its max frequency counts as idle for the whole interval
                long tmpCur = ProcessProxy.ReadScalingCurFreq(i);
                long tmpMax = ProcessProxy.ReadScalingMaxFreq(i);

                // A non-positive scaling maximum is replaced by the value from ReadMaxFreq.
                if (tmpMax <= 0) {
                    tmpMax = ProcessProxy.ReadMaxFreq(i);
                    Log.e("StateUnity", "failed");
                }

                // When the current frequency equals the maximum, tmpIdleTime stays 0 and the core
                // counts as fully busy for the interval.
                if (tmpMax != tmpCur) {
                    tmpIdleTime = deltaTime;
                }

            }
            else
            {
                if (tmpIdleTime > deltaTime)
                {
                    tmpIdleTime = deltaTime;
                }
            }

            idleDeltaTime += tmpIdleTime;
        }

        return idleDeltaTime;
    }

    /**
     * Counts entries under path whose names are "state" followed by digits. listFiles returns null
     * when the path is missing or not a directory; the exception this causes is caught and 1 is
     * returned, as for any other failure.
     */
    private static int getStateNum(String path){
        int res = 1;
        try {
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "state", followed by a number
                    if(Pattern.matches("state[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            // Get directory containing CPU idle state info
            File dir = new File(path);
            //Filter to only list the idle states
            File[] files = dir.listFiles(new CpuFilter());;
            res = files.length;
        }catch (Exception e){
            res = 1;
        }
        return res;
    }

    /**
     * Per-core figures; a non-static inner class, so each instance is tied to the CpuUsageData
     * that creates it.
     */
    public class CpuPerCoreData{
        public ClockPerFreq[] ClockPerFreqData;
        public long CpuIdleTimeMs;
        public long CpuTotalFreqTimeMs;
    }

    /**
     * One frequency and the time spent at it, in ms.
     */
    public class ClockPerFreq{
        public long Freq;
        public long TimeMs;
    }
}
