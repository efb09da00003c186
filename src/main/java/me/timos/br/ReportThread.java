/*
 * Builds a plain-text bug report on its own thread and delivers it according to the configured
 * send mode. run collects, in order: /system/build.prop, ls -lR listings of the system binary
 * folders and of the app data directory, every shared preferences file, the stack trace, the burst
 * log file and the primary sink's log. In EMAIL mode the report is written to the external cache
 * directory and ActivityBugReport is started with its path. In MANUAL mode the text is passed to
 * the registered ReportCallback. A null exception marks a user-requested report, which changes the
 * stack trace section and keeps the app running.
 */
package me.timos.br;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import me.timos.br.config.Destination;

class ReportThread extends Thread {
	private Throwable exception;

	ReportThread(Throwable e) {
		exception = e;
	}

	/**
	 * adds the app log
	 */

	private void appendAppLog(StringBuilder builder) {

		builder.append("===== APP LOG ===========================\n");
		// Reads whatever the primary sink returns, in either storage mode.
		builder.append(BugReporter.primarySink.read());
		builder.append("\n");
	}

	private void appendAppDirectoryListing(StringBuilder builder) {

		appendCommandOutput(
				builder,
				"===== APP FILES DIRECTORY STRUCTURE =====",
				BugReporter.application.getApplicationInfo().dataDir);
	}

	private void appendBuildProp(StringBuilder builder) {

		builder.append("===== BUILD.PROP ========================\n");
		// A missing or unreadable file yields an empty section, because readFileToString returns
		// "" on error.
		builder.append(IoUtils.readFileToString("/system/build.prop"));
		builder.append("\n");
	}

	/*
	 * in file output mode there is no separate burst log
	 */

	private void appendBurstLog(StringBuilder builder) {
		if (BugReporter.getStorageMode() != Destination.FILE) {
			builder.append("===== BURST LOG =========================\n");
			// This is the "logfile" that BugReporter.writeBufferToFile appends to; if the file is
			// absent, the section is left empty.
			builder.append(
					IoUtils.readFileToString(
							new File(BugReporter.logDir, "logfile").getPath()
							)
					);
			builder.append("\n");
		}
	}

	/**
	 * log header and the recursive ls listing of the given paths
	 */

	private void appendCommandOutput(StringBuilder builder, String header, String... args) {

		builder.append(header).append("\n");
		// The command array is ls, -lR, then each path; for example, two paths give four elements.
		String[] command = new String[2 + args.length];
		command[0] = "ls";
		command[1] = "-lR";
		System.arraycopy(args, 0, command, 2, args.length);
		ByteArrayOutputStream lsOutput = new ByteArrayOutputStream();
		try {
			Process listFiles = Runtime.getRuntime().exec(command);
			InputStream lsIn = listFiles.getInputStream();
			// Stderr is drained on its own thread while stdout is copied here, so neither pipe can
			// fill up and block ls.
			new Thread(new ErrorStreamDrainer(this, listFiles)).start();
			IoUtils.copyStream(lsIn, lsOutput);
			// Reaped, and its streams closed, once its output is read.
			listFiles.waitFor();
			listFiles.destroy();
			builder.append(lsOutput.toString());
		} catch (Exception e) {
			// On failure only the header and a blank line appear; any partial output is dropped.
			BugLog.errorWithCause("Unable to run ls command", e);
		}
		builder.append("\n");
	}

	private void appendSharedPrefs(StringBuilder builder) {

		builder.append("===== SHARED PREFERENCE =================\n");
		File sharedPrefsDir = new File(
				BugReporter.application.getFilesDir().getParent(),
				"shared_prefs");
		// list returns null when the directory is missing or unreadable, which leaves only the
		// header.
		String[] sharedPrefFiles = sharedPrefsDir.list();
		if (sharedPrefFiles != null) {
			for (String sharedPrefName : sharedPrefFiles) {
				File sharedPrefFile = new File(sharedPrefsDir, sharedPrefName);
				// Subdirectories are skipped, and each file's contents are preceded by a "--- name
				// ---" line.
				if (sharedPrefFile.isFile()) {
					builder.append("--- ").append(sharedPrefName).append(" ---\n");
					builder.append(
							IoUtils.readFileToString(
									sharedPrefFile.getAbsolutePath()
									)
							);
				}
			}
		}
		builder.append("\n");
	}

