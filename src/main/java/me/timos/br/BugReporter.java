/*
 * Holds the library's static configuration, validates it, builds the log sinks and installs itself
 * as the process-wide default uncaught exception handler. Callers set values through the static
 * setters and then call init with the Application. init validates the settings, records the app,
 * points logDir at a "logs" folder in the app data directory and creates the sinks. A crash, or a
 * call to reportException, is logged and then handed to a ReportThread unless the send mode is
 * NONE. In BUFFER mode, writeBufferToFile copies the in-memory log into "logfile", which
 * ReportThread later adds to the report.
 */
package me.timos.br;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;

import me.timos.br.appender.Appender;
import me.timos.br.appender.FileAppender;
import me.timos.br.appender.LogcatAppender;
import me.timos.br.appender.MemoryAppender;
import me.timos.br.config.Destination;
import me.timos.br.config.SendMode;

/**
 * Main bug reporter class - holds the configuration and handles uncaught exceptions
 */
public class BugReporter implements Thread.UncaughtExceptionHandler {

	/*
	 * Application configuration
	 */

	private static Destination storageMode;
	private static SendMode reporterMode;

	private static String logTag;
	private static String androidId;
	private static String versionName;
	private static String emailAddress;
	private static String emailSubject;

	private static Uri faqUri;

	/**
	 * Both sizes count as unset while they are 0; validateConfig requires only the one that
	 * matches the storage mode.
	 */
	private static int bufferSize;
	private static int fileSizeLimit;

	/**
	 * Resource ids use 0 to mean unset, and validateConfig checks them only in EMAIL mode.
	 */
	private static int dialogTitleResId;
	private static int dialogHintResId;
	private static int selectClientTextResId;
	private static int okTextResId;
	private static int cancelTextResId;
	private static int sendTextResId;
	private static int faqTextResId;
	private static int logErrorResId;

	/*
	 * End ------ configuration
	 */

	private static boolean logcatEnabled = true;

	/**
	 * Non-null once the first init call succeeds; init uses it to tell a first call from a later
	 * one.
	 */
	static Application application;
	/**
	 * The handler that was the default before this one was installed; it receives the crash if
	 * reporting itself throws.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * Logging storage services
	 */

	static File logDir;
	/**
	 * Replaced on every init, after the old sink is closed; its concrete type depends on the
	 * storage mode.
	 */
	static Appender primarySink;
	static LogcatAppender logcatSink;
	/**
	 * Must be non-null before init in MANUAL mode; ReportThread passes the finished report to it.
	 */
	static ReportCallback manualCallback;

	/**
	 * Public configuration setters
	 */

	public static void setBufferSize(int bufferSize) {
		BugReporter.bufferSize = bufferSize;
	}

	public static void setFileSizeLimit(int fileSizeLimit) {
		BugReporter.fileSizeLimit = fileSizeLimit;
	}

	public static void setStorageMode(Destination storageMode) {
		BugReporter.storageMode = storageMode;
	}

	public static void setReporterMode(SendMode reporterMode) {
		BugReporter.reporterMode = reporterMode;
	}

	public static void setLogTag(String logTag) {
		BugReporter.logTag = logTag;
	}

	public static void setLogcatEnabled(boolean logLogcat) {
		BugReporter.logcatEnabled = logLogcat;
	}

	public static void setDialogTitleResId(int titleResId) {
		BugReporter.dialogTitleResId = titleResId;
	}

	public static void setDialogHintResId(int hintResId) {
		BugReporter.dialogHintResId = hintResId;
	}

	public static void setEmailAddress(String emailAddress) {
		BugReporter.emailAddress = emailAddress;
	}

	public static void setFaqUri(Uri faqUri) {
		BugReporter.faqUri = faqUri;
	}

	public static void setEmailSubject(String emailSubject) {
		BugReporter.emailSubject = emailSubject;
	}

	public static void setSendTextResId(int sendTextResId) {
		BugReporter.sendTextResId = sendTextResId;
	}

	public static void setOkTextResId(int okTextResId) {
		BugReporter.okTextResId = okTextResId;
	}

	public static void setSelectClientTextResId(int selectClientTextResId) {
		BugReporter.selectClientTextResId = selectClientTextResId;
	}

	public static void setLogErrorResId(int logErrorResId) {
		BugReporter.logErrorResId = logErrorResId;
	}

	public static void setFaqTextResId(int faqTextResId) {
		BugReporter.faqTextResId = faqTextResId;
	}

	public static void setCancelTextResId(int cancelTextResId) {
		BugReporter.cancelTextResId = cancelTextResId;
	}

	/**
	 * Configuration validation and log destination
	 */

