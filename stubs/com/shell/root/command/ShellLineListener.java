// Stand-in for the root shell library: a command batch for com.shell.root.Shell. Subclasses
// override onOutputLine to collect the output; the caller waits on this object for the end.
package com.shell.root.command;

public class ShellLineListener {

    private final int id;
    private final int timeout;
    private final String[] commands;

    /** timeout is in milliseconds. */
    public ShellLineListener(int id, int timeout, String[] commands) {
        this.id = id;
        this.timeout = timeout;
        this.commands = commands;
    }

    /** Called from the shell's background thread for each output line. */
    public void onOutputLine(int id, String line) {
    }

    public int getId() {
        return id;
    }

    public int getTimeout() {
        return timeout;
    }

    public String[] getCommands() {
        return commands;
    }
}
