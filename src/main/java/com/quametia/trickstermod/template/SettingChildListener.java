/*
 * Notified by SettingView.notifyChildChanged with the changed child view and its key.
 */
package com.quametia.trickstermod.template;

public abstract interface SettingChildListener {
    public abstract void onChildChanged(SettingView source, String key);
}
