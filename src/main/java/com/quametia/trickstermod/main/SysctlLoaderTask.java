/*
 * Loads the full sysctl list through busybox in the background, showing the progress spinner while
 * it runs. On success, the sorted text is put into the activity's intent under "result" and the
 * main fragment is shown; empty output brings a not-available toast instead.
 */
package com.quametia.trickstermod.main;

import android.widget.Toast;

import com.quametia.trickstermod.BackgroundTask;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.TricksterUtils;

public class SysctlLoaderTask extends BackgroundTask<Void, Void, String> {
    @Override
    public String doInBackground(Void... params) {
        // stderr is discarded, so a failed command leaves no text, and the output is sorted by
        // busybox sort.
        return TricksterUtils.runShellCommand(null, null, "busybox sysctl -a 2> /dev/null|busybox sort");
    }

    @Override
    protected void onPostExecute(String sysctl) {
        if (sysctl.isEmpty()) {
            // If sysctl list is empty then show the error message
            getActivity().setProgressBarIndeterminateVisibility(false);
            TrApp.getInstance().showToastResId(R.string.sysctl_editor_na, Toast.LENGTH_LONG);
        } else {
            // The host activity must be an ActivitySysctlEditor, or this cast throws.
            ActivitySysctlEditor activity = (ActivitySysctlEditor) getActivity();

            activity.setProgressBarIndeterminateVisibility(false);
            activity.getIntent().putExtra("result", sysctl);
            // Tell the activity to proceed
            activity.showMainFragment();
        }
    }

    @Override
    public void onPreExecute() {
        getActivity().setProgressBarIndeterminateVisibility(true);
    }
}
