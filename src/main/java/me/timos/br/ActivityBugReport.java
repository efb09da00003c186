/*
 * Shows a form, built in code, where the user types a message and then either deletes the bug
 * report file, opens an optional FAQ link, or emails the report along with the message. It is
 * launched with the absolute report path in the "report_file" extra. onCreate reads that path into
 * reportFile, which onClick later deletes or attaches. All texts, the FAQ link and the email
 * target come from BugReporter's static configuration, so BugReporter must already be initialized
 * in this process. Every activity launch goes through the overridden startActivity, so a missing
 * handler for the FAQ link or the email chooser is logged instead of thrown.
 */
package me.timos.br;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

/**
 * Activity shown to the user to let him send an email containing the log file to the
 * developers. The cancel button deletes the log file.
 * Triggered from ReportThread
 */
public class ActivityBugReport extends Activity implements View.OnClickListener {
	private Button deleteButton;
	/**
	 * Stays null when no FAQ URI is configured, so the identity comparison in onClick can never
	 * match it then.
	 */
	private Button faqButton;
	private Button sendButton;
	private EditText messageField;
	/**
	 * Left null when the path extra is missing; the activity is finished in that case.
	 */
	private File reportFile;

	@Override
	public void onClick(View clickedView) {
		
		// Buttons are told apart by reference identity, because this activity is the single
		// listener for all of them.
		if (clickedView == deleteButton) {
			BugLog.debugFrom(this, "Delete bug report file " + reportFile);
			// The result of delete is ignored, and the activity finishes whether or not the file
			// was removed.
			reportFile.delete();
			finish();

		} else if (clickedView == faqButton) {
			// Reachable only when a FAQ URI was configured, because the button is created only
			// then.
			startActivity(new Intent(Intent.ACTION_VIEW, BugReporter.getFaqUri()));

		} else if (clickedView == sendButton) {
			String userMessage = messageField.getText().toString();
			// The subject is the configured subject, the app version and the Android ID, joined by
			// spaces. For example, "Bug", "1.2" and "abc" give "Bug 1.2 abc", and a null version
			// prints as "null".
			String emailSubject = String.format("%s %s %s",
					BugReporter.getEmailSubject(),
					BugReporter.getVersionName(),
					BugReporter.getAndroidId());
			sendEmail(BugReporter.getEmailAddress(), emailSubject, userMessage, reportFile);
			// Finishes right after starting the chooser; the report file is left in place for the
			// email client to read.
			finish();
		}

	}

	/**
	 * Finds the log file and updates the UI
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A true "quit_on_start" extra marks the activity to finish as soon as it is created.
		if (getIntent().getBooleanExtra("quit_on_start", false)) {
			finish();
		}

		// Touches outside the window do not finish the activity, so it closes only through its
		// buttons or back navigation.
		setFinishOnTouchOutside(false);

		setTitle(BugReporter.getDialogTitleResId());

		/*
		 * Build the layout
		 */

		LinearLayout topLevelContainer = new LinearLayout(this);
		topLevelContainer.setOrientation(LinearLayout.VERTICAL);
		topLevelContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		/*
		 * dynamic divider
		 */

		TypedArray dividerAttr = obtainStyledAttributes(new int[] { android.R.attr.dividerHorizontal });
		// Index 0 is the single attribute requested; the array is recycled right after reading, as
		// TypedArray requires.
		Drawable divider = dividerAttr.getDrawable(0);
		dividerAttr.recycle();

		topLevelContainer.setDividerDrawable(divider);
		// Dividers are drawn only between children, which here means between the message field and
		// the button bar.
		topLevelContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

		/*
		 * Message input field
		 */

		messageField = new EditText(this);
		messageField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		messageField.setGravity(Gravity.TOP);
		messageField.setHint(BugReporter.getDialogHintResId());

		// The field is five lines tall regardless of how much text it holds.
		messageField.setLines(5);

		topLevelContainer.addView(messageField);

		/*
		 * horizontal button bar
		 */

		LinearLayout buttonContainer = new LinearLayout(this, null,
				android.R.attr.buttonBarStyle);
		buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		// The weight sum equals the button count and each button has weight 1, so two or three
		// buttons split the bar width equally.
		buttonContainer.setWeightSum(BugReporter.getFaqUri() != null ? 3.0f : 2.0f);

		/*
		 * Delete Button
		 */

		deleteButton = new Button(this, null, android.R.attr.buttonBarButtonStyle);
		deleteButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		deleteButton.setText(BugReporter.getCancelTextResId());
		deleteButton.setOnClickListener(this);

		buttonContainer.addView(deleteButton);

		/*
		 * Ask FAQ button
		 */

		if (BugReporter.getFaqUri() != null) {
			faqButton = new Button(this, null, android.R.attr.buttonBarButtonStyle);
			faqButton.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			faqButton.setText(BugReporter.getFaqTextResId());
			faqButton.setOnClickListener(this);

			buttonContainer.addView(faqButton);
		}

		/*
		 * Send Button
		 */

		sendButton = new Button(this, null, android.R.attr.buttonBarButtonStyle);
		sendButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		sendButton.setText(BugReporter.getSendTextResId());
		sendButton.setOnClickListener(this);

		buttonContainer.addView(sendButton);

		/*
		 * put layout into view
		 */

		topLevelContainer.addView(buttonContainer);
		setContentView(topLevelContainer);

		/*
		 * read the report file path from the intent
		 */

		try {
			// getStringExtra returns null when the extra is absent, and new File(null) throws
			// NullPointerException, so a missing path lands in the toast-and-finish branch.
			// ReportThread omits this extra when writing the file failed.
			reportFile = new File(getIntent().getStringExtra("report_file"));
		} catch (Exception e) {
			Toast.makeText(this, BugReporter.getLogErrorResId(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Adds the report to an email
	 * 
	 * @param address
	 * @param subject
	 * @param body
	 * @param report
	 */
	private void sendEmail(String address, String subject, String body, File report) {
		Intent fIntent = new Intent(android.content.Intent.ACTION_SEND);
		// EXTRA_EMAIL takes an array of recipients; here it holds only the configured address.
		fIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
		fIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		fIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		// A content URI with read access granted, since the mail app may not read this app's files.
		fIntent.putExtra(android.content.Intent.EXTRA_STREAM,
				FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", report));
		// getUriForFile above requires a FileProvider declared with the authority
		// "<package>.fileprovider" whose paths cover the report file, and it throws otherwise.
		fIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		fIntent.setType("message/text");
		// This goes through the startActivity override below, so having no email client is logged
		// and does not crash the activity.
		startActivity(Intent.createChooser(fIntent, getString(BugReporter.getSelectClientTextResId())));
	}

	/*
	 * Failures to start an activity are logged instead of thrown
	 */

	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);
		} catch (Exception e) {
			BugLog.errorWithCause("Errored startActivity: ", e);
		}
	}
}
