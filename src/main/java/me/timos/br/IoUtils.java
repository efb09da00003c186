/*
 * Static helpers for the bug reporter: stream copying through one shared buffer, timestamped log
 * entry formatting, stack trace rendering, and whole-file reads that never throw. readFileToString
 * builds on copyStream, and formatLogEntry builds on currentTimestamp. currentTimestamp reuses one
 * Date and one formatter across calls.
 */
package me.timos.br;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.timos.br.config.LogLevel;

public final class IoUtils {

	/*
	 * Used for copyStream as a buffer. copyStream is used in a synchronized
	 * block. Multiple file reads from different threads will not lead to
	 * errors
	 */

	private static final byte[] copyBuffer = new byte[4096];

	/*
	 * Caching objects in IoUtils for use in formatLogEntry for more efficient
	 * timestamps
	 */

	private static Date cachedDate;
	/**
	 * Both objects are created lazily on first use and then reused for every timestamp.
	 */
	private static SimpleDateFormat dateFormat;

	/**
	 * copies the input stream to the output stream. Null output = just skip
	 * the input
	 * 
	 * @param inpstream
	 * @param outpstream
	 * @throws IOException
	 */
	public static void copyStream(InputStream inpstream, OutputStream outpstream)
			throws IOException {

		if (inpstream != null) {
			// Locking on the buffer serializes all copies, so concurrent callers never overwrite
			// each other's bytes.
			synchronized (copyBuffer) {
				if (outpstream != null) {
					for (int read = 0; (read = inpstream.read(copyBuffer)) != -1;) {
						outpstream.write(copyBuffer, 0, read);
					}
				} else {
					// With no output stream, the input is still read to its end and the data is
					// discarded.
					while (inpstream.read(copyBuffer) != -1) {}
				}
			}
		} else {
			// A null input is rejected explicitly, while a null output is allowed.
			throw new NullPointerException();
		}
	}

	/*
	 * Get current timestamp using the cached date and format
	 */

	@SuppressLint("SimpleDateFormat")
	public static String currentTimestamp() {

		if (cachedDate == null) {
			cachedDate = new Date();
		} else {
			// Reuses the single Date rather than allocating a new one for each log line.
			cachedDate.setTime(System.currentTimeMillis());
		}

		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}

		return dateFormat.format(cachedDate);
	}

	/*
	 * Makes a nice Stack Trace string from a Throwable
	 */

	public static String stackTraceToString(Throwable t) {

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);

		return sw.toString();
	}

	/*
	 * Logfile entry format: timestamp and level header followed by the message
	 */

	public static String formatLogEntry(LogLevel lvl, String msg) {
		// For example, the message "boom" at a level printing as L becomes "[ <timestamp> L
		// ]\nboom\n". writeBufferToFile relies on this header to find the last entry already in
		// its file.
		return "[ "
				+ currentTimestamp()
				+ " "
				+ lvl
				+ " ]\n"
				+ msg
				+ "\n";
	}

	/*
	 * Reads a whole file into a string. Returns an empty string on any error.
	 */

	public static String readFileToString(String path) {

		String strOut = "";
		
		try {
			File input = new File(path);
			FileInputStream stream = new FileInputStream(input);
			// The buffer is presized to the file length to avoid regrowth. A missing file fails
			// earlier, in FileInputStream, and the method returns "".
			ByteArrayOutputStream output = new ByteArrayOutputStream((int) input.length());
			try {
				copyStream(stream, output);
			} finally {
				output.close();
				stream.close();
			}

			// Bytes are decoded with the platform default charset.
			strOut = output.toString();

		} catch (Exception e) {}

		return strOut;
	}
}
