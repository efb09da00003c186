/*
 * Answers questions about the running device from android.os.Build, the filesystem and the tricks
 * properties. The kernel partition is found by probing fixed block-device paths. Bootloader
 * support is decided freshly on every call by reading the properties that ConfigManager loads.
 */
package com.quametia.trickstermod;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * What the app knows about the running device: its names, its kernel (boot) partition and which
 * device-only features it has.
 */
public class DeviceModel {
    /**
     * Probed in this order, and the first path that exists wins, so a device exposing both gets
     * the shorter one.
     */
    private static final String[] BOOT_PARTITIONS = {
            "/dev/block/by-name/boot",
            "/dev/block/platform/msm_sdcc.1/by-name/boot"
    };

    public String getModelName() {
        return Build.MODEL;
    }

    public String getName() {
        return Build.DEVICE;
    }

    /**
     * The by-name boot partition, or null where the device has none.
     */
    public File getKernelPartition() {
        for (String path : BOOT_PARTITIONS) {
            File partition = new File(path);
            if (partition.exists()) {
                return partition;
            }
        }
        return null;
    }

    public String getDevicePath() {
        File partition = getKernelPartition();
        // A missing partition passes through as null, so callers must check before using the path.
        return partition == null ? null : partition.getPath();
    }

    /**
     * True where the tricks script defines BOOTLOADER_LOCK: it does where it finds the device's
     * lock flag.
     */
    public boolean supportsBootloaderMod() {
        try {
            // Loads the properties again on every call; an absent or empty BOOTLOADER_LOCK counts
            // as unsupported.
            return !TextUtils.isEmpty(ConfigManager.getInstance().loadProperties().getProperty("BOOTLOADER_LOCK"));
        } catch (IOException e) {
            // A load failure is swallowed and reported as no support, not thrown to the caller.
            return false;
        }
    }

    /**
     * The Nexus 4 ("mako") gets MakoConfigManager's built-in table.
     */
    public boolean isMakoOnly() {
        // Calling equals on the literal keeps a null Build.DEVICE from throwing.
        return "mako".equals(Build.DEVICE);
    }
}
