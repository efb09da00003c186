/*
 * Keeps the app's persistent state in two private SharedPreferences files opened once:
 * "trickstermod" for typed options such as ADB, theme, boot behaviour, storage folders and a
 * script checksum, and "settings" for named string values that are exported and restored as
 * Bundles and cleared by key prefix or as a whole. A single instance is built eagerly and shared
 * by all callers. Every setter writes through one long-lived Editor and ends with apply(), so the
 * value can be read at once while the disk write runs in the background. checkAndStoreDeviceIds
 * ties the settings file to the current Android ID and kernel version.
 */
package com.quametia.trickstermod;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;
import java.util.Map;

final public class AppPrefs {
    /**
     * Created during class initialisation, so TrApp.getInstance() must already return the
     * application the first time this class is touched; every caller then shares this object and
     * its two editors.
     */
    private static final AppPrefs instance = new AppPrefs();
    private SharedPreferences prefs;
    /**
     * Shared by every setter of the options file for the object's lifetime; a put stays pending in
     * it until the next apply(), which writes all pending edits together.
     */
    private SharedPreferences.Editor prefsEditor;
    private TrApp app;
    private SharedPreferences settingsPrefs;
    /**
     * Shared editor for the settings file, used by the prefix clears, the full clear and
     * restoreSettings.
     */
    private SharedPreferences.Editor settingsEditor;

