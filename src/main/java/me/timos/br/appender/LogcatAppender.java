/*
 * Forwards each message to Android logcat under a fixed tag at the matching priority, or drops it
 * when disabled; it keeps nothing, so read returns null and close does nothing.
 */
package me.timos.br.appender;

import android.util.Log;

import me.timos.br.config.LogLevel;

public class LogcatAppender implements Appender {
	private String tag;
	private boolean enabled;
	
	public LogcatAppender(String tag, boolean enable) {
		this.tag = tag;
		this.enabled = enable;
	}
	
	@Deprecated @Override
	public void close() {
	}

	@Deprecated @Override
	public String read() {
		return null;
	}

	@Override
	public void append(LogLevel level, String message) {
		if (enabled) {
			switch (level) {
			case DEBUG: Log.d(tag, message); break;
			case ERROR: Log.e(tag, message); break;
			case INFO: Log.i(tag, message); break;
			case VERBOSE: Log.v(tag, message); break;
			case WARN: Log.w(tag, message); break;
			default: break;
			}
		}
	}
}
