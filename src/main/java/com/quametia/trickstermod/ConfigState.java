/*
 * States of the device config load: not ready, initializing, ready, or one of several failure
 * kinds.
 */
package com.quametia.trickstermod;

public enum ConfigState {
    NOT_READY,
    INITIALIZING,
    READY,
    ERROR_ROOT,
    ERROR_SHELL,
    ERROR_BUSYBOX,
    ERROR_OTHER;
}
