/*
 * Counts the shared latch down once per completed scan callback. This lets ServiceMediaScanner
 * wait until every queued path reports back or its timeout passes.
 */
package com.quametia.trickstermod.service;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.CountDownLatch;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final ServiceMediaScanner scanner;
    final CountDownLatch latch;

    ScanCompletedListener(ServiceMediaScanner scanner, CountDownLatch latch) {
        this.scanner = scanner;
        this.latch = latch;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        latch.countDown();
    }
}
