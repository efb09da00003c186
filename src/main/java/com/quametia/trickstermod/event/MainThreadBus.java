/*
 * Gives the app one shared Otto event bus. Any thread may post, but delivery always happens on the
 * main thread, and posts made elsewhere are queued to the main looper.
 */
package com.quametia.trickstermod.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's shared event bus. Events are posted from worker threads too, and their handlers touch
 * views, so every post is delivered on the main thread.
 */
public final class MainThreadBus extends Bus {

    private static final MainThreadBus INSTANCE = new MainThreadBus();

    private MainThreadBus() {
        // ThreadEnforcer.ANY turns off Otto's own thread check, because post does the thread
        // switching itself.
        super(ThreadEnforcer.ANY);
    }

    public static MainThreadBus getInstance() {
        return INSTANCE;
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // Off the main thread the event is queued, so post returns before any subscriber runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Calls Bus.post directly, skipping the looper check, since this already runs
                    // on the main thread.
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
