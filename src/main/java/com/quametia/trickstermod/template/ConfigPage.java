/*
 * Works out the title of a configuration page from the setting store, then either opens the page
 * or closes it. loadSetting records the setting key and file and returns a title, or null when the
 * setting is unavailable. showContent takes that result: on an empty title it shows a message and
 * finishes the activity. Otherwise it sets the activity title and puts a SettingsFragment, tagged
 * with the setting key, into the content area. The progress indicator is switched on in
 * onPreExecute and off again in showContent.
 */
package com.quametia.trickstermod.template;

import android.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.quametia.trickstermod.BackgroundTask;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.main.SettingsFragment;

import java.util.Properties;

public class ConfigPage extends BackgroundTask {
	private String settingKey;
	private String settingFile;

	@Override
	public Object doInBackground(Object[] params) {
		// params must hold at least two strings, the setting key and then the file name, or the
		// array access in loadSetting fails.
		return loadSetting((String[]) params);
	}

	@Override
	public void onPostExecute(Object result) {
		showContent((String) result);
	}

	/**
	 * load title of the configuration
	 * 
	 * @param keys
	 *            key and the file name
	 * @return the title of the configuration
	 */
	public String loadSetting(String... keys) {
		// settingKey is kept because showContent later uses it as the fragment tag, so loadSetting
		// has to run before showContent.
		settingKey = keys[0];
		settingFile = keys[1];
		String configTitle = null;
		String enabled = SettingView.settingStore.getDefinition(settingKey, true);
		// An empty definition, or one containing ctrl_na, leaves the title null, which showContent
		// treats as unavailable.
		if (!TextUtils.isEmpty(enabled) && !enabled.contains("ctrl_na")) {
			if (!TextUtils.isEmpty(settingFile)) {
				Properties prop = SettingView.settingStore
						.getProperties(new String[] { settingFile });
				if (!prop.isEmpty()) {
					configTitle = SettingView.settingStore.getLabel(settingKey,
							new Object[] { TricksterUtils
									.capitalizeWords(prop.getProperty(settingFile)) });
				} else {
					configTitle = SettingView.settingStore.getLabel(settingFile,
							new Object[0]);
				}
			} else {
				configTitle = SettingView.settingStore.getLabel(settingKey,
						new Object[0]);
			}
		}
		return configTitle;
	}

	public void showContent(String configTitle) {
		getActivity().setProgressBarIndeterminateVisibility(false);
		if (TextUtils.isEmpty(configTitle)) {
			SettingView.app.showToastResId(R.string.message_config_na, Toast.LENGTH_LONG);
			getActivity().finish();
		} else {
			getActivity().setTitle(configTitle);
			SettingsFragment userSettings = new SettingsFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(android.R.id.content, userSettings, settingKey);
			transaction.commit();
		}
	}

	@Override
	public void onPreExecute() {
		getActivity().setProgressBarIndeterminateVisibility(true);
	}
}
