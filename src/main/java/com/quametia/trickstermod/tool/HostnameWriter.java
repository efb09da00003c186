/*
 * Action that checks the "hostname" in its input bundle, saves it to preferences and sets the
 * net.hostname property. It reports the outcome as a string resource under "result" and returns
 * that same bundle.
 */
package com.quametia.trickstermod.tool;

import android.os.Bundle;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;

class HostnameWriter extends SettingsAction {
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner quote into '\'' so the shell sees
        // one literal word: it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public Bundle execute() {
        String hostname = getBundle().getString("hostname");
        if (hostname.isEmpty()) {
            getBundle().putInt("result", R.string.error_hostname_cannot_be_empty);
        } else {
            BaseSettingsView.kernelSettings.setHostname(hostname);
            String result = TricksterUtils.runShellCommand(null, null, "setprop net.hostname " + shellQuote(hostname));
            if (result.isEmpty()) {
                getBundle().putInt("result", R.string.hostname_set_successfully);
                getBundle().putString("hostname", hostname);
            } else {
                getBundle().putInt("result", R.string.hostname_set_failed);
            }
        }
        return getBundle();
    }
}
