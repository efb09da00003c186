// Stand-in for the root shell library: the shared "root shell". On this machine we already run
// as root, so each listener's commands simply run as one bash script (see BashRunner).
package com.shell.root;

import com.shell.root.command.ShellLineListener;

public final class Shell {

    private static final Shell SHARED = new Shell();

    private Shell() {
    }

    public static Shell getShell(boolean root) {
        return SHARED;
    }

    /**
     * Runs the listener's commands in the background, calls onOutputLine per output line and
     * finally notifyAll() on the listener once the calling thread waits on it.
     */
    public Object add(final ShellLineListener listener) {
        BashRunner.start(listener, Thread.currentThread(), listener.getId(), listener.getCommands(),
                listener.getTimeout(), new BashRunner.LineSink() {
                    @Override
                    public void onLine(int id, String line) {
                        listener.onOutputLine(id, line);
                    }
                });
        return listener;
    }
}
