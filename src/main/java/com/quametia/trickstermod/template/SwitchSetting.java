/*
 * Holds an on/off setting that can own one child setting, which is visible only while the switch
 * is on. parseSetting builds the child from the definition. Key collection, bundle saving,
 * property loading, registration and view state all pass on to the child after this setting has
 * handled its own key. checked is the value the code relies on; the switch widget only shows it,
 * and setChecked keeps the two in step and sends out the change notifications.
 */
package com.quametia.trickstermod.template;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import me.timos.br.BugLog;

public class SwitchSetting extends SettingView implements
		CompoundButton.OnCheckedChangeListener {
	private Switch switchView;
	/**
	 * Added as a view inside this layout by setChildSetting; null when the definition names none.
	 */
	private SettingView childSetting;
	/**
	 * The switch widget's own state is never read back; it is only set from this field.
	 */
	private boolean checked;

	public SwitchSetting(Context context) {
		this(context, null);
	}

	public SwitchSetting(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchSetting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray container) {
		if (childSetting != null) {
			childSetting.dispatchSaveInstanceState(container);
		}
		super.dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray container) {
		if (childSetting != null) {
			childSetting.dispatchRestoreInstanceState(container);
		}
		super.dispatchThawSelfOnly(container);
	}

	@Override
	protected void parseSetting() {
		try {
			value = settingStore.getDefinition(getKey());
			if (value != null) {
				String[] settings = TricksterUtils.copyOfStrings(
						TricksterUtils.SEMICOLON_PATTERN.split(value), 20);
				setChildSetting(create(getContext(), settings[1]));
			}
		} catch (Exception e) {
			BugLog.errorFrom(this, "parseSetting: Error parsing " + getKey(), e);
		}
	}

	@Override
	public String getValue() {
		return TricksterUtils.boolToFlag(isChecked());
	}

	@Override
	protected void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.setting_switch, this, true);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 20, 0, 20);
		switchView = (Switch) findViewById(R.id.switchMain);
		nameView = findViewById(R.id.textName);
		tipView = findViewById(R.id.textViewTip);
		switchView.setOnCheckedChangeListener(this);
	}

	@Override
	public void collectKeys(List keyList, boolean relatedOnly) {
		keyList.add(getKey());
		if (childSetting != null) {
			childSetting.collectList(keyList, relatedOnly);
		}
	}

	@Override
	public void saveToBundle(Bundle bundle, boolean relatedOnly) {
		String value = getValue();
		if (!TextUtils.isEmpty(value)) {
			bundle.putString(getKey(), value);
		}
		if (childSetting != null) {
			childSetting.collectBundle(bundle, relatedOnly);
		}
	}

	@Override
	public void loadFromProperties(Properties prop) {
		String value = prop.getProperty(getKey());
		if (value != null) {
			setValue(value, false);
		}
		if (childSetting != null) {
			childSetting.loadFromProperties(prop);
		}
	}

	@Override
	public void setValue(String value, boolean fireEvent) {
		setChecked(TricksterUtils.isEnabledValue(value), fireEvent);
	}

	@Override
	public void registerSettings(HashMap settingHashMap) {
		settingHashMap.put(getKey(), this);
		if (childSetting != null) {
			childSetting.registerSettings(settingHashMap);
		}
	}

	public SettingView getChildSetting() {
		return childSetting;
	}

	/**
	 * Any old child is removed from the layout before the new one is added. A null view just
	 * removes the old child. The visibility of the new child follows the current checked value.
	 */
	public void setChildSetting(SettingView view) {
		if (childSetting != null) {
			removeView(childSetting);
		}
		childSetting = view;
		if (childSetting != null) {
			addView(view);
			if (checked) {
				childSetting.setVisibility(View.VISIBLE);
			} else {
				childSetting.setVisibility(View.GONE);
			}
		}
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (checked != isChecked) {
			setChecked(isChecked, true);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putString("switch_value", getValue());
		return new SavedState(superState, bundle);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		Bundle bundle = savedState.getBundle();
		String value = bundle.getString("switch_value");
		// Restoring goes through setValue with no event, so the listener is not told of a change.
		setValue(value, false);
	}

	/**
	 * The order matters: checked must change before switchView.setChecked so that onCheckedChanged
	 * ignores the echo. The child is GONE while the switch is off. notifyChildChanged always runs,
	 * while the listener and notifyKeyChanged run only when settingChanged is true.
	 */
	public void setChecked(boolean isChecked, boolean settingChanged) {
		checked = isChecked;
		switchView.setChecked(isChecked);
		if (childSetting != null) {
			if (checked) {
				childSetting.setVisibility(View.VISIBLE);
			} else {
				childSetting.setVisibility(View.GONE);
			}
		}
		notifyChildChanged(SwitchSetting.this, getValue());
		if (settingChanged) {
			listener.onSettingChanged(getKey(), getValue());
			notifyKeyChanged();
		}
	}
}
