/*
 * Holds a deferred call to the task's onCancelled, which TaskAsyncTask queues until the fragment
 * resumes.
 */
package com.quametia.trickstermod;

class CancelledRunnable implements Runnable {

    final TaskAsyncTask asyncTask;

    CancelledRunnable(TaskAsyncTask asyncTask) {
        this.asyncTask = asyncTask;
    }

    @Override
    public void run() {
        asyncTask.host.onCancelled();
    }
}
