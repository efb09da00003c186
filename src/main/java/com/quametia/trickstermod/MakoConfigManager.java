/*
 * Serves a fixed set of screen color, gamma and kernel tweak definitions and default values from
 * memory. Any other key falls back to the shell-backed parent. Both tables are parsed once from
 * property strings in the static initializer and are shared by the single instance. getDefinition
 * prefers the built-in definitions and appends the screen tab to the shell's TABS list.
 * getProperties lays the built-in defaults over the values read through the shell.
 */
package com.quametia.trickstermod;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import me.timos.br.BugLog;

public class MakoConfigManager extends ConfigManager {
    private static final MakoConfigManager instance;
    /**
     * Built-in definitions, keyed the same way as the shell's "define" output; only the static
     * initializer writes them.
     */
    private static Properties definitions;
    /**
     * Built-in values, keyed the same way as the shell's "get" output; only getProperties reads
     * them.
     */
    private static Properties defaultValues;

    static {
        // The instance is built before the tables are filled, which works because its constructor
        // reads neither table.
        instance = new MakoConfigManager();
        defaultValues = new Properties();
        definitions = new Properties();

        try {
            // Default value for each key. Several keys appear twice with equal values, and
            // Properties keeps the last one loaded. MPU_VOL holds twenty colon-separated values,
            // one for each frequency label in its definition.
            defaultValues.load(new StringReader("MAKO_RED=255\nMAKO_GREEN=255\nMAKO_BLUE=255\nMAKO_RED=255\n" +
                    "MAKO_GREEN=255\nMAKO_BLUE=255\nN4_GAMP0_RED=0\nN4_GAMP0_GREEN=0\nN4_GAMP0_BLUE=31\n" +
                    "N4_GAMP1_RED=0\nN4_GAMP1_GREEN=0\nN4_GAMP1_BLUE=16\nN4_GAMP0_RED=0\nN4_GAMP0_GREEN=0\n" +
                    "N4_GAMP0_BLUE=31\nN4_GAMP1_RED=0\nN4_GAMP1_GREEN=0\nN4_GAMP1_BLUE=16\nN4_GGREY0_RED=0\n" +
                    "N4_GGREY1_RED=4\nN4_GGREY2_RED=4\nN4_GGREY3_RED=4\nN4_GGREY4_RED=6\nN4_GGREY5_RED=7\n" +
                    "N4_GGRAD0_RED=1\nN4_GGRAD1_RED=0\nN4_GGRAD2_RED=0\nN4_GGRAD3_RED=3\nN4_GGRAD4_RED=0\n" +
                    "N4_GGRAD5_RED=2\nN4_GGRAD6_RED=1\nN4_GGREY0_GREEN=0\nN4_GGREY1_GREEN=4\nN4_GGREY2_GREEN=4\n" +
                    "N4_GGREY3_GREEN=4\nN4_GGREY4_GREEN=6\nN4_GGREY5_GREEN=7\nN4_GGRAD0_GREEN=1\n" +
                    "N4_GGRAD1_GREEN=0\nN4_GGRAD2_GREEN=0\nN4_GGRAD3_GREEN=3\nN4_GGRAD4_GREEN=0\nN4_GGRAD5_GREEN=2\n" +
                    "N4_GGRAD6_GREEN=1\nN4_GGREY0_BLUE=0\nN4_GGREY1_BLUE=2\nN4_GGREY2_BLUE=3\nN4_GGREY3_BLUE=2\n" +
                    "N4_GGREY4_BLUE=4\nN4_GGREY5_BLUE=7\nN4_GGRAD0_BLUE=0\nN4_GGRAD1_BLUE=0\nN4_GGRAD2_BLUE=0\n" +
                    "N4_GGRAD3_BLUE=5\nN4_GGRAD4_BLUE=3\nN4_GGRAD5_BLUE=3\nN4_GGRAD6_BLUE=3\nMPDECISION=0\n" +
                    "MC_PS=2\nVIB_STR=63\nFSYNC=1\nTEMP_THROTTLE=1\nGPU_GOV=ondemand\nGPU_MAX_CLK=450\n" +
                    "MPU_VOL=800:800:810:820:840:850:860:885:895:930:945:975:1020:1075:1090:1105:1120:1150:1175:1200\n"));

            // Each value is a type word followed by semicolon-separated fields. range carries
            // three colon-separated numbers and pic carries one number. group and profile name
            // other keys joined by colons, and list gives colon-joined options, sometimes followed
            // by target keys. Untyped entries such as SCREEN_TAB are colon lists of keys, so the
            // keys form a tree: SCREEN_TAB lists MAKO_GAMMA_GROUP, which lists MAKO_GAM_PROFILE,
            // two GAMP groups and N4_GADV_SCREEN. List labels and target keys match by position,
            // so N4_GGRAD_LIST sends its fifth label, Mid Point, to N4_GGRAD_GROUP6.
            definitions.load(new StringReader("COL_GRAYSCALE=pic;2\nN4_GGREY_LIST=list;" +
                    "Grey 8~15:Grey 16~23:Grey 24~31:Grey 32~39:Grey 40~47:Grey 48~55;" +
                    "N4_GGREY_GROUP0:N4_GGREY_GROUP1:N4_GGREY_GROUP2:N4_GGREY_GROUP3:N4_GGREY_GROUP4:" +
                    "N4_GGREY_GROUP5\nN4_GGREY0_RED=range;0:7:1\nN4_GGREY0_GREEN=range;0:7:1\n" +
                    "N4_GGREY0_BLUE=range;0:7:1\nN4_GGREY_GROUP0=group;N4_GGREY0_RED:N4_GGREY0_GREEN:" +
                    "N4_GGREY0_BLUE\nN4_GGREY1_RED=range;0:7:1\nN4_GGREY1_GREEN=range;0:7:1\n" +
                    "N4_GGREY1_BLUE=range;0:7:1\nN4_GGREY_GROUP1=group;N4_GGREY1_RED:N4_GGREY1_GREEN:" +
                    "N4_GGREY1_BLUE\nN4_GGREY2_RED=range;0:7:1\nN4_GGREY2_GREEN=range;0:7:1\n" +
                    "N4_GGREY2_BLUE=range;0:7:1\nN4_GGREY_GROUP2=group;N4_GGREY2_RED:N4_GGREY2_GREEN:" +
                    "N4_GGREY2_BLUE\nN4_GGREY3_RED=range;0:7:1\nN4_GGREY3_GREEN=range;0:7:1\n" +
                    "N4_GGREY3_BLUE=range;0:7:1\nN4_GGREY_GROUP3=group;N4_GGREY3_RED:N4_GGREY3_GREEN:" +
                    "N4_GGREY3_BLUE\nN4_GGREY4_RED=range;0:7:1\nN4_GGREY4_GREEN=range;0:7:1\n" +
                    "N4_GGREY4_BLUE=range;0:7:1\nN4_GGREY_GROUP4=group;N4_GGREY4_RED:N4_GGREY4_GREEN:" +
                    "N4_GGREY4_BLUE\nN4_GGREY5_RED=range;0:7:1\nN4_GGREY5_GREEN=range;0:7:1\n" +
                    "N4_GGREY5_BLUE=range;0:7:1\nN4_GGREY_GROUP5=group;N4_GGREY5_RED:N4_GGREY5_GREEN:" +
                    "N4_GGREY5_BLUE\nN4_GGREY_PROFILE=profile;N4_GGREY0_RED:N4_GGREY0_GREEN:N4_GGREY0_BLUE:" +
                    "N4_GGREY1_RED:N4_GGREY1_GREEN:N4_GGREY1_BLUE:N4_GGREY2_RED:N4_GGREY2_GREEN:" +
                    "N4_GGREY2_BLUE:N4_GGREY3_RED:N4_GGREY3_GREEN:N4_GGREY3_BLUE:N4_GGREY4_RED:" +
                    "N4_GGREY4_GREEN:N4_GGREY4_BLUE:N4_GGREY5_RED:N4_GGREY5_GREEN:N4_GGREY5_BLUE\n" +
                    "N4_GGREY_GROUP=group;COL_GRAYSCALE:N4_GGREY_PROFILE:N4_GGREY_LIST\n" +
                    "COL_RAINBOW=pic;3\nN4_GGRAD_LIST=list;Lower:Upper:Top Half 1:Top Half 2:Mid Point:" +
                    "Bottom Half 1:Bottom Half 2;N4_GGRAD_GROUP0:N4_GGRAD_GROUP1:N4_GGRAD_GROUP2:" +
                    "N4_GGRAD_GROUP3:N4_GGRAD_GROUP6:N4_GGRAD_GROUP4:N4_GGRAD_GROUP5\n" +
                    "N4_GGRAD0_RED=range;0:7:1\nN4_GGRAD0_GREEN=range;0:7:1\nN4_GGRAD0_BLUE=range;0:7:1\n" +
                    "N4_GGRAD_GROUP0=group;N4_GGRAD0_RED:N4_GGRAD0_GREEN:N4_GGRAD0_BLUE\n" +
                    "N4_GGRAD1_RED=range;0:7:1\nN4_GGRAD1_GREEN=range;0:7:1\nN4_GGRAD1_BLUE=range;0:7:1\n" +
                    "N4_GGRAD_GROUP1=group;N4_GGRAD1_RED:N4_GGRAD1_GREEN:N4_GGRAD1_BLUE\n" +
                    "N4_GGRAD2_RED=range;0:7:1\nN4_GGRAD2_GREEN=range;0:7:1\nN4_GGRAD2_BLUE=range;0:7:1\n" +
                    "N4_GGRAD_GROUP2=group;N4_GGRAD2_RED:N4_GGRAD2_GREEN:N4_GGRAD2_BLUE\n" +
                    "N4_GGRAD3_RED=range;0:7:1\nN4_GGRAD3_GREEN=range;0:7:1\nN4_GGRAD3_BLUE=range;0:7:1\n" +
                    "N4_GGRAD_GROUP3=group;N4_GGRAD3_RED:N4_GGRAD3_GREEN:N4_GGRAD3_BLUE\n" +
                    "N4_GGRAD4_RED=range;0:7:1\nN4_GGRAD4_GREEN=range;0:7:1\nN4_GGRAD4_BLUE=range;0:7:1\n" +
                    "N4_GGRAD_GROUP4=group;N4_GGRAD4_RED:N4_GGRAD4_GREEN:N4_GGRAD4_BLUE\n" +
                    "N4_GGRAD5_RED=range;0:7:1\nN4_GGRAD5_GREEN=range;0:7:1\nN4_GGRAD5_BLUE=range;0:7:1\n" +
                    "N4_GGRAD_GROUP5=group;N4_GGRAD5_RED:N4_GGRAD5_GREEN:N4_GGRAD5_BLUE\n" +
                    "N4_GGRAD6_RED=range;0:7:1\nN4_GGRAD6_GREEN=range;0:7:1\nN4_GGRAD6_BLUE=range;0:7:1\n" +
                    "N4_GGRAD_GROUP6=group;N4_GGRAD6_RED:N4_GGRAD6_GREEN:N4_GGRAD6_BLUE\n" +
                    "N4_GGRAD_PROFILE=profile;N4_GGRAD0_RED:N4_GGRAD0_GREEN:N4_GGRAD0_BLUE:N4_GGRAD1_RED:" +
                    "N4_GGRAD1_GREEN:N4_GGRAD1_BLUE:N4_GGRAD2_RED:N4_GGRAD2_GREEN:N4_GGRAD2_BLUE:" +
                    "N4_GGRAD3_RED:N4_GGRAD3_GREEN:N4_GGRAD3_BLUE:N4_GGRAD4_RED:N4_GGRAD4_GREEN:" +
                    "N4_GGRAD4_BLUE:N4_GGRAD5_RED:N4_GGRAD5_GREEN:N4_GGRAD5_BLUE:N4_GGRAD6_RED:" +
                    "N4_GGRAD6_GREEN:N4_GGRAD6_BLUE\nN4_GGRAD_GROUP=group;COL_RAINBOW:N4_GGRAD_PROFILE:" +
                    "N4_GGRAD_LIST\nN4_GADV_SCREEN_VIEW=N4_GGREY_GROUP:N4_GGRAD_GROUP\nCOLOR_PAL=pic;1\n" +
                    "MAKO_RED=range;0:255:1\nMAKO_GREEN=range;0:255:1\nMAKO_BLUE=range;0:255:1\n" +
                    "MAKO_COLOR=profile;MAKO_RED:MAKO_GREEN:MAKO_BLUE\nMAKO_COLOR_GROUP=group;MAKO_COLOR:" +
                    "MAKO_RED:MAKO_GREEN:MAKO_BLUE\nN4_GAMP0_GROUP=group;N4_GAMP0_RED:N4_GAMP0_GREEN:" +
                    "N4_GAMP0_BLUE\nN4_GAMP0_RED=range;0:31:1\nN4_GAMP0_GREEN=range;0:31:1\n" +
                    "N4_GAMP0_BLUE=range;0:31:1\nN4_GAMP1_GROUP=group;N4_GAMP1_RED:N4_GAMP1_GREEN:" +
                    "N4_GAMP1_BLUE\nN4_GAMP1_RED=range;0:31:1\nN4_GAMP1_GREEN=range;0:31:1\n" +
                    "N4_GAMP1_BLUE=range;0:31:1\nN4_GADV_SCREEN=screen\nMAKO_GAM_PROFILE=profile;" +
                    "N4_GAMP0_RED:N4_GAMP0_GREEN:N4_GAMP0_BLUE:N4_GAMP1_RED:N4_GAMP1_GREEN:N4_GAMP1_BLUE\n" +
                    "MAKO_GAMMA_GROUP=group;MAKO_GAM_PROFILE:N4_GAMP0_GROUP:N4_GAMP1_GROUP:N4_GADV_SCREEN\n" +
                    "SCREEN_TAB=COLOR_PAL:MAKO_COLOR_GROUP:MAKO_GAMMA_GROUP\nMPDECISION=switch\nMC_PS=list;0:1:2\n" +
                    "VIB_STR=range;0:100:1\nFSYNC=switch\nTEMP_THROTTLE=switch\nGPU_GOV=list;performance:" +
                    "ondemand:simple:interactive;::GPU_GOV_SCR:GPU_GOV_SCR\nGPU_GOV_SCR=screen\nGPU_MAX_CLK=" +
                    "list;200:320:389:450\nLED_SCREEN=screen\nMPU_VOL=numgroup;1;25;300MHz:422MHz:652MHz:" +
                    "729MHz:883MHz:960MHz:1036MHz:1190MHz:1267MHz:1497MHz:1574MHz:1728MHz:1958MHz:2265MHz:" +
                    "2419MHz:2572MHz:2726MHz:2803MHz:2880MHz:3014MHz;300MHz:422MHz:652MHz:729MHz:883MHz:" +
                    "960MHz:1036MHz:1190MHz:1267MHz:1497MHz:1574MHz:1728MHz:1958MHz:2265MHz:2419MHz:2572MHz:" +
                    "2726MHz:2803MHz:2880MHz:3014MHz\nKERNSPE_TAB=MPDECISION:MC_PS:VIB_STR:FSYNC:TEMP_THROTTLE:" +
                    "GPU_GOV:GPU_MAX_CLK:LED_SCREEN:MPU_VOL\n"));
        } catch (IOException ignored) {
        }
    }

