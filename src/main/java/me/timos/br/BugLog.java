/*
 * Static logging front end: every call writes one message, at DEBUG or ERROR level, to both
 * BugReporter's primary sink and its logcat sink, so BugReporter.init must have created those
 * sinks first. The From variants prefix the caller's simple class name, and the variants that take
 * a Throwable append its full stack trace after a newline.
 */
package me.timos.br;

import me.timos.br.config.LogLevel;

public class BugLog {

	public static final void debugFrom(Object src, String message) {
		message = src.getClass().getSimpleName() + ": " + message;
		BugReporter.primarySink.append(LogLevel.DEBUG, message);
		BugReporter.logcatSink.append(LogLevel.DEBUG, message);
	}

	public static final void debug(String message) {
		BugReporter.primarySink.append(LogLevel.DEBUG, message);
		BugReporter.logcatSink.append(LogLevel.DEBUG, message);
	}

	public static final void errorFrom(Object src, String message, Throwable t) {
		message = src.getClass().getSimpleName() + ": " + message + '\n' + IoUtils.stackTraceToString(t);
		BugReporter.primarySink.append(LogLevel.ERROR, message);
		BugReporter.logcatSink.append(LogLevel.ERROR, message);
	}

	public static final void error(String message) {
		BugReporter.primarySink.append(LogLevel.ERROR, message);
		BugReporter.logcatSink.append(LogLevel.ERROR, message);
	}

	public static final void errorWithCause(String message, Throwable t) {
		message = message + '\n' + IoUtils.stackTraceToString(t);
		BugReporter.primarySink.append(LogLevel.ERROR, message);
		BugReporter.logcatSink.append(LogLevel.ERROR, message);
	}
}
