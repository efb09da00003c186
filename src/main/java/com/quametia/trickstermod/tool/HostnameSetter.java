/*
 * Shows the device hostname in a text field whose click opens an input dialog for changing it. The
 * value is read and written by HostnameReader and HostnameWriter actions bound to this view's id.
 * One Bundle holds the hostname, the outcome of a write and the dialog flag. pushBundle sends that
 * Bundle after the user confirms, and data coming back through onBundleReceived is merged into it
 * and shown. The same Bundle is saved with the view state and fed back through onBundleReceived on
 * restore.
 */
package com.quametia.trickstermod.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.dialog.InputDialog;

public class HostnameSetter extends BaseSettingsFragmentView implements
        DialogInterface.OnClickListener, View.OnClickListener {

    private static final HostnameInputFilter hostnameFilter = new HostnameInputFilter();

    private EditText hostnameField;
    private InputDialog dialogBuilder;
    private AlertDialog dialog;

    private HostnameReader getter;
    private HostnameWriter setter;

    /**
     * Holds the hostname, the result of a write and the dialog flag; it is both the data pushed to
     * the setter and the saved view state.
     */
    private Bundle state = new Bundle();

    public HostnameSetter(Context context) {
        this(context, null);
    }

    public HostnameSetter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HostnameSetter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Created once and bound to this view's id, so repeated calls return the same action.
     */
    @Override
    public SettingsAction getGetter() {
        if (getter == null) {
            getter = new HostnameReader();
            getter.setViewId(getId());
        }
        return getter;
    }

    @Override
    public SettingsAction getSetter() {
        if (setter == null) {
            setter = new HostnameWriter();
            setter.setViewId(getId());
        }
        return setter;
    }

    @Override
    public void onBundleReceived(Bundle data) {
        // A null bundle means no data has arrived yet, so a fresh read is requested instead.
        if (data == null) {
            pullBundle();
        } else {
            state.putAll(data);

            if (state.containsKey("result")) {
                int result = state.getInt("result");
                // After a failed write the field still shows the old hostname, so copying it back
                // discards the value pushed from the dialog.
                if (result == R.string.hostname_set_failed) {
                    state.putString("hostname", hostnameField.getText().toString());
                }
                app.showToastResId(result, Toast.LENGTH_LONG);
                // Removed after the toast so that a later merge or a restore does not show it
                // again.
                state.remove("result");
            }

            hostnameField.setText(state.getString("hostname"));
        }
    }

    @Override
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.tool_hostname_setter, this, true);

        hostnameField = (EditText) findViewById(R.id.textValue);
        hostnameField.setOnClickListener(this);
        hostnameField.setHorizontallyScrolling(false);
        hostnameField.setLongClickable(false);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(0, 10, 0, 10);
    }

    /**
     * Only the Set button has a listener, so this call always means the user confirmed the typed
     * hostname.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        state.putString("hostname", dialogBuilder.getText());
        pushBundle(state);
    }

    @Override
    public void onClick(View v) {
        dialog = showSetHostDialog(hostnameField.getText());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        if (dialog != null && dialog.isShowing()) {
            state.putBoolean("dialog_set_host_status", true);
            state.putString("dialog_set_host_value", dialogBuilder.getText());
        } else {
            // Written as false explicitly because the Bundle persists between saves, and a stale
            // true would reopen a dialog that was closed.
            state.putBoolean("dialog_set_host_status", false);
        }
        return new SavedState(p, state);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        Bundle savedState = ss.getBundle();
        if (savedState != null && savedState.getBoolean("dialog_set_host_status")) {
            String hostValue = savedState.getString("dialog_set_host_value");
            dialog = showSetHostDialog(hostValue);
        }

        // Runs even when the dialog is reopened. A null bundle triggers a fresh read; otherwise
        // the saved hostname is shown again.
        onBundleReceived(savedState);
    }

    public AlertDialog showSetHostDialog(CharSequence hostname) {
        dialogBuilder = new InputDialog(getContext());
        dialogBuilder.setText(hostname);
        dialogBuilder.setTitle(R.string.device_hostname);
        dialogBuilder.setFilters(hostnameFilter);
        dialogBuilder.setPositiveButton(R.string.set, this);
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = dialogBuilder.show();
        app.setDialog(dialog);
        return dialog;
    }
}
