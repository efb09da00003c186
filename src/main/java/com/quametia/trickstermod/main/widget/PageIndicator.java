/*
 * Shows the page text as a short toast and remembers when it was shown. On save, the text is kept
 * only if it is younger than SHOW_MILLIS. On restore, it is shown again with a fresh timer.
 * release cancels any toast still visible.
 */
package com.quametia.trickstermod.main.widget;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Shows a short-lived page indicator such as "3/5". An indicator still on screen when the
 * activity is recreated is shown again.
 */
public class PageIndicator {
    private static final long SHOW_MILLIS = 2000;
    private final Activity activity;
    private Toast indicator;
    private String text;
    private long shownAt;

    public PageIndicator(Activity activity) {
        this.activity = activity;
    }

    public void showIndicator(String text) {
        // Cancels the previous toast, so quick page changes do not queue up old indicators.
        release();
        this.text = text;
        // Uptime keeps ticking while the app runs and is unaffected by wall-clock changes, so the
        // age check in save holds.
        shownAt = SystemClock.uptimeMillis();
        indicator = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        indicator.show();
    }

    public void save(Bundle bundle) {
        // Example: saved 1500 ms after showing, the text is kept; saved at 2500 ms, it is dropped.
        if (text != null && SystemClock.uptimeMillis() - shownAt < SHOW_MILLIS) {
            bundle.putString("page_indicator", text);
        }
    }

    public void restore(Bundle bundle) {
        String saved = bundle.getString("page_indicator");
        if (saved != null) {
            // Showing again resets shownAt, so the restored indicator gets a full new window.
            showIndicator(saved);
        }
    }

    public void release() {
        if (indicator != null) {
            indicator.cancel();
            indicator = null;
        }
    }
}
