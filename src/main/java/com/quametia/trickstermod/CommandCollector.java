/*
 * Appends each output line of a root-shell command to the caller's StringBuilder with a newline
 * before it, then lets the base listener handle the line too.
 */
package com.quametia.trickstermod;

import com.shell.root.command.ShellLineListener;

final class CommandCollector extends ShellLineListener {
    final StringBuilder output;
    CommandCollector(int id, int timeout, String[] commands, StringBuilder output)
    {
        super(id, timeout, commands );
        this.output = output;
    }

    @Override
    public void onOutputLine(int id, String line) {
        output.append("\n").append(line);
        super.onOutputLine(id, line);
    }
}
