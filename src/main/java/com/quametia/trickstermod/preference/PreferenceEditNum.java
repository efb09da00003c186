/*
 * A dialog preference that edits one persisted int with a NumberPicker bounded by XML min and max
 * attributes, plus an optional tip line. Each time the dialog view binds, the stored value is
 * loaded into the picker, and only a positive close writes the picker's value back. While the
 * dialog is open, the unsaved picker value is kept in a SavedState bundle and put back on restore.
 */
package com.quametia.trickstermod.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;

import me.timos.br.BugLog;

public class PreferenceEditNum extends DialogPreference {

	private int value;

	private String tip;
	private int maxValue;
	private int minValue;

	private NumberPicker picker;

	public PreferenceEditNum(Context context) {
		this(context, null);
	}

	public PreferenceEditNum(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.preference_edit_num);
		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);

		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PreferenceEditNum);

		tip = typedArray.getString(R.styleable.PreferenceEditNum_tip);
		// Without bounds in XML, the picker spans 0 to the int maximum (it takes no negatives).
		maxValue = typedArray.getInteger(R.styleable.PreferenceEditNum_max, Integer.MAX_VALUE);
		minValue = typedArray.getInteger(R.styleable.PreferenceEditNum_min, 0);

		typedArray.recycle();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// Reread on every bind, so a value picked and then cancelled never carries into the next
		// opening; it is 0 if nothing is stored.
		value = getPersistedInt(0);

		picker = (NumberPicker) view.findViewById(R.id.numberPicker);
		picker.setMaxValue(maxValue);
		picker.setMinValue(minValue);
		picker.setValue(value);
		picker.setFocusable(false);

		TextView textViewTip = (TextView) view.findViewById(R.id.textViewTip);
		if (tip != null) {
			textViewTip.setText(tip);
			textViewTip.setVisibility(View.VISIBLE);
		} else {
			textViewTip.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// A negative close discards the picker value and leaves the stored int unchanged.
			value = picker.getValue();
			BugLog.debug("mValue = " + value);
			persistInt(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 0);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only state whose class is exactly SavedState is unpacked; anything else, including a
		// subclass, goes to the superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		Bundle bundle = ss.getBundle();
		// The superclass restore above reshows the dialog, which binds the view and sets picker.
		// This line then replaces the freshly loaded stored value with the unsaved one.
		if (bundle.getBoolean("dialog_status")) {
			picker.setValue(bundle.getInt("dialog_value"));
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Dialog dialog = getDialog();
		Parcelable superState = super.onSaveInstanceState();

		// Only an open dialog has an unsaved picker value to keep; otherwise the plain superclass
		// state is returned.
		if ((dialog != null) && dialog.isShowing()) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("dialog_status", true);
			bundle.putInt("dialog_value", picker.getValue());
			return new SavedState(superState, bundle);
		}

		return superState;
	}


	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When not restoring, the default is persisted at once, so a stored value exists from the
		// start.
		if (restorePersistedValue) {
			value = getPersistedInt(0);
		} else {
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}
}
