/*
 * Acts on a shortcut request off the main thread. It waits for the app to finish initializing and
 * sends non-premium users to the premium screen. Otherwise the string resource id in the "result"
 * extra picks one action: start the media scanner service, toggle ADB over Wi-Fi, or flip one of
 * two kernel flags.
 */
package com.quametia.trickstermod.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.event.MainThreadBus;
import com.quametia.trickstermod.event.SettingsAppliedEvent;
import com.quametia.trickstermod.service.ServiceMediaScanner;
import com.quametia.trickstermod.tool.AdbWireless;

import java.util.Properties;

class ShortcutThread extends Thread {
    private Intent intent;

    public ShortcutThread(Intent in) {
        intent = in;
    }

    @Override
    public void run() {
        // Blocks this thread until the app is initialized, because premium state and settings are
        // read right after.
        ActivityGenerals.app.awaitInitialized();

        if (!ActivityGenerals.app.isPremium()) {
            Intent i = new Intent("action_premium", null,
                    ActivityGenerals.app, ActivityGenerals.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityGenerals.app.startActivity(i);
            return;
        }
        // A missing extra reads as 0, which matches no case, so nothing happens.
        switch (intent.getIntExtra("result", 0)) {
            case R.string.media_scanner:
                // The service is started only if it is not already running.
                if (!TricksterUtils.isServiceRunning(ActivityGenerals.app, ServiceMediaScanner.class)) {
                    Intent i = new Intent(ActivityGenerals.app, ServiceMediaScanner.class);
                    ActivityGenerals.app.startService(i);
                }
                break;
            case R.string.adb_over_wifi:
                toggleAdbWireless();
                break;
            case R.string.shortcut_wf_pm:
                toggleShortcut("WF_PM");
                break;
            case R.string.shortcut_ffc:
                toggleShortcut("FFC");
                break;
        }
    }

    private void toggleAdbWireless() {
        // Requests the opposite of the current ADB state, using the screen-on and port values from
        // settings.
        int result = AdbWireless.applyAdbWireless(!AdbWireless.getAdbWirelessStatus(), true,
                ActivityGenerals.settings.isAdbScreenOn(), ActivityGenerals.settings.getAdbPort());
        // Only the Wi-Fi-required result shows a toast; every other result posts a
        // SettingsAppliedEvent on the main-thread bus.
        if (result == R.string.wifi_required) {
            ActivityGenerals.app.showToastResId(result, Toast.LENGTH_LONG);
        } else {
            MainThreadBus.getInstance().post(new SettingsAppliedEvent());
        }
    }

    private void toggleShortcut(String prop) {
        Properties props = ActivityGenerals.configManager.getProperties(prop);
        // An empty result means the kernel does not expose this property, so a not-supported toast
        // is shown instead.
        if (!props.isEmpty()) {
            // Flips the current value. The one-entry bundle is applied to the kernel first and
            // then stored in settings.
            boolean boolValue = !TricksterUtils.isEnabledValue(props.getProperty(prop));
            Bundle b = new Bundle();
            b.putString(prop, TricksterUtils.boolToFlag(boolValue));
            ActivityGenerals.configManager.applyBundle(b);
            ActivityGenerals.settings.restoreSettings(b);
        } else {
            ActivityGenerals.app.showToastResId(R.string.shortcut_kernel_not_support, Toast.LENGTH_LONG);
        }
    }
}
