// Stand-in for the root shell library: runs a list of commands as one bash script on a
// background thread and hands each output line to a callback. Shared by com.shell.root.Shell
// and the com.solvirel.core stand-in.
package com.shell.root;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class BashRunner {

    /** Receives one output line (without the newline) from the worker thread. */
    public interface LineSink {
        void onLine(int id, String line);
    }

    /** Marks the end of the output in the line queue. */
    private static final String EOF = new String("EOF");

    private static final long NOTIFY_GIVE_UP_MS = 10000;

    private BashRunner() {
    }

    /**
     * Starts the commands (joined with "\n") in a new bash process on a background thread.
     * Stdout and stderr are merged; each line goes to sink. A process running longer than
     * timeoutMs is killed and its remaining output dropped. At the end, monitor.notifyAll() is
     * called once caller is waiting on it.
     */
    public static void start(final Object monitor, final Thread caller, final int id,
            final String[] commands, final int timeoutMs, final LineSink sink) {
        final StringBuilder script = new StringBuilder();
        for (int i = 0; i < commands.length; i++) {
            if (i > 0) {
                script.append('\n');
            }
            script.append(commands[i]);
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runScript(script.toString(), id, timeoutMs, sink);
                } finally {
                    wake(monitor, caller);
                }
            }
        }, "bash-runner-" + id);
        worker.setDaemon(true);
        worker.start();
    }

    private static void runScript(String script, int id, int timeoutMs, LineSink sink) {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        final Process process;
        try {
            ProcessBuilder pb = new ProcessBuilder("bash", "-c", script);
            pb.redirectErrorStream(true);
            process = pb.start();
            process.getOutputStream().close();
        } catch (IOException e) {
            return;
        }
        // A separate reader, so the timeout holds even while no output arrives.
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                    in.close();
                } catch (IOException e) {
                    // The process was killed or the pipe broke: end of output.
                } finally {
                    lines.add(EOF);
                }
            }
        }, "bash-reader-" + id);
        reader.setDaemon(true);
        reader.start();
        try {
            while (true) {
                long remaining = deadline - System.currentTimeMillis();
                String line = remaining > 0 ? lines.poll(remaining, TimeUnit.MILLISECONDS) : null;
                if (line == null) {
                    process.destroyForcibly();
                    return;
                }
                if (line == EOF) {
                    break;
                }
                sink.onLine(id, line);
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0 || !process.waitFor(remaining, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }

    /** Notifies only while caller waits on monitor, so the wake-up cannot be lost. */
    private static void wake(Object monitor, Thread caller) {
        long giveUp = System.currentTimeMillis() + NOTIFY_GIVE_UP_MS;
        while (System.currentTimeMillis() < giveUp) {
            synchronized (monitor) {
                Thread.State state = caller.getState();
                if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                    monitor.notifyAll();
                    return;
                }
                if (state == Thread.State.TERMINATED) {
                    return;
                }
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
