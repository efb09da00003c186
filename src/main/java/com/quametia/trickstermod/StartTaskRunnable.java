/*
 * Deferred start of a BackgroundTask. A fresh TaskAsyncTask is stored on the task before execute,
 * so publishProgress has a target once the work begins.
 */
package com.quametia.trickstermod;

class StartTaskRunnable implements Runnable {

    final BackgroundTask task;
    final Object[] params;

    StartTaskRunnable(BackgroundTask task, Object[] params) {
        this.task = task;
        this.params = params;
    }

    @Override
    public void run() {
        task.asyncTask = new TaskAsyncTask(task);
        task.asyncTask.execute(params);
    }
}
