/*
 * Drives one kernel setting through the settings tab from start to finish. It edits SWAPPINESS in
 * its value dialog and presses the Apply menu item. It then checks the live node, the stored
 * bundle, the dirty-boot flag with its clearing alarm, the success toast and the refreshed row.
 * The node is written off the main thread, so the node is polled before anything else is checked,
 * and the finally block writes the first reading back even when an assertion fails.
 */
package com.quametia.trickstermod;

import static com.quametia.trickstermod.SettingTypesTest.KERNSPE;
import static com.quametia.trickstermod.SettingTypesTest.clickValue;
import static com.quametia.trickstermod.SettingTypesTest.node;
import static com.quametia.trickstermod.SettingTypesTest.press;
import static com.quametia.trickstermod.SettingTypesTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;

import com.quametia.trickstermod.main.SettingsFragment;
import com.quametia.trickstermod.service.ServiceMakoColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplySettingsTest {
    private static final String SWAPPINESS = "/proc/sys/vm/swappiness";

    @Test
    public void applySetsNodeStoresValueAndReadsBack() throws Exception {
        String original = node(SWAPPINESS);
        // Picks a value that differs from the current one and stays within 0 to 100: 60 becomes
        // 61, while 100 becomes 99 instead of 101.
        String changed = String.valueOf(Integer.parseInt(original) == 100 ? 99 : Integer.parseInt(original) + 1);
        try {
            Activity activity = AppHost.launch();
            SettingsFragment tab = (SettingsFragment) AppHost.showTab(activity, KERNSPE);
            Menu menu = shadowOf(activity).getOptionsMenu();
            // Menu item visibility is only recomputed when the panel is prepared, so it is
            // prepared again before each check; with nothing edited yet, Apply stays hidden.
            activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
            assertFalse(menu.findItem(R.id.menuApply).isVisible());

            AlertDialog dialog = clickValue(tab.findSettingView("SWAPPINESS"));
            ((EditText) dialog.findViewById(R.id.textValue)).setText(changed);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
            assertTrue(menu.findItem(R.id.menuApply).isVisible());

            shadowOf(activity).clickMenuItem(R.id.menuApply);
            // Waits up to 20000 ms for the node to show the new value; a failed read counts as not
            // yet rather than ending the wait.
            AppHost.await(() -> {
                try {
                    return changed.equals(node(SWAPPINESS));
                } catch (Exception e) {
                    return false;
                }
            }, 20000);
            // Gives the work that follows the write, such as storing the bundle and showing the
            // toast, time to finish before it is checked.
            AppHost.sleepIdle(500);

            assertEquals(changed, AppPrefs.getInstance().getSettingsBundle().getString("SWAPPINESS"));
            assertTrue(AppPrefs.getInstance().isDirtyBoot());
            AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            assertEquals("clear_dirty_flag",
                    shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
            assertEquals(activity.getString(R.string.settings_apply_sucessfully), ShadowToast.getTextOfLatestToast());
            assertFalse(tab.hasChanges());
            assertEquals(changed, value(tab.findSettingView("SWAPPINESS")));
            // Without the kcal node the colour service is kept stopped.
            assertEquals(ServiceMakoColor.class.getName(),
                    shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        } finally {
            TricksterUtils.runShellCommand(null, null, "echo " + original + " > " + SWAPPINESS);
        }
    }
}
