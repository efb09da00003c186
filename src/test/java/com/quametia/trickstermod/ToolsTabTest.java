/*
 * Exercises the Tools tab, drawer position 1, of the main screen. It covers the hostname and
 * global profile location setters, which take text through an input dialog, and the bootloader
 * lock switch, backed by the first byte of /dev/block/by-name/lockflag. It also checks which
 * device-only tools stay as uninflated ViewStubs. Each test opens the tab afresh and reads
 * properties with getprop, so it starts from the current system state. net.hostname is reset by
 * the @After method, and the tests themselves put the lock flag back.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ToolsTabTest {
    static String prop(String name) {
        return TricksterUtils.runShellCommand(null, null, "getprop " + name);
    }

    /**
     * Drawer index 1 is the Tools tab, matching the drawer order StartTest checks; the 300 ms
     * pause lets the tab fill its views before they are inspected.
     */
    static Fragment tools() {
        Fragment tools = AppHost.showTab(AppHost.launch(), 1);
        AppHost.sleepIdle(300);
        return tools;
    }

    /**
     * Opens the dialog by clicking the view that owns it and returns the latest dialog, so it must
     * be called once per dialog and right before use.
     */
    static AlertDialog inputDialog(View button) {
        button.performClick();
        AppHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The dialog's custom view is the EditText itself, and the positive button applies the typed
     * text.
     */
    private static void set(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.sleepIdle(300);
    }

    @After
    public void restoreProperties() {
        // Clears net.hostname after every test, so a name set here does not reach the next test.
        TricksterUtils.runShellCommand(null, null, "setprop net.hostname ''");
    }

    @Test
    public void hostnameIsShownAndSet() {
        TricksterUtils.runShellCommand(null, null, "setprop net.hostname phone");
        Fragment tools = tools();
        View setter = tools.getView().findViewById(R.id.hostnameSetter);
        EditText field = setter.findViewById(R.id.textValue);
        // The field must show the property as it was when the tab opened.
        assertEquals("phone", field.getText().toString());

        set(inputDialog(field), "tablet");
        assertEquals("tablet", prop("net.hostname"));
        assertEquals("tablet", AppPrefs.getInstance().getHostname());
        assertEquals("tablet", field.getText().toString());
        assertEquals(tools.getString(R.string.hostname_set_successfully), ShadowToast.getTextOfLatestToast());

        set(inputDialog(field), "");
        assertEquals(tools.getString(R.string.error_hostname_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("tablet", prop("net.hostname"));
    }

    @Test
    public void globalProfileLocationIsCreatedAndBackupIsGated() {
        Fragment tools = tools();
        View profile = tools.getView().findViewById(R.id.globalProfile);
        set(inputDialog(profile.findViewById(R.id.btnLocation)), "my_profiles");
        assertEquals("my_profiles", AppPrefs.getInstance().getGlobalProfileLocation());
        assertTrue(new File(AppConstants.externalStorageRoot, "my_profiles").isDirectory());

        // Both buttons must open the work-in-progress dialog; each one is dismissed so the next
        // getLatestDialog returns the new dialog.
        for (int button : new int[]{R.id.btnBackup, R.id.btnRestore}) {
            AlertDialog licence = inputDialog(profile.findViewById(button));
            assertEquals(tools.getString(R.string.workinprogress_feature), shadowOf(licence).getMessage().toString());
            licence.dismiss();
        }
    }

    private static final File LOCK_FLAG = new File("/dev/block/by-name/lockflag");

    /**
     * Reads only the first byte; "1" counts as locked, as the comparison with the switch below
     * shows.
     */
    private static String lockFlag() {
        return TricksterUtils.runShellCommand(null, null, "head -c1 " + LOCK_FLAG);
    }

    @Test
    public void bootloaderSwitchShowsAndSetsLockFlag() {
        Switch lock = tools().getView().findViewById(R.id.bootloaderModder).findViewById(R.id.switchMain);
        // The expected state comes from the file, so the test works whichever way the flag starts.
        boolean locked = lockFlag().equals("1");
        assertEquals(locked, lock.isChecked());

        lock.performClick();
        AppHost.sleepIdle(300);
        // Worked case: starting at "1", one click writes "0". The length check shows the byte was
        // changed in place and the file kept its 4096 bytes instead of being truncated.
        assertEquals(locked ? "0" : "1", lockFlag());
        assertEquals(4096, LOCK_FLAG.length());
        // The tab is opened again so the switch state must come from a fresh read of the flag, not
        // from the toggled view.
        lock = tools().getView().findViewById(R.id.bootloaderModder).findViewById(R.id.switchMain);
        assertEquals(!locked, lock.isChecked());

        // A second click puts the flag back as it was.
        lock.performClick();
        AppHost.sleepIdle(300);
        assertEquals(locked ? "1" : "0", lockFlag());
    }

    @Test
    public void bootloaderStateKeptAfterTabRoundTrip() {
        // Writes "1" into the first byte only; conv=notrunc keeps the rest of the file.
        TricksterUtils.runShellCommand(null, null, "printf 1 | dd of=" + LOCK_FLAG + " bs=1 count=1 conv=notrunc");
        Activity activity = tools().getActivity();
        // After leaving to tab 0 and coming back, the switch must still show the flag that was
        // written.
        AppHost.showTab(activity, 0);
        Switch lock = AppHost.showTab(activity, 1).getView().findViewById(R.id.bootloaderModder).findViewById(R.id.switchMain);
        assertTrue(lock.isChecked());

        lock.performClick();
        AppHost.sleepIdle(300);
        assertEquals("0", lockFlag());
        // Sets the flag back to "1" for later tests.
        TricksterUtils.runShellCommand(null, null, "printf 1 | dd of=" + LOCK_FLAG + " bs=1 count=1 conv=notrunc");
    }

    @Test
    public void deviceOnlyToolsStayHidden() {
        // Moves the flag file away so the tab opens as if it were missing; the finally block
        // renames it back before any assertion can fail.
        File moved = new File(LOCK_FLAG.getPath() + ".away");
        assertTrue(LOCK_FLAG.renameTo(moved));
        Fragment tools;
        try {
            tools = tools();
        } finally {
            moved.renameTo(LOCK_FLAG);
        }
        // A view still found as a ViewStub was never inflated, meaning that tool is hidden.
        assertTrue(tools.getView().findViewById(R.id.appOpsLauncher) instanceof ViewStub);
        // Without the lock flag the script defines no BOOTLOADER_LOCK.
        assertTrue(tools.getView().findViewById(R.id.bootloaderModder) instanceof ViewStub);
        assertTrue(tools.getView().findViewById(R.id.n4ColorSetter) instanceof ViewStub);
        // The stand-in has a by-name boot partition, so kernel backup is offered.
        assertFalse(tools.getView().findViewById(R.id.kernelBackupRestore) instanceof ViewStub);
    }
}
