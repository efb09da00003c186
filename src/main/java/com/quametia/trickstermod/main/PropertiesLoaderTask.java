package com.quametia.trickstermod.main;

import com.quametia.trickstermod.BackgroundTask;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.template.SettingView;

import java.util.HashMap;
import java.util.Properties;

/**
 * Loads properties in the background, overlays the caller's values, and pushes the result into the
 * tagged settings fragment's views.
 */
public class PropertiesLoaderTask extends BackgroundTask<String, Void, Properties> {
    private String fragmentTag;
    // Values to be overwritten
    private HashMap values;

    public PropertiesLoaderTask(String fragmentTag, HashMap values) {
        this.fragmentTag = fragmentTag;
        this.values = values;
    }

    @Override
    public Properties doInBackground(String... params) {
        ConfigManager cm = ConfigManager.getInstance();
        Properties properties = cm.getProperties(params);

        // An empty result becomes null so onPostExecute skips the update.
        if (properties.isEmpty()) {
            properties = null;
        }

        return properties;
    }

    @Override
    protected void onPostExecute(Properties properties) {
        if (properties != null && getFragmentManager() != null) {
            // The caller's values are overlaid here, on the main thread that changes them. Keys
            // and values must be Strings or the casts throw.
            for (Object key : values.keySet()) {
                properties.setProperty((String) key, (String) values.get(key));
            }
            // If the fragment still exist then proceed
            SettingsFragment sf = (SettingsFragment) getFragmentManager().findFragmentByTag(fragmentTag);
            if (sf != null && sf.isVisible()) {
                // Apply the properties
                for (SettingView view : sf.getSettingViews()) {
                    view.loadFromProperties(properties);
                }
                // Update the fragment
                sf.refreshDynamicSettings();
            }
        }
    }
}
