/*
 * Covers the two boot cases where the app asks before applying: a dirty-boot flag left from an
 * earlier run, and a stored kernel version that differs from the running one. Each boot posts a
 * query notification, and opening it starts a query screen. OK on that screen applies the stored
 * settings, and Cancel turns set-on-boot off. The node under test is read first and written back
 * in finally.
 */
package com.quametia.trickstermod;

import static com.quametia.trickstermod.SettingTypesTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootQueryTest {
    /**
     * Boots, then opens the notification that asks instead of applying.
     */
    private static Activity bootAndOpenQuery(Application app, int text) throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        AppHost.runServices();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checks the query notification's text against the given string resource, then opens its
        // content intent and starts the activity that intent launched.
        Notification ask = shadowOf(nm).getNotification(R.id.notificationSetOnBootNOK);
        assertEquals(app.getString(text), shadowOf(ask).getContentText().toString());
        ask.contentIntent.send();
        AppHost.idle();
        return AppHost.start(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Finds the first Button in the activity's view tree whose label equals the given string
     * resource.
     */
    private static android.widget.Button button(Activity activity, int text) {
        return BugReportTest.find(activity.getWindow().getDecorView(), android.widget.Button.class, activity.getString(text));
    }

    @Test
    public void dirtyBootAndNewKernelAskBeforeApplying() throws Exception {
        String cache = node("/proc/sys/vm/vfs_cache_pressure");
        try {
            AppHost.launch();
            Application app = RuntimeEnvironment.getApplication();
            AppPrefs prefs = AppPrefs.getInstance();
            prefs.setSetOnBoot(true);
            // With no delay, the boot pass reaches the check at once, so the notification is
            // already there after the first runServices.
            prefs.setSetOnBootDelay(0);
            prefs.setDirtyBoot(true);
            Bundle kernel = new Bundle();
            kernel.putString("VFS_CACHE", "110");
            prefs.restoreSettings(kernel);

            // Until OK is pressed the node keeps its old value, because the dirty flag holds the
            // apply back.
            Activity query = bootAndOpenQuery(app, R.string.set_on_boot_error);
            assertEquals(cache, node("/proc/sys/vm/vfs_cache_pressure"));
            assertEquals(app.getString(R.string.set_on_boot_error_query),
                    ((TextView) query.findViewById(R.id.txt_query)).getText().toString());
            button(query, R.string.ok).performClick();
            AppHost.runServices();
            assertEquals("110", node("/proc/sys/vm/vfs_cache_pressure"));
            assertTrue(query.isFinishing());

            // A new kernel (after the grace period): the saved settings travel with the
            // question, and Cancel turns set-on-boot off.
            prefs.setDirtyBoot(false);
            // An old version string that differs from the running kernel makes the next boot ask
            // the config question instead of the dirty-boot one.
            app.getSharedPreferences("trickstermod", Context.MODE_PRIVATE).edit()
                    .putString("kernel_version", "0.0-old").commit();
            query = bootAndOpenQuery(app, R.string.set_on_boot_config);
            Bundle carried = query.getIntent().getBundleExtra("previous_settings");
            assertEquals("110", carried.getString("VFS_CACHE"));
            assertEquals(app.getString(R.string.set_on_boot_config_query),
                    ((TextView) query.findViewById(R.id.txt_query)).getText().toString());
            button(query, R.string.cancel).performClick();
            assertFalse(prefs.isSetOnBoot());
            assertTrue(query.isFinishing());
        } finally {
            TricksterUtils.runShellCommand(null, null, "echo " + cache + " > /proc/sys/vm/vfs_cache_pressure");
        }
    }
}