	private static void validateConfig() {

		/* General configuration */

		if (reporterMode == null) {
			throw new IllegalStateException(
					"Bug reporter mode must be set before initialization");
		}

		if (storageMode == null) {
			throw new IllegalStateException(
					"Log Storage Mode must be set before initialization");
		}

		if (logTag == null) {
			throw new IllegalStateException("Log tag must be set before initialization");
		}

		/* Log destination configuration */

		switch (storageMode) {
		case FILE:
			// A value of 0 means the matching setter was never called.
			if (fileSizeLimit == 0) {
				throw new IllegalStateException(
						"Log file size must be set before initialization");
			}
			break;
		case BUFFER:
			if (bufferSize == 0) {
				throw new IllegalStateException(
						"Log buffer size must be set before initialization");
			}
			break;
		}

		/* Email Mode config */

		switch (reporterMode) {
		case EMAIL:

			if (emailAddress == null) {
				throw new IllegalStateException(
						"Email address must be set for email mode before initialization");
			}

			if (emailSubject == null) {
				throw new IllegalStateException(
						"Email subject must be set for email mode before initialization");
			}

			if (dialogTitleResId == 0) {
				throw new IllegalStateException(
						"Resource id for dialog title must be set for email mode before initialization");
			}

			if (dialogHintResId == 0) {
				throw new IllegalStateException(
						"Resource id for dialog hint must be set for email mode before initialization");
			}

			if (logErrorResId == 0) {
				throw new IllegalStateException(
						"Resource id for log creation error must be set for email mode before initialization");
			}

			/* button texts */

			if (okTextResId == 0) {
				throw new IllegalStateException(
						"Resource id for OK text must be set for email mode before initialization");
			}

			if (sendTextResId == 0) {
				throw new IllegalStateException(
						"Resource id for Send text must be set for email mode before initialization");
			}

			// FAQ text is required only when a FAQ URI is set, because ActivityBugReport creates
			// the FAQ button only then.
			if (faqUri != null && faqTextResId == 0) {
				throw new IllegalStateException(
						"Resource id for FAQ text must be set for email mode if you set a FAQ Uri before initialization");
			}

			if (cancelTextResId == 0) {
				throw new IllegalStateException(
						"Resource id for Cancel text must be set for email mode before initialization");
			}

			if (selectClientTextResId == 0) {
				throw new IllegalStateException(
						"Resource id for Select email client text must be set for email mode before initialization");
			}

			break;

		case MANUAL:

			// manual mode requires a registered callback

			if (manualCallback == null) {
				throw new IllegalStateException(
						"You must register the callback before initialization");
			}

			break;
		}
	}

	/*
	 * initial log set up
	 */

	private static void initLogging() {

		// Closing the previous sink first lets init be called again without leaving the old sink
		// open.
		if (primarySink != null) {
			primarySink.close();
		}

		switch (storageMode) {

		case BUFFER:
			primarySink = new MemoryAppender(bufferSize);
			break;

		case FILE:
			primarySink = new FileAppender(logDir, fileSizeLimit);
			break;

		}

		// Rebuilt each time, so a tag or enabled-flag change made before a repeat init takes
		// effect.
		logcatSink = new LogcatAppender(logTag, logcatEnabled);
	}

	/*
	 * File utilities
	 */

	public static void deleteLogFile() {

		/*
		 * Only available in BUFFER mode
		 */

		if (BugReporter.storageMode == Destination.FILE) {
			throw new IllegalStateException("You can only use this method in BUFFER mode");
		}

		// Removes the file that writeBufferToFile appends to and ReportThread reads as the burst
		// log. The result of delete is ignored, so a missing file is not an error.
		new File(logDir, "logfile").delete();
	}

	/**
	 * Appends the buffered log to the log file, skipping entries that were
	 * already written
	 */
	public static void writeBufferToFile() {

		if (BugReporter.storageMode == Destination.FILE) {
			throw new IllegalStateException("You can only use this method in BUFFER mode");
		}

		// The buffer is read first; the part that is already in the file is trimmed off below.
		String bufferedLog = primarySink.read();

		/*
		 * Make sure the log directory exists
		 */

		if (!logDir.isDirectory()) {
			// Also runs when logDir is missing. If the path exists but is not a directory, that
			// entry is removed before the directory is created.
			logDir.delete();
			logDir.mkdirs();
		}

		File bufferFile = new File(logDir, "logfile");

		/*
		 * Find the last entry already in the file and drop everything up to
		 * and including it from the buffered log
		 */

		String lastLine = IoUtils.readFileToString(bufferFile.getPath());
		// Finds the header of the newest entry in the file, in the "[ timestamp level ]" form that
		// IoUtils.formatLogEntry writes. A missing or empty file reads as "" and gives no match.
		int pos = lastLine.lastIndexOf("[ 20");

		if (pos != -1) {

			lastLine = lastLine.substring(pos);
			// The file's last entry, from its header to the end of the file, is searched for in
			// the buffer. If the buffer holds A, L, B, where L equals that last entry, only B is
			// appended. If L is not found, the whole buffer is appended.
			pos = bufferedLog.indexOf(lastLine);

			if (pos != -1) {
				bufferedLog = bufferedLog.substring(pos + lastLine.length());
			}
		}

		/*
		 * finally open the file, append and sync it to disk
		 */

		FileOutputStream writer;
		try {
			writer = new FileOutputStream(bufferFile, true);
			writer.write(bufferedLog.getBytes());
			writer.flush();
			// sync asks the OS to push the appended bytes to the storage device before close. Any
			// failure, including a failure to open the file, is silently ignored.
			writer.getFD().sync();
			writer.close();
		} catch (Exception e) {}
	}

