/*
 * Checks that an exception nobody catches on a worker thread ends in the bug report. The app's
 * default handler, installed by the launch, writes a report file with the stack trace and starts
 * ActivityBugReport with FLAG_ACTIVITY_CLEAR_TASK. A security manager turns the app's process exit
 * into an exception so the test run survives.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * After the report the app ends its process; this test's process stays.
     */
    private static class NoExit extends SecurityManager {
        /**
         * Allows every permission, so only exit is blocked.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionOpensTheReport() throws Exception {
        AppHost.launch();
        // Kept so that finally can put the app's handler back for later tests.
        Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        System.setSecurityManager(new NoExit());
        try {
            new Thread(() -> {
                throw new IllegalStateException("worker crashed");
            }).start();
            // Waits up to 20000 ms for the report activity; the no-op handler below is installed
            // only after this, so the app's own handler has already run once.
            AppHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
            // The blocked exit would be reported again: stop the chain here.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
            Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(me.timos.br.ActivityBugReport.class.getName(), report.getComponent().getClassName());
            assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            String content = new String(Files.readAllBytes(new File(report.getStringExtra("report_file")).toPath()));
            assertTrue(content.contains("java.lang.IllegalStateException: worker crashed"));
        } finally {
            // Gives the crashing thread time to reach its blocked exit before the manager is
            // removed; without the manager, that exit would end the test process.
            Thread.sleep(500);
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(reporter);
        }
    }
}
