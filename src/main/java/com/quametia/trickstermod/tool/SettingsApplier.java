/*
 * Action that applies its input bundle to the config store and then to preferences, shows a
 * success toast and returns an empty bundle.
 */
package com.quametia.trickstermod.tool;

import android.os.Bundle;
import android.widget.Toast;

import com.quametia.trickstermod.R;

class SettingsApplier extends SettingsAction {
    @Override
    public Bundle execute() {
        BaseSettingsView.store.applyBundle(getBundle());
        BaseSettingsView.kernelSettings.restoreSettings(getBundle());
        BaseSettingsView.app.showToastResId(R.string.settings_apply_sucessfully, Toast.LENGTH_LONG);
        return new Bundle();
    }
}
