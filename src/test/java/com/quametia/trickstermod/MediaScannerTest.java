/*
 * Tests the Tools tab's media scanner button. The first press starts ServiceMediaScanner, which
 * logs "Finished media scanner" under TricksterMod once run and leaves no notification behind. A
 * second press, made while the activity manager lists that service as running, only shows a toast.
 * A provider answering every query with an empty cursor that has only the DATA column is
 * registered under MediaStore.AUTHORITY before the tab is shown.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quametia.trickstermod.service.ServiceMediaScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    /**
     * The host's media store, here holding no files.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query gets a cursor with no rows, whatever the URI, selection or order.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DATA});
        }

        /**
         * The other operations return null or 0, so nothing can be inserted, changed or removed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void scanRunsOnceAtATime() {
        // Registered before the button is pressed, so every query to MediaStore.AUTHORITY from
        // then on gets the empty cursor.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Fragment tools = ToolsTabTest.tools();
        tools.getView().findViewById(R.id.btnFireMediaScanner).performClick();
        // peekNextStartedService leaves the intent in the application's queue of started services,
        // whereas getNextStartedService would remove it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(ServiceMediaScanner.class.getName(), started.getComponent().getClassName());

        AppHost.runServices();
        assertTrue(ShadowLog.getLogsForTag("TricksterMod").stream().anyMatch(l -> l.msg.equals("Finished media scanner")));
        NotificationManager notifications = (NotificationManager) tools.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification remains once the scan has finished.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // While a scan runs, another press only tells so.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(tools.getActivity(), ServiceMediaScanner.class);
        ActivityManager am = (ActivityManager) tools.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow activity manager now lists ServiceMediaScanner as running, and the second
        // press sees that list.
        shadowOf(am).setServices(Collections.singletonList(running));
        tools.getView().findViewById(R.id.btnFireMediaScanner).performClick();
        AppHost.idle();
        // Idling first lets the toast from the second press be posted before it is read.
        assertEquals(tools.getString(R.string.media_scanner_already_running), ShadowToast.getTextOfLatestToast());
    }
}
