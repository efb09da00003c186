/*
 * Reads and writes device tweak settings by running a shell script in the app's tricks directory
 * with subcommands such as "define", "get" and "set". The output of "define all" is parsed as Java
 * properties and cached in one Properties object until reset is called. Single keys are fetched on
 * demand and merged into that cache. Labels and tooltips come from string resources found by
 * reflection. Applying a bundle also starts or stops the color service. getInstance returns a
 * MakoConfigManager instead when the feature tier is mako-only.
 */
package com.quametia.trickstermod;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quametia.trickstermod.service.ServiceMakoColor;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;

import me.timos.br.BugLog;

public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private Properties properties;
    private TrApp app = TrApp.getInstance();
    private AppPrefs settings = AppPrefs.getInstance();
    private ConfigState state = ConfigState.NOT_READY;
    private static final String[] controlPrefixes = new String[]{
            "GOV_CONTROL_",
            "GPU_GOV_CTRL_",
            "IO_CONTROL_",
            "HP_CONTROL_",
            "BATTERY_FRIEND_",
            "BF_CONTROL_",
            "THERMAL_CTRL_",
            "TOUCH_CTRL_",
            "LED_CONTROL_"
    };

    /**
     * Callers should come through here rather than the constructor, so that the mako-only tier
     * gets the built-in definitions.
     */
    public static final ConfigManager getInstance() {
        if (FeatureTierHolder.level.isMakoOnly()) {
            return MakoConfigManager.getMakoInstance();
        } else {
            return instance;
        }
    }

    ConfigManager() {

    }

    public void reset() {
        properties = null;
        setState(ConfigState.NOT_READY);
    }

    public String getTabs() {
        return getDefinition("TABS", false);
    }

    public String runShell(String command) {
        BugLog.debug("========= Exec =========\n" + command);
        // The command runs as "/system/bin/sh <tricksDir> <command>", with the app's files
        // directory as the first argument to runShellCommand. For example, runShell("get X")
        // passes "get X" to the script.
        String result = TricksterUtils.runShellCommand(app.getFilesDir().getPath(), null, "/system/bin/sh ".concat(app.getTricksDir().getPath()).concat(" ").concat(command));
        BugLog.debug("======== Result ========\n" + result);
        return result;
    }

    public String getDefinition(String key) {
        return getDefinition(key, false);
    }

    public String getDefinition(String key, boolean cacheDisabled) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {

            String def = loadProperties().getProperty(key);
            // Missing or forced: ask the shell for this definition
            if (def == null || cacheDisabled == true) {
                String data = runShell("define ".concat(key));
                // The reply is merged into the cached properties, so a forced reload also
                // refreshes the cache for later calls. Any failure, including the TABS check in
                // loadProperties, is logged and gives null.
                loadProperties().load(new StringReader(data));
                def = loadProperties().getProperty(key);
            }
            return def;
        } catch (Exception e) {
            BugLog.errorWithCause("Can't find gui of ".concat(key), e);
            return null;
        }
    }

    public String getLabel(String key, Object... args) {
        String label = getResourceString(key + "_LAB", args);
        if (label == null) {
            for (String prefix : controlPrefixes) {
                if (key.startsWith(prefix)) {
                    // Fallback label: strip the first matching prefix and lowercase the rest. For
                    // example, "GOV_CONTROL_MIN_FREQ" with no "_LAB" resource becomes "min_freq".
                    // A key with no known prefix gives null.
                    label = key.replace(prefix, "").toLowerCase(Locale.getDefault());
                    break;
                }
            }
        }
        return label;
    }

    public Properties loadProperties() throws IOException {
        // Loaded lazily once; reset() clears it so the next call runs "define all" again. A reply
        // without TABS is treated as a failed read.
        if (properties == null) {
            properties = new Properties();
            String data = runShell("define all");
            properties.load(new StringReader(data));

            if (TextUtils.isEmpty(properties.getProperty("TABS"))) {
                throw new IOException("Fail to read device config");
            }
        }
        return properties;
    }

    public ConfigState getState() {
        return state;
    }

    public void setState(ConfigState state) {
        this.state = state;
    }

    public String getResourceString(String key, Object... args) {
        String message = null;
        try {
            // key must name a public static int field of ResourceIds. A missing field or a bad id
            // is swallowed and the result is null.
            Field field = ResourceIds.class.getField(key);
            int id = field.getInt(null);
            if (args != null && args.length != 0) {
                message = app.getString(id, args);
            } else {
                message = app.getString(id);
            }
        } catch (Exception ignored) {
        }
        return message;
    }

    public String getTooltip(String key, Object... args) {
        return getResourceString(key + "_TIP", args);
    }

    public Properties getProperties(String... keys) {
        Properties ret = new Properties();
        // Empty keys are skipped, so ("A", "", "B") sends "get A B". With no keys, no shell runs
        // and an empty Properties is returned. A reply that fails to parse is dropped.
        if (keys != null && keys.length > 0) {
            StringBuilder cmd = new StringBuilder("get");
            for (String key : keys) {
                if (!TextUtils.isEmpty(key))
                    cmd.append(" " + key);
            }
            String data = this.runShell(cmd.toString());
            try {
                ret.load(new StringReader(data));
            } catch (Exception ignored) {
            }
        }
        return ret;
    }

    public void scheduleAlarm() {
        int min = settings.getApplyGracePeriod();
        // The grace period is in minutes, and 0 turns the alarm off. Otherwise the boot stays
        // marked dirty until the alarm broadcasts "clear_dirty_flag" to ReceiverGenerals; for
        // example, 5 minutes fires after 300000 ms of elapsed time. FLAG_CANCEL_CURRENT replaces
        // any earlier pending intent.
        if (min == 0) return;

        settings.setDirtyBoot(true);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("clear_dirty_flag",
                null, app, ReceiverGenerals.class);
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + min * 60 * 1000, pi);
    }

    public void applyStoredSettings() {
        this.applyBundle(settings.getMakoColors());
    }

    public String applyBundle(Bundle bundle) {
        StringBuilder cmd = new StringBuilder("set");
        Intent serviceIntent = new Intent(app, ServiceMakoColor.class);

        if (settings.isColorServiceEnabled()) {
            app.startService(serviceIntent);
        } else {
            app.stopService(serviceIntent);
        }

        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            // Each pair becomes KEY "VALUE", so {A=1, B=x} gives set A "1" B "x". The order
            // follows the bundle's key set.
            cmd.append(" ").append(key).append(" \"").append(value).append("\"");
        }

        BugLog.debug("Trickster apply " + bundle.size() + " attributes.");
        return runShell(cmd.toString());
    }
}
