/*
 * Lets the user pick a profile folder under external storage, back up the kernel settings into a
 * named file there, and restore or delete a saved file; ServiceGlobalProfile performs the backup
 * and restore from an Intent. Button clicks open dialogs, and every dialog reports back to the
 * single onClick(DialogInterface, int), which tells them apart by comparing the dialog with the
 * stored fields. The location and backup dialogs share one InputDialog field, so its text always
 * belongs to the input dialog shown most recently. Data that must outlive a dialog, namely the
 * restore file list and the pending restore Intent, is kept as view tags. onSaveInstanceState and
 * onRestoreInstanceState reopen any dialog that was showing, with its typed text, selection or
 * Intent.
 */
package com.quametia.trickstermod.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.dialog.InputDialog;
import com.quametia.trickstermod.tool.helper.FilenameInputFilter;
import com.quametia.trickstermod.tool.helper.ServiceGlobalProfile;
import me.timos.br.BugLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class GlobalProfile extends BaseSettingsView implements
        DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Static, so every instance shares it; it limits what can be typed into the location and
     * backup name fields.
     */
    private static final FilenameInputFilter filenameFilter = new FilenameInputFilter();

    private InputDialog dialogBuilder;
    private AlertDialog locationDialog;
    private AlertDialog backupDialog;
    private AlertDialog restoreDialog;
    private AlertDialog kernelChangedDialog;

    private Button locationButton;
    private Button backupButton;
    private Button restoreButton;

    public GlobalProfile(Context context) {
        this(context, null);
    }

    public GlobalProfile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlobalProfile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    /**
     * Resolves the chosen folder under the external storage root and creates it when it is
     * missing. A toast is shown when creation fails, and the File is returned either way.
     */
    private File getGlobalProfileDir() {
        File dir = new File(AppConstants.externalStorageRoot, kernelSettings.getGlobalProfileLocation());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            app.showToastResId(R.string.backup_kernel_dir_create_error, Toast.LENGTH_LONG);
        }

        return dir;
    }

    @Override
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.tool_global_profile, this, true);

        locationButton = (Button) findViewById(R.id.btnLocation);
        backupButton = (Button) findViewById(R.id.btnBackup);
        restoreButton = (Button) findViewById(R.id.btnRestore);

        locationButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(0, 10, 0, 10);
    }

    /**
     * Taps on items in the restore list also arrive here, with the item position as which; button
     * presses arrive with the negative DialogInterface button constants.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == locationDialog) {
            String path = dialogBuilder.getText();
            // An empty folder name is rejected before anything is created.
            if (path.isEmpty()) {
                app.showToastResId(R.string.backup_kernel_dir_create_error,
                        Toast.LENGTH_LONG);
                return;
            }

            // The folder is created first and the setting is stored only once the folder exists,
            // so a failed mkdirs leaves the previous location in place.
            File f = new File(AppConstants.externalStorageRoot, path);
            if (!f.isDirectory()) {
                if (!f.mkdirs()) {
                    app.showToastResId(R.string.backup_kernel_dir_create_error,
                            Toast.LENGTH_LONG);
                    return;
                }
            }

            kernelSettings.setGlobalProfileLocation(path);
        } else if (dialog == backupDialog) {
            String name = dialogBuilder.getText();
            if (name.isEmpty()) {
                app.showToastResId(R.string.backup_kernel_filename_empty_error,
                        Toast.LENGTH_LONG);
                return;
            }

            // The typed name becomes a path inside the current profile folder, and backup_op true
            // tells the service to write a backup there.
            name = new File(getGlobalProfileDir(), name).toString();

            Intent backupIntent = new Intent(getContext(), ServiceGlobalProfile.class);
            backupIntent.putExtra("backup_op", true);
            backupIntent.putExtra("backup_path", name);
            getContext().startService(backupIntent);
        } else if (dialog == restoreDialog) {
            // A list tap (which >= 0) enables OK and Delete; these two lines turn them on after
            // the dialog opens with nothing selected.
            restoreDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(which >= 0);
            restoreDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(which >= 0);

            ListView listView = restoreDialog.getListView();
            int checkedItemPosition = listView.getCheckedItemPosition();
            if (checkedItemPosition == ListView.INVALID_POSITION) {
                return;
            }

            // showRestoreDialog stored the file names as the list's tag, in the same order as the
            // displayed items.
            String listName = ((String[]) listView.getTag())[checkedItemPosition];
            listName = new File(getGlobalProfileDir(), listName).toString();

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent restoreIntent = new Intent(getContext(), ServiceGlobalProfile.class);
                    restoreIntent.putExtra("backup_op", false);
                    restoreIntent.putExtra("backup_path", listName);

                    // The profile is a Properties file. Its kernel_info is compared with the
                    // running kernel version, and a mismatch asks for confirmation instead of
                    // restoring at once.
                    Properties profile = new Properties();
                    try {
                        try (FileInputStream in = new FileInputStream(listName)) {
                            profile.load(in);
                        }
                        String kernelInfo = profile.getProperty("kernel_info", "");

                        if (kernelInfo.equals(app.getKernelVersion())) {
                            getContext().startService(restoreIntent);
                        } else {
                            // The restore Intent travels as the dialog's tag and is started from
                            // the kernelChangedDialog branch below if the user confirms.
                            kernelChangedDialog = showKernelChangedDialog(restoreIntent);
                        }
                    } catch (Exception e) {
                        // Any failure opening or parsing the file is logged and reported with a
                        // toast, and no restore is started.
                        BugLog.errorWithCause("Error loading profile", e);
                        app.showToastResId(R.string.settings_apply_error, Toast.LENGTH_SHORT);
                    }
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    // Deletes the selected file directly and reports the outcome only through a
                    // toast.
                    boolean deleted = new File(listName).delete();
                    app.showToastResId(
                            deleted ? R.string.delete_successfully : R.string.delete_kernel_file_error,
                            Toast.LENGTH_SHORT
                    );
                    break;
            }
        } else if (dialog == kernelChangedDialog) {
            // Reads back the Intent stored by showKernelChangedDialog. Only the positive button
            // has a listener, so reaching this branch means the user confirmed.
            Intent startIntent = (Intent) kernelChangedDialog.getWindow().getDecorView().getTag();
            getContext().startService(startIntent);
        }
    }

    @Override
    public void onClick(View v) {
        // Changing the location is always allowed; backup and restore need premium, and without it
        // the license dialog is shown.
        if (v == locationButton) {
            locationDialog = showLocationDialog(R.string.location, kernelSettings.getGlobalProfileLocation());
        } else if (app.isPremium()) {
            // Refuses to start another backup or restore while the service from a previous one is
            // still running.
            if (TricksterUtils.isServiceRunning(getContext(), ServiceGlobalProfile.class)) {
                app.showToastResId(R.string.kernel_operation_running, Toast.LENGTH_LONG);
                return;
            }

            if (v == backupButton) {
                backupDialog = showLocationDialog(R.string.backup, "");
            } else if (v == restoreButton) {
                // list() returns null when the folder cannot be read and an empty array when it
                // holds no files; both cases show the no-backup toast.
                String[] list = getGlobalProfileDir().list();
                if (list == null || list.length == 0) {
                    app.showToastResId(R.string.no_backup_kernel_found, Toast.LENGTH_SHORT);
                } else {
                    // INVALID_POSITION preselects nothing, so OK and Delete start disabled.
                    restoreDialog = showRestoreDialog(list, ListView.INVALID_POSITION);
                }
            }
        } else {
            TricksterUtils.showLicenseDialog(getContext(), (Activity) null);
        }
    }

    /**
     * Each dialog that is showing stores a status flag plus what it needs to be rebuilt: the typed
     * text, the pending Intent, or the restore list with its checked position (INVALID_POSITION
     * when nothing is checked).
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        Bundle state = new Bundle();

        // Both input dialogs read dialogBuilder, which holds the input of whichever of them was
        // shown last.
        if (locationDialog != null && locationDialog.isShowing()) {
            state.putBoolean("dialog_location_status", true);
            state.putString("dialog_location_value", dialogBuilder.getText());
        }

        if (backupDialog != null && backupDialog.isShowing()) {
            state.putBoolean("dialog_backup_status", true);
            state.putString("dialog_backup_value", dialogBuilder.getText());
        }

        if (kernelChangedDialog != null && kernelChangedDialog.isShowing()) {
            state.putBoolean("dialog_kernel_changed_state", true);
            state.putParcelable("operation_intent",
                    (Intent) kernelChangedDialog.getWindow().getDecorView().getTag());
        }

        if (restoreDialog != null && restoreDialog.isShowing()) {
            state.putBoolean("dialog_restore_status", true);
            state.putInt("dialog_restore_value", restoreDialog.getListView().getCheckedItemPosition());
            state.putStringArray("dialog_restore_values",
                    (String[]) restoreDialog.getListView().getTag());
        }

        return new SavedState(p, state);
    }

    /**
     * Expects the SavedState written above. Flags absent from the bundle read as false, so only
     * dialogs that were showing reopen.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        Bundle savedState = ss.getBundle();

        if (savedState.getBoolean("dialog_location_status")) {
            String locationValue = savedState.getString("dialog_location_value");
            locationDialog = showLocationDialog(R.string.location, locationValue);
        }

        if (savedState.getBoolean("dialog_backup_status")) {
            String backupValue = savedState.getString("dialog_backup_value");
            backupDialog = showLocationDialog(R.string.backup, backupValue);
        }

        if (savedState.getBoolean("dialog_kernel_changed_state")) {
            Intent startIntent = savedState.getParcelable("operation_intent");
            kernelChangedDialog = showKernelChangedDialog(startIntent);
        }

        // The saved checked position is passed back, so a previous selection reopens with OK and
        // Delete already enabled.
        if (savedState.getBoolean("dialog_restore_status")) {
            String[] list = savedState.getStringArray("dialog_restore_values");
            int pos = savedState.getInt("dialog_restore_value");

            restoreDialog = showRestoreDialog(list, pos);
        }
    }

    /**
     * Builds a fresh InputDialog and replaces the shared dialogBuilder, which the positive-button
     * handler reads later; Cancel has no listener and just closes the dialog.
     */
    private AlertDialog showLocationDialog(int titleRes, CharSequence text) {
        dialogBuilder = new InputDialog(getContext());
        dialogBuilder.setText(text);
        dialogBuilder.setFilters(filenameFilter);
        dialogBuilder.setTitle(titleRes);
        dialogBuilder.setPositiveButton(R.string.ok, this);
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = dialogBuilder.show();
        app.setDialog(dialog);
        return dialog;
    }

    /**
     * The Intent is stored on the dialog's decor view, so onClick and onSaveInstanceState can
     * fetch it without a separate field.
     */
    private AlertDialog showKernelChangedDialog(final Intent startIntent) {
        AlertDialog.Builder kernelChangedBuilder = new AlertDialog.Builder(getContext());
        kernelChangedBuilder.setTitle(R.string.global_profile_title);
        kernelChangedBuilder.setMessage(R.string.global_profile_kernel_changed);
        kernelChangedBuilder.setNegativeButton(R.string.cancel, null);
        kernelChangedBuilder.setPositiveButton(R.string.ok, this);
        AlertDialog kernelChangedDialog = kernelChangedBuilder.show();
        kernelChangedDialog.getWindow().getDecorView().setTag(startIntent);
        app.setDialog(kernelChangedDialog);
        return kernelChangedDialog;
    }

    /**
     * Item taps reach this class's listener as well. A pos below 0 opens with OK and Delete
     * disabled, and the file names are kept as the list's tag for the click handler and for saving
     * state.
     */
    private AlertDialog showRestoreDialog(String[] list, int pos) {
        AlertDialog.Builder restoreBuilder = new AlertDialog.Builder(getContext());
        restoreBuilder.setTitle(R.string.restore);
        restoreBuilder.setPositiveButton(R.string.ok, this);
        restoreBuilder.setNeutralButton(R.string.delete, this);
        restoreBuilder.setNegativeButton(R.string.cancel, null);
        restoreBuilder.setSingleChoiceItems(list, pos, this);

        AlertDialog dialog = restoreBuilder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(pos >= 0);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(pos >= 0);
        dialog.getListView().setTag(list);

        app.setDialog(dialog);

        return dialog;
    }
}
