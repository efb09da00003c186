package com.quametia.trickstermod.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.IconAuthor;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;

public class AboutDialog extends DialogFragment {
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TrApp app = TrApp.getInstance();
        AppPrefs appPrefs = AppPrefs.getInstance();

        // Converts 5 dp to pixels and rounds to the nearest whole pixel. For example, a density of
        // 2.0 gives (int)(10 + 0.5) = 10 px.
        int drawablePadding = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about, null, false);
        TextView text = (TextView) layout.findViewById(R.id.textTitle);
        text.setText(getString(R.string.app_name) + " " + app.getVersionName() + "\n© Example Studio");

        // The stored icon preference is used as an index into IconAuthor.values(), so it must stay
        // within the enum's range or this line throws.
        text.setCompoundDrawablesWithIntrinsicBounds(IconAuthor.values()[appPrefs.getIcon()].getIcon(), null, null, null);
        text.setCompoundDrawablePadding(drawablePadding);
        builder.setView(layout);
        return builder.create();
    }
}
