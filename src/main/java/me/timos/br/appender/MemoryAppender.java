/*
 * Keeps formatted log entries in a bounded in-memory string that read returns; close nulls the
 * buffer, so later appends or reads fail.
 */
package me.timos.br.appender;

import me.timos.br.IoUtils;
import me.timos.br.config.LogLevel;

public class MemoryAppender implements Appender {
	private int capacity;
	private StringBuilder buffer;
	
	public MemoryAppender(int capacity) {
		this.capacity = capacity;
		buffer = new StringBuilder(capacity);
	}
	
	@Override
	public void close() {
		synchronized (this) {
			buffer = null;
		}
	}

	@Override
	public String read() {
		synchronized (this) {
			return buffer.toString();
		}
	}

	@Override
	public void append(LogLevel level, String message) {
		String entry = IoUtils.formatLogEntry(level, message);
		synchronized (this) {
			// Entries not shorter than capacity skip trimming, so the buffer can then grow past
			// capacity.
			if (buffer.length() + entry.length() > capacity && entry.length() < capacity) {
				// drop roughly the older half, cutting at a line break
				int i = (buffer.length() - 1)/2;
				char chr = buffer.charAt(i);
				// If no newline is found, the cut stops at index 1 and keeps all but the first
				// character.
				while (i > 1 && chr != '\n') {
					chr = buffer.charAt(--i - 1);
				}
				buffer = new StringBuilder(capacity).append(buffer.substring(i));
			}
			buffer.append(entry);
		}
	}
}
