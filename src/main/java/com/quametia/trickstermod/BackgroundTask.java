/*
 * Runs work on a background thread in the way AsyncTask does, but passes its start and its result,
 * progress and cancel callbacks through a retained TaskManagerFragment, so they wait until the
 * hosting activity is resumed. execute attaches that fragment and queues a StartTaskRunnable. That
 * runnable builds the TaskAsyncTask, which forwards into the hooks here.
 */
package com.quametia.trickstermod;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

public abstract class BackgroundTask<Params, Progress, Result> {

    TaskAsyncTask asyncTask;
    TaskManagerFragment taskFragment;

    public BackgroundTask execute(Context context, Params... params) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("context must be an activity");
        }
        FragmentManager fm = ((Activity) context).getFragmentManager();
        taskFragment = (TaskManagerFragment) fm.findFragmentByTag("TaskManagerFragment");
        // All tasks share one fragment per activity, found by its tag. It is retained so that it
        // survives when the activity is recreated.
        if (taskFragment == null) {
            taskFragment = new TaskManagerFragment();
            taskFragment.setRetainInstance(true);
            fm.beginTransaction().add(taskFragment, "TaskManagerFragment").commit();
        }
        taskFragment.runWhenResumed(new StartTaskRunnable(this, params));
        return this;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void publishProgress(Progress... values) {
        asyncTask.reportProgress(values);
    }

    protected void onCancelled() {

    }

    public Activity getActivity() {
        return taskFragment.getActivity();
    }

    public FragmentManager getFragmentManager() {
        return taskFragment.getFragmentManager();
    }
}
