// Stand-in for the utility library: the size limit for a bug-report text file.
package com.lib.util;

public final class SizeLimits {

    /** 5 MiB. */
    private static final int MAX_BYTES = 5 * 1024 * 1024;

    private SizeLimits() {
    }

    public static boolean isWithinLimit(int byteCount) {
        return byteCount >= 0 && byteCount <= MAX_BYTES;
    }
}