	/**
	 * Initializes the bug reporter. If already initialized, the configuration
	 * is validated again and logging is restarted.
	 * 
	 * @param application
	 */
	public static void init(Application application) {
		// Only the first call with a non-null Application creates the handler instance; a null
		// argument on that first call throws NullPointerException.
		if (BugReporter.application == null) {
			if (application != null) {
				if (application instanceof Application) {
					new BugReporter(application);
				} else {
					throw new IllegalArgumentException(
							"Wrong argument type, BR requires an Application object to init");
				}
			} else {
				throw new NullPointerException(
						"You need to initialize BR with your Android Application object");
			}
		} else {
			// Later calls ignore the argument, re-check the current settings and rebuild the
			// sinks; the exception handler is not installed a second time.
			validateConfig();
			initLogging();
		}
	}

	/**
	 * General Package getter
	 */

	static Destination getStorageMode() {
		return BugReporter.storageMode;
	}

	static SendMode getReporterMode() {
		return BugReporter.reporterMode;
	}

	static String getAndroidId() {
		// Looked up once and then cached; requires init to have set application.
		if (androidId == null) {
			androidId = Settings.Secure.getString(application.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return androidId;
	}

	static String getVersionName() {
		if (versionName == null) {
			// On failure the error is logged and null is returned, and the lookup is retried on
			// the next call.
			try {
				versionName = application.getPackageManager().getPackageInfo(
						application.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				BugLog.errorWithCause("Cannot get version", e);
			}
		}
		return versionName;
	}

	static String getEmailAddress() {
		return emailAddress;
	}

	static String getEmailSubject() {
		return emailSubject;
	}

	static Uri getFaqUri() {
		return faqUri;
	}

	/**
	 * Dialog text getters for the user interface
	 */

	static int getDialogHintResId() {
		return dialogHintResId;
	}

	static int getLogErrorResId() {
		return logErrorResId;
	}

	static int getSendTextResId() {
		return sendTextResId;
	}

	static int getSelectClientTextResId() {
		return selectClientTextResId;
	}

	static int getDialogTitleResId() {
		return dialogTitleResId;
	}

	static int getCancelTextResId() {
		return cancelTextResId;
	}

	static int getFaqTextResId() {
		return faqTextResId;
	}

	/**
	 * Main constructor
	 * 
	 * @param app
	 */

	private BugReporter(Application app) {
		// Validation runs first, so a bad configuration throws before any global state changes.
		validateConfig();
		application = app;
		// All later log file paths are resolved under this folder, including the "logfile" used by
		// the BUFFER-mode helpers.
		logDir = new File(application.getApplicationInfo().dataDir, "logs");

		/*
		 * install this as default UncaughtExceptionHandler, keeping the
		 * previous one as fallback
		 */

		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Applies to all threads; the saved previous handler is used only as a fallback.
		Thread.setDefaultUncaughtExceptionHandler(this);

		// Sinks are created last, so logging through BugLog before this point would hit null
		// sinks.
		initLogging();
	}

	/**
	 * forces reporting of an Exceptions
	 * 
	 * @param e
	 */
	public static void reportException(Throwable e) {
		// A null Throwable is accepted and produces a report marked as user-initiated; in NONE
		// mode the call does nothing.
		if (reporterMode != SendMode.NONE) {
			new ReportThread(e).start();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		try {

			// Logged before anything else, so the crash reaches the sinks even if reporting fails
			// afterwards.
			BugLog.errorWithCause("App crash with uncaught exception", ex);

			// No reporting configured, just kill the app
			if (reporterMode == SendMode.NONE) {
				// Ends the process immediately; no report is built in NONE mode.
				killApp();

			} else {
				// The report is built on a separate thread; in EMAIL mode that thread ends the
				// process after launching the report activity.
				new ReportThread(ex).start();
			}

		} catch (Throwable fatal) {
			// If logging or starting the report thread throws, the original exception goes to the
			// previously installed handler.
			previousHandler.uncaughtException(thread, ex);
		}
	}

	/*
	 * Kills the app process
	 */

	static void killApp() {
		// System.exit follows as a second way to stop the process if killProcess returns.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
