/*
 * Contract for storing default setting values and reading settings back as Properties.
 */
package com.quametia.trickstermod.manager;

import java.util.Properties;

public interface SettingManagerFragment {
    public void putDefaults(String[] keys, String[] values);

    /**
     * Get properties
     */
    public Properties getProperties(String... prefs);
}
