/*
 * A headless fragment that holds runnables while its activity is paused and replays them in order
 * on resume. It also counts the tasks that are running.
 */
package com.quametia.trickstermod;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class TaskManagerFragment extends Fragment {

    /**
     * Guards resumed and the drain in onResume.
     */
    protected final Object lock = new Object();
    // Runnables queued while paused, run on the next resume
    protected List<Runnable> pendingRunnables = new LinkedList<>();

    protected Boolean resumed = false;
    // Tasks of this activity that have started and not yet finished or been cancelled
    private int running;

    public TaskManagerFragment() {
    }

    protected void enqueue(Runnable r) {
        pendingRunnables.add(r);
    }

    public boolean isActive() {
        synchronized (lock) {
            return resumed;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (lock) {
            resumed = true;
            while (pendingRunnables.size() > 0) {
                // Runnables run in queue order while the lock is held. One that calls
                // runWhenResumed runs its follow-up at once, because resumed is already true.
                runImmediately(pendingRunnables.remove(0));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (lock) {
            resumed = false;
        }
    }

    protected void runImmediately(Runnable r) {
        r.run();
    }

    public void runWhenResumed(Runnable r) {
        // When resumed, the runnable runs on the caller's thread now; when paused, it waits for
        // the next onResume.
        if (isActive()) {
            runImmediately(r);
        } else {
            enqueue(r);
        }
    }

    public void setRunning(boolean running) {
        // This is a counter, not a flag: two started tasks give 2, and one finishing leaves 1.
        this.running += running ? 1 : -1;
    }

    public static boolean isRunning(Context context) {
        TaskManagerFragment f = (TaskManagerFragment) ((Activity) context).getFragmentManager().findFragmentByTag("TaskManagerFragment");
        // If no fragment is found under the tag, the result is false.
        return f == null ? false : f.running > 0;
    }
}
