/*
 * Edits an integer setting whose minimum, maximum and step come from the setting definition.
 * Tapping the value field opens a number dialog at the current value. On Set, the entered number
 * is clamped to the range, stored, shown and reported through the change notifications. The stored
 * value, and the raw text of an open dialog, survive view state saving and restoring.
 */
package com.quametia.trickstermod.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.dialog.NumberInputDialog;

import java.util.HashMap;
import java.util.List;

import me.timos.br.BugLog;

public class RangeNumSetting extends SettingView implements
		DialogInterface.OnClickListener, View.OnClickListener {
	/**
	 * Set only by setRange; they stay 0 until parseSetting succeeds.
	 */
	protected int minValue;
	protected int maxValue;
	protected int step;
	protected NumberInputDialog rangeDialogBuilder;
	private int valueInt;
	private EditText valueEdit;
	private AlertDialog rangeDialog;

	public RangeNumSetting(Context context) {
		this(context, null);
	}

	public RangeNumSetting(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RangeNumSetting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	@Override
	protected void parseSetting() {
		try {
			value = settingStore.getDefinition(getKey());
			if (value != null) {
				String[] settingString = TricksterUtils.copyOfStrings(
						TricksterUtils.SEMICOLON_PATTERN.split(value), 20);
				settingString = TricksterUtils.COLON_PATTERN
						.split(settingString[1]);
				setRange(Integer.parseInt(settingString[0]),
						Integer.parseInt(settingString[1]),
						Integer.parseInt(settingString[2]));
			}
		} catch (Exception e) {
			BugLog.errorFrom(this, "parseSetting: Error parsing " + getKey(), e);
		}
	}

	@Override
	public String getValue() {
		return String.valueOf(getValueInt());
	}

	@Override
	protected void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.setting_range_num, this, true);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 10, 0, 10);
		nameView = findViewById(R.id.textName);
		tipView = findViewById(R.id.textViewTip);
		valueEdit = (EditText) findViewById(R.id.textValue);
		valueEdit.setOnClickListener(this);
	}

	@Override
	public void collectKeys(List keyList, boolean relatedOnly) {
		keyList.add(getKey());
	}

	@Override
	public void saveToBundle(Bundle bundle, boolean relatedOnly) {
		String value = getValue();
		if (!TextUtils.isEmpty(value)) {
			bundle.putString(getKey(), value);
		}
	}

	@Override
	public void setValue(String value, boolean fireEvent) {
		try {
			setRangeValue(Integer.parseInt(value.trim()), fireEvent);
		} catch (Exception e) {
			setRangeValue(0, fireEvent);
		}
	}

	@Override
	public void registerSettings(HashMap settingHashMap) {
		settingHashMap.put(getKey(), this);
	}

	public int getValueInt() {
		return valueInt;
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		try {
			int num = rangeDialogBuilder.getValue();
			num = Math.max(minValue, num);
			num = Math.min(maxValue, num);
			setRangeValue(num, true);
		} catch (NumberFormatException ex) {
		}
	}

	@Override
	public void onClick(View v) {
		rangeDialog = showRangeDialog(getValueInt());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putInt("range_value", getValueInt());
		if (rangeDialog != null && rangeDialog.isShowing()) {
			bundle.putBoolean("dialog_range_status", true);
			bundle.putString("dialog_range_value", rangeDialogBuilder.getText());
		}
		return new SavedState(superState, bundle);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		Bundle bundle = savedState.getBundle();
		setRangeValue(bundle.getInt("range_value"), false);
		if (bundle.getBoolean("dialog_range_status")) {
			String lastRange = bundle.getString("dialog_range_value");
			rangeDialog = showRangeDialog(TricksterUtils.parseFirstInt(lastRange));
			rangeDialogBuilder.setText(lastRange);
		}
	}

	/**
	 * The field text and notifyChildChanged are updated on every call. The key and listener
	 * notifications fire only when settingChanged is true. A StepSetting inside a
	 * NumberGroupSetting lets the group save its combined value instead of calling the listener.
	 */
	public void setRangeValue(int i, boolean settingChanged) {
		valueInt = i;
		valueEdit.setText(getValue());
		notifyChildChanged(this, getValue());
		if (settingChanged) {
			notifyKeyChanged();
			if (this instanceof StepSetting) {
				ViewParent parent = getParent();
				if (parent instanceof NumberGroupSetting) {
					((NumberGroupSetting) parent).saveValue();
				} else {
					listener.onSettingChanged(getKey(), getValue());
				}
			} else if (this instanceof RangeNumSetting) {
				listener.onSettingChanged(getKey(), getValue());
			}
		}
	}

	/**
	 * The values are stored as given; the order of min and max is not checked.
	 */
	public void setRange(int min, int max, int step) {
		minValue = min;
		maxValue = max;
		this.step = step;
	}

	/**
	 * The dialog is kept in rangeDialogBuilder so that onClick and onSaveInstanceState can read
	 * its value and text.
	 */
	protected AlertDialog showRangeDialog(int value) {
		rangeDialogBuilder = new NumberInputDialog(getContext(),
				true, value, minValue, maxValue, step);
		rangeDialogBuilder.setTitle(getName());
		rangeDialogBuilder.setNegativeButton(R.string.cancel, null);
		rangeDialogBuilder.setPositiveButton(R.string.set,
				RangeNumSetting.this);
		AlertDialog rangeDialog = rangeDialogBuilder.show();
		app.setDialog(rangeDialog);
		return rangeDialog;
	}
}
