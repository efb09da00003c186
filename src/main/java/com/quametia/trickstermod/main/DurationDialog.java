/*
 * Edits the apply grace period, in minutes, through a number input dialog seeded from the stored
 * value. On Set it saves the new value, turns dirty boot off when the value is 0, and updates the
 * duration button text in the settings fragment. The typed text survives recreation through the
 * saved instance state.
 */
package com.quametia.trickstermod.main;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.dialog.NumberInputDialog;

public class DurationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private NumberInputDialog durationPicker;

    public DurationDialog() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            AppPrefs prefs = AppPrefs.getInstance();
            // If getValue throws NumberFormatException, the catch below drops the whole change,
            // leaving prefs and the label untouched.
            int newValue = durationPicker.getValue();

            prefs.setApplyGracePeriod(newValue);
            // Disable dirty boot when the grace period is disabled
            if (newValue == 0) {
                prefs.setDirtyBoot(false);
            }

            // The value is read back from prefs, so the label shows what was stored.
            newValue = prefs.getApplyGracePeriod();

            // Update the grace period setting item
            FragmentSettings fs = (FragmentSettings) getFragmentManager().findFragmentById(R.id.fragment_settings);
            if (fs != null) {
                // A stored 0 is labelled with the disabled string; for example, a stored 3 fills
                // the pref_agp_duration format with "3".
                fs.durationButton.setText(getString(R.string.pref_agp_duration,
                        (newValue == 0 ? getString(R.string.pref_disabled_item) : String.valueOf(newValue))));
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppPrefs prefs = AppPrefs.getInstance();

        int agp = prefs.getApplyGracePeriod();

        durationPicker = new NumberInputDialog(getActivity(), true, agp, 0, 10, 1);
        durationPicker.setTitle(R.string.apply_grace_period_minutes);

        durationPicker.setNegativeButton(R.string.cancel, null);
        durationPicker.setPositiveButton(R.string.set, this);

        // After recreation, the text saved under "value" replaces the seeded value so the user's
        // unsaved input is kept.
        if (savedInstanceState != null) {
            durationPicker.setText(savedInstanceState.getString("value"));
        }

        return durationPicker.create();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString("value", durationPicker.getText());
        super.onSaveInstanceState(bundle);
    }
}
