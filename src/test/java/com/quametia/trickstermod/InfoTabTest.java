/*
 * Tests the info tab shown first on launch. It covers the device info line, the donate status that
 * refreshes on an AppEvent, and the CPU time-in-state view fed by a hand-built bundle. It also
 * covers the live status rows for CPU, memory and battery temperature in the chosen unit.
 * Switching to tab 1 and back checks that the CPU view keeps its content.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quametia.trickstermod.event.AppEvent;
import com.quametia.trickstermod.event.MainThreadBus;
import com.quametia.trickstermod.tool.CpuStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceInfoAndDonateStatusFollowAppEvent() {
        Activity activity = AppHost.launch();
        String info = text(activity.findViewById(R.id.fragment_container), R.id.textDeviceInfo);
        assertTrue(info.contains(Build.MODEL));
        assertTrue(info.contains(Build.DEVICE));
        assertTrue(info.contains(System.getProperty("os.version")));

        TextView donate = activity.findViewById(R.id.textDonateStatus);
        assertEquals("Donated: " + activity.getString(R.string.no), donate.getText().toString());
        // Clearing the text first shows that the AppEvent post, not the earlier layout, wrote the
        // status back.
        donate.setText("");
        MainThreadBus.getInstance().post(new AppEvent());
        AppHost.idle();
        assertEquals("Donated: " + activity.getString(R.string.no), donate.getText().toString());
    }

    @Test
    public void cpuStatsShowStatesOrNotAvailable() {
        Activity activity = AppHost.launch();
        CpuStats stats = activity.findViewById(R.id.cpuStats);
        // This machine's kernel has no time-in-state statistics.
        assertEquals(activity.getString(R.string.cpu_stats_na_kernel), text(stats, R.id.textStatus));

        // What the reader gives on a kernel with statistics: {time ms, percent} per state.
        Bundle b = new Bundle();
        // Here "-1" holds the total and "0" the deep-sleep entry; the total of 90061000 ms is 1
        // day 1 h 1 min 1 s, the figures the status line starts with.
        b.putLongArray("-1", new long[]{90061000, 100});
        // 45030500 ms is 45030 s once the half second is dropped, which is 12 h 30 min 30 s, shown
        // with 50 percent; 3600000 ms for 1512 gives 01:00:00 and 4 percent.
        b.putLongArray("0", new long[]{45030500, 50});
        b.putLongArray("1512", new long[]{3600000, 4});
        // A state with zero time gets no row, so only 0 and 1512 become children, and 384 is named
        // in the not-used part of the status instead.
        b.putLongArray("384", new long[]{0, 0});
        stats.onBundleReceived(b);
        LinearLayout states = stats.findViewById(R.id.layoutStates);
        assertEquals(2, states.getChildCount());
        assertEquals(activity.getString(R.string.state_text, activity.getString(R.string.deep_sleep), "12:30:30", 50),
                ((TextView) states.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.state_text, "1512 MHz", "01:00:00", 4),
                ((TextView) states.getChildAt(1)).getText().toString());
        String status = text(stats, R.id.textStatus);
        assertTrue(status.startsWith(activity.getString(R.string.total_state_time,
                activity.getString(R.string.dd_hhmmss, 1L, 1L, 1L, 1L))));
        assertTrue(status.endsWith(activity.getString(R.string.not_used_states, "384")));

        ((CheckBox) stats.findViewById(R.id.checkWarp)).performClick();
        // Each click flips the warp preference, so the second click returns it to false.
        assertTrue(AppPrefs.getInstance().isCpuStatsWarp());
        ((CheckBox) stats.findViewById(R.id.checkWarp)).performClick();
        assertFalse(AppPrefs.getInstance().isCpuStatsWarp());
    }

    @Test
    public void cpuStatsKeptAfterTabRoundTrip() {
        Activity activity = AppHost.launch();
        AppHost.showTab(activity, 1);
        AppHost.showTab(activity, 0);
        assertEquals(activity.getString(R.string.cpu_stats_na_kernel), text(activity.findViewById(R.id.cpuStats), R.id.textStatus));
    }

    @Test
    public void liveStatusShowsReadingsInChosenUnit() {
        AppPrefs.getInstance().setTempUnitInF(false);
        Activity activity = AppHost.launch();
        View status = activity.findViewById(R.id.deviceStatus);
        // Readings arrive asynchronously, and the battery row becomes a LinearLayout once they
        // have, so this waits up to 10000 ms for that.
        AppHost.await(() -> status.findViewById(R.id.viewBatteryTemp) instanceof LinearLayout, 10000);

        assertTrue(text(status.findViewById(R.id.viewCpuUsage), R.id.textStatus).matches("CPU usage: \\d+%"));
        assertTrue(text(status.findViewById(R.id.viewMemStats), R.id.textStatus).startsWith("Memory"));
        View battery = status.findViewById(R.id.viewBatteryTemp);
        assertEquals(activity.getString(R.string.battery_temp, "32.5", "Good", activity.getString(R.string.unit_c)),
                text(battery, R.id.textStatus));

        AppPrefs.getInstance().setTempUnitInF(true);
        // 32.5 °C times 9/5 is 58.5, plus 32 gives 90.5 °F; the row picks up the unit change on a
        // later refresh, hence the second wait.
        String fahrenheit = activity.getString(R.string.battery_temp, "90.5", "Good", activity.getString(R.string.unit_f));
        AppHost.await(() -> fahrenheit.equals(text(battery, R.id.textStatus)), 10000);
    }
}
