/*
 * Applies a bundle of settings off the main thread. It first cancels any pending set-on-boot
 * service intent, then stores the settings, schedules the alarm and writes the values. When it
 * finishes, it refreshes the SettingsFragment found under the given tag. The tag must match that
 * fragment's tag, or no refresh happens.
 */
package com.quametia.trickstermod.main;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.BackgroundTask;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.service.ServiceApplySettings;

public class ApplySettingsTask extends BackgroundTask<Bundle, Void, Void> {
    private String tag;

    /**
     * The tag is kept only to look the fragment up again once the work has finished.
     */
    public ApplySettingsTask(String tag) {
        this.tag = tag;
    }

    @Override
    public Void doInBackground(Bundle... params) {
        TrApp app = TrApp.getInstance();
        ConfigManager cm = ConfigManager.getInstance();
        AppPrefs ap = AppPrefs.getInstance();

        // remove pending intent for set on boot
        PendingIntent pi = PendingIntent.getService(app, 0,
                new Intent(Intent.ACTION_BOOT_COMPLETED, null, app, ServiceApplySettings.class),
                PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE makes getService return null instead of creating an intent, so the notice
        // and the cancel only happen when a set-on-boot intent was already pending.
        if (pi != null) {
            app.showNotificationWithResId(R.id.notificationSetOnBootCancelled,
                    false, R.string.set_on_boot_canceled_new_settings);
            //Cancel set on boot intent
            pi.cancel();
        }

        // params[0] must be supplied; a call with no bundle throws ArrayIndexOutOfBoundsException
        // here.
        ap.restoreSettings(params[0]);
        cm.scheduleAlarm();
        cm.applyBundle(params[0]);
        app.showToastResId(R.string.settings_apply_sucessfully, Toast.LENGTH_SHORT);

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // The fragment manager is null-checked, and the fragment is refreshed only when it is
        // still found and visible.
        if (getFragmentManager() != null) {
            SettingsFragment sf = (SettingsFragment) getFragmentManager().findFragmentByTag(tag);
            if (sf != null && sf.isVisible()) {
                sf.refreshContent();
            }
        }
    }
}
