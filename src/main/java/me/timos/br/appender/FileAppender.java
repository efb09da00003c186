/*
 * Writes formatted log entries to a file named logfile under the root directory. It opens an
 * append stream lazily on the first append, and reopens it after close or a failure. Every method
 * is synchronized, so rotating, writing and closing never interleave.
 */
package me.timos.br.appender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import me.timos.br.IoUtils;
import me.timos.br.config.LogLevel;

public class FileAppender implements Appender {
	private FileOutputStream stream;
	private File logFile;
	private int maxSize;
	
	public FileAppender(File rootDir, int maxSize) {
		if (!rootDir.isDirectory()) {
			rootDir.delete();
			rootDir.mkdirs();
		}
		this.logFile = new File(rootDir, "logfile");
		this.maxSize = maxSize;
	}
	
	@Override
	public synchronized void close() {
		if (stream != null) {
			try {
				stream.flush();
				stream.getFD().sync();
			} catch (Exception ign) {
			} finally {
				try {stream.close();}catch(Exception ign){}
				stream = null;
			}
		}
	}

	@Override
	public synchronized String read() {
		return IoUtils.readFileToString(logFile.getPath());
	}

	@Override
	public synchronized void append(LogLevel level, String message) {
		String entry = IoUtils.formatLogEntry(level, message);
		if (stream == null) {
			try {
				File dir = logFile.getParentFile();
				if (!dir.isDirectory()) {
					dir.delete();
					dir.mkdirs();
				}
				stream = new FileOutputStream(logFile, true);
			} catch (FileNotFoundException e) {
				return;
			}
		}
		try {
			// Rotate only when the entry itself is shorter than maxSize: with maxSize 100, a
			// 90-byte file and a 20-char entry, the file is deleted and restarted, while an entry
			// of 100 chars or more is appended as it is.
			if (entry.length() < maxSize && logFile.length() + entry.length() > maxSize) {
				stream.flush();
				stream.getFD().sync();
				stream.close();
				logFile.delete();
				stream = new FileOutputStream(logFile, true);
			}
			stream.write(entry.getBytes());
		} catch (Exception e) {
			// On any failure, drop both stream and file so the next append starts fresh.
			try {stream.close();}catch(Exception ign){}
			stream = null;
			logFile.delete();
		}
	}
}
