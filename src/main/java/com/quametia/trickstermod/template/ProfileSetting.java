/*
 * Lets the user pick, save and delete profiles, each a named set of values for a list of element
 * settings. parseSetting reads the element keys and fixed presets from the setting definition.
 * loadSavedProfiles then adds the user's profiles from preferences whose names are derived from
 * those keys. profiles keeps the display order and profileIndexMap maps each profile's joined
 * values to its position, so the two are always changed together. refresh selects the profile that
 * matches the current element values, or appends an untitled blank profile holding them;
 * confirming a profile in the select dialog pushes its values back as defaults.
 */
package com.quametia.trickstermod.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.dialog.InputDialog;
import com.quametia.trickstermod.manager.SettingRefreshDispatcher;
import com.quametia.trickstermod.manager.SettingManagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import me.timos.br.BugLog;
import me.timos.hash.ListUtils;
import me.timos.hash.Sha1Hasher;

public class ProfileSetting extends SettingView implements
		DialogInterface.OnClickListener, View.OnClickListener {
	/**
	 * Keys of the element settings, in the same order as each profile's values.
	 */
	private String[] elementKeys;
	private LinkedList<Profile> profiles;
	/**
	 * Joined values to position in profiles; addProfile and removeProfile keep it in step with the
	 * list.
	 */
	private HashMap profileIndexMap;
	private int selectedIndex;
	/**
	 * Unsaved untitled profile that holds values matching no stored profile; selectProfileByValue
	 * appends it at the end, and saveProfile turns it into a named profile.
	 */
	private Profile blankProfile;
	/**
	 * Profile checked in the select dialog, which is the target of delete and save; this is
	 * separate from the applied selection at selectedIndex.
	 */
	private Profile selectedProfile;
	private AlertDialog selectDialog;
	private AlertDialog deleteDialog;
	private AlertDialog saveDialog;
	/**
	 * Both stores are opened by setElementKeys, so it must run before loadSavedProfiles,
	 * saveProfile or removeProfile use them.
	 */
	private SharedPreferences profilePrefs;
	private SharedPreferences defaultPrefs;
	private SharedPreferences.Editor profilePrefsEditor;
	private EditText valueEdit;
	private InputDialog nameDialogView;

	public ProfileSetting(Context context) {
		this(context, null);
	}

	public ProfileSetting(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfileSetting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setIndependent(false);
		initView();
	}

	/**
	 * The new profile's index is always the last list position. A profile whose values equal an
	 * earlier one overwrites that map entry, so lookups find the later one. The very first profile
	 * added is selected without pushing any values.
	 */
	public void addProfile(Profile profile) {
		profiles.add(profile);
		profileIndexMap.put(profile.getHashValue(), profiles.size() - 1);
		if (getProfileCount() == 1) {
			selectProfile(0, new ArrayList(), false);
		}
	}

	public void addProfile(String name, String values, boolean isDefault) {
		addProfile(new Profile(name, values, isDefault));
	}

	public void addProfile(String name, String[] values, boolean isDefault) {
		addProfile(new Profile(name, values, isDefault));
	}

	public int getElementCount() {
		return elementKeys == null ? 0 : elementKeys.length;
	}

	public int getProfileCount() {
		return profiles == null ? 0 : profiles.size();
	}

	/**
	 * A null value becomes an empty string so that it can be split; the result is named with the
	 * untitled string and is never fixed.
	 */
	private Profile newProfile(String values) {
		if (values == null) {
			values = "";
		}
		return new Profile(getContext().getString(R.string.untitled),
				values, false);
	}

	@Override
	protected void parseSetting() {
		try {
			value = settingStore.getDefinition(getKey());
			if (value != null) {
				String[] settingString = TricksterUtils.copyOfStrings(
						TricksterUtils.SEMICOLON_PATTERN.split(value), 20);
				setElementKeys(
						TricksterUtils.COLON_PATTERN.split(settingString[1]),
						true);
				if (settingString[2] != null) {
					for (String presetKey : TricksterUtils.COLON_PATTERN
							.split(settingString[2])) {
						String definition = settingStore
								.getDefinition(presetKey);
						String profileName = settingStore.getLabel(
								presetKey, new Object[0]);
						settingString = TricksterUtils.copyOfStrings(
								TricksterUtils.SEMICOLON_PATTERN
										.split(definition), 2);
						if ("value".equals(settingString[0])) {
							addProfile(
									profileName,
									TricksterUtils.copyOfStrings(
											TricksterUtils.COLON_PATTERN
													.split(settingString[1]),
											getElementCount()), true);
						}
					}
				}
				// Saved profiles come after the presets, so the fixed presets take the first
				// positions.
				loadSavedProfiles();
			}
		} catch (Exception e) {
			BugLog.errorFrom(this, "parseSetting: Error parsing " + getKey(), e);
		}
	}

	@Override
	public String getValue() {
		return getSelectedHashValue();
	}

	@Override
	protected void initView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.setting_list, this, true);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 10, 0, 10);
		nameView = findViewById(R.id.textName);
		tipView = findViewById(R.id.textViewTip);
		valueEdit = (EditText) findViewById(R.id.textValue);
		valueEdit.setOnClickListener(this);
		// The collections are created here, and the constructor calls initView, so they exist
		// before any profile is added.
		profileIndexMap = new HashMap();
		profiles = new LinkedList();
		selectedIndex = 0;
		blankProfile = newProfile(null);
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
	public void refresh(ArrayList doneList) {
		if (!doneList.contains(getKey())) {
			SettingManagerFragment manager = getSettingManager();
			int elementCount = getElementCount();
			Properties prop = manager.getProperties(elementKeys);
			String[] values = new String[elementCount];
			for (int i = 0; i < elementCount; i++) {
				values[i] = prop.getProperty(elementKeys[i]);
			}
			selectProfileByValue(Profile.joinValues(values), doneList, false);
		}
	}

	@Override
	@Deprecated
	public void setValue(String value, boolean fireEvent) {
		selectProfileByValue(value, new ArrayList(), fireEvent);
	}

	@Override
	public void registerSettings(HashMap settingHashMap) {
		settingHashMap.put(getKey(), this);
	}

	public String[] getElementKeys() {
		return elementKeys;
	}

	private Profile getProfile(int index) {
		return ListUtils.safeGet(profiles, index);
	}

	/**
	 * Returns -1 when no profile has these joined values.
	 */
	public int findProfileIndex(String hashValue) {
		Integer targetIndex = (Integer) profileIndexMap.get(hashValue);
		return targetIndex == null ? -1 : targetIndex;
	}

	public String[] getProfileNames() {
		String[] profileNames = new String[profiles.size()];
		int i = 0;
		for (Profile profile : profiles) {
			profileNames[i++] = profile.getName();
		}
		return profileNames;
	}

	public String getSelectedHashValue() {
		Profile p = getSelectedProfile();
		return p != null ? p.getHashValue() : null;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public Profile getSelectedProfile() {
		return ListUtils.safeGet(profiles, selectedIndex);
	}

	/**
	 * In both stores the key is the joined values and the stored value is the profile name.
	 * Entries in defaultPrefs are loaded once, moved into profilePrefs and then cleared.
	 */
	public void loadSavedProfiles() {
		// User profiles are added before the imported defaults; within each store the order
		// follows the map returned by getAll. None of them is fixed, so all can be deleted.
		for (Map.Entry<String, ?> entry : profilePrefs.getAll().entrySet()) {
			Object v = entry.getValue();
			String key = entry.getKey();
			addProfile(v.toString(), key, false);
		}
		for (Map.Entry<String, ?> entry : defaultPrefs.getAll().entrySet()) {
			Object v = entry.getValue();
			String key = entry.getKey();
			addProfile(v.toString(), key, false);
			profilePrefsEditor.putString(key, v.toString());
		}
		profilePrefsEditor.apply();
		defaultPrefs.edit().clear().apply();
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		if (dialog == selectDialog) {
			AlertDialog ad;
			int pos = ((AlertDialog) dialog).getListView()
					.getCheckedItemPosition();
			selectedProfile = getProfile(pos);
			ad = (AlertDialog) dialog;
			updateButtons(ad.getButton(DialogInterface.BUTTON_NEUTRAL),
					selectedProfile);
			switch (item) {
			case DialogInterface.BUTTON_POSITIVE:
				if (selectedProfile != blankProfile) {
					selectProfile(pos, new ArrayList(), true);
				}
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				if (selectedProfile == blankProfile) {
					if (app.isPremium()) {
						saveDialog = showSaveDialog(null);
					} else {
						saveDialog = TricksterUtils
								.showLicenseDialog(getContext(), (Activity) null);
					}
				} else {
					deleteDialog = showDeleteDialog();
				}
				break;
			}
		} else if (dialog == deleteDialog) {
			removeProfile(selectedProfile);
			refreshAll();
		} else if (dialog == saveDialog) {
			String profileName = nameDialogView.getText();
			// An empty name only shows a message; nothing is saved.
			if (profileName.isEmpty()) {
				app.showToastResId(R.string.profile_name_empty, Toast.LENGTH_LONG);
			} else {
				saveProfile(profileName);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == valueEdit) {
			selectDialog = showSelectDialog();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putInt("selected_profile_index", getSelectedIndex());
		if (selectDialog != null && selectDialog.isShowing()) {
			bundle.putBoolean("dialog_select_profile", true);
			bundle.putInt("dialog_select_profile_index",
					selectDialog.getListView().getCheckedItemPosition());
		}
		if (saveDialog != null && saveDialog.isShowing()) {
			bundle.putBoolean("dialog_save_profile", true);
			if (app.isPremium()) {
				bundle.putString("dialog_save_profile_value",
						nameDialogView.getText());
			}
		}
		if (deleteDialog != null && deleteDialog.isShowing()) {
			bundle.putBoolean("dialog_delete_profile", true);
			bundle.putInt("dialog_delete_profile_index",
					profiles.indexOf(selectedProfile));
		}
		return new SavedState(superState, bundle);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		Bundle bundle = savedState.getBundle();
		selectProfile(bundle.getInt("selected_profile_index"), new ArrayList(),
				false);
		if (bundle.getBoolean("dialog_select_profile")) {
			selectDialog = showSelectDialog();
			int index = bundle.getInt("dialog_select_profile_index");
			selectDialog.getListView().setItemChecked(index, true);
			updateButtons(
					selectDialog.getButton(DialogInterface.BUTTON_NEUTRAL),
					getProfile(index));
		}
		if (bundle.getBoolean("dialog_save_profile")) {
			if (app.isPremium()) {
				saveDialog = showSaveDialog(bundle
						.getString("dialog_save_profile_value"));
			} else {
				saveDialog = TricksterUtils
						.showLicenseDialog(getContext(), (Activity) null);
			}
		}
		if (bundle.getBoolean("dialog_delete_profile")) {
			selectedProfile = profiles.get(bundle
					.getInt("dialog_delete_profile_index"));
			deleteDialog = showDeleteDialog();
		}
	}

	private void registerProfileKeys() {
		SettingRefreshDispatcher.getInstance().register(getKey(), getElementKeys());
	}

	/**
	 * After removal, each later profile gets its index lowered by one. For example, removing B
	 * from A, B, C moves C to index 1. A profile not found gives index -1, which the loop guard
	 * skips. The blank profile was never stored, so only other profiles are deleted from
	 * profilePrefs.
	 */
	public void removeProfile(Profile profile) {
		if (profile != null) {
			String hashValue = profile.getHashValue();
			int index = profiles.indexOf(profile);
			profileIndexMap.remove(hashValue);
			profiles.remove(profile);
			// The profiles after it move up one place.
			for (int i = index; i >= 0 && i < profiles.size(); i++) {
				profileIndexMap.put(profiles.get(i).getHashValue(), i);
			}
			if (profile != blankProfile) {
				profilePrefsEditor.remove(profile.getHashValue());
				profilePrefsEditor.apply();
			}
		}
	}

	/**
	 * The blank profile is removed and appended again so that it ends up last under its new name.
	 * Its joined values do not change, so it is stored under that key. Replacing blankProfile at
	 * the end is what turns the saved object into an ordinary, deletable profile.
	 */
	private void saveProfile(String profileName) {
		removeProfile(blankProfile);
		blankProfile.setName(profileName);
		addProfile(blankProfile);
		selectProfile(getProfileCount() - 1, new ArrayList(), false);
		profilePrefsEditor.putString(blankProfile.getHashValue(),
				blankProfile.getName());
		profilePrefsEditor.apply();
		blankProfile = newProfile(null);
	}

	/**
	 * The blank profile gets an enabled Save button; any other profile gets Delete, which is
	 * disabled for fixed presets. A null profile leaves the button as it is.
	 */
	private void updateButtons(Button button, Profile p) {
		if (p != null) {
			if (p == blankProfile) {
				button.setEnabled(true);
				button.setText(R.string.save);
			} else {
				button.setEnabled(!p.isFixed());
				button.setText(R.string.delete);
			}
		}
	}

	/**
	 * The old keys are unregistered before elementKeys is replaced, so the dispatcher releases
	 * exactly what it registered. The preference names come from the concatenated definitions, or
	 * from the raw keys: profilePrefs uses the SHA-1 hex of that text and defaultPrefs uses its
	 * hashCode in decimal. Settings with the same element definitions therefore share one set of
	 * saved profiles.
	 */
	public void setElementKeys(String[] keys, boolean referSettingKeys) {
		unregisterProfileKeys();
		elementKeys = keys;
		StringBuilder keyHashBuilder = new StringBuilder(512);
		for (String k : keys) {
			if (referSettingKeys) {
				keyHashBuilder.append(settingStore.getDefinition(k));
			} else {
				keyHashBuilder.append(k);
			}
		}
		profilePrefs = getContext().getSharedPreferences(
				Sha1Hasher.sha1Hex(keyHashBuilder.toString()),
				Context.MODE_PRIVATE);
		defaultPrefs = getContext().getSharedPreferences(
				String.valueOf(keyHashBuilder.toString().hashCode()),
				Context.MODE_PRIVATE);
		profilePrefsEditor = profilePrefs.edit();
		registerProfileKeys();
	}

	/**
	 * doneList lets each setting key be handled only once per change pass, which stops settings
	 * that refresh one another from looping. The key is added before anything else is done. An
	 * out-of-range index becomes 0. Values are pushed as defaults only when settingChanged is
	 * true.
	 */
	public void selectProfile(int index, ArrayList doneList,
			boolean settingChanged) {
		if (!doneList.contains(getKey())) {
			doneList.add(getKey());
			if (index < 0 || index >= getProfileCount()) {
				index = 0;
			}
			selectedIndex = index;
			Profile selectedProfile = getSelectedProfile();
			if (selectedProfile != null) {
				valueEdit.setText(selectedProfile.getName());
				if (settingChanged) {
					getSettingManager().putDefaults(elementKeys,
							selectedProfile.getValues());
				}
			}
		}
	}

	/**
	 * Any old blank profile is dropped first so it cannot match. If the value matches no remaining
	 * profile, a fresh blank profile holding it is appended and selected.
	 */
	private void selectProfileByValue(String value, ArrayList doneList,
			boolean settingChanged) {
		if (!doneList.contains(getKey())) {
			removeProfile(blankProfile);
			int index = findProfileIndex(value);
			if (index > -1) {
				selectProfile(index, doneList, settingChanged);
			} else {
				blankProfile = newProfile(value);
				addProfile(blankProfile);
				selectProfile(getProfileCount() - 1, doneList, settingChanged);
			}
		}
	}

	/**
	 * OK routes to onClick with this dialog, which deletes selectedProfile; Cancel only closes the
	 * dialog.
	 */
	private AlertDialog showDeleteDialog() {
		AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(getContext());
		deleteDialogBuilder.setMessage(R.string.delete_selected_profile);
		deleteDialogBuilder.setPositiveButton(R.string.ok,
				ProfileSetting.this);
		deleteDialogBuilder.setNegativeButton(R.string.cancel, null);
		deleteDialog = deleteDialogBuilder.show();
		app.setDialog(deleteDialog);
		return deleteDialog;
	}

	/**
	 * A new input dialog is built each time. value prefills the name, which is how
	 * onRestoreInstanceState brings back typed text.
	 */
	private AlertDialog showSaveDialog(String value) {
		nameDialogView = new InputDialog(getContext());
		nameDialogView.setTitle(R.string.new_profile);
		nameDialogView.setText(value);
		nameDialogView.setPositiveButton(R.string.ok, ProfileSetting.this);
		nameDialogView.setNegativeButton(R.string.cancel, null);

		AlertDialog saveDialog = nameDialogView.show();
		app.setDialog(saveDialog);
		return saveDialog;
	}

	/**
	 * The list shows the profile names with the applied profile checked. Item clicks and the OK
	 * and neutral buttons all reach onClick with this dialog.
	 */
	private AlertDialog showSelectDialog() {
		AlertDialog.Builder selectDialogBuilder = new AlertDialog.Builder(
				getContext());
		selectDialogBuilder.setTitle(getName());
		selectDialogBuilder.setPositiveButton(R.string.ok,
				ProfileSetting.this);
		selectDialogBuilder.setNegativeButton(R.string.cancel, null);
		selectDialogBuilder.setNeutralButton(R.string.save,
				ProfileSetting.this);
		selectDialogBuilder.setSingleChoiceItems(getProfileNames(),
				getSelectedIndex(), ProfileSetting.this);
		AlertDialog ad = selectDialogBuilder.show();
		updateButtons(ad.getButton(DialogInterface.BUTTON_NEUTRAL),
				getSelectedProfile());
		app.setDialog(ad);
		return ad;
	}

	private void unregisterProfileKeys() {
		SettingRefreshDispatcher.getInstance().unregister(getKey(), getElementKeys());
	}

}
