/*
 * Turns ADB over Wi-Fi on and off by setting service.adb.tcp.port and restarting adbd through the
 * shell. A switch change stores the port and screen-on choice in kernelSettings and pushes a
 * bundle holding "enable"; StatusWriter applies it with Wi-Fi required and returns a fresh status
 * plus a "result" message id, while StatusReader returns the status alone. onBundleReceived shows
 * the status on the switch and status line, and the last bundle is kept in state so it comes back
 * after a view save and restore.
 */
package com.quametia.trickstermod.tool;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;

/**
 * ADB over Wi-Fi: adbd listens on a TCP port while it is on. The screen can be kept on while it
 * is active.
 */
public class AdbWireless extends BaseSettingsFragmentView implements CompoundButton.OnCheckedChangeListener {
    private Switch adbSwitch;
    private TextView statusView;
    private EditText portField;
    private CheckBox screenOnBox;
    private SettingsAction getter;
    private SettingsAction setter;
    /**
     * Last bundle shown; null until the first one arrives, and saved with the view state.
     */
    private Bundle state;

    public AdbWireless(Context context) {
        this(context, null);
    }

    public AdbWireless(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdbWireless(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Turns ADB over Wi-Fi on or off and returns the id of the message for the result. With
     * requireWifi, turning it on needs Wi-Fi to be on.
     */
    public static int applyAdbWireless(boolean enable, boolean requireWifi, boolean screenOn, String port) {
        // With Wi-Fi required and off, nothing changes: the property, adbd and the wake lock are
        // all left as they are.
        if (enable && requireWifi && !((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
            return R.string.wifi_required;
        }
        // Turning off writes port -1; adbd is stopped and started so it reads the new value.
        // Example: enable with port "5556" runs setprop service.adb.tcp.port 5556, then stop adbd
        // and start adbd.
        TricksterUtils.runShellCommand(null, null, "setprop service.adb.tcp.port " + (enable ? port : "-1"),
                "stop adbd", "start adbd");
        // The wake lock is held only while ADB is on with screenOn set; every other call releases
        // it, including turning on with screenOn false.
        if (enable && screenOn) {
            app.acquireWakeLock();
        } else {
            app.releaseWakeLock();
        }
        return enable ? R.string.on : R.string.off;
    }

    public static boolean getAdbWirelessStatus() {
        try {
            // On only when the property parses to a positive number: "5556" is on, "-1" is off,
            // and an empty value throws NumberFormatException and counts as off.
            return Integer.parseInt(TricksterUtils.runShellCommand(null, null, "getprop service.adb.tcp.port").trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.tool_adb_wireless, this, true);
        adbSwitch = (Switch) findViewById(R.id.switchMain);
        statusView = (TextView) findViewById(R.id.textStatus);
        portField = (EditText) findViewById(R.id.textValue);
        screenOnBox = (CheckBox) findViewById(R.id.checkScreenOn);
        // The port field and screen-on box start from the stored settings, not from the live
        // property; the switch waits for the first bundle.
        portField.setText(kernelSettings.getAdbPort());
        screenOnBox.setChecked(kernelSettings.isAdbScreenOn());
        adbSwitch.setOnCheckedChangeListener(this);
        setOrientation(VERTICAL);
        setPadding(0, 10, 0, 10);
    }

    @Override
    public SettingsAction getGetter() {
        if (getter == null) {
            getter = new StatusReader();
            getter.setViewId(getId());
        }
        return getter;
    }

    @Override
    public SettingsAction getSetter() {
        if (setter == null) {
            setter = new StatusWriter();
            setter.setViewId(getId());
        }
        return setter;
    }

    @Override
    public void onBundleReceived(Bundle b) {
        boolean enabled = b.getBoolean("enabled");
        // The listener is removed while the switch is set, so showing a status does not count as a
        // toggle and push another bundle.
        adbSwitch.setOnCheckedChangeListener(null);
        adbSwitch.setChecked(enabled);
        adbSwitch.setOnCheckedChangeListener(this);
        // The address line uses the stored port, not the property read back; it is empty while
        // off.
        statusView.setText(enabled ? getResources().getString(R.string.adb_wireless_status,
                b.getString("ip"), kernelSettings.getAdbPort()) : "");
        if (b.containsKey("result")) {
            app.showToastResId(b.getInt("result"), Toast.LENGTH_SHORT);
            // Removed so the message is shown once and not again after a restore.
            b.remove("result");
        }
        state = b;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        return new SavedState(p, state);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        if (ss.getBundle() != null) {
            onBundleReceived(ss.getBundle());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A blank port field keeps the port already stored; the screen-on box is stored every
        // time.
        String port = portField.getText().toString().trim();
        if (!TextUtils.isEmpty(port)) {
            kernelSettings.setAdbPort(port);
        }
        kernelSettings.setAdbScreenOn(screenOnBox.isChecked());
        Bundle b = new Bundle();
        // The switch's new state goes out as "enable"; the switch is set again from the returned
        // status, so a refused turn-on ends up shown as off.
        b.putBoolean("enable", isChecked);
        pushBundle(b);
    }

    static Bundle readStatus() {
        Bundle b = new Bundle();
        b.putBoolean("enabled", getAdbWirelessStatus());
        // The address comes from WifiManager's connection info, formatted as dotted text, and is
        // read even while ADB is off.
        int ip = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        b.putString("ip", Formatter.formatIpAddress(ip));
        return b;
    }

    static class StatusReader extends SettingsAction {
        @Override
        public Bundle execute() {
            return readStatus();
        }
    }

    static class StatusWriter extends SettingsAction {
        @Override
        public Bundle execute() {
            // requireWifi is always true here, so turning on with Wi-Fi off returns
            // R.string.wifi_required and changes nothing; the status read after still reflects the
            // real state.
            int result = applyAdbWireless(getBundle().getBoolean("enable"), true,
                    kernelSettings.isAdbScreenOn(), kernelSettings.getAdbPort());
            Bundle b = readStatus();
            b.putInt("result", result);
            return b;
        }
    }
}
