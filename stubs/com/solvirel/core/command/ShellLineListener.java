// Stand-in for the solvirel root-check library: a command batch whose output lines go to
// onLine. It is run by com.solvirel.core.RootProbe through com.shell.root.BashRunner, which is
// given the id and commands directly.
package com.solvirel.core.command;

public class ShellLineListener {

    public ShellLineListener(int id, boolean hasAnswer, String[] commands) {
    }

    /** Called from the runner's background thread for each output line. */
    public void onLine(int id, String line) {
    }
}
