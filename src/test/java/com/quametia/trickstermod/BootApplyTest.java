/*
 * Checks set-on-boot with a delay: the boot broadcast only schedules an alarm, and firing that
 * alarm applies the stored hostname, the sysctl entry and the kernel settings bundle. It also
 * posts the completion notification and logs the run. The dirty-boot flag is set before the apply,
 * and a second alarm from the one-second grace period clears it. All three stored sources are set
 * up together so that one boot covers them all, and the finally block puts both nodes and the
 * hostname back.
 */
package com.quametia.trickstermod;

import static com.quametia.trickstermod.SettingTypesTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BootApplyTest {
    @Test
    public void bootAppliesStoredSettingsAfterTheDelay() throws Exception {
        String swappiness = node("/proc/sys/vm/swappiness");
        String cache = node("/proc/sys/vm/vfs_cache_pressure");
        try {
            AppHost.launch();
            Application app = RuntimeEnvironment.getApplication();
            AppPrefs prefs = AppPrefs.getInstance();
            prefs.setSetOnBoot(true);
            prefs.setHostnameSetOnBoot(true);
            prefs.setHostname("bootname");
            prefs.setSysctlSetOnBoot(true);
            // The 30 s delay is why the first pass below leaves the node untouched and only
            // schedules an alarm.
            prefs.setSetOnBootDelay(30);
            prefs.setApplyGracePeriod(1);
            prefs.setDirtyBoot(false);
            Bundle kernel = new Bundle();
            kernel.putString("VFS_CACHE", "110");
            prefs.restoreSettings(kernel);
            // Sysctl entries live in their own "sysctl" preferences file, keyed by sysctl name,
            // apart from the kernel bundle restored above.
            app.getSharedPreferences("sysctl", Context.MODE_PRIVATE).edit().putString("vm.swappiness", "61").commit();

            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            AppHost.idle();
            AppHost.runServices();
            // With a delay, the boot pass only sets the alarm.
            assertEquals(swappiness, node("/proc/sys/vm/swappiness"));
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm delayed = shadowOf(alarms).getNextScheduledAlarm();
            // Sending the alarm's PendingIntent by hand runs the delayed apply without waiting 30
            // s; runServices then runs what it started.
            delayed.operation.send();
            AppHost.runServices();

            assertEquals("bootname", ToolsTabTest.prop("net.hostname"));
            assertEquals("61", node("/proc/sys/vm/swappiness"));
            assertEquals("110", node("/proc/sys/vm/vfs_cache_pressure"));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification done = shadowOf(nm).getNotification(R.id.notificationSetOnBootComplete);
            assertEquals(app.getString(R.string.set_on_boot_completed), shadowOf(done).getContentText().toString());
            // The app log lives under the data directory at logs/logfile.
            String log = new String(Files.readAllBytes(new File(app.getApplicationInfo().dataDir, "logs/logfile").toPath()));
            assertTrue(log.contains("Kernel Settings Set on boot"));

            // The grace period's alarm clears the dirty-boot flag set before the apply.
            assertTrue(prefs.isDirtyBoot());
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            AppHost.idle();
            assertFalse(prefs.isDirtyBoot());
        } finally {
            // Each command restores one value, and an empty setprop on net.hostname undoes the
            // boot name.
            TricksterUtils.runShellCommand(null, null, "echo " + swappiness + " > /proc/sys/vm/swappiness",
                    "echo " + cache + " > /proc/sys/vm/vfs_cache_pressure", "setprop net.hostname ''");
        }
    }
}
