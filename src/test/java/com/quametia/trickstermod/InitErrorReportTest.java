/*
 * Starts the main screen in the init error states that hand over to the bug report. Each must
 * finish the main screen and open the report, with a hint that names the error where one applies.
 * A shell error's FAQ button opens the shell wiki link. Busybox reaches the report only through
 * its dialog's neutral button.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The init errors that open the bug report: a wrong shell, busybox (by its report button) and
 * any other error.
 */
@RunWith(RobolectricTestRunner.class)
public class InitErrorReportTest {
    /**
     * Reads the hint of the report's first EditText, the comment field.
     */
    private static String hint(Activity report) {
        return BugReportTest.find(report.findViewById(android.R.id.content), EditText.class, null).getHint().toString();
    }

    @Test
    public void initErrorsOpenTheReportWithTheirHints() {
        Activity main = ErrorStatesTest.mainIn(ConfigState.ERROR_SHELL);
        assertTrue(main.isFinishing());
        Activity report = BugReportTest.reportScreen();
        assertEquals(report.getString(R.string.bug_report_shell), hint(report));
        View root = report.findViewById(android.R.id.content);
        BugReportTest.find(root, Button.class, report.getString(R.string.faq)).performClick();
        assertEquals(AppConstants.shellWikiUri, shadowOf(report).getNextStartedActivity().getData());

        main = ErrorStatesTest.mainIn(ConfigState.ERROR_BUSYBOX);
        // The neutral button of the busybox dialog is the report choice, beside the install and
        // cancel buttons covered in ErrorStatesTest.
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());
        report = BugReportTest.reportScreen();
        assertEquals(report.getString(R.string.bug_report_busybox), hint(report));

        main = ErrorStatesTest.mainIn(ConfigState.ERROR_OTHER);
        assertTrue(main.isFinishing());
        // Any other error only has to open the report; its hint is not checked.
        BugReportTest.reportScreen();
    }
}
