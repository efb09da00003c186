/*
 * Shows a message through one Toast kept on TrApp. The Toast is created on first use and reused
 * after that, so a new message replaces the text and duration of the current one instead of
 * stacking.
 */
package com.quametia.trickstermod;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final TrApp app;
    final String message;
    final int duration;

    ToastRunnable(TrApp context, String message, int duration) {
        app = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        if (app.toast == null) {
            app.toast = Toast.makeText(app, message, duration);
        } else {
            app.toast.setText(message);
            app.toast.setDuration(duration);
        }
        app.toast.show();
    }
}
