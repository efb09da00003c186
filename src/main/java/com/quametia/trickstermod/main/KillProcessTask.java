/*
 * Runnable that ends one process by passing "kill <pid>" to TricksterUtils.runShellCommand;
 * IconDialogFragment starts one on its own thread for each matched home-screen process.
 */
package com.quametia.trickstermod.main;

import android.app.ActivityManager;

import com.quametia.trickstermod.TricksterUtils;

class KillProcessTask implements Runnable {
    final IconDialogFragment picker;
    final ActivityManager.RunningAppProcessInfo processInfo;

    KillProcessTask(IconDialogFragment picker, ActivityManager.RunningAppProcessInfo processInfo) {
        this.picker = picker;
        this.processInfo = processInfo;
    }

    @Override
    public void run() {
        TricksterUtils.runShellCommand(null, null, "kill " + processInfo.pid);
    }
}
