/*
 * Robolectric tests of the ADB over Wi-Fi tool on the tools tab: turning it on is refused with
 * Wi-Fi off; with Wi-Fi on it sets the port, runs adbd, shows the address and holds a wake lock;
 * turning it off releases the lock; and the on state survives leaving the tab and coming back.
 * Properties are read through ToolsTabTest.prop, and the port property is emptied after each test
 * so one test's ADB state does not carry into the next.
 */
package com.quametia.trickstermod;

import static com.quametia.trickstermod.ToolsTabTest.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.quametia.trickstermod.tool.BaseSettingsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdbWirelessTest {
    @After
    public void restoreProperties() {
        // An empty port property parses to nothing, which getAdbWirelessStatus reads as off.
        TricksterUtils.runShellCommand(null, null, "setprop service.adb.tcp.port ''");
    }

    /**
     * The Wi-Fi that the tool views ask: their app is the one they were first loaded with.
     */
    private static WifiManager wifi() throws Exception {
        // app is a static field of BaseSettingsView, read by reflection with get(null); the Wi-Fi
        // state must be set on this context for the tool to see it.
        Field app = BaseSettingsView.class.getDeclaredField("app");
        app.setAccessible(true);
        return (WifiManager) ((Context) app.get(null)).getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void adbOverWifiNeedsWifiAndHoldsScreen() throws Exception {
        Fragment tools = ToolsTabTest.tools();
        View adb = tools.getView().findViewById(R.id.adbWireless);
        Switch toggle = adb.findViewById(R.id.switchMain);
        // Off at the start because the emptied port property counts as off.
        assertFalse(toggle.isChecked());
        WifiManager wifi = wifi();

        wifi.setWifiEnabled(false);
        toggle.performClick();
        // The switch change runs as a background action; the wait lets it finish and its bundle
        // come back to the view.
        AppHost.sleepIdle(300);
        assertEquals(tools.getString(R.string.wifi_required), ShadowToast.getTextOfLatestToast());
        // The switch was set back from the returned status, so the refused turn-on shows as off.
        assertFalse(toggle.isChecked());

        wifi.setWifiEnabled(true);
        ((EditText) adb.findViewById(R.id.textValue)).setText("5556");
        ((CheckBox) adb.findViewById(R.id.checkScreenOn)).setChecked(true);
        toggle.performClick();
        AppHost.sleepIdle(300);
        assertTrue(toggle.isChecked());
        assertEquals("5556", prop("service.adb.tcp.port"));
        assertEquals("running", prop("init.svc.adbd"));
        // The status line ends with the stored port after the address.
        assertTrue(((TextView) adb.findViewById(R.id.textStatus)).getText().toString().endsWith(":5556"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        toggle.performClick();
        AppHost.sleepIdle(300);
        // Turning off writes -1 rather than emptying the property.
        assertEquals("-1", prop("service.adb.tcp.port"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void adbStateKeptAfterTabRoundTrip() throws Exception {
        Activity activity = ToolsTabTest.tools().getActivity();
        wifi().setWifiEnabled(true);
        ((Switch) activity.findViewById(R.id.adbWireless).findViewById(R.id.switchMain)).performClick();
        AppHost.sleepIdle(300);
        // Leaves the tools tab for tab 0 and returns to it, then reads the switch from the view
        // now shown.
        AppHost.showTab(activity, 0);
        View adb = AppHost.showTab(activity, 1).getView().findViewById(R.id.adbWireless);
        Switch toggle = adb.findViewById(R.id.switchMain);
        // The switch and the status line are still on after the round trip.
        assertTrue(toggle.isChecked());
        assertTrue(((TextView) adb.findViewById(R.id.textStatus)).getText().length() > 0);

        // The switch on the returned view still drives the tool and turns ADB off.
        toggle.performClick();
        AppHost.sleepIdle(300);
        assertEquals("-1", prop("service.adb.tcp.port"));
    }
}
