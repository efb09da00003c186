/*
 * Holds one batch of progress values from TaskAsyncTask and delivers them to the task's
 * onProgressUpdate once the fragment is resumed.
 */
package com.quametia.trickstermod;

class ProgressUpdateRunnable implements Runnable {

    final TaskAsyncTask asyncTask;
    final Object[] progressValues;

    ProgressUpdateRunnable(TaskAsyncTask asyncTask, Object[] progressValues) {
        this.asyncTask = asyncTask;
        this.progressValues = progressValues;
    }

    @Override
    public void run() {
        asyncTask.host.onProgressUpdate(progressValues);
    }
}
