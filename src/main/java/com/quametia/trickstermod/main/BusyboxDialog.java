/*
 * Tells the user that busybox is needed and offers three buttons. Install opens an installer app
 * or a web page, report files a bug report with a busybox hint and FAQ link, and cancel does
 * nothing more. Every button ends by finishing the host activity.
 */
package com.quametia.trickstermod.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.R;

import java.util.List;

import me.timos.br.BugReporter;

public class BusyboxDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public BusyboxDialog() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent;

        // Install falls back in order: the installer app's main activity if it resolves, then a
        // view intent for busyboxUri if anything handles it, and otherwise the wiki page. The wiki
        // page is started without a resolve check.
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                intent = new Intent();
                intent.setClassName("me.timos.busyboxonrails", "me.timos.busyboxonrails.ActivityMain");

                List<ResolveInfo> apps = getActivity().getPackageManager().queryIntentActivities(intent, 0);

                if (apps.isEmpty()) {
                    intent = new Intent(Intent.ACTION_VIEW, AppConstants.busyboxUri);
                    apps = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                    if (apps.isEmpty()) {
                        intent = new Intent(Intent.ACTION_VIEW, AppConstants.busyboxWikiUri);
                    }
                }

                startActivity(intent);
                break;
            case Dialog.BUTTON_NEUTRAL:
                // The hint and the FAQ link are set before the report call, and no exception is
                // passed to it.
                BugReporter.setDialogHintResId(R.string.bug_report_busybox);
                BugReporter.setFaqUri(AppConstants.busyboxWikiUri);
                BugReporter.reportException(null);
                break;
        }
        // This runs after any button, cancel included, so the host activity closes whatever the
        // user picks.
        getActivity().finish();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.busybox_message);
        builder.setPositiveButton(R.string.busybox_install, this);
        builder.setNeutralButton(R.string.busybox_report, this);
        builder.setNegativeButton(R.string.cancel, this);

        AlertDialog dialog = builder.create();
        // Only outside touches are blocked; pressing back still cancels the dialog, and that path
        // does not call onClick.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
