/*
 * Action that reads the net.hostname system property through a shell command and returns it under
 * the "hostname" key.
 */
package com.quametia.trickstermod.tool;

import android.os.Bundle;

import com.quametia.trickstermod.TricksterUtils;

class HostnameReader extends SettingsAction {
    @Override
    public Bundle execute() {
        String hostname = TricksterUtils.runShellCommand(null, null, "getprop net.hostname");
        Bundle b = new Bundle();
        b.putString("hostname", hostname);
        return b;
    }
}
