/*
 * Tests the bug report screen opened from the main menu. The report file holds the build
 * properties and the app log, and the comment field feeds the mail text. FAQ opens the FAQ link,
 * and Send wraps an ACTION_SEND mail in a chooser that carries the file as a readable content URI.
 * Cancel on a second report removes the file. The static helpers reportScreen and find are shared
 * with the boot and init error tests.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
    /**
     * The report screen that the report thread opens, built from its intent.
     */
    static Activity reportScreen() {
        // The report is prepared on its own thread, so this polls up to 20000 ms for a started
        // activity. It then checks that the activity is ActivityBugReport and starts it so its
        // views can be searched.
        AppHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(me.timos.br.ActivityBugReport.class.getName(), report.getComponent().getClassName());
        return AppHost.start(report);
    }

    /**
     * Searches depth-first, parent before children, and returns the first view that is an instance
     * of type and, when text is non-null, whose label equals text; it returns null when nothing
     * matches. A non-null text requires that matches be Buttons, since the label is read through a
     * Button cast.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void menuReportMailsTheReportFile() throws Exception {
        Activity main = AppHost.launch();
        shadowOf(main).clickMenuItem(R.id.menuBugReport);
        Activity report = reportScreen();
        File file = new File(report.getIntent().getStringExtra("report_file"));
        String content = new String(Files.readAllBytes(file.toPath()));
        assertTrue(content.contains("===== BUILD.PROP"));
        assertTrue(content.contains("ro.product.model"));
        assertTrue(content.contains("===== APP LOG"));
        // The app's own log lines, from the start's checks.
        assertTrue(content.contains("============checkShell============"));
        assertTrue(content.contains("Report initialized by user"));

        View root = report.findViewById(android.R.id.content);
        EditText comment = find(root, EditText.class, null);
        assertEquals(report.getString(R.string.bug_report_hint), comment.getHint().toString());
        comment.setText("It hangs");

        find(root, Button.class, report.getString(R.string.faq)).performClick();
        assertEquals(AppConstants.faqUri, shadowOf(report).getNextStartedActivity().getData());

        find(root, Button.class, report.getString(R.string.send)).performClick();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        // The chooser carries the actual mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{AppConstants.bugReportEmail}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(report.getString(R.string.app_name) + " 1.0"));
        assertEquals("It hangs", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The mail app gets the report through a content URI that it may read.
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI back through the content resolver shows that it serves this very file,
        // by name and byte size.
        try (Cursor found = report.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(found.moveToFirst());
            assertEquals(file.getName(), found.getString(found.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), found.getLong(found.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Sending also closes the report screen.
        assertTrue(report.isFinishing());

        // Cancel deletes the report file.
        shadowOf(main).clickMenuItem(R.id.menuBugReport);
        report = reportScreen();
        find(report.findViewById(android.R.id.content), Button.class, report.getString(R.string.cancel)).performClick();
        assertFalse(file.exists());
    }
}