	/**
	 * log the stack trace - null means user initialized and no crash
	 * uncaught expection
	 */
	private void appendStackTrace(StringBuilder builder) {

		builder.append("===== STACK TRACE =======================\n");
		if (exception == null) {
			builder.append("Report initialized by user, no stack trace\n");
		} else {
			builder.append(IoUtils.stackTraceToString(exception)).append("\n");
		}
	}

	private void appendSystemBinaries(StringBuilder builder) {
		appendCommandOutput(builder,
				"== SYSTEM BINARY DIRECTORIES STRUCTURE ==", "/system/bin", "/system/xbin"
				);
	}

	/**
	 * Builds the bug report and hands it over according to the reporter mode
	 */

	@Override
	public void run() {

		// The name includes the Android ID, so repeat reports from one device overwrite the same
		// file.
		File reportFile = new File(BugReporter.application.getExternalCacheDir(),
				"trickstermod_log_" +
						BugReporter.getAndroidId() +
						".txt");

		// Initial capacity is 100 << 10, which is 102400 chars.
		StringBuilder report = new StringBuilder(100 << 10);

		appendBuildProp(report);
		appendSystemBinaries(report);
		appendAppDirectoryListing(report);
		appendSharedPrefs(report);
		appendStackTrace(report);
		appendBurstLog(report);
		appendAppLog(report);

		String reportString = report.toString();

		/*
		 * here we use different modes to do something different with the report
		 */

		switch (BugReporter.getReporterMode()) {

		/*
		 * Email mode: write the report file and start the bug report activity
		 * in a new task
		 */

		case EMAIL:

			Intent reportIntent = new Intent(
					BugReporter.application,
					ActivityBugReport.class);

			// NEW_TASK is required when an activity is started from an Application context rather
			// than from an Activity.
			reportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (exception != null) {
				// After a crash, the report screen replaces the app's task, stays out of recents
				// and leaves no history entry.
				reportIntent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TASK |
								Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
								Intent.FLAG_ACTIVITY_NO_HISTORY);
			}

			try {
				PrintWriter writer = new PrintWriter(reportFile);
				BugLog.debugFrom(this, "Create bug report file " + reportFile);
				writer.print(reportString);
				writer.close();
				// The path extra is added only after a successful write; otherwise the activity
				// starts without it, shows the log error toast and finishes.
				reportIntent.putExtra("report_file", reportFile.getAbsolutePath());
			} catch (Exception e) {}

			BugReporter.application.startActivity(reportIntent);

			if (exception != null) {
				// The crashing process is ended only after the activity start request has been
				// sent.
				BugReporter.killApp();
			}
			break;

		/*
		 * Manual mode: hand the app name, version and report to the
		 * registered callback
		 */

		case MANUAL:
			// No file is written in this mode; the report text is keyed by the name the file would
			// have had.
			ArrayList<Map.Entry<String, String>> extras = new ArrayList<Map.Entry<String, String>>();
			extras.add(new AbstractMap.SimpleEntry<String, String>("appName",
					BugReporter.application.getApplicationInfo().loadLabel(
							BugReporter.application.getPackageManager()
							).toString()));
			extras.add(new AbstractMap.SimpleEntry<String, String>("appVersion",
					BugReporter.getVersionName()));
			extras.add(new AbstractMap.SimpleEntry<String, String>(reportFile.getName(),
					reportString));
			// The callback runs on this report thread, not on the main thread.
			BugReporter.manualCallback.onReportReady(extras);
			break;
		}
	}
}