    private AppPrefs() {
        this.app = TrApp.getInstance();
        this.prefs = this.app.getSharedPreferences("trickstermod", Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        this.settingsPrefs = this.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.settingsEditor = this.settingsPrefs.edit();;
    }

    public static final AppPrefs getInstance()
    {
        return AppPrefs.instance;
    }

    /**
     * Returns true only when both the current Android ID and kernel version equal the stored
     * copies. Each mismatch stores the new value, and any mismatch then wipes the whole settings
     * file, so settings saved under another ID or kernel are dropped; a later call with the same
     * IDs returns true.
     */
    public boolean checkAndStoreDeviceIds() {
        boolean ok = true;
        if (!this.app.getAndroidId().equals(this.prefs.getString("android_id", "")))
        {
            this.prefsEditor.putString("android_id", this.app.getAndroidId());
            ok = false;
        }
        if (!this.app.getKernelVersion().equals(this.prefs.getString("kernel_version", "")))
        {
            this.prefsEditor.putString("kernel_version", this.app.getKernelVersion());
            ok = false;
        }
        // Applies the new IDs before the settings are cleared; it also runs when nothing changed.
        this.prefsEditor.apply();
        if (!ok)
            this.clearSettings();
        return ok;
    }

    public void clearGovControlSettings()
    {
        // Reads keys from getAll() and removes them through the editor, never from the map itself;
        // keys without the GOV_CONTROL prefix stay.
        Map<String, ?> ents = this.settingsPrefs.getAll();
        for (Map.Entry<String, ?> ent : ents.entrySet())
        {
            if (ent.getKey().startsWith("GOV_CONTROL"))
                this.settingsEditor.remove(ent.getKey());
        }
        this.settingsEditor.apply();
    }

    public void clearIoControlSettings()
    {
        // Same pass as clearGovControlSettings, for keys starting with IO_CONTROL.
        Map<String, ?> ents = this.settingsPrefs.getAll();
        for (Map.Entry<String, ?> ent : ents.entrySet())
        {
            if (ent.getKey().startsWith("IO_CONTROL"))
                this.settingsEditor.remove(ent.getKey());
        }
        this.settingsEditor.apply();
    }

    private void clearSettings() {
        // Drops every key in the settings file; the options file, with the stored IDs, is
        // untouched.
        this.settingsEditor.clear();
        this.settingsEditor.apply();
    }

    public boolean isAdbScreenOn() {
        return this.prefs.getBoolean("adb_screen_on", false);
    }

    public String getAdbPort() {
        return this.prefs.getString("adb_port", "5555");
    }

    public int getApplyGracePeriod() {
        return this.prefs.getInt("apply_grace_period", 1);
    }

    public void setApplyGracePeriod(int applyGracePeriod) {
        this.prefsEditor.putInt("apply_grace_period", applyGracePeriod);
        this.prefsEditor.apply();
    }

    public boolean isColorServiceEnabled() {
        // True only when the flag, which defaults to true, is set and the kcal sysfs node exists,
        // so a device without that node reads false whatever was stored.
        return this.prefs.getBoolean("color_service", true) && new File("/sys/devices/platform/kcal_ctrl.0/kcal").exists();
    }

    public void setColorService(boolean colorService) {
        this.prefsEditor.putBoolean("color_service", colorService);
        this.prefsEditor.apply();
    }

    public String getCpuStatsWarpOffsets() {
        // Stored under a key ending in 0; setCpuStatsWarp(false) removes it.
        return this.prefs.getString("cpu_stats_warp_offsets0", "");
    }

    public void setCpuStatsWarpOffsets(String cpuStatsWarpOffsets) {
        this.prefsEditor.putString("cpu_stats_warp_offsets0", cpuStatsWarpOffsets);
        this.prefsEditor.apply();
    }

    public boolean isCpuStatsWarp() {
        return this.prefs.getBoolean("cpu_stats_warp", false);
    }

    public boolean isDirtyBoot() {
        return this.prefs.getBoolean("dirty_boot", false);
    }

    public void setDirtyBoot(boolean dirtyBoot) {
        this.prefsEditor.putBoolean("dirty_boot", dirtyBoot);
        this.prefsEditor.apply();
    }

    public String getGlobalProfileLocation() {
        return this.prefs.getString("global_profile_location", "tm_profiles");
    }

    public void setGlobalProfileLocation(String globalProfileLocation) {
        this.prefsEditor.putString("global_profile_location", globalProfileLocation);
        this.prefsEditor.apply();
    }

    public String getHostname() {
        return this.prefs.getString("hostname", "");
    }

    public void setHostname(String hostname) {
        this.prefsEditor.putString("hostname", hostname);
        this.prefsEditor.apply();
    }

    public int getIcon() {
        return this.prefs.getInt("icon", 0);
    }

    public void setIcon(int icon) {
        this.prefsEditor.putInt("icon", icon);
        this.prefsEditor.apply();
    }

    public String getKernelBackupLocation() {
        return this.prefs.getString("kernel_backup_location", "kernel_backups");
    }

    public void setKernelBackupLocation(String kernelBackupLocation) {
        this.prefsEditor.putString("kernel_backup_location", kernelBackupLocation);
        this.prefsEditor.apply();
    }

    public Bundle getSettingsBundle() {
        Bundle sSettings = new Bundle();
        // Each value, whatever type it was stored as, goes in as its String.valueOf text, e.g. a
        // stored int 3 becomes "3"; restoreSettings writes them back as strings.
        for (Map.Entry<String, ?> ent : this.settingsPrefs.getAll().entrySet()) {
            sSettings.putString(ent.getKey(), String.valueOf(ent.getValue()));
        }
        return sSettings;
    }

    public int getLastCurrentTab() {
        return this.prefs.getInt("last_current_tab", 0);
    }

    public void setLastCurrentTab(int lastCurrentTab) {
        this.prefsEditor.putInt("last_current_tab", lastCurrentTab);
        this.prefsEditor.apply();
    }

    public Bundle getMakoColors() {
        Bundle sMakoColors = new Bundle();
        // Each channel reads from the settings file, not the options file, and falls back to "255"
        // when unset; values stay strings.
        sMakoColors.putString("MAKO_RED", this.settingsPrefs.getString("MAKO_RED", "255"));
        sMakoColors.putString("MAKO_GREEN", this.settingsPrefs.getString("MAKO_GREEN", "255"));
        sMakoColors.putString("MAKO_BLUE", this.settingsPrefs.getString("MAKO_BLUE", "255"));
        return sMakoColors;
    }

    public long getScriptCrc() {
        // -1 when no checksum was saved; a real CRC-32 from TricksterUtils.crc32OfFile is never
        // negative.
        return this.prefs.getLong("script_crc", -1L);
    }

    public void setScriptCrc(long scriptCrc) {
        this.prefsEditor.putLong("script_crc", scriptCrc);
        this.prefsEditor.apply();
    }

    public int getSetOnBootDelay() {
        return this.prefs.getInt("set_on_boot_delay", 0);
    }

    public void setSetOnBootDelay(int setOnBootDelay) {
        this.prefsEditor.putInt("set_on_boot_delay", setOnBootDelay);
        this.prefsEditor.apply();
    }

    public int getTheme() {
        return this.prefs.getInt("theme", 0);
    }

    public void setTheme(int theme) {
        this.prefsEditor.putInt("theme", theme);
        this.prefsEditor.apply();
    }

    public int getThemeStyle() {
        // Theme 0 and any value outside 1 to 7 keep this default; e.g. theme 3 gives
        // Theme_Holo_Light_Mojo.
        int themeResId = R.style.Theme_Holo_Light_DarkActionBar;
        switch (getTheme())
        {
            case 1:
                themeResId = R.style.Theme_Holo;
                break;
            case 2:
                themeResId = R.style.Theme_Holo_Light_Lime;
                break;
            case 3:
                themeResId = R.style.Theme_Holo_Light_Mojo;
                break;
            case 4:
                themeResId = R.style.Theme_Holo_Light_SanMarino;
                break;
            case 5:
                themeResId = R.style.Theme_Holo_Lime;
                break;
            case 6:
                themeResId = R.style.Theme_Holo_Mojo;
                break;
            case 7:
                themeResId = R.style.Theme_Holo_SanMarino;
                break;
            default:
                break;
        }
        return themeResId;
    }

    public int getDialogThemeStyle() {
        // Themes 1, 5, 6 and 7 get the dark dialog; 0, 2, 3, 4 and any other value keep the light
        // one.
        int themeResId = android.R.style.Theme_Holo_Light_Dialog;
        switch (getTheme())
        {
            case 1:
            case 5:
            case 6:
            case 7:
                themeResId = android.R.style.Theme_Holo_Dialog;
                break;
            default:
                break;
        }
        return themeResId;
    }

    public String getLocale() {
        return this.prefs.getString("locale", "");
    }

    public void setLocale(String locale)
    {
        this.prefsEditor.putString("locale", locale);
        this.prefsEditor.apply();
    }

    public boolean isHostnameSetOnBoot() {
        return this.prefs.getBoolean("hostname_set_on_boot", false);
    }

    public void setHostnameSetOnBoot(boolean hostnameSetOnBoot) {
        this.prefsEditor.putBoolean("hostname_set_on_boot", hostnameSetOnBoot);
        this.prefsEditor.apply();
    }

    public boolean isSetOnBoot() {
        return this.prefs.getBoolean("set_on_boot", false);
    }

    public boolean isSetOnBootNotification() {
        return this.prefs.getBoolean("set_on_boot_notification", true);
    }

    public void setSetOnBootNotification(boolean setOnBootNotification) {
        this.prefsEditor.putBoolean("set_on_boot_notification", setOnBootNotification);
        this.prefsEditor.apply();
    }

    public boolean isSysctlSetOnBoot() {
        return this.prefs.getBoolean("sysctl_set_on_boot", false);
    }

    public void setSysctlSetOnBoot(boolean sysctlSetOnBoot) {
        this.prefsEditor.putBoolean("sysctl_set_on_boot", sysctlSetOnBoot);
        this.prefsEditor.apply();
    }

    public boolean isTempUnitInF() {
        return this.prefs.getBoolean("temp_unit_in_f", false);
    }

    public void setTempUnitInF(boolean temp_unit_in_f) {
        this.prefsEditor.putBoolean("temp_unit_in_f", temp_unit_in_f);
        this.prefsEditor.apply();
    }

    public void restoreSettings(Bundle newSettings) {
        // Adds or overwrites only the keys in the bundle and keeps other existing keys. getString
        // yields null for a non-string entry, and putString with null removes that key.
        for (String key : newSettings.keySet())
            this.settingsEditor.putString(key, newSettings.getString(key));
        settingsEditor.apply();
    }

    public void setAdbPort(String adbPort)
    {
        this.prefsEditor.putString("adb_port", adbPort);
        this.prefsEditor.apply();
    }

    public void setAdbScreenOn(boolean adbScreenOn)
    {
        this.prefsEditor.putBoolean("adb_screen_on", adbScreenOn);
        this.prefsEditor.apply();
    }

    public void setCpuStatsWarp(boolean cpuStatsWarp)
    {
        this.prefsEditor.putBoolean("cpu_stats_warp", cpuStatsWarp);
        // Turning the feature off also drops the saved offsets in the same apply, so
        // getCpuStatsWarpOffsets then returns its default.
        if (!cpuStatsWarp)
            this.prefsEditor.remove("cpu_stats_warp_offsets0");
        this.prefsEditor.apply();
    }

    public void setSetOnBoot(boolean setOnBoot)
    {
        this.prefsEditor.putBoolean("set_on_boot", setOnBoot);
        this.prefsEditor.apply();
    }
}
