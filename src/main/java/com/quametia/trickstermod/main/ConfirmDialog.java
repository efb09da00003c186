/*
 * Shows a non-cancelable Yes/No dialog. Yes tells the SettingsFragment in the container whose id
 * is given as the "result" argument to apply its changes, and No tells it to clear them. After
 * either answer the hosting activity, which must implement Refreshable, is refreshed.
 */
package com.quametia.trickstermod.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quametia.trickstermod.R;

/**
 * Asks whether the unapplied changes of the SettingsFragment in the container given as "result"
 * are applied or dropped, then lets the activity go on.
 */
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.query_apply_settings);
        builder.setPositiveButton(R.string.yes, this);
        builder.setNegativeButton(R.string.no, this);
        // Only Yes or No lets the activity go on to the tab it has already moved to.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fragment is looked up when the button is clicked, so it must still be a
        // SettingsFragment in that container, or the cast fails.
        SettingsFragment fragment = (SettingsFragment) getFragmentManager()
                .findFragmentById(getArguments().getInt("result"));
        // Any button other than the positive one, which here can only be No, drops the changes.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.applyChanges();
        } else {
            fragment.clearChanges();
        }
        ((Refreshable) getActivity()).refresh();
    }
}
