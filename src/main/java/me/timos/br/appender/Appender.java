package me.timos.br.appender;

import me.timos.br.config.LogLevel;

public interface Appender {
	/**
	 * Ends use of this medium; each implementation decides what it flushes or discards.
	 */
	public void close();
	
	/**
	 * add a message to be appended to this medium
	 */
	public void append(LogLevel level, String message);
	
	/**
	 * collects the current messages appended to this medium
	 * and returns it in a cohesive format
	 */
	public String read();
}
