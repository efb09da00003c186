/*
 * Starts the main screen with a forced init state and checks how it reacts. No root shows a toast
 * and finishes. A busybox error shows a dialog whose install button falls back to the busybox wiki
 * and whose cancel button just finishes.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.quametia.trickstermod.main.ActivityTricksterMod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The init's error states, as ServiceInitializer leaves them for the main screen. The states that
 * open the bug report are in BugReportTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorStatesTest {
    /**
     * Sets the state on the ConfigManager singleton before the activity starts, so the screen sees
     * it at creation; InitErrorReportTest uses it too.
     */
    static Activity mainIn(ConfigState state) {
        ConfigManager.getInstance().setState(state);
        return AppHost.start(new Intent(Intent.ACTION_MAIN).setClassName(
                RuntimeEnvironment.getApplication(), ActivityTricksterMod.class.getName()));
    }

    @Test
    public void noRootToastsAndLeaves() {
        Activity activity = mainIn(ConfigState.ERROR_ROOT);
        AppHost.idle();

        assertEquals(activity.getString(R.string.message_install_root_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void busyboxErrorOffersInstallAndCancel() {
        Activity activity = mainIn(ConfigState.ERROR_BUSYBOX);
        AppHost.idle();
        // The dialog is taken as the latest one shown, so no other dialog may appear between the
        // start and this line.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.busybox_message), shadowOf(dialog).getMessage().toString());

        // No installer app is present: install falls back to the busybox wiki.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(AppConstants.busyboxWikiUri, shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());

        // A fresh activity is started because the first one has already finished.
        activity = mainIn(ConfigState.ERROR_BUSYBOX);
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }
}
