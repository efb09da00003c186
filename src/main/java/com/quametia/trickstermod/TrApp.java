/*
 * The process-wide application object, reached through the static getInstance. onCreate configures
 * the bug reporter, restores the saved language and starts the package check service. The premium
 * flag is set later from another thread through setOverridden, which also opens a one-shot latch
 * that awaitInitialized waits on for a limited time. Toasts are posted through a main-thread
 * Handler so any thread can ask for one. The class also owns one remembered dialog, one lazily
 * created wake lock, and helpers for notifications, locale and device facts.
 */
package com.quametia.trickstermod;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import com.quametia.trickstermod.service.ServiceCheckPackage;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.timos.br.BugReporter;
import me.timos.br.config.Destination;
import me.timos.br.config.SendMode;

/**
 * The application object. Most classes capture it in static fields, so it must be set up before
 * any of them loads. Toasts and notifications may be requested from worker threads and are posted
 * to the main thread.
 */
public class TrApp extends Application {
    /**
     * Null until onCreate runs, so getInstance returns null to code that runs before the
     * application is created.
     */
    private static TrApp instance;
    Toast toast;
    private Handler mainHandler;
    private AlertDialog dialog;
    private PowerManager.WakeLock wakeLock;
    private String defaultLanguage;
    /**
     * Volatile because the check thread writes these flags while other threads read them without
     * locking.
     */
    private volatile boolean premium;
    private volatile boolean verified;
    /**
     * Opened by the first answer of the key-package check.
     */
    private final CountDownLatch premiumChecked = new CountDownLatch(1);

    public static TrApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code reached from the rest of onCreate can already use
        // getInstance.
        instance = this;

        // BugLog reads the sinks that init creates, so this comes before any log call.
        BugReporter.setReporterMode(SendMode.EMAIL);
        BugReporter.setStorageMode(Destination.BUFFER);
        // Keeps the last 64 × 1024 = 65536 bytes of log output in memory.
        BugReporter.setBufferSize(64 * 1024);
        BugReporter.setLogTag("TricksterMod");
        BugReporter.setEmailAddress(AppConstants.bugReportEmail);
        BugReporter.setEmailSubject(getString(R.string.app_name));
        BugReporter.setDialogTitleResId(R.string.bug_report);
        BugReporter.setDialogHintResId(R.string.bug_report_hint);
        BugReporter.setLogErrorResId(R.string.bug_report_log_file_creation_error);
        BugReporter.setOkTextResId(R.string.ok);
        BugReporter.setSendTextResId(R.string.send);
        BugReporter.setCancelTextResId(R.string.cancel);
        BugReporter.setFaqTextResId(R.string.faq);
        BugReporter.setSelectClientTextResId(R.string.message_select_email_client);
        BugReporter.setFaqUri(AppConstants.faqUri);
        // Called after every setter, so init sees the complete configuration.
        BugReporter.init(this);

        mainHandler = new Handler(getMainLooper());
        // Captured before any saved language is applied, so the Default entry names the system
        // language rather than the one the user chose.
        defaultLanguage = Locale.getDefault().getLanguage();
        String locale = AppPrefs.getInstance().getLocale();
        // An empty stored locale means follow the system, so nothing is overridden.
        if (!locale.isEmpty()) {
            setLocale(locale);
        }
        // Started on every process start; premium stays false until setOverridden is called.
        startService(new Intent(this, ServiceCheckPackage.class));
    }

    public File getTricksDir() {
        return new File(getFilesDir(), "tricks");
    }

    public String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID is returned as an empty string, never null.
        return id == null ? "" : id;
    }

    public String getKernelVersion() {
        // Falls back to an empty string when the os.version property is unset.
        return System.getProperty("os.version", "");
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this branch only satisfies the checked
            // exception.
            return "";
        }
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Stores the flag, then opens the latch. Later calls still change the flag, but countDown on a
     * latch already at zero does nothing.
     */
    public void setOverridden(boolean premium) {
        this.premium = premium;
        premiumChecked.countDown();
    }

    public boolean isNetworkVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Waits for the key-package check to answer. A check that cannot bind never answers, so the
     * wait is bounded.
     */
    public void awaitInitialized() {
        try {
            // The timed await returns false after three seconds instead of throwing, and that
            // result is ignored, so callers go on with premium still false.
            premiumChecked.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt status that InterruptedException cleared, so the caller can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void showToastResId(int resId, int duration) {
        showToastOnUiThread(getString(resId), duration);
    }

    public void showToastOnUiThread(String text, int duration) {
        // Posting to the main looper makes this callable from any thread; mainHandler is only set
        // in onCreate.
        mainHandler.post(new ToastRunnable(this, text, duration));
    }

    public void showNotificationWithResId(int id, boolean ongoing, int textResId) {
        showNotificationWithResIdIntent(id, ongoing, textResId, null);
    }

    public void showNotificationWithResIdIntent(int id, boolean ongoing, int textResId, PendingIntent intent) {
        // Ongoing notifications are not auto-cancelled and stay until cancelNotification; a null
        // intent leaves the notification with no tap action.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(textResId))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setContentIntent(intent)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    public void cancelNotification(int id) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Keeps the dialog just shown, so a closing activity can dismiss it.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was no longer showing, so a dismissed dialog is not kept.
        dialog = null;
    }

    /**
     * Parallel to getLanguageNames(); "" follows the system language.
     */
    public String[] getLanguageCodes() {
        // Index 0 is the empty code, which means follow the system language.
        return new String[]{"", "en"};
    }

    public String[] getLanguageNames() {
        String[] codes = getLanguageCodes();
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Names come out in the current default locale. For example, with system language de
            // and default locale English, the names read "Default (German)" and "English".
            names[i] = codes[i].isEmpty() ? "Default (" + new Locale(defaultLanguage).getDisplayLanguage() + ")"
                    : new Locale(codes[i]).getDisplayLanguage();
        }
        return names;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setLocale(String language) {
        // Sets the JVM default locale as well as the resource configuration. The Configuration is
        // copied so the live one is not changed before updateConfiguration applies it.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public void acquireWakeLock() {
        if (wakeLock == null) {
            // Created once and reused; SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed.
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TricksterMod:adb");
        }
        // Wake locks are reference-counted by default, so the isHeld checks stop a second acquire
        // from needing a second release.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public boolean isKernelRestoreSupported() {
        // True only when one of DeviceModel's boot partition paths exists on this device.
        return AppConstants.deviceModel.getKernelPartition() != null;
    }
}
