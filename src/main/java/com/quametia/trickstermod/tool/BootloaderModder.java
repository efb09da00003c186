/*
 * Shows the store's BOOTLOADER_LOCK value on a switch and writes a new value when the switch is
 * flipped. LockReader copies every property the store returns for that key into a bundle, and
 * LockWriter applies the pushed bundle to the store and then reads back, so the switch always
 * lands on what the store holds. onBundleReceived disables the switch when the key is absent and
 * keeps the bundle so it can be shown again after a view restore.
 */
package com.quametia.trickstermod.tool;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;

import java.util.Properties;

/**
 * Shows and changes the bootloader lock state where the device supports it. The state is the
 * tricks script's BOOTLOADER_LOCK value, "1" when locked.
 */
public class BootloaderModder extends BaseSettingsFragmentView implements CompoundButton.OnCheckedChangeListener {
    private Switch lockSwitch;
    private SettingsAction getter;
    private SettingsAction setter;
    private Bundle state;

    public BootloaderModder(Context context) {
        this(context, null);
    }

    public BootloaderModder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BootloaderModder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @Override
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.tool_bootloader_modder, this, true);
        lockSwitch = (Switch) findViewById(R.id.switchMain);
        lockSwitch.setOnCheckedChangeListener(this);
        setOrientation(VERTICAL);
        setPadding(0, 10, 0, 10);
    }

    @Override
    public SettingsAction getGetter() {
        if (getter == null) {
            getter = new LockReader();
            getter.setViewId(getId());
        }
        return getter;
    }

    @Override
    public SettingsAction getSetter() {
        if (setter == null) {
            setter = new LockWriter();
            setter.setViewId(getId());
        }
        return setter;
    }

    @Override
    public void onBundleReceived(Bundle b) {
        state = b;
        // The listener is off while the switch is set, so showing a read value does not push a
        // write.
        lockSwitch.setOnCheckedChangeListener(null);
        // Enabled only when the read returned the key at all; without it the switch is greyed out.
        lockSwitch.setEnabled(b.containsKey("BOOTLOADER_LOCK"));
        // An absent key passes null to isEnabledValue.
        lockSwitch.setChecked(TricksterUtils.isEnabledValue(b.getString("BOOTLOADER_LOCK")));
        lockSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Bundle b = new Bundle();
        // boolToFlag turns the checked state into the stored flag string; the switch is set again
        // from the bundle that comes back.
        b.putString("BOOTLOADER_LOCK", TricksterUtils.boolToFlag(isChecked));
        pushBundle(b);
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
        // The lock state last shown is shown again; a tab that never received it stays as it is.
        if (ss.getBundle() != null) {
            onBundleReceived(ss.getBundle());
        }
    }

    static class LockReader extends SettingsAction {
        @Override
        public Bundle execute() {
            Bundle b = new Bundle();
            Properties p = store.getProperties("BOOTLOADER_LOCK");
            // Every name in the returned Properties is copied, not only BOOTLOADER_LOCK.
            for (String key : p.stringPropertyNames()) {
                b.putString(key, p.getProperty(key));
            }
            return b;
        }
    }

    static class LockWriter extends SettingsAction {
        @Override
        public Bundle execute() {
            store.applyBundle(getBundle());
            // Reading back after the write makes the returned bundle show what the store now
            // holds, not what was asked for.
            return new LockReader().execute();
        }
    }
}
