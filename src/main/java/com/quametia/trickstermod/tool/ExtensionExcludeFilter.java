/*
 * File name filter that accepts only regular files whose names do not end in a dot plus the given
 * extension; for example, "log" rejects "a.log".
 */
package com.quametia.trickstermod.tool;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionExcludeFilter implements FilenameFilter {

    String suffix;

    public ExtensionExcludeFilter(String extension) {
        suffix = "." + extension;
    }

    @Override
    public boolean accept(File dir, String name) {
        return (new File(dir, name)).isFile() && !name.endsWith(suffix);
    }
}
