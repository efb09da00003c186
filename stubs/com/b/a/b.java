// Stand-in for the event bus library: hands on to Otto's Bus and delivers every post on
// Android's main thread.
package com.b.a;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class b {

    private static final b SHARED = new b();

    private final Bus bus = new Bus(ThreadEnforcer.ANY);

    private b() {
    }

    public static b a() {
        return SHARED;
    }

    /** Registers a subscriber. */
    public void a(Object o) {
        bus.register(o);
    }

    /** Unregisters a subscriber. */
    public void b(Object o) {
        bus.unregister(o);
    }

    /** Posts an event; from a worker thread it is handed to the main looper first. */
    public void c(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }
}
