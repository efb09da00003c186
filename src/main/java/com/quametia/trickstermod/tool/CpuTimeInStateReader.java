/*
 * Reads how long cpu0 has spent at each frequency from sysfs and returns a bundle keyed by state:
 * "-1" holds total elapsed time, "0" holds deep sleep, and each other key is a frequency in MHz.
 * execute gathers the raw times in milliseconds. computeCpuDeltas then replaces each time with a
 * {time, percent} pair, measured either from boot or, when stats warping is on, from offsets saved
 * in preferences.
 */
package com.quametia.trickstermod.tool;

import android.os.Bundle;
import android.os.SystemClock;

import com.quametia.trickstermod.TricksterUtils;

import java.util.ArrayList;
import java.util.Collections;

class CpuTimeInStateReader extends SettingsAction {
    // Turns the raw times into {time, percentage of total} pairs, relative to stored offsets when enabled
    private void computeCpuDeltas(Bundle bundle) {
        if (BaseSettingsView.kernelSettings.isCpuStatsWarp()) {
            String[] offsets = TricksterUtils.SEMICOLON_PATTERN.split(BaseSettingsView.kernelSettings.getCpuStatsWarpOffsets());
            if (offsets.length != bundle.keySet().size()) {
                // Offsets missing or stale: store the current values and report zeros
                StringBuilder offsetsBuilder = new StringBuilder(128);
                ArrayList<String> keys = new ArrayList<>(bundle.keySet());
                // Sorting with CpuStats.stateComparator fixes the order in which offsets are
                // saved. The else branch depends on that order to pair offsets with keys by index.
                Collections.sort(keys, CpuStats.stateComparator);
                for (String key : keys) {
                    offsetsBuilder.append(TricksterUtils.SEMICOLON_PATTERN.toString()).append(bundle.getLong(key));
                    bundle.putLongArray(key, new long[] { 0L, 0L});
                }
                BaseSettingsView.kernelSettings.setCpuStatsWarpOffsets(offsetsBuilder.substring(1));
            } else {
                ArrayList<Long> offsetsList = new ArrayList<>(offsets.length);
                for (String offset : offsets) {
                    offsetsList.add(Long.parseLong(offset));
                }
                ArrayList<String> keys = new ArrayList<>(bundle.keySet());
                Collections.sort(keys, CpuStats.stateComparator);
                // Index 0 of both lists is taken as the "-1" total, so the comparator must sort
                // "-1" first. That is why the loop below starts at 1.
                long uptimeDelta = bundle.getLong("-1") - offsetsList.get(0);
                bundle.putLongArray("-1", new long[] { uptimeDelta, 100L});
                for (int i = 1; i < keys.size(); ++i) {
                    String key = keys.get(i);
                    long current = bundle.getLong(key);
                    long delta = current - offsetsList.get(i);
                    // Example: saved total 10000 and state 200000, current total 70000 and state
                    // 230000, gives uptimeDelta 60000, delta 30000 and 50 percent. An unchanged
                    // total yields 0 instead of dividing by zero.
                    long deltaPct = uptimeDelta == 0 ? 0 : 100 * delta / uptimeDelta;
                    bundle.putLongArray(key, new long[] { delta, deltaPct});
                }
            }
        } else {
            // Without warping, each percentage is taken against total time since boot. "-1" itself
            // becomes 100; for example, with total 80000 a state at 20000 gets 25.
            long total = bundle.getLong("-1");
            for (String key : bundle.keySet()) {
                long cpuTimeMs = bundle.getLong(key);
                long percentage = total == 0 ? 0 : 100 * cpuTimeMs / total;
                bundle.putLongArray(key, new long[] { cpuTimeMs, percentage});
            }
        }
    }

    @Override
    public Bundle execute() {
        long elapsedMs = SystemClock.elapsedRealtime();
        Bundle b = new Bundle();
        String timeInState = TricksterUtils.readFileAsString("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
        // With no stats available, only the total is returned, already as a {time, 100} pair, and
        // no deltas are computed.
        if (timeInState.isEmpty()) {
            b.putLongArray("-1", new long[] { elapsedMs, 100L});
        } else {
            // "-1" holds the total elapsed time, "0" the time spent in deep sleep
            b.putLong("-1", elapsedMs);
            String[] states = TricksterUtils.NEWLINE_PATTERN.split(timeInState);
            // elapsedRealtime counts deep sleep but uptimeMillis does not, so their difference is
            // the time spent asleep.
            long sleepMs = elapsedMs - SystemClock.uptimeMillis();
            b.putLong("0", sleepMs);
            for (String state : states) {
                String[] parts = TricksterUtils.SPACES_PATTERN.split(state);
                // Each line holds a frequency in kHz and a time that the code treats as 10 ms
                // ticks. For example, "1512000 4500" becomes key "1512" with 45000 ms.
                int freqMhz = Integer.valueOf(parts[0]) / 1000;
                long timeMs = Long.parseLong(parts[1]) * 10;
                b.putLong(String.valueOf(freqMhz), timeMs);
            }
            computeCpuDeltas(b);
        }
        return b;
    }
}
