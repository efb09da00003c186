/*
 * Runs start-up checks on IntentService's worker thread and records the outcome as ConfigManager's
 * state. The checks go in the order root, shell, busybox, scripts; the first failure sets its
 * error state and skips the rest, and once all pass it loads properties and picks the external
 * storage root. The scripts step compares the CRC that the APK records for its scripts zip with
 * the stored one. A change wipes the files directory and unpacks everything; otherwise only
 * missing or differing files are rewritten. An InitDoneEvent is posted whatever the result.
 */
package com.quametia.trickstermod.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.ConfigState;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.event.InitDoneEvent;
import com.quametia.trickstermod.event.MainThreadBus;
import com.solvirel.core.RootProbe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import me.timos.br.BugLog;

public class ServiceInitializer extends IntentService {

    private TrApp app;
    private ConfigManager kernel;
    private AppPrefs settings;

    public ServiceInitializer() {
        super("ServiceInitializer");

        this.app = TrApp.getInstance();
        this.kernel = ConfigManager.getInstance();
        this.settings = AppPrefs.getInstance();
    }

    /**
     * Returns true only if every entry was unpacked or verified. A failed mkdirs returns false,
     * and any exception is logged and also gives false. kernel.reset follows only a complete full
     * extract, and the finally block closes the stream on every exit.
     */
    private boolean checkAndUpdateScripts(boolean extract) {
        BugLog.debug("============checkAndUpdateScript============");

        if (extract) {
            BugLog.debug("Install new internal data...");
            TricksterUtils.removeDirectory(getFilesDir().getPath());
        }

        File dataDir = getFilesDir();
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(getResources().openRawResource(R.raw.scripts));
            ZipEntry entry;
            FileOutputStream fileOutputStream = null;
            try {
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    StringBuilder msg = new StringBuilder();

                    File target = new File(dataDir, entry.getName());
                    if (entry.isDirectory()) {
                        // A plain file sitting where a directory belongs is deleted first, and a
                        // failed mkdirs aborts the whole unpack.
                        if (!target.isDirectory()) {
                            target.delete();
                            if (!target.mkdirs()) {
                                BugLog.error("Failed to create dir " + target);
                                return false;
                            }
                        }
                    } else if (!target.exists() || entry.getCrc() != TricksterUtils.crc32OfFile(target)) {

                        // Reached when the target is missing or its CRC32 differs from the
                        // entry's, for example a script edited on the device.
                        msg.append("Write file ");

                        try {
                            fileOutputStream = new FileOutputStream(target);
                            TricksterUtils.copyStream(zipInputStream, fileOutputStream);
                        } finally {
                            fileOutputStream.flush();
                            // sync forces the bytes to storage before the entry counts as written.
                            fileOutputStream.getFD().sync();
                            fileOutputStream.close();
                            zipInputStream.closeEntry();
                        }
                    } else {
                        // Unchanged file: consume the entry without writing it
                        try {
                            TricksterUtils.copyStream(zipInputStream, null);
                        } finally {
                            zipInputStream.closeEntry();
                        }
                    }

                    msg.append(entry.getName());
                    BugLog.debug(msg.toString());
                }
                zipInputStream.close();
                if (extract) {
                    kernel.reset();
                }
                return true;
            } finally {
                zipInputStream.close();
            }
        } catch (Exception e) {
            BugLog.errorWithCause("Failed to create scripts", e);
        }
        return false;
    }

    /**
     * Finds busybox binaries on PATH that pass the minimum version {1, 20} and list every applet
     * in busybox_applets, then checks that each of those applets is reachable on PATH. On failure,
     * the toast names the most specific reason: missing applets first, then too old, then not
     * installed.
     */
    private boolean checkBusybox() {
        BugLog.debug("============checkBusybox============");

        Set<String> possibleBusybox = new HashSet<>();
        int[] minBusyboxVersion = {1, 20};
        Set<String> applets = new HashSet<>();
        Collections.addAll(applets, getResources().getStringArray(R.array.busybox_applets));
        boolean busyboxNotSupported = false;
        boolean busyboxOld = false;

        String PATH = System.getenv("PATH");
        // PATH is split on colons, and each directory is probed for an executable busybox.
        String[] paths = TricksterUtils.COLON_PATTERN.split(PATH);
        for (String path : paths) {
            File busyboxFile = new File(path, "busybox");
            if (busyboxFile.canExecute()) {
                // Run with no arguments, busybox prints a banner. The second whitespace-separated
                // word is taken as the version, so "BusyBox v1.22.1 ..." gives "v1.22.1".
                String busyboxVersion = TricksterUtils.runShellCommand(null, null, busyboxFile.getPath());
                BugLog.debug(busyboxFile.getPath());
                if (busyboxVersion.startsWith("BusyBox")) {
                    busyboxVersion = TricksterUtils.SPACES_PATTERN.split(busyboxVersion)[1];
                    BugLog.debug(busyboxVersion);
                    if (TricksterUtils.isVersionAtLeast(minBusyboxVersion, busyboxVersion)) {
                        String supportedApplets = TricksterUtils.runShellCommand(null, null, busyboxFile.getPath().concat(" --list"));
                        String[] supportedAppletArray = TricksterUtils.NEWLINE_PATTERN.split(supportedApplets);
                        Set<String> supportedAppletSet = new HashSet<>(Arrays.asList(supportedAppletArray));
                        if (supportedAppletSet.containsAll(applets)) {
                            possibleBusybox.add(busyboxFile.getPath());
                        } else {
                            // The missing applets go to the log from a copy, so later binaries
                            // and the symlink check still need every required applet.
                            Set<String> missingApplets = new HashSet<>(applets);
                            missingApplets.removeAll(supportedAppletSet);
                            BugLog.error("Busybox does not support all required applets, missing applets: " + missingApplets);
                            busyboxNotSupported = true;
                        }
                    } else if (!TextUtils.isEmpty(busyboxVersion)) {
                        busyboxOld = true;
                    }
                }
            }
        }

        if (possibleBusybox.isEmpty()) {
            BugLog.debug("Busybox not found");
            if (busyboxNotSupported) {
                app.showToastResId(R.string.busybox_not_support_required_applets, Toast.LENGTH_LONG);
            } else if (busyboxOld) {
                app.showToastResId(R.string.busybox_old, Toast.LENGTH_LONG);
            } else {
                app.showToastResId(R.string.busybox_not_installed, Toast.LENGTH_LONG);
            }
            return false;
        }

        // An applet counts as present if it is executable on PATH and links to busybox, is itself, or is toolbox
        for (Iterator<String> iterator = applets.iterator(); iterator.hasNext(); ) {
            String applet = iterator.next();
            for (String path : paths) {
                File file = new File(path, applet);
                try {
                    // getCanonicalPath resolves symlinks, so an applet linking to a qualifying
                    // busybox resolves to that busybox's path.
                    String realPath = file.getCanonicalPath();
                    if (file.canExecute()) {
                        if (possibleBusybox.contains(realPath)) {
                            iterator.remove();
                            break;
                        }
                        // A path equal to its canonical form is a real file, not a link, and
                        // counts as a standalone applet.
                        if (file.getPath().equals(realPath)) {
                            iterator.remove();
                            break;
                        }
                        if (realPath.equals("/system/bin/toolbox")) {
                            iterator.remove();
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Any applet left was found in no PATH directory in an accepted form, and the names go
        // into the toast.
        if (!applets.isEmpty()) {
            BugLog.debug("Missing symlinked applets: " + applets);
            app.showToastOnUiThread(app.getString(R.string.busybox_missing_symlinks, applets.toString()), Toast.LENGTH_LONG);

            return false;
        }

        BugLog.debug("Busybox applets OK");
        return true;
    }

    /**
     * Reads the CRC that the APK records for res/raw/scripts.zip and compares it with the one
     * saved after the last full extract. The saved CRC is updated only after a successful full
     * extract, so a failed one is retried at the next start.
     */
    private boolean checkScripts() {
        try {
            ZipFile apkZip;
            boolean doExtract = false;
            long scriptsCRC = 0;
            String myApkPath = getPackageCodePath();

            try {
                apkZip = new ZipFile(myApkPath);
                try {
                    ZipEntry scriptEntry = apkZip.getEntry("res/raw/scripts.zip");
                    // getEntry gives null when the path is absent. The resulting exception is
                    // caught below and fails the check.
                    scriptsCRC = scriptEntry.getCrc();
                    if (scriptsCRC != settings.getScriptCrc()) {
                        doExtract = true;
                    }
                } finally {
                    apkZip.close();
                }
            } catch (Exception e) {
                BugLog.errorWithCause("WTF Can't open our apk", e);
                return false;
            }

            if (doExtract) {
                if (checkAndUpdateScripts(true)) {
                    settings.setScriptCrc(scriptsCRC);
                } else {
                    return false;
                }
            } else {
                // With the same CRC, the incremental pass still runs and restores any file changed
                // on disk.
                if (!checkAndUpdateScripts(false)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            BugLog.errorWithCause("WTF Can't open our apk", e);
            return false;
        }
    }

    private boolean checkShell() {
        BugLog.debug("============checkShell============");

        // The echo prints a value only under mksh or bash, which set KSH_VERSION or BASH_VERSION.
        // Another shell gives an empty line and fails the check.
        String shellVersion = TricksterUtils.runShellCommand(null, null, "echo ${KSH_VERSION}${BASH_VERSION}");
        BugLog.debug("SHELL VERSION " + shellVersion);
        return !shellVersion.trim().isEmpty();
    }

    /**
     * Sets AppConstants.externalStorageRoot to the external storage path. It switches to
     * /storage/emulated/legacy when that path is under /storage/emulated and the shell sees no
     * Android folder there.
     */
    private void detectExternalStorage() {
        String defaultLocation = Environment.getExternalStorageDirectory().getPath();
        String useEmulated = TricksterUtils.runShellCommand(null, null,
                "if [ -d '" + new File(defaultLocation, "Android") + "' ]; ",
                "then",
                "echo exists",
                "fi");
        // The test runs in the shell, so the path is checked as that shell sees it. Any output
        // other than exactly "exists" counts as missing.
        if (!useEmulated.equals("exists") && defaultLocation.startsWith("/storage/emulated")) {
            defaultLocation = "/storage/emulated/legacy";
        }
        AppConstants.externalStorageRoot = defaultLocation;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ConfigState state = ConfigState.READY;

        // Stores the current device ids before any check; the return value is not used here.
        settings.checkAndStoreDeviceIds();
        if (!RootProbe.hasRoot()) {
            BugLog.error("ERROR: Root NA");
            state = ConfigState.ERROR_ROOT;
        } else if (!checkShell()) {
            BugLog.error("ERROR: Not bash or mksh shell");
            state = ConfigState.ERROR_SHELL;
        } else if (!checkBusybox()) {
            BugLog.error("ERROR: Busybox error");
            state = ConfigState.ERROR_BUSYBOX;
        } else if (!checkScripts()) {
            BugLog.error("ERROR: Check or install scripts error");
            state = ConfigState.ERROR_OTHER;
        } else {
            try {
                // Only an IOException from these two calls turns a passed set of checks into
                // ERROR_OTHER.
                kernel.loadProperties();
                detectExternalStorage();
            } catch (IOException e) {
                BugLog.errorWithCause("ERROR: Define GUI", e);
                state = ConfigState.ERROR_OTHER;
            }
        }

        // The state is set before the event is posted, so listeners read the final state.
        kernel.setState(state);
        MainThreadBus.getInstance().post(new InitDoneEvent());
    }
}
