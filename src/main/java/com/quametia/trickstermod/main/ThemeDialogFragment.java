/*
 * Single-choice list of the R.array.themes entries with the stored theme index checked, where the
 * list index is stored as the theme value. Picking another index saves it in AppPrefs and
 * recreates the activity; picking the current one only closes the dialog.
 */
package com.quametia.trickstermod.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.R;

public class ThemeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPrefs prefs = AppPrefs.getInstance();

        dialog.dismiss();

        if (which != prefs.getTheme()) {
            prefs.setTheme(which);
            getActivity().recreate();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppPrefs prefs = AppPrefs.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.pref_theme);
        builder.setSingleChoiceItems(R.array.themes, prefs.getTheme(), this);

        return builder.create();
    }
}
