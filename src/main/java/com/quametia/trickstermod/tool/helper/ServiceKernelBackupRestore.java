/*
 * Background service that backs up or restores the kernel image at the device model's path,
 * together with files under /system. A backup checks the target directory and file, then gzips the
 * raw image into the file and archives /system paths that match a pattern list into a sibling
 * .tar.gz. A restore remounts /system writable, writes the image back with dd, unpacks that
 * archive over /, and then remounts /system read-only. Each path returns a string resource, which
 * is shown as a toast after the progress notification is cleared.
 */
package com.quametia.trickstermod.tool.helper;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.TricksterUtils;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import me.timos.br.BugLog;

public class ServiceKernelBackupRestore extends IntentService {
	private TrApp app = TrApp.getInstance();
    private static final Integer TIMEOUT_MILLIS = 60000;
    private static final File KERNEL_FILES_DIR = new File("/kernel-files");
    private static final File SYSTEM_KERNEL_FILES_DIR = new File("/system/kernel-files");

    public ServiceKernelBackupRestore() {
        super(ServiceKernelBackupRestore.class.getName());
    }

    private int backupKernel(File path, File fileName) {
        // The result id changes as each check passes, so the id returned names the first check
        // that failed.
        int stringResId = R.string.backup_kernel_dir_create_error;
        boolean mkdirs = !path.exists() && path.mkdirs();
        if (path.exists() || mkdirs) {
            stringResId = R.string.backup_kernel_dir_exists_error;
            if (path.isDirectory()) {
                stringResId = R.string.backup_kernel_filename_invalid_error;
                boolean createFile = fileName.isFile();
                if (!createFile) {
                    try {
                        createFile = fileName.createNewFile();
                        // A false result here means a non-regular file, such as a directory,
                        // already holds that name.
                        if (!createFile) {
                            return R.string.kernel_backup_file_exists_error;
                        }
                    } catch (IOException ignore) {
                        // keeps the invalid file name error
                    }
                }
                if (createFile) {
                    // Patterns come from /kernel-files, then /system/kernel-files, then the
                    // kernel_files resource array. A list read from either file also gets
                    // /system/kernel-files appended.
                    String excludePattern = readExcludeList(KERNEL_FILES_DIR);
                    excludePattern = excludePattern.isEmpty() ? readExcludeList(SYSTEM_KERNEL_FILES_DIR) : excludePattern;
                    excludePattern = excludePattern.isEmpty() ? buildExcludeArgs(getResources().getStringArray(R.array.kernel_files)) :
		    				excludePattern + " -e " + SYSTEM_KERNEL_FILES_DIR.getPath();
                    String kernelSrc = AppConstants.deviceModel.getDevicePath();
                    // The first command streams the raw kernel through gzip into the backup file.
                    // The second archives the matching /system paths into fileName plus .tar.gz.
                    String cmd = TricksterUtils.runShellCommand(null, TIMEOUT_MILLIS, "dd if=" + kernelSrc + "|gzip > " + shellQuote(fileName.getPath()),
		    		"find /system |grep" + excludePattern + "|xargs tar cvf -|gzip > " + shellQuote(fileName + ".tar.gz"));
                    BugLog.debugFrom(this, "Backup\n" + cmd);
                    // Success is judged by "records" appearing in the output, which dd prints in
                    // its transfer summary. Null output counts as failure.
                    stringResId = (cmd == null || !cmd.contains("records")) ? R.string.settings_apply_error : R.string.backup_successfully;
                }
            }
        }
        return stringResId;
    }

    private String buildExcludeArgs(String... excludes) {
        StringBuilder builder = new StringBuilder();
		for (String exclude : excludes) {
			// Each entry becomes " -e entry", so {a, b} gives " -e a -e b", ready to follow grep.
			builder.append(" -e ").append(exclude);
		}
        return builder.toString();
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private String readExcludeList(File listFile) {
        StringBuilder builder = new StringBuilder();
        // A read failure, such as a missing file, returns an empty string, as does an empty file,
        // so the caller falls back to the next source.
        try(Scanner sc = new Scanner(listFile)) {
            while (sc.hasNextLine()) {
                builder.append(" -e ").append(sc.nextLine());
            }
		} catch (Exception e) {
            return "";
        }
        return builder.toString();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        File kernelDir = new File(workIntent.getStringExtra("backup_kernel_dir"));
        File kernelFile = new File(kernelDir, workIntent.getStringExtra("backup_kernel_file"));
        int resultStringId = 0;
        if (workIntent.getBooleanExtra("operation_type", false)) {
            app.showNotificationWithResId(R.id.notificationKernel, true, R.string.backing_up_kernel);
            resultStringId = backupKernel(kernelDir, kernelFile);
        } else {
            app.showNotificationWithResId(R.id.notificationKernel, true, R.string.restoring_kernel);
            resultStringId = restoreKernel(kernelFile);
        }
        app.cancelNotification(R.id.notificationKernel);
        app.showToastResId(resultStringId, Toast.LENGTH_LONG);
    }

    private int restoreKernel(File kernelFile) {
        int stringResId;
        if (kernelFile.isFile()) {
            // Touching a test file checks whether /system could be remounted writable
            File systemTestFile = new File("/system/kernel_test");
            String device = AppConstants.deviceModel.getDevicePath();
            String moduleArchive = kernelFile + ".tar.gz";
            // Gzipped backups are streamed through gunzip into dd, while other files are copied as
            // raw images.
            String kernelDd = TricksterUtils.isGzipFile(kernelFile) ?
					"gunzip -c " + shellQuote(kernelFile.getPath()) + "|dd of=" + device :
					"dd if=" + shellQuote(kernelFile.getPath()) + " of=" + device;
            TricksterUtils.runShellCommand(null, null, "busybox mount -o remount,rw /system",
					"mount -o remount,rw /system", String.format("touch %s", systemTestFile.getPath()));
            // Deleted once /system is writable.
            TricksterUtils.removeDirectory(SYSTEM_KERNEL_FILES_DIR.getPath());
            String cmd = null;
            if (systemTestFile.exists()) {
                // The image write, module unpack and sync run only if the test file exists. The
                // unpack step echoes a notice instead when no .tar.gz sits beside the backup.
                cmd = TricksterUtils.runShellCommand(null, TIMEOUT_MILLIS, kernelDd,
                        "test -f " + shellQuote(moduleArchive) + " && gunzip -c " + shellQuote(moduleArchive) + "|tar xvf - -C / || echo \"No module file found\"",
						"sync");
            }
            // The test file is removed and /system is remounted read-only whether or not the
            // restore ran.
            TricksterUtils.runShellCommand(null, null, String.format("rm %s", systemTestFile.getPath()),
					"busybox mount -o remount,ro /system", "mount -o remount,ro /system");
            BugLog.debugFrom(this, "Restore\n" + cmd);
            // If /system never became writable, cmd stays null and the error resource is returned.
            stringResId = (cmd == null || !cmd.contains("records")) ? R.string.settings_apply_error : R.string.restore_successfully;
        } else {
            stringResId = R.string.unable_to_find_kernel_file;
        }
        return stringResId;
    }
}
