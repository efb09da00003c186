/*
 * Carries a finished task's result until the fragment resumes, then hands it to the task's
 * onPostExecute.
 */
package com.quametia.trickstermod;

class PostResultRunnable implements Runnable {

    final TaskAsyncTask asyncTask;
    final Object result;

    PostResultRunnable(TaskAsyncTask task, Object result) {
        this.asyncTask = task;
        this.result = result;
    }

    @Override
    public void run() {
        asyncTask.host.onPostExecute(result);
    }
}