    /**
     * Private, so the static instance is the only one.
     */
    private MakoConfigManager() {
    }

    /**
     * This is also what ConfigManager.getInstance returns in the mako-only tier.
     */
    public static final MakoConfigManager getMakoInstance() {
        return instance;
    }

    /**
     * Built-in definitions win and ignore cacheDisabled. A null key yields "" rather than null. A
     * shell TABS value gains ":SCREEN_TAB" unless it already ends with it, so "A:B" becomes
     * "A:B:SCREEN_TAB"; a failed shell read stays null.
     */
    @Override
    public String getDefinition(String key, boolean cacheDisabled) {
        String def = "";
        if (key != null) {
            // Built-in keys never reach the shell or the parent's cache. So the parent's reset()
            // leaves them intact, and a shell definition of the same key is never seen.
            if (definitions.containsKey(key)) {
                def = definitions.getProperty(key);
            } else {
                // Other keys take the parent path, which may run "define" and returns null on
                // failure.
                def = super.getDefinition(key, cacheDisabled);
                // Always expose the screen tab
                if ("TABS".equals(key) && def != null && !def.endsWith("SCREEN_TAB")) {
                    def = def + ":" + "SCREEN_TAB";
                }
            }
        }

        // Logs every lookup, including the "" result for a null key.
        BugLog.debugFrom(this, "def " + key + " = " + def);
        return def;
    }

    @Override
    public Properties getProperties(String... keys) {
        Properties ret = super.getProperties(keys);
        for (String k : keys) {
            // Defaults overwrite what the shell returned, so built-in keys always report their
            // default. For example, ("VIB_STR", "X") gives VIB_STR=63 whatever the shell printed,
            // and X only if the shell printed it.
            if (defaultValues.containsKey(k)) {
                ret.put(k, defaultValues.getProperty(k));
            }
        }
        BugLog.debugFrom(this, "GET VALUE = " + ret.toString());
        return ret;
    }
}
