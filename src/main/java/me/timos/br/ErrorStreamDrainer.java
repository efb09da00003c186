/*
 * Reads and discards a child process's standard error until the end of the stream, so the process
 * cannot stall on a full stderr pipe; read errors end the drain quietly.
 */
package me.timos.br;

import java.io.InputStream;

class ErrorStreamDrainer implements Runnable {

	final ReportThread owner;
	final Process process;

	ErrorStreamDrainer(ReportThread owner, Process process) {
		this.owner = owner;
		this.process = process;
	}

	@Override
	public void run() {
		try {
			InputStream processError = process.getErrorStream();
			byte[] buffer = new byte[4096];
			while (processError.read(buffer) != -1) {}
		} catch (Exception e) {}
	}
}
