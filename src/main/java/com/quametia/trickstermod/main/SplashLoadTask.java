/*
 * Puts the app name and version on the splash screen, then starts ActivityTricksterMod and
 * finishes the splash. ActivitySplash.instance and ActivitySplash.app must be set before the task
 * executes.
 */
package com.quametia.trickstermod.main;

import android.content.Intent;
import android.os.AsyncTask;

import com.quametia.trickstermod.R;

/**
 * Shows the app name and version on the splash screen, then opens the main screen.
 */
class SplashLoadTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the UI thread, so the TextView can be set directly here.
        ActivitySplash.instance.statusView.setText(
                ActivitySplash.app.getString(R.string.app_name) + " " + ActivitySplash.app.getVersionName());
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Nothing is loaded; the empty background step only defers the switch to the next UI turn.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ActivitySplash splash = ActivitySplash.instance;
        splash.startActivity(new Intent(splash, ActivityTricksterMod.class));
        // Finishing the splash keeps Back from returning to it.
        splash.finish();
    }
}
