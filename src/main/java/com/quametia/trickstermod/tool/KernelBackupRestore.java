/*
 * Lets the user choose a backup directory, start a kernel backup or restore through
 * ServiceKernelBackupRestore, and delete saved backups. Button taps arrive in onClick(View), which
 * opens a dialog. Each show method returns its dialog, and that dialog is stored in a field.
 * onClick(DialogInterface, int) identifies the dialog that fired by comparing it against those
 * fields, so a field must be reassigned whenever its dialog is reshown. The one inputDialog field
 * holds whichever input dialog was opened last, and its text is read back on OK. On save, the open
 * dialogs are recorded in a Bundle, and on restore they are reopened with their text or selection.
 */
package com.quametia.trickstermod.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.dialog.InputDialog;
import com.quametia.trickstermod.tool.helper.FilenameInputFilter;
import com.quametia.trickstermod.tool.helper.ServiceKernelBackupRestore;

import java.io.File;

import me.timos.br.BugLog;

/**
 * Tool view for backing up kernels to, restoring from and deleting files in a backup directory
 * under AppConstants.externalStorageRoot. All dialogs send clicks back to this one listener.
 */
public class KernelBackupRestore extends BaseSettingsView implements View.OnClickListener, DialogInterface.OnClickListener
{
	/**
	 * File.list filter for the backup directory; the names it lets through are the ones listed for
	 * restore.
	 */
	private static final ExtensionExcludeFilter kernelImageFilter = new ExtensionExcludeFilter("tar.gz");
	/**
	 * Restricts what can be typed into the location and backup name dialogs.
	 */
	private static final InputFilter filenameInputFilter = new FilenameInputFilter();

	private Button locationButton;
	private Button backupButton;
	private Button restoreButton;

	private InputDialog inputDialog;
	private AlertDialog locationDialog;
	private AlertDialog backupDialog;
	private AlertDialog restoreWarningDialog;
	private AlertDialog restoreListDialog;

	public KernelBackupRestore(Context context)
	{
		this(context, null);
	}

	public KernelBackupRestore(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public KernelBackupRestore(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initView();
	}

	/**
	 * The backup dialog passes true and the restore list passes false. Only one service run may be
	 * active at a time, so a second request only shows a toast.
	 */
	private void startOperation(boolean operationType, String name)
	{
		if (TricksterUtils.isServiceRunning(getContext(), ServiceKernelBackupRestore.class)) {
			app.showToastResId(R.string.kernel_operation_running, Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent(getContext(), ServiceKernelBackupRestore.class);
			intent.putExtra("operation_type", operationType);
			intent.putExtra("backup_kernel_dir", getKernelBackupDir().getAbsolutePath());
			intent.putExtra("backup_kernel_file", name);
			getContext().startService(intent);
		}
	}

	/**
	 * The stored location is relative, so a location of "kernels" resolves to
	 * externalStorageRoot/kernels.
	 */
	private File getKernelBackupDir()
	{
		return new File(AppConstants.externalStorageRoot, kernelSettings.getKernelBackupLocation());
	}

	@Override
	protected void initView()
	{
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.tool_kernel_backup_restore, this, true);

		locationButton = (Button) findViewById(R.id.btnLocation);
		backupButton = (Button) findViewById(R.id.btnBackup);
		restoreButton = (Button) findViewById(R.id.btnRestore);

		locationButton.setOnClickListener(this);
		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);

		setOrientation(VERTICAL);
		setPadding(0, 10, 0, 10);
	}

