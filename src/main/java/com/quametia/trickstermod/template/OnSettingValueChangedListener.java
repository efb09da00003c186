/*
 * Callback for a setting's new value by key. SettingView requires its Context to implement it.
 */
package com.quametia.trickstermod.template;

public abstract interface OnSettingValueChangedListener {
    public abstract void onSettingChanged(String key, String value);
}
