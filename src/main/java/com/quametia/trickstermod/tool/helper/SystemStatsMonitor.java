/*
 * Samples CPU, GPU, memory, battery and thermal readings from sysfs and procfs into one shared
 * Intent, then posts a copy of it to the listener on the main looper. start must run before run:
 * it opens the read-only handles run reads and records the core count and total memory, and
 * closeAll releases them. Each run pass overwrites extras in statsIntent, so a key whose source
 * fails in a pass keeps its earlier value. start, run and closeAll are synchronized on the
 * instance, so a pass never overlaps opening or closing.
 */
package com.quametia.trickstermod.tool.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.quametia.trickstermod.TricksterUtils;
import me.timos.br.BugLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SystemStatsMonitor implements Runnable {
    private static final File cpuDir = new File("/sys/devices/system/cpu");
    private static final CpuDirFilter cpuFilter = new CpuDirFilter();
    /**
     * Listed once when the class loads, so the core count is fixed for the process; File.list
     * gives no guaranteed order.
     */
    private static final String[] cpuNames = cpuDir.list(cpuFilter);
    /**
     * Appended to cpuDir plus a core name, e.g.
     * /sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq.
     */
    private static final String cpuFreqSuffix =  File.separator + "cpufreq"+ File.separator + "scaling_cur_freq";

    /**
     * Opened by start and closed by closeAll; a handle is null when its path could not be opened,
     * as the fallbacks in start check.
     */
    private RandomAccessFile minFreqFile;
    private RandomAccessFile maxFreqFile;
    private RandomAccessFile statFile;
    private RandomAccessFile memInfoFile;
    private RandomAccessFile gpuClockFile;
    private RandomAccessFile maxGpuClockFile;
    private RandomAccessFile sgxFreqFile;
    private RandomAccessFile sgxFreqLimitFile;
    private RandomAccessFile gpuOverclockFile;

    private Context context;
    private Handler handler;

    /**
     * Kept across passes, so if every temperature source fails, the last value read is reported
     * again.
     */
    private int cpuTemp = 0;
    /**
     * Set from gpu_oc each pass when readable, then raised to the debug clock rate if that is
     * higher; otherwise it carries over from earlier passes.
     */
    private int gpuFreq = 0;

    /**
     * Package-private so StatsDispatcher can copy it; only touched while holding this monitor's
     * lock.
     */
    Intent statsIntent = new Intent();

    StatsListener listener;

    public SystemStatsMonitor(Context context, StatsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Waits for any pass in progress, since it shares the instance lock with run.
     */
    public synchronized void closeAll() {
        TricksterUtils.closeQuietly(minFreqFile);
        TricksterUtils.closeQuietly(maxFreqFile);
        TricksterUtils.closeQuietly(gpuClockFile);
        TricksterUtils.closeQuietly(maxGpuClockFile);
        TricksterUtils.closeQuietly(sgxFreqFile);
        TricksterUtils.closeQuietly(sgxFreqLimitFile);
        TricksterUtils.closeQuietly(gpuOverclockFile);
        TricksterUtils.closeQuietly(statFile);
        TricksterUtils.closeQuietly(memInfoFile);

        BugLog.debug("Stop monitoring service");
    }

    public synchronized void start() {
        BugLog.debug("Start monitoring service");

        minFreqFile = TricksterUtils.openReadOnly("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
        maxFreqFile = TricksterUtils.openReadOnly("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");

        gpuClockFile = TricksterUtils.openReadOnly("/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpuclk");
        // Falls back to a second kgsl device location when the first cannot be opened.
        if (gpuClockFile == null) {
            gpuClockFile = TricksterUtils.openReadOnly("/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk");
        }

        maxGpuClockFile = TricksterUtils.openReadOnly("/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/max_gpuclk");
        if (maxGpuClockFile == null) {
            maxGpuClockFile = TricksterUtils.openReadOnly("/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/max_gpuclk");

        }

        sgxFreqFile = TricksterUtils.openReadOnly("/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/frequency");
        sgxFreqLimitFile = TricksterUtils.openReadOnly("/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/frequency_limit");
        gpuOverclockFile = TricksterUtils.openReadOnly("/sys/devices/system/cpu/cpu0/cpufreq/gpu_oc");

        statFile = TricksterUtils.openReadOnly("/proc/stat");
        memInfoFile = TricksterUtils.openReadOnly("/proc/meminfo");

        statsIntent.putExtra("num_of_cores", cpuNames.length);

        try {
            // Index 1 is the figure after the label on the first meminfo line; any read or parse
            // failure leaves mem_total unset.
            String memInfo = TricksterUtils.readPathLineOrEmpty("/proc/meminfo");
            String[] memInfoArr = TricksterUtils.SPACES_PATTERN.split(memInfo);
            int memTotal = Integer.parseInt(memInfoArr[1]);
            statsIntent.putExtra("mem_total", memTotal);
        } catch (Exception ignored) {
        }

    }

    /**
     * Samples the aggregate line of /proc/stat twice, 360 ms apart; fields 1-3 and 5-7 count as
     * busy time and field 4 as idle time.
     */
    private int readCpuUsage(RandomAccessFile statFile) throws IOException, InterruptedException {
        String[] stats = TricksterUtils.SPACES_PATTERN.split(TricksterUtils.readFileLineOrEmpty(statFile));
        if (stats.length < 7) throw new IOException("Error parsing cpu stat file");
        long idle1 = Long.parseLong(stats[4]);
        long cpu1 = Long.parseLong(stats[1]) + Long.parseLong(stats[2])
                + Long.parseLong(stats[3]) + Long.parseLong(stats[5])
                + Long.parseLong(stats[6]) + Long.parseLong(stats[7]);
        Thread.sleep(360);
        stats = TricksterUtils.SPACES_PATTERN.split(TricksterUtils.readFileLineOrEmpty(statFile));
        if (stats.length < 7) throw new IOException("Error parsing cpu stat file");
        long idle2 = Long.parseLong(stats[4]);
        long cpu2 = Long.parseLong(stats[1]) + Long.parseLong(stats[2])
                + Long.parseLong(stats[3]) + Long.parseLong(stats[5])
                + Long.parseLong(stats[6]) + Long.parseLong(stats[7]);

        // Busy delta over total delta as a percent, e.g. busy 1000 to 1090 and idle 5000 to 5010
        // give 90 / 100, so 90; a zero total delta yields NaN, which Math.round turns into 0.
        return Math.round(((float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1))) * 100.0f);
    }

    private int readMemUsed(RandomAccessFile memInfoFile) throws IOException {
        // Rewinds so each call rescans from the top; returns the second token of the first line
        // starting with "Active:".
        memInfoFile.seek(0);
        String line;
        do {
            line = memInfoFile.readLine();
        } while (!line.startsWith("Active:"));
        String[] memInfoArr = TricksterUtils.SPACES_PATTERN.split(line);
        return Integer.parseInt(memInfoArr[1]);
    }


    @Override
    public synchronized void run() {
        // Lowers the priority of whichever thread runs this pass.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // A null receiver returns the current sticky battery Intent without registering anything;
        // its temperature is in tenths of a degree Celsius.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        statsIntent.putExtra("temperature", batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
        statsIntent.putExtra("health", batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));

        try {
            // Divides by 1000, e.g. 1200000 becomes 1200; a failed read leaves the previous
            // min_freq in place.
            statsIntent.putExtra("min_freq", Integer.parseInt(TricksterUtils.readFileLineOrEmpty(minFreqFile)) / 1000);
        } catch (Exception ignored) {
        }
        try {
            statsIntent.putExtra("max_freq", Integer.parseInt(TricksterUtils.readFileLineOrEmpty(maxFreqFile)) / 1000);
        } catch (Exception ignored) {
        }
        // Sources are tried in order and each successful parse overwrites cpuTemp, so the last
        // readable source wins.
        try {
            cpuTemp = Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/devices/platform/omap/omap_temp_sensor.0/temperature"));
        } catch (Exception ignored) {
        }
        try {
            cpuTemp = Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/kernel/debug/tegra_thermal/temp_tj"));
        } catch (Exception ignored) {
        }
        try {
            cpuTemp = Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp"));
        } catch (Exception ignored) {
        }
        try {
            cpuTemp = Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/class/thermal/thermal_zone0/temp"));
        } catch (Exception ignored) {
        }
        try {
            cpuTemp = Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/class/thermal/thermal_zone1/temp"));
        } catch (Exception ignored) {
        }
        try {
            cpuTemp = Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/devices/platform/s5p-tmu/curr_temp")); //Exynos
        } catch (Exception ignored) {
        }
        // Scales readings by size, e.g. 45000 becomes 450, 450 stays 450 and 45 becomes 450; zero
        // or negative leaves cpu_temp unchanged.
        if (cpuTemp > 1000)
            statsIntent.putExtra("cpu_temp", cpuTemp / 100);
        else if (cpuTemp > 100)
            statsIntent.putExtra("cpu_temp", cpuTemp);
        else if (cpuTemp > 0)
            statsIntent.putExtra("cpu_temp", cpuTemp * 10);
        try {
            // Divides by 1000, e.g. 1100000 becomes 1100.
            statsIntent.putExtra("core_vol", Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/kernel/debug/voltage/vdd_core/curr_calibrated_volt")) / 1000);
        } catch (Exception ignored) {
        }
        try {
            statsIntent.putExtra("iva_vol", Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/kernel/debug/voltage/vdd_iva/curr_calibrated_volt")) / 1000);
        } catch (Exception ignored) {
        }
        try {
            statsIntent.putExtra("mpu_vol", Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/kernel/debug/voltage/vdd_mpu/curr_calibrated_volt")) / 1000);
        } catch (Exception ignored) {
        }

        // Fresh each pass in cpuNames order; a core whose frequency can't be read stays 0.
        int[] coreSpeeds = new int[cpuNames.length];
        for (int i = 0; i < cpuNames.length; i++) {
            try {
                coreSpeeds[i] = Integer.parseInt(TricksterUtils.readPathLineOrEmpty(
                        cpuDir + File.separator + cpuNames[i] + cpuFreqSuffix)) / 1000;
            } catch (Exception ignored) {
            }
        }
        statsIntent.putExtra("core_speeds", coreSpeeds);

        try {
            // Stores current and maximum divided by 1000000, e.g. 400000000 becomes 400; a later
            // source that parses replaces this pair.
            statsIntent.putExtra("gpu_freq", new int[]{Integer.parseInt(TricksterUtils.readFileLineOrEmpty(gpuClockFile)) / 1000000,
                    Integer.parseInt(TricksterUtils.readFileLineOrEmpty(maxGpuClockFile)) / 1000000});
        } catch (Exception ignored) {
        }
        try {
            statsIntent.putExtra("gpu_freq", new int[]{Integer.parseInt(TricksterUtils.readFileLineOrEmpty(sgxFreqFile)) / 1000000,
                    Integer.parseInt(TricksterUtils.readFileLineOrEmpty(sgxFreqLimitFile)) / 1000000});
        } catch (Exception ignored) {
        }
        try {
            // Kept undivided, unlike the other GPU readings, and compared below with the debug
            // rate.
            gpuFreq = Integer.parseInt(TricksterUtils.readFileLineOrEmpty(gpuOverclockFile));
        } catch (Exception ignored) {
        }
        try {
            // Second element is the larger of this rate and gpuFreq, e.g. rate 320 with gpuFreq
            // 200 gives {320, 320}.
            int f = Integer.parseInt(TricksterUtils.readPathLineOrEmpty("/sys/kernel/debug/clock/3d/rate")) / 1000000;
            if (f > gpuFreq) gpuFreq = f;
            statsIntent.putExtra("gpu_freq", new int[]{f, gpuFreq});
        } catch (Exception ignored) {
        }

        try {
            statsIntent.putExtra("cpu_usage", readCpuUsage(statFile));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (IOException ignored) {
        }
        try {
            statsIntent.putExtra("mem_used", readMemUsed(memInfoFile));
        } catch (Exception ignored) {
        }

        postStats();
    }

    private void postStats() {
        // Created lazily on the first post and bound to the main looper, so every StatsDispatcher
        // runs there.
        if (handler == null) {
            handler = new Handler(context.getMainLooper());
        }
        // The dispatcher copies statsIntent here while run still holds the lock, so the next pass
        // cannot alter what the listener gets.
        handler.post(new StatsDispatcher(this));
    }
}