	private void openKernelBackupHelp()
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, AppConstants.kernelBackupUri);
		try {
			getContext().startActivity(intent);
		} catch (Exception e) {
			BugLog.errorWithCause("Error startActivity: ", e);
		}
	}

	/**
	 * Every dialog shares this callback, so the branches are chosen by comparing against the
	 * stored dialog fields.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (dialog == locationDialog) {
			final String text = inputDialog.getText();
			if (text.isEmpty()) {
				// An empty location is rejected with the same toast as a failed mkdirs.
				app.showToastResId(R.string.backup_kernel_dir_create_error, Toast.LENGTH_LONG);
			} else {
				// The name is relative to AppConstants.externalStorageRoot. It is stored only if the
				// directory already exists or mkdirs creates it.
				File file = new File(AppConstants.externalStorageRoot, text);
				if (!file.isDirectory()) {
					if (file.mkdirs()) {
						kernelSettings.setKernelBackupLocation(text);
					} else {
						app.showToastResId(R.string.backup_kernel_dir_create_error, Toast.LENGTH_LONG);
					}
				} else {
					kernelSettings.setKernelBackupLocation(text);
				}
			}
		} else if (dialog == backupDialog) {
			final String text = inputDialog.getText();
			if (text.isEmpty()) {
				app.showToastResId(R.string.backup_kernel_filename_empty_error, Toast.LENGTH_LONG);
			} else {
				startOperation(true, text);
			}
		} else if (dialog == restoreWarningDialog) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The directory is listed again here rather than reusing the earlier list, so
					// the restore list matches what is on disk when OK is pressed.
					String[] backups = getKernelBackupDir().list(kernelImageFilter);
					if (backups == null || backups.length == 0) {
						app.showToastResId(R.string.no_backup_kernel_found, Toast.LENGTH_SHORT);
					} else {
						restoreListDialog = showRestoreListDialog(backups, ListView.INVALID_POSITION);
					}
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					openKernelBackupHelp();
					break;
			}
		} else if (dialog == restoreListDialog) {
			// Restore and delete are only available once a backup is selected
			restoreListDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(which >= 0);
			// Item taps pass the item index (0 or more), while button taps pass the negative
			// BUTTON_* constants.
			restoreListDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(which >= 0);

			// The list's tag holds the items array, so the checked position maps back to a file
			// name.
			ListView listView = restoreListDialog.getListView();
			int checkedItemPosition = listView.getCheckedItemPosition();
			if (checkedItemPosition != ListView.INVALID_POSITION) {
				String backupKernelFile = ((String[]) listView.getTag())[checkedItemPosition];

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						startOperation(false, backupKernelFile);
						break;

					case DialogInterface.BUTTON_NEUTRAL:
						// If name.tar.gz exists, success needs both deletes. Because of the &&, a
						// failed delete of the plain file skips the archive. For example, if "k"
						// fails to delete, "k.tar.gz" is left in place and the error toast is
						// shown.
						boolean delete;
						File kernelFile = new File(getKernelBackupDir(), backupKernelFile);
						File archiveKernelFile = new File(getKernelBackupDir(), backupKernelFile + ".tar.gz");
						if (archiveKernelFile.exists()) {
							delete = kernelFile.delete();
							delete = delete && archiveKernelFile.delete();
						} else {
							delete = kernelFile.delete();
						}

						int resId = delete ? R.string.delete_successfully : R.string.delete_kernel_file_error;
						app.showToastResId(resId, Toast.LENGTH_SHORT);
						break;
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == locationButton) {
			// The location dialog opens prefilled with the currently stored location.
			locationDialog = showInputDialog(R.string.location, kernelSettings.getKernelBackupLocation());
		} else if (v == backupButton) {
			// The backup name defaults to the system's os.version property.
			backupDialog = showInputDialog(R.string.backup, System.getProperty("os.version"));
		} else if (v == restoreButton) {
			// When restore is unsupported, the help page is opened instead of the warning dialog.
			if (app.isKernelRestoreSupported()) {
				final String[] backups = getKernelBackupDir().list(kernelImageFilter);

				// A null result from list (directory missing or unreadable) is treated like an
				// empty directory.
				if (backups == null || backups.length == 0) {
					app.showToastResId(R.string.no_backup_kernel_found, Toast.LENGTH_SHORT);
				} else {
					restoreWarningDialog = showRestoreWarningDialog();
				}
			} else {
				openKernelBackupHelp();
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();

		Bundle state = new Bundle();
		// Only dialogs that are showing are recorded, together with their current text, checked
		// position or item list.
		if (locationDialog != null && locationDialog.isShowing()) {
			state.putBoolean("dialog_location_status", true);
			state.putString("dialog_location_value", inputDialog.getText());
		}
		if (backupDialog != null && backupDialog.isShowing()) {
			state.putBoolean("dialog_backup_status", true);
			state.putString("dialog_backup_value", inputDialog.getText());
		}
		if (restoreWarningDialog != null && restoreWarningDialog.isShowing()) {
			state.putBoolean("dialog_restore_warning_state", true);
		}
		if (restoreListDialog != null && restoreListDialog.isShowing()) {
			state.putBoolean("dialog_restore_status", true);
			state.putInt("dialog_restore_value", restoreListDialog.getListView().getCheckedItemPosition());
			state.putStringArray("dialog_restore_values", (String[]) restoreListDialog.getListView().getTag());
		}

		return new SavedState(superState, state);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		Bundle dialogState = ss.getBundle();
		// Keys that were never written read as false, so only dialogs that were open get reopened.
		if (dialogState.getBoolean("dialog_location_status")) {
			locationDialog = showInputDialog(R.string.location,
					dialogState.getString("dialog_location_value"));
		}
		if (dialogState.getBoolean("dialog_backup_status")) {
			backupDialog = showInputDialog(R.string.backup,
					dialogState.getString("dialog_backup_value"));
		}
		if (dialogState.getBoolean("dialog_restore_warning_state")) {
			restoreWarningDialog = showRestoreWarningDialog();
		}
		if (dialogState.getBoolean("dialog_restore_status")) {
			// The saved items array is reused as is, not relisted. A saved position of
			// INVALID_POSITION reopens the dialog with nothing checked and its OK and Delete
			// buttons disabled.
			restoreListDialog = showRestoreListDialog(
					dialogState.getStringArray("dialog_restore_values"),
					dialogState.getInt("dialog_restore_value"));
		}
	}

	private AlertDialog showRestoreWarningDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The dialog cannot be dismissed by tapping outside it, so the user must choose OK, FAQ or
		// Cancel.
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.stat_sys_warning);
		builder.setTitle(R.string.restore);
		builder.setMessage(Html.fromHtml(getResources().getString(
				R.string.restore_kernel_warning,
				AppConstants.deviceModel.getName())));
		builder.setPositiveButton(R.string.ok, this);
		builder.setNeutralButton(R.string.faq, this);
		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.show();
		app.setDialog(dialog);

		return dialog;
	}

	private AlertDialog showInputDialog(int title, CharSequence text)
	{
		// Replacing the field means onClick reads the text of this newest input dialog.
		inputDialog = new InputDialog(getContext());
		inputDialog.setText(text);
		inputDialog.setFilters(filenameInputFilter);
		inputDialog.setTitle(title);
		inputDialog.setPositiveButton(R.string.ok, this);
		inputDialog.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = inputDialog.show();
		app.setDialog(dialog);

		return dialog;
	}

	private AlertDialog showRestoreListDialog(String[] items, int checkedItemPosition)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.restore);
		builder.setPositiveButton(R.string.ok, this);
		builder.setNeutralButton(R.string.delete, this);
		builder.setNegativeButton(R.string.cancel, null);
		// Passing this as the item listener sends each item tap to onClick with its index.
		builder.setSingleChoiceItems(items, checkedItemPosition, this);
		final AlertDialog dialog = builder.show();
		// Buttons can only be reached after show, so they are disabled here until an item is
		// checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(checkedItemPosition >= 0);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(checkedItemPosition >= 0);
		// The array is stored on the ListView so that both onClick and onSaveInstanceState can
		// read it back.
		dialog.getListView().setTag(items);
		app.setDialog(dialog);

		return dialog;
	}
}
