/*
 * Five severities; LogcatAppender maps each to its logcat priority.
 */
package me.timos.br.config;

public enum LogLevel {
	VERBOSE,
	DEBUG,
	INFO,
	WARN,
	ERROR
}
