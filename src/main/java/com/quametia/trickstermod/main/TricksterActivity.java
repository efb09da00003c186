/*
 * Base activity for the app's screens: it requests the indeterminate progress feature, applies the
 * theme and action bar icon stored in AppPrefs, calls the application's dismissDialog on destroy,
 * and logs instead of crashing when startActivity fails.
 */
package com.quametia.trickstermod.main;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.IconAuthor;
import com.quametia.trickstermod.TrApp;

import me.timos.br.BugLog;

public class TricksterActivity extends Activity {
    protected TrApp app = TrApp.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and any setContentView in subclasses.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        AppPrefs prefs = AppPrefs.getInstance();
        setTheme(prefs.getThemeStyle());
        ActionBar actionBar = getActionBar();
		actionBar.setIcon(IconAuthor.values()[prefs.getIcon()].getIconResId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.app.dismissDialog();
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            // Any exception, e.g. no activity able to handle an ACTION_VIEW link, is logged rather
            // than thrown.
            super.startActivity(intent);
        }
        catch (Exception e) {
            BugLog.errorWithCause("Errored startActivity: ", e);
        }
    }
}
