/*
 * File filter that passes only directories, used when listing candidate storage roots under /mnt,
 * /storage and /.
 */
package com.quametia.trickstermod.service;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {
	final ServiceMediaScanner scanner;

	DirectoryFilter(ServiceMediaScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}
}
