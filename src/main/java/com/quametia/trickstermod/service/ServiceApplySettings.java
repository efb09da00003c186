/*
 * Applies saved settings on IntentService's worker thread, choosing the work by intent action. For
 * ACTION_BOOT_COMPLETED it either sets an alarm that resends the same action after the configured
 * delay, or, when no delay applies, cancels any such pending alarm. It then applies the hostname,
 * the stored sysctl values and the kernel settings bundle in that order, and ends with an optional
 * notification and a SettingsAppliedEvent. Kernel settings are withheld, with a notification,
 * after a dirty shutdown or when the device ids changed.
 */
package com.quametia.trickstermod.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.event.MainThreadBus;
import com.quametia.trickstermod.event.SettingsAppliedEvent;
import com.quametia.trickstermod.main.ActivityGenerals;

import java.util.Map;

import me.timos.br.BugLog;
import me.timos.br.BugReporter;

public class ServiceApplySettings extends IntentService {

    private TrApp app;
    private AppPrefs settings;
    private ConfigManager kernel;

    public ServiceApplySettings() {
        super("ServiceApplySettings");

        this.app = TrApp.getInstance();
        this.settings = AppPrefs.getInstance();
        this.kernel = ConfigManager.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The ServiceMakoColor class name serves as this action, and it re-applies stored kernel
        // settings with no boot checks and no delay.
        if (action.equals(ServiceMakoColor.class.getSimpleName())) {
            kernel.applyStoredSettings();
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            int setOnBootDelay;
            // Defaults to true for the boot broadcast. The alarm intent built below sets it to
            // false, so the later run goes straight to applying.
            boolean delayedApply = intent.getBooleanExtra("delay_apply", true);

            // Skipped on the delayed run, which walks each part and logs the disabled ones.
            if (delayedApply && !settings.isHostnameSetOnBoot() && !settings.isSysctlSetOnBoot() && !settings.isSetOnBoot()) {
                BugLog.debug("Set on boot but NOTHING TO DO");
                return;
            }

            setOnBootDelay = settings.getSetOnBootDelay();

            if (delayedApply && setOnBootDelay > 0) {
                AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                Intent applyIntent = new Intent(Intent.ACTION_BOOT_COMPLETED, null,
                        app, ServiceApplySettings.class);
                applyIntent.putExtra("delay_apply", false);

                PendingIntent applyPendingIntent = PendingIntent.getService(app, 0, applyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // The delay is in seconds, so 30 becomes 30000 ms after elapsedRealtime.
                // ELAPSED_REALTIME doesn't wake the device, so delivery can wait until it is
                // awake.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + setOnBootDelay * 1000, applyPendingIntent);

                BugLog.debug("Set on boot delay: " + setOnBootDelay + "s");
                BugReporter.writeBufferToFile();
            } else {
                // FLAG_NO_CREATE only looks up the pending intent the delayed path created,
                // without making one. Cancelling it stops a still-pending alarm from running the
                // apply a second time.
                PendingIntent applyPendingIntent = PendingIntent.getService(app, 0,
                        new Intent(Intent.ACTION_BOOT_COMPLETED, null, app, ServiceApplySettings.class),
                        PendingIntent.FLAG_NO_CREATE);

                if (applyPendingIntent != null) {
                    applyPendingIntent.cancel();
                }

                // Single quotes, with any inner quotes escaped, keep the hostname a single
                // argument to setprop.
                if (settings.isHostnameSetOnBoot() && !settings.getHostname().isEmpty()) {
                    String hostname = settings.getHostname();

                    BugLog.debug("HOSTNAME Set on boot");
                    TricksterUtils.runShellCommand(null, null, "setprop net.hostname '" + escapeSingleQuotes(hostname) + "'");
                } else {
                    BugLog.debug("Hostname Set on boot disabled or saved hostname is empty");
                }

                if (settings.isSysctlSetOnBoot()) {
                    BugLog.debug("Sysctl Set on boot");
                    StringBuilder command = new StringBuilder();
                    // Each stored entry becomes one key='value' pair: {vm.swappiness=60} gives
                    // busybox sysctl -w vm.swappiness='60' &> /dev/null. With no entries, no
                    // command runs.
                    Map<String, String> all = TricksterUtils.identity(getSharedPreferences("sysctl", MODE_PRIVATE).getAll());
                    if (!all.isEmpty()) {
                        for (String key : all.keySet()) {
                            command.append(" ");
                            command.append(key);
                            command.append("=");
                            command.append("'");
                            command.append(escapeSingleQuotes(all.get(key)));
                            command.append("'");
                        }
                        TricksterUtils.runShellCommand(null, null, "busybox sysctl -w" + command.toString() + " &> /dev/null");
                    }
                } else {
                    BugLog.debug("Sysctl Set on boot disabled");
                }

                if (settings.isSetOnBoot()) {
                    BugLog.debug("Kernel Settings Set on boot");
                    Intent activityIntent;
                    Bundle savedSettings = settings.getSettingsBundle();
                    // An empty stored bundle falls back to a previous_settings extra, the same key
                    // that the device-change notification below passes to ActivityGenerals.
                    if (savedSettings.size() == 0) {
                        savedSettings = intent.getBundleExtra("previous_settings");
                        if (savedSettings == null) {
                            BugLog.debug("Last settings are empty");
                            BugReporter.writeBufferToFile();
                            return;
                        }
                    }

                    // After a dirty shutdown, kernel settings aren't applied. The user is notified
                    // instead and the flag is cleared, so the next boot applies normally. This
                    // return also skips the completion notification and the SettingsAppliedEvent.
                    if (settings.isDirtyBoot()) {
                        BugLog.debug("Dirty shutdown detected");
                        activityIntent = new Intent(Intent.ACTION_BOOT_COMPLETED, null, app, ActivityGenerals.class);
                        activityIntent.putExtra("result", R.string.set_on_boot_error_query);
                        app.showNotificationWithResIdIntent(R.id.notificationSetOnBootNOK, false, R.string.set_on_boot_error,
                                PendingIntent.getActivity(app, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                        settings.setDirtyBoot(false);
                        BugReporter.writeBufferToFile();
                        return;
                    }

                    // A false result stops the apply and attaches the saved bundle to the
                    // notification's intent for ActivityGenerals.
                    if (!settings.checkAndStoreDeviceIds()) {
                        BugLog.debug("New kernel or device detected");
                        activityIntent = new Intent(Intent.ACTION_BOOT_COMPLETED, null, app, ActivityGenerals.class);
                        activityIntent.putExtra("result", R.string.set_on_boot_config_query);
                        activityIntent.putExtra("previous_settings", savedSettings);
                        app.showNotificationWithResIdIntent(R.id.notificationSetOnBootNOK, false, R.string.set_on_boot_config,
                                PendingIntent.getActivity(app, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                        BugReporter.writeBufferToFile();
                        return;
                    }

                    kernel.scheduleAlarm();
                    kernel.applyBundle(savedSettings);
                } else {
                    BugLog.debug("Kernel Settings Set on boot disabled");
                }
                // Shown whenever the apply path gets here, even if every part was disabled.
                if (settings.isSetOnBootNotification()) {
                    app.showNotificationWithResId(R.id.notificationSetOnBootComplete, false, R.string.set_on_boot_completed);
                }

                BugReporter.writeBufferToFile();
                MainThreadBus.getInstance().post(new SettingsAppliedEvent());
            }
        }
    }

    // Makes a value safe to place inside a single-quoted shell argument
    private static String escapeSingleQuotes(String value) {
        // It closes the quote, adds an escaped quote and reopens it: it's becomes it'\''s, which
        // the shell reads back as it's. Null stays null.
        return value == null ? null : value.replace("'", "'\\''");
    }

}
