package com.solvirel.core;

import com.solvirel.core.command.ShellLineListener;

import java.util.Arrays;
import java.util.Set;

/**
 * A {@link com.solvirel.core.command.ShellLineListener} which splits each output line of command 158 into space-separated tokens and collects them.
 */
final class TokenLineCollector extends ShellLineListener {

    /**
     * A set, so duplicate tokens across lines collapse into one.
     */
    final Set<String> collected;

    TokenLineCollector(int id, boolean hasAnswer, String[] commands, Set<String> collected) {
        super(id, hasAnswer, commands);
        this.collected = collected;
    }

    @Override
    public void onLine(int id, String line) {
        if (id == 158) {
            // Splitting on a single space yields empty tokens where spaces repeat.
            collected.addAll(Arrays.asList(line.split(" ")));
        }
        // Called for every id, so base handling still sees command 158 lines.
        super.onLine(id, line);
    }
}
