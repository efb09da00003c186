/*
 * Runnable that makes the bug report activity show its log-file creation error message.
 */
package com.quametia.trickstermod.main;

import com.quametia.trickstermod.R;

/**
 * Tells that the report file could not be written, once the screen is up.
 */
class ErrorPoster implements Runnable {
    final ActivityBugReport activity;

    ErrorPoster(ActivityBugReport activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.createMessageDialog(R.string.bug_report_log_file_creation_error);
    }
}
