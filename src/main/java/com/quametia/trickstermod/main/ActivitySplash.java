/*
 * Shows the splash layout and starts a background SplashLoadTask when the activity is created. It
 * also stores the activity in a static field, ignores back presses, and logs any activity launch
 * that throws instead of letting it propagate.
 */
package com.quametia.trickstermod.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;

import me.timos.br.BugLog;

public class ActivitySplash
extends Activity {
    static TrApp app = TrApp.getInstance();
    static ConfigManager config = ConfigManager.getInstance();
    static AppPrefs settings = AppPrefs.getInstance();
    TextView statusView;
    static ActivitySplash instance;
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_splash);
        statusView = (TextView)this.findViewById(R.id.textviewStatus);
        // Assigned before the task is started, so the static reference is already set once the
        // task runs.
        instance = this;
        new SplashLoadTask().execute(new Void[0]);
    }

    // Back navigation is disabled while the splash screen is loading.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void startActivity(Intent intent) {
        // A failed launch is logged through BugLog rather than crashing the splash screen.
        try {
            super.startActivity(intent);
        }
        catch (Exception ex) {
            BugLog.errorWithCause("Errored startActivity: ", ex);
        }
    }
}
