/*
 * Single-choice list of app languages from TrApp, with the stored locale's index in the language
 * codes checked. Choosing a different code saves it, applies it to TrApp and recreates the
 * activity. The names and codes arrays must share order, because the tapped index selects the
 * code.
 */
package com.quametia.trickstermod.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.TrApp;

public class LanguageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before any change, including when the same language is picked
        // again.
        dialog.dismiss();

        TrApp app = TrApp.getInstance();
        AppPrefs prefs = AppPrefs.getInstance();

        String language = app.getLanguageCodes()[which];

        if(!language.equals(prefs.getLocale())) {
            prefs.setLocale(language);

            // An empty code is saved as-is, but TrApp is given its default language instead.
            if(language.isEmpty())
                language = app.getDefaultLanguage();

            app.setLocale(language);

            getActivity().recreate();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TrApp app = TrApp.getInstance();
        AppPrefs manager = AppPrefs.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.pref_language);
        builder.setSingleChoiceItems(app.getLanguageNames(), TricksterUtils.indexOfString(
                app.getLanguageCodes(), manager.getLocale()
        ), this);

        return builder.create();
    }
}
