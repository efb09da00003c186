package com.quametia.trickstermod.manager;

import java.util.Properties;

/**
 * Default implementation of {@link SettingManagerFragment}
 */
public class DefaultSettingManager implements SettingManagerFragment {

    private static final Properties properties = new Properties();

    private static DefaultSettingManager instance = new DefaultSettingManager();

    @Override
    public void putDefaults(String[] names, String[] defValue) {

    }

    @Override
    public Properties getProperties(String... names) {
        return properties;
    }

    /**
     * Private constructor
     */
    private DefaultSettingManager() {

    }

    /**
     * Returns the instance of this class
     *
     * @return singleton instance
     */
    public static DefaultSettingManager getInstance() {
        return instance;
    }

}
