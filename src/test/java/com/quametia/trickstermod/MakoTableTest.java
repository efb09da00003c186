/*
 * Checks the device-specific path for "mako". With the device name set before launch,
 * ConfigManager is a MakoConfigManager. The drawer then gains a fifth tab for the screen settings,
 * whose MAKO_RED view reads "255".
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.quametia.trickstermod.main.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MakoTableTest {
    @Test
    public void nexus4GetsTheBuiltInTable() {
        ShadowBuild.setDevice("mako");
        Activity activity = AppHost.launch();

        assertTrue(ConfigManager.getInstance() instanceof MakoConfigManager);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The extra entry is at index 4 and labelled SCREEN_TAB_LAB, so showTab(activity, 4) opens
        // it.
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals(activity.getString(R.string.SCREEN_TAB_LAB), drawer.getAdapter().getItem(4));

        SettingsFragment screen = (SettingsFragment) AppHost.showTab(activity, 4);
        assertEquals("255", SettingTypesTest.value(screen.findSettingView("MAKO_RED")));
    }
}
