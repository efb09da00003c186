/*
 * Click handler for the bug report error dialog: it dismisses the dialog, then finishes the
 * activity.
 */
package com.quametia.trickstermod.main;

import android.content.DialogInterface;

/**
 * OK on the report error: there is nothing to send, so the screen closes.
 */
class DismissListener implements DialogInterface.OnClickListener {
    final ActivityBugReport activity;

    DismissListener(ActivityBugReport activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissed before finish, so the dialog is not left attached to an activity that is
        // closing.
        dialog.dismiss();
        activity.finish();
    }
}
