/*
 * Accepts names made of "cpu" and exactly one digit, so cpu10 fails.
 */
package com.quametia.trickstermod.tool.helper;

import java.io.File;
import java.io.FilenameFilter;

class CpuDirFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String filename) {
        return filename.matches("cpu[0-9]");
    }
}
