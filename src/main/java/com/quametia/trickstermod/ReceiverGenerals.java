/*
 * Receives broadcasts and acts on two actions only: boot completion and the clear_dirty_flag
 * alarm. Boot work is handed to ServiceApplySettings instead of being done in the receiver, and
 * the alarm just resets the dirty-boot preference. Every other action is ignored.
 */
package com.quametia.trickstermod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quametia.trickstermod.service.ServiceApplySettings;

/**
 * Hands the boot broadcast to ServiceApplySettings, and clears the dirty-boot flag when the grace
 * period alarm fires.
 */
public class ReceiverGenerals extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm action is tested first; an intent with neither action does nothing.
        if ("clear_dirty_flag".equals(intent.getAction())) {
            AppPrefs.getInstance().setDirtyBoot(false);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Work is moved to a service because onReceive must return quickly; the intent keeps
            // the boot action so the service knows why it was started.
            context.startService(new Intent(Intent.ACTION_BOOT_COMPLETED, null, context, ServiceApplySettings.class));
        }
    }
}
