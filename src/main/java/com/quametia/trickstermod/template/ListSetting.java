/*
 * Shows one choice from a list of labelled options, and may attach a nested SettingView to each
 * option that is visible only while that option is selected. parseSetting reads the option labels
 * and child definitions from the setting store and builds the options through addOption. Tapping
 * the value field opens a picker dialog, and the picker's click goes to selectIndex. selectIndex
 * is the single point that changes the selection, swaps the visible child, refreshes the text and
 * notifies listeners. valueList and childrenSetting are kept index-aligned, with null standing for
 * an option that has no child.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import me.timos.br.BugLog;

public class ListSetting extends SettingView implements DialogInterface.OnClickListener, View.OnClickListener {

    public EditText valueText;
    protected AlertDialog dialog;
    private ArrayList<String> valueList = new ArrayList<String>();
    private ArrayList<SettingView> childrenSetting = new ArrayList<SettingView>();
    /**
     * Index into valueList and childrenSetting; selectIndex keeps it in range or resets it to 0.
     */
    private int selectedIndex = 0;

    public ListSetting(Context context) {
        this(context, null);
    }

    public ListSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Adds the label and its child at the same position so the two lists stay aligned; a null
     * child only occupies the slot.
     */
    public void addOption(String option, SettingView setting) {
        getValueList().add(option);

        childrenSetting.add(setting);
        if (setting != null) {
            addView(setting);
            setting.setVisibility(GONE);
        }

        // The first option is auto-selected without saving, so the field never shows empty once
        // options exist.
        if (valueCount() == 1) {
            selectIndex(0, false);
        }
    }

    /**
     * Children save first, then dispatchFreezeSelfOnly saves just this view, which avoids the
     * default recursion reaching children that are not in childrenSetting.
     */
    protected void dispatchSaveInstanceState(SparseArray container) {
        for (SettingView setting : childrenSetting) {
            if (setting != null) setting.dispatchSaveInstanceState(container);
        }
        super.dispatchFreezeSelfOnly(container);
    }

    protected void dispatchRestoreInstanceState(SparseArray container) {
        for (SettingView setting : childrenSetting) {
            if (setting != null) setting.dispatchRestoreInstanceState(container);
        }
        super.dispatchThawSelfOnly(container);
    }

    protected void parseSetting() {
        try {
            this.value = settingStore.getDefinition(getKey());

            if (this.value != null) {
                // Definition fields are separated by semicolons: field 1 holds colon-separated
                // option labels and field 2 holds colon-separated child definitions.
                String[] settings = TricksterUtils.SEMICOLON_PATTERN.split(this.value);
                // Copied to 20 entries so fixed indexes can be read; an absent field 2 is caught
                // by the null check below.
                settings = TricksterUtils.copyOfStrings(settings, 20);
                String[] keys = TricksterUtils.COLON_PATTERN.split(settings[1]);
                String[] values = new String[keys.length];
                if (settings[2] != null)
                    values = TricksterUtils.COLON_PATTERN.split(settings[2]);
                // Makes values as long as keys, so each label gets a matching child definition
                // slot even when fewer are listed.
                values = TricksterUtils.copyOfStrings(values, keys.length);
                for (int i = 0; i < keys.length; ++i) {
                    SettingView s = create(getContext(), values[i]);
                    addOption(keys[i], s);
                }
            }
        } catch (Exception e) {
            BugLog.errorFrom(this, "parseSetting: Error parsing " + getKey(), e);
        }
    }

    public String getValue() {
        return getSelectedValue();
    }

    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.setting_list, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 10, 0, 10);

        nameView = findViewById(R.id.textName);
        tipView = findViewById(R.id.textViewTip);
        valueText = (EditText) findViewById(R.id.textValue);
        valueText.setOnClickListener(this);
    }

    /**
     * Adds this key, then lets every non-null child add its own keys.
     */
    public void collectKeys(List list, boolean relatedOnly) {
        list.add(getKey());
        if (childrenSetting != null) for (SettingView child : childrenSetting) {
            if (child != null) child.collectList(list, relatedOnly);
        }
    }

    /**
     * An empty or null selection is left out of the bundle; children are always asked to add
     * theirs.
     */
    public void saveToBundle(Bundle data, boolean relatedOnly) {
        String v = getValue();
        if (!TextUtils.isEmpty(v))
            data.putString(getKey(), v);

        if (childrenSetting != null) for (SettingView child : childrenSetting) {
            if (child != null) child.collectBundle(data, relatedOnly);
        }
    }

    public void loadFromProperties(Properties props) {
        String prop = props.getProperty(this.key);
        if (prop != null) {
            setValue(prop, false);
        }
        if (childrenSetting != null) for (SettingView child : childrenSetting) {
            if (child != null) child.loadFromProperties(props);
        }
    }

    /**
     * Tries an exact label match, then the numerically closest label; for example "33" against 10,
     * 20, 40 gives distances 23, 13 and 7 and selects index 2.
     */
    public void setValue(String newValue, boolean saveIt) {
        if (getValueList() == null) return;
        int index = getValueList().indexOf(newValue);
        if (index == -1) //can not find specified value in value list
        {
            try {
                index = findClosestIndex(Integer.parseInt(newValue));
            } catch (NumberFormatException e) //value isn't a number
            {
                // -1 is out of range, so selectIndex falls back to index 0.
                index = -1; //set to impossible index
            }
        }
        selectIndex(index, saveIt); //if cannot find the index, just select zero'th item
    }

    public void registerSettings(HashMap map) {
        map.put(getKey(), this);
        if (childrenSetting != null) for (SettingView child : childrenSetting) {
            if (child != null) child.registerSettings(map);
        }
    }

    /**
     * Strict less-than keeps the earliest index on ties, so 15 against 10 and 20 picks 10. Any
     * non-numeric label makes the whole search return -1.
     */
    private int findClosestIndex(int number) {
        int deltaValue = Integer.MAX_VALUE;
        int result = -1;
        try {
            for (int i = 0; i < valueList.size(); ++i) {
                int calcValue = Math.abs(number - Integer.parseInt(valueList.get(i)));
                if (calcValue < deltaValue) {
                    deltaValue = calcValue;
                    result = i;
                }
            }
        } catch (NumberFormatException ex) {
            result = -1;
        }
        return result;
    }

    public ArrayList<SettingView> getChildrenSetting() {
        return childrenSetting;
    }

    /**
     * Replaces the children only when their count matches the options; otherwise the old children
     * stay. In both cases the child for the current selection is made visible.
     */
    public void setChildrenSetting(ArrayList<SettingView> childrenSetting) {
        if (childrenSetting.size() == valueList.size()) //check match
        {
            if (this.childrenSetting != null) for (SettingView child : this.childrenSetting) {
                if (child != null) removeView(child);
            }
            this.childrenSetting = childrenSetting;
            if (childrenSetting != null) for (SettingView child : this.childrenSetting) {
                if (child != null) {
                    addView(child);
                    child.setVisibility(GONE);
                }
            }
        }
        SettingView selectedChild = getSelectedChild();
        if (selectedChild != null) selectedChild.setVisibility(VISIBLE);
    }

    /**
     * Returns null when the index has no child slot, including an empty list, because the lookup
     * exception is swallowed.
     */
    public SettingView getSelectedChild() {
        SettingView selectedChild = null;
        try {
            selectedChild = childrenSetting.get(selectedIndex);
        } catch (Exception e) {
        }
        return selectedChild;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedValue() {
        // Null for an empty list; otherwise selectedIndex is within range because selectIndex
        // clamps it.
        return (valueList.size() == 0) ? null : valueList.get(selectedIndex);
    }

    public ArrayList<String> getValueList() {
        return valueList;
    }

    /**
     * When the sizes differ, all children are removed and replaced with nulls so the index
     * alignment holds, and the selection resets to 0 without saving.
     */
    public void setValueList(ArrayList<String> valueList) {
        this.valueList = valueList;
        if (this.valueList.size() != childrenSetting.size())
        {
            for (SettingView child : childrenSetting) {
                if (child != null) removeView(child);
            }
            childrenSetting.clear();

            for (int i = 0; i < this.valueList.size(); ++i) {
                childrenSetting.add(null);
            }
        }
        selectIndex(0, false);
    }

    /**
     * The picker item position is used directly as the option index and saved.
     */
    public void onClick(DialogInterface dialog, int which) {
        selectIndex(which, true);
    }

    public void onClick(View v) {
        dialog = showDialog(getSelectedIndex());
    }

    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        //save additional state saving the select value
        Bundle bundle = new Bundle();

        // The bundle goes into SavedState next to the parent's state; onRestoreInstanceState
        // unpacks it.
        bundle.putInt("list_selected_index", getSelectedIndex());

        if (dialog != null && dialog.isShowing())
            bundle.putBoolean("dialog_list_select_elem_status", true);

        //return the Parcelable with your additional state saved
        return new SavedState(superState, bundle);
    }

    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        Bundle dialogState = savedState.getBundle();

        // Reopens the picker if it was showing when state was saved.
        if (dialogState.getBoolean("dialog_list_select_elem_status"))
            dialog = showDialog(getSelectedIndex());
    }

    /**
     * The old child is hidden before selectedIndex changes, because getSelectedChild reads that
     * field. Out-of-range input selects 0. Listeners are notified with the index as text, and the
     * setting is persisted only when saveIt is true.
     */
    public void selectIndex(int index, boolean saveIt) {
        SettingView selectedChild = getSelectedChild();
        if (selectedChild != null) selectedChild.setVisibility(GONE);

        if (index < 0 || index >= getValueList().size()) {
            selectedIndex = 0;
        } else {
            selectedIndex = index;
        }
        valueText.setText(getValue());

        selectedChild = getSelectedChild();
        if (selectedChild != null) selectedChild.setVisibility(VISIBLE);

        notifyChildChanged(this, String.valueOf(getSelectedIndex()));
        notifyKeyChanged();
        if (saveIt) {
            this.listener.onSettingChanged(getKey(), getValue());
        }
    }

    protected AlertDialog showDialog(int existingValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getName());
        // Items are listed in valueList order, so the item position passed to onClick matches the
        // option index.
        builder.setItems(getValueList().toArray(new String[]{}), this);
        AlertDialog dialog = builder.show();
        this.app.setDialog(dialog);
        return dialog;
    }

    private int valueCount() {
        return valueList.size();
    }
}
