/*
 * Shows a dialog-styled screen that writes the crash text from the starting intent to a log file
 * in the external cache directory. The user can add a comment, and Send hands the comment plus the
 * file as an attachment to an email app chooser. The file is written only on first creation, and
 * Cancel deletes it.
 */
package com.quametia.trickstermod.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lib.util.SizeLimits;
import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;

import java.io.File;
import java.io.PrintWriter;

import me.timos.br.BugLog;

public class ActivityBugReport extends Activity {

	static TrApp app = TrApp.getInstance();

	private Button sendButton;
	private EditText commentInput;

	private File reportFile;

	/**
	 * Only Cancel deletes the file; Send leaves it in place so the chooser's email app can still
	 * read the attached file.
	 */
	public void onClickCancel(View view) {
		BugLog.debugFrom(this, "Delete bug report file " + reportFile);
		reportFile.delete();
		this.finish();
	}
	
	public void onClickFaq(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, AppConstants.faqUri);
		this.startActivity(intent);
	}

	public void onClickSend(View view) {
		// The extra holds a string resource id, and 0 means none was passed. With an id, the
		// message becomes that string, a newline, then the user's comment; with 0 it is the
		// comment alone.
		int description = getIntent().getIntExtra("bug_report_description", 0);
		String message = (description != 0 ? getString(description) + "\n" : "") + commentInput.getText().toString();
		sendReport("bug.reports@app.example", getString(R.string.app_name) + " " + app.getVersionName() + " " + app.getAndroidId(),
			message, reportFile);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be set before setContentView to take effect. Values 0, 2, 3, 4 and any
		// unlisted value give the light dialog; 1, 5, 6, 7 give the dark one.
		switch (AppPrefs.getInstance().getTheme()) {
			default:
			case 0:
			case 2:
			case 3:
			case 4:
				setTheme(android.R.style.Theme_Holo_Light_Dialog);
				break;
			case 1:
			case 5:
			case 6:
			case 7:
				setTheme(android.R.style.Theme_Holo_Dialog);
				break;
		}
		
		int description = getIntent().getIntExtra("bug_report_description", 0);
		String exceptionMsg = getIntent().getStringExtra("bug_report_content");

		setContentView(R.layout.activity_bug_report);
		setTitle(R.string.bug_report);
		setFinishOnTouchOutside(false);

		sendButton = (Button) findViewById(R.id.btnSend);
		commentInput = (EditText) findViewById(R.id.editTextUserComment);

		String hint = (description != 0 ? getString(description) + "\n" : "") + getString(R.string.bug_report_hint);
		commentInput.setHint(hint);

		// The name depends only on the device id, so each report reuses and overwrites the same
		// file.
		reportFile = new File(getExternalCacheDir() + File.separator + "trickstermod_log_" + app.getAndroidId() + ".txt");

		// Skipped when recreated from saved state, so the file written at first creation is not
		// rewritten.
		if (savedInstanceState == null) {
			// Content over the size limit, or a failed write, shows the load error instead of
			// leaving a usable file.
			if (SizeLimits.isWithinLimit(exceptionMsg.getBytes().length)) {
				try {
					PrintWriter writer = new PrintWriter(reportFile);
					BugLog.debugFrom(this, "Create bug report file " + reportFile);
					writer.print(exceptionMsg);
					writer.close();
				} catch (Exception e) {
					showLoadError();
				}
			} else {
				showLoadError();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		app.dismissDialog();
		super.onDestroy();
	}
	
	private void showLoadError() {
		// Posting through the button queues ErrorPoster on the UI thread instead of running it
		// inside onCreate.
		sendButton.post(new ErrorPoster(this));
	}

	private void sendReport(String emailTo, String subject, String emailText, File file) {

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo }); 
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
		
		Uri uri = Uri.fromFile(file);
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		emailIntent.setType("message/text");

		this.startActivity(Intent.createChooser(emailIntent, getString(R.string.message_select_email_client)));
	}
	
	final Dialog createMessageDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.app_name);
		builder.setMessage(id);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DismissListener(this));

		AlertDialog dialog = builder.show();
		// Kept in the app object so onDestroy can dismiss it through app.dismissDialog.
		app.setDialog(dialog);
		
		return dialog;
	}
	
	/**
	 * onClickFaq and sendReport both start activities through here, so a failure to start is
	 * logged instead of thrown.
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
