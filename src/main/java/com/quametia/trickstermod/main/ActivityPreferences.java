/*
 * A preference screen that only turns on the action bar's up affordance over the platform
 * preference activity.
 */
package com.quametia.trickstermod.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ActivityPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
