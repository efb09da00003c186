package com.solvirel.core;

import com.solvirel.core.command.ShellLineListener;

import java.util.Arrays;
import java.util.Set;

/**
 * A {@link com.solvirel.core.command.ShellLineListener} which splits each output line of command 158 into space-separated tokens and collects them.
 */
final class TokenLineCollector extends ShellLineListener {

    /**
     * Raw set, so duplicate tokens across lines collapse into one.
     */
    final Set collected;

    TokenLineCollector(int id, boolean hasAnswer, String[] answers, Set collected) {
        super(id, hasAnswer, answers);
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
