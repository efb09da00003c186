// Stand-in for the solvirel root-check library: runs `id` through the app's TokenLineCollector
// (command 158) in bash and reports whether it gives uid=0(root). Lives in this package because
// TokenLineCollector is package-private.
package com.solvirel.core;

import com.shell.root.BashRunner;

import java.util.HashSet;
import java.util.Set;

public final class RootProbe {

    private static final int ID = 158;
    private static final int TIMEOUT_MS = 5000;
    /** Upper bound on the wait, beyond the runner's timeout and its 10 s wake-up window. */
    private static final long MAX_WAIT_MS = 20000;

    private RootProbe() {
    }

    /** True iff `id` reports uid=0(root). */
    public static boolean hasRoot() {
        return collectIdTokens().contains("uid=0(root)");
    }

    /** Runs `id` and returns the space-split tokens of its output. */
    private static Set<String> collectIdTokens() {
        String[] commands = {"id"};
        Set<String> collected = new HashSet<String>();
        final TokenLineCollector collector = new TokenLineCollector(ID, true, commands, collected);
        synchronized (collector) {
            // Started while holding the lock, so the runner can only notify once we wait.
            BashRunner.start(collector, Thread.currentThread(), ID, commands, TIMEOUT_MS,
                    new BashRunner.LineSink() {
                        @Override
                        public void onLine(int id, String line) {
                            collector.onLine(id, line);
                        }
                    });
            try {
                collector.wait(MAX_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new HashSet<String>(collected);
        }
    }
}
