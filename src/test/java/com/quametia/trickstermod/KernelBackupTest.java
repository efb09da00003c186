/*
 * Drives the Tools tab's kernel backup panel end to end against the boot partition node. It sets a
 * backup folder, backs up, restores and then deletes, and checks files and toasts at each step.
 * The phases share one snapshot of the partition and one folder, so they must run in this order:
 * restore and delete both need the "stock" backup that the backup phase writes. Each toast is read
 * only after AppHost.runServices and AppHost.idle have been called.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class KernelBackupTest {
    @Test
    public void backupRestoreAndDeleteOnTheBootPartition() throws Exception {
        Fragment tools = ToolsTabTest.tools();
        View kernel = tools.getView().findViewById(R.id.kernelBackupRestore);
        // The partition's bytes before any step. Both the gunzipped backup and the partition after
        // the restore must equal them, so restoring leaves the node byte for byte unchanged.
        byte[] image = Files.readAllBytes(new File("/dev/block/by-name/boot").toPath());

        AlertDialog location = ToolsTabTest.inputDialog(kernel.findViewById(R.id.btnLocation));
        ((EditText) shadowOf(location).getView()).setText("kernels");
        SettingTypesTest.press(location, DialogInterface.BUTTON_POSITIVE);
        File dir = new File(AppConstants.externalStorageRoot, "kernels");
        assertTrue(dir.isDirectory());

        AlertDialog backup = ToolsTabTest.inputDialog(kernel.findViewById(R.id.btnBackup));
        ((EditText) shadowOf(backup).getView()).setText("stock");
        SettingTypesTest.press(backup, DialogInterface.BUTTON_POSITIVE);
        AppHost.runServices();
        AppHost.idle();
        assertEquals(tools.getString(R.string.backup_successfully), ShadowToast.getTextOfLatestToast());
        File saved = new File(dir, "stock");
        // The backup file "stock" holds the image gzip-compressed, so it is read through
        // GZIPInputStream before the bytes are compared.
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(saved.toPath()))) {
            assertArrayEquals(image, in.readAllBytes());
        }
        // A second file, "stock.tar.gz", is written beside the image. The restore list does not
        // count it, and delete removes it together with the image.
        assertTrue(new File(dir, "stock.tar.gz").exists());

        // Restore: the warning, then the list of backups (module archives left out).
        AlertDialog warning = ToolsTabTest.inputDialog(kernel.findViewById(R.id.btnRestore));
        // The warning names the device from Build.DEVICE.
        assertTrue(shadowOf(warning).getMessage().toString().contains(android.os.Build.DEVICE));
        SettingTypesTest.press(warning, DialogInterface.BUTTON_POSITIVE);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, list.getListView().getAdapter().getCount());
        // Restore stays disabled until an entry is picked. Clicking item 0 and idling enables it.
        assertFalse(list.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        shadowOf(list.getListView()).performItemClick(0);
        AppHost.idle();
        SettingTypesTest.press(list, DialogInterface.BUTTON_POSITIVE);
        AppHost.runServices();
        AppHost.idle();
        assertEquals(tools.getString(R.string.restore_successfully), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(image, Files.readAllBytes(new File("/dev/block/by-name/boot").toPath()));

        // A second pass through the warning and the list. This time the neutral button deletes the
        // picked backup instead of restoring it.
        SettingTypesTest.press(ToolsTabTest.inputDialog(kernel.findViewById(R.id.btnRestore)), DialogInterface.BUTTON_POSITIVE);
        list = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(list.getListView()).performItemClick(0);
        AppHost.idle();
        SettingTypesTest.press(list, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(tools.getString(R.string.delete_successfully), ShadowToast.getTextOfLatestToast());
        // Deleting one entry removes both the image and its archive.
        assertFalse(saved.exists());
        assertFalse(new File(dir, "stock.tar.gz").exists());
    }
}
