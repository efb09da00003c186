/*
 * Handles the buttons of the dialog built by TricksterUtils.showLicenseDialog: the positive button
 * opens AppConstants.premiumUri with a VIEW intent from context, and every button then finishes
 * activity unless it is null.
 */
package com.quametia.trickstermod;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Context context;
    final Activity activity;

    DialogClickListener(Context context, Activity activity)
    {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
            context.startActivity(new Intent("android.intent.action.VIEW", AppConstants.premiumUri));
        if (activity != null)
            activity.finish();
    }
}
