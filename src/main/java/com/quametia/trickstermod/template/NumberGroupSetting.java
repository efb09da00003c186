/*
 * Edits several numeric settings as one group: each key becomes a StepSetting child that shares
 * the group's step and editability, and a ProfileSetting covers the same keys. The group value is
 * the children's values joined by colons, and setValue splits such a string back over the children
 * in order. The edit button opens an offset dialog, and confirming it adds the entered number to
 * every child through applyOffset. The open dialog and its typed text survive view state saving.
 */
package com.quametia.trickstermod.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.dialog.NumberInputDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import me.timos.br.BugLog;

public class NumberGroupSetting extends SettingGroup
        implements DialogInterface.OnClickListener, View.OnClickListener, ValueChangedListener {
    private ImageButton editButton;
    private int step;
    private ProfileSetting profileSetting;
    private boolean textEditable;
    private NumberInputDialog numberDialog;
    private AlertDialog dialog;

    public NumberGroupSetting(Context context) {
        this(context, null);
    }

    public NumberGroupSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberGroupSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * A null name falls back to the store's label for the key. Each child takes the group's
     * current step and editability, so later setStep and setTextEditable calls must also reach the
     * children.
     */
    public void addChildSetting(String key, String name) {
        StepSetting setting = new StepSetting(getContext());
        setting.setKey(key);
        setting.setName((name == null) ? settingStore.getLabel(key, new Object[0]) : name);
        setting.setStep(getStep());
        setting.setTextEditable(textEditable);
        setting.setIndependent(false);
        addSetting(setting);
    }

    /**
     * The profile's element keys are the same colon-separated keys as the children.
     */
    private void createProfile(String key, String colonStr) {
        profileSetting = new ProfileSetting(getContext());
        profileSetting.setKey(key);
        profileSetting.setName(getContext().getString(R.string.profile));
        String[] elemKeys = TricksterUtils.COLON_PATTERN.split(colonStr);
        profileSetting.setElementKeys(elemKeys, false);
        profileSetting.loadSavedProfiles();
        addView(profileSetting);
    }

    /**
     * Registers the group as each child's value listener; this cast means only StepSetting
     * children are accepted.
     */
    public void addSetting(SettingView setting) {
        super.addSetting(setting);
        if (setting != null) {
            ((StepSetting) setting).setOnValueChangedListener(this);
        }
    }

    protected void dispatchSaveInstanceState(SparseArray container) {
        if (profileSetting != null) profileSetting.dispatchSaveInstanceState(container);
        super.dispatchSaveInstanceState(container);
    }

    protected void dispatchRestoreInstanceState(SparseArray container) {
        if (profileSetting != null) profileSetting.dispatchRestoreInstanceState(container);
        super.dispatchRestoreInstanceState(container);
    }

    /**
     * Definition fields: 1 is the editable flag, 2 is the step, 3 holds the colon-separated child
     * keys and 4 optional colon-separated titles, copied to the key count. A missing title stays
     * null and falls back to the store label.
     */
    protected void parseSetting() {
        try {
            this.value = settingStore.getDefinition(getKey());

            if (this.value != null) {
                String[] settings = TricksterUtils.SEMICOLON_PATTERN.split(value);
                settings = TricksterUtils.copyOfStrings(settings, 20);
                setTextEditable(TricksterUtils.isEnabledValue(settings[1]));
                setStep(Integer.parseInt(settings[2]));
                String[] keys = TricksterUtils.COLON_PATTERN.split(settings[3]);
                String[] itemTitles = new String[keys.length];
                if (settings[4] != null)
                    itemTitles = TricksterUtils.copyOfStrings(TricksterUtils.COLON_PATTERN.split(settings[4]), keys.length);
                //create profile
                createProfile(getKey() + "_PROFILE", settings[3]);
                for (int i = 0; i < keys.length; ++i) {
                    addChildSetting(keys[i], itemTitles[i]);
                }
            }
        } catch (Exception e) {
            BugLog.errorFrom(this, "parseSetting: Error parsing " + getKey(), e);
        }
    }

    /**
     * Each child value is prefixed with the separator and the first character is then dropped, so
     * children 5 and 10 give "5:10".
     */
    public String getValue() {
        if (getSettingCount() == 0) return null;
        StringBuilder buffer = new StringBuilder(128);
        for (SettingView child : childSettings) {
            buffer.append(TricksterUtils.COLON_PATTERN).append(child.getValue());
        }
        return buffer.substring(1);
    }

    protected void initView() {
        super.initView();

        editButton = (ImageButton) findViewById(R.id.btnEdit);
        editButton.setVisibility(VISIBLE);
        editButton.setOnClickListener(this);
    }

    /**
     * Order is the children's keys, then the profile's keys, then this group's own key.
     */
    public void collectKeys(List list, boolean relatedOnly) {
        super.collectKeys(list, relatedOnly);
        if (profileSetting != null)
            profileSetting.collectList(list, relatedOnly);

        list.add(getKey());
    }

    /**
     * Stores only the combined colon string under the group key, not each child separately.
     */
    public void saveToBundle(Bundle data, boolean relatedOnly) {
        data.putString(getKey(), getValue());
    }

    public void loadFromProperties(Properties props) {
        String prop = props.getProperty(getKey());
        if (prop != null) {
            setValue(prop, false);
        }
    }

    /**
     * Parts are matched to children by position; the array is copied to the child count, so
     * missing trailing parts are passed as null. Empty or null input changes nothing.
     */
    public void setValue(String v, boolean saveIt) {
        if (!TextUtils.isEmpty(v)) {
            String[] values = TricksterUtils.copyOfStrings(TricksterUtils.COLON_PATTERN.split(v), getSettingCount());
            int i = 0;
            for (SettingView child : childSettings) {
                child.setValue(values[i++], saveIt);
            }
            notifyChildChanged(this, v);
            if (saveIt) this.listener.onSettingChanged(getKey(), v);
        }
    }

    public void registerSettings(HashMap map) {
        super.registerSettings(map);
        if (profileSetting != null) profileSetting.registerSettings(map);
        map.put(getKey(), this);
    }

    /**
     * Adds the same offset to every child; for example 100 and 200 with offset -50 become 50 and
     * 150, within each child's range handling. The group is then notified with the new combined
     * value.
     */
    private void applyOffset(int offset, boolean saveIt) {
        for (SettingView child : childSettings) {
            StepSetting numberChild = (StepSetting) child;
            numberChild.adjustBy(offset, saveIt);
        }
        notifyChildChanged(this, getValue());
    }

    public int getStep() {
        return step;
    }

    /**
     * Pushes the step to existing children; children added later read it in addChildSetting.
     */
    public void setStep(int step) {
        this.step = step;
        for (SettingView child : childSettings) {
            ((StepSetting) child).setStep(step);
        }
    }

    /**
     * Persists the current combined value through the listener.
     */
    public void saveValue() {
        //save persistently
        this.listener.onSettingChanged(getKey(), getValue());
    }

    /**
     * Input that does not parse as a number is ignored, and every child keeps its value.
     */
    public void onClick(DialogInterface dialog, int which) {
        try {
            int offset = numberDialog.getValue();
            applyOffset(offset, true);
        } catch (NumberFormatException t) {
        }
    }

    /**
     * The offset dialog always starts from 0 because it represents a change, not a value.
     */
    public void onClick(View v) {
        dialog = showDialog(0);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        //save additional state saving the select value
        Bundle bundle = new Bundle();

        if (dialog != null && dialog.isShowing()) {
            bundle.putBoolean("dialog_numgroup_status", true);
            // The typed text is kept so it can be restored exactly, including partial input.
            bundle.putString("dialog_numgroup_value", numberDialog.getText());
        }

        //return the Parcelable with your additional state saved
        return new SavedState(superState, bundle);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        Bundle dialogState = savedState.getBundle();

        if (dialogState.getBoolean("dialog_numgroup_status")) {
            String currentValue = dialogState.getString("dialog_numgroup_value");
            // The dialog is rebuilt from the first integer in the saved text, and then the raw
            // text is put back.
            dialog = showDialog(TricksterUtils.parseFirstInt(currentValue));
            numberDialog.setText(currentValue);
        }
    }

    public void setTextEditable(boolean textEditable) {
        // Returns early when nothing changes, which avoids a pass over the children.
        if (this.textEditable == textEditable) return;
        this.textEditable = textEditable;
        for (SettingView setting : childSettings) {
            if (setting != null) {
                ((StepSetting) setting).setTextEditable(textEditable);
            }
        }
    }

    private AlertDialog showDialog(int existingValue) {
        // Passes true for the flag that the step children set only when negatives are allowed,
        // since offsets may be negative.
        numberDialog = new NumberInputDialog(getContext(), textEditable, true, existingValue, step);
        numberDialog.setTitle(getResources().getString(R.string.set_offset_for, getName()));
        numberDialog.setNegativeButton(R.string.cancel, null);
        numberDialog.setPositiveButton(R.string.set, this);
        AlertDialog dialog = numberDialog.show();
        this.app.setDialog(dialog);
        return dialog;
    }

}
