package com.solvirel.core;

/**
 * Log levels.
 */
public enum LogLevel {
    /**
     * Changing the constant order changes each ordinal() value.
     */
    VERBOSE, ERROR, DEBUG, WARN

}
