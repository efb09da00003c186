/*
 * Reconciles the MediaStore files table with storage on the IntentService worker thread. It reads
 * every recorded path and queues the ones no longer on disk. It then walks candidate storage roots
 * to queue files the table lacks, hands the queue to MediaScannerConnection, and blocks until the
 * listener has counted every path or 60 seconds pass. A notification is shown while this runs.
 */
package com.quametia.trickstermod.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;

import me.timos.br.BugLog;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServiceMediaScanner extends IntentService {

    public ServiceMediaScanner() {
        super(ServiceMediaScanner.class.getName());
    }

    private FileFilter directoryFilter = new DirectoryFilter(this);

    @Override
    protected void onHandleIntent(Intent intent) {
        ContentResolver cr = getContentResolver();

        Uri fileUri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[] {
                MediaStore.Files.FileColumns.DATA
                };
        Cursor cur = cr.query(fileUri, projection, null, null, null);

        // A null cursor ends the run before the notification appears, so there is nothing to
        // cancel.
        if (cur == null) {
            BugLog.error("ERROR: MediaStore DB is borked");
            return;
        }
        BugLog.debug("Start media scanner");
        TrApp app = TrApp.getInstance();
        app.showNotificationWithResId(R.id.notificationMediaScanner,
                true, R.string.media_scanner_running);

        // existing holds recorded paths still on disk and later stops the walk from re-adding
        // them. toScan collects both vanished and new paths, deduplicated by the set.
        HashSet<String> existing = new HashSet<String>();
        HashSet<String> toScan = new HashSet<String>();

        // Collect the files that don't exist anymore
        while (cur.moveToNext()) {
            if (!cur.isNull(0)) {
                String path = cur.getString(0);
                File file = new File(path);
                if (file.exists()) {
                    existing.add(path);
                } else {
                    BugLog.debug("Remove from MediaStore: " + file);
                    toScan.add(path);
                }
            }
        }
        cur.close();

        // Roots are chosen from the existing set, so a volume with no recorded file is never
        // walked.
        HashSet<File> scanRoots = collectScanRoots(existing);

        for (File root : scanRoots) {
            addToMediaStore(root, existing, toScan);
        }
        if (!toScan.isEmpty()) {
            // One count per queued path: for example, 3 paths need 3 onScanCompleted callbacks
            // before await returns early.
            CountDownLatch scanLatch = new CountDownLatch(toScan.size());

            MediaScannerConnection.scanFile(
                    app,
                    toScan.toArray(new String[toScan.size()]),
                    null,
                    new ScanCompletedListener(this, scanLatch));
            try {
                // The timed wait returns after 60 seconds even if callbacks are missing, and an
                // interrupt also ends it. Either way the run goes on to cancel the notification.
                scanLatch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        app.cancelNotification(R.id.notificationMediaScanner);
        BugLog.debug("Finished media scanner");
    }

    /**
     * Recursively queues regular files whose path is not in existing and descends into
     * directories. A null listFiles result, as for an unreadable directory, is skipped.
     * Overlapping roots may visit a file twice, which the set absorbs.
     */
    private void addToMediaStore(File file, HashSet<String> existing, HashSet<String> toAdd) {

        if (file == null) {
            return;
        }
        if (file.isFile() && !existing.contains(file.getPath())) {
            BugLog.debug("Add to MediaStore: " + file);
            toAdd.add(file.getPath());
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    addToMediaStore(f, existing, toAdd);
                }
            }
        }
    }

    /**
     * Starts from the primary external storage directory. It adds writable directories under /mnt,
     * /storage and / whose path is a prefix of at least one recorded existing path, excluding
     * /mnt/obb, /mnt/asec and /mnt/secure.
     */
    private HashSet<File> collectScanRoots(HashSet<String> existingFiles) {
        HashSet<File> scanRoots = new HashSet<File>();

        scanRoots.add(Environment.getExternalStorageDirectory());

        // Looking for potential custom Sdcards
        File mnt = new File("/mnt");
        File[] dirs = mnt.listFiles(directoryFilter);
        if (dirs != null) {
            for (File d : dirs) {
                String p = d.getPath();
                if (p.equals("/mnt/obb") || p.equals("/mnt/asec") || p.equals("/mnt/secure")) continue;
                if (d.canWrite() && hasPathPrefixIn(p, existingFiles)) {
                    scanRoots.add(d);
                }
            }
        }

        // Looking for more potential externals Sdcards
        dirs = new File("/storage").listFiles(directoryFilter);
        if (dirs != null) {
            for (File d : dirs) {
                String p = d.getPath();
                if (d.canWrite() && hasPathPrefixIn(p, existingFiles)) {
                    scanRoots.add(d);
                }
            }
        }

        // Top level directories other than /mnt and /storage
        dirs = new File("/").listFiles(directoryFilter);
        if (dirs != null) {
            for (File d : dirs) {
                String p = d.getPath();
                // /mnt and /storage were already searched one level down, so they are not added
                // whole.
                if (p.equals("/mnt") || p.equals("/storage")) continue;

                if (d.canWrite() && hasPathPrefixIn(p, existingFiles)) {
                    scanRoots.add(d);
                }
            }
        }

        return scanRoots;
    }

    /**
     * A plain string prefix test: /storage/sdcard also matches /storage/sdcard1/a.mp3, so a
     * sibling volume's files can qualify a root.
     */
    private boolean hasPathPrefixIn(String prefix, Collection<String> paths) {
        for (String path : paths) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
