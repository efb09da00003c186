/*
 * Behaves by intent action. A create-shortcut request lists four tool names and returns a launcher
 * shortcut that reopens this same activity, carrying the chosen tool's string id as "result". Any
 * other launch uses a no-display theme and either shows the license dialog for "action_premium" or
 * starts a ShortcutThread on the intent.
 */
package com.quametia.trickstermod.main;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.IconAuthor;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.TrApp;

public class ActivityLauncherShortcut extends ListActivity {

	static TrApp app = TrApp.getInstance();
	static AppPrefs settings = AppPrefs.getInstance();
	static ConfigManager helper = ConfigManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			switch (settings.getTheme()) {
				default:
				case 0:
				case 2:
				case 3:
				case 4:
					setTheme(android.R.style.Theme_Holo_Light_Dialog);
					break;
				case 1:
				case 5:
				case 6:
				case 7:
					setTheme(android.R.style.Theme_Holo_Dialog);
					break;
			}

			String[] shortcutNames = new String[] {
					getString(R.string.adb_over_wifi),
					getString(R.string.media_scanner),
					getString(R.string.shortcut_ffc),
					getString(R.string.shortcut_wf_pm) };
			
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shortcutNames));
		} else {
			// These paths never show this activity's own window, so the no-display theme is set
			// before any other work.
			setTheme(R.style.Theme_NoDisplay);
			
			if ("action_premium".equals(action)) {
				TricksterUtils.showLicenseDialog(this, this);
			} else {
				// finish is called right after start, without waiting for the thread.
				new ShortcutThread(intent).start();
				finish();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		String shortcutName = (String) getListAdapter().getItem(position);
		
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		// A tap on the created shortcut sends ACTION_MAIN back to this class, which takes the else
		// branch in onCreate and reaches ShortcutThread with the "result" extra.
		shortcutIntent.setClassName(this, this.getClass().getName());

		// The stored icon index must lie within IconAuthor.values().
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this,
			IconAuthor.values()[settings.getIcon()].getIconResId());

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		
		// Positions follow the order of shortcutNames. The extra is added after shortcutIntent was
		// put into the outer intent, and it still travels because the extras bundle holds that
		// same object until it is sent.
		switch (position) {
		case 0:
			shortcutIntent.putExtra("result", R.string.adb_over_wifi);
			break;
		case 1:
			shortcutIntent.putExtra("result", R.string.media_scanner);
			break;
		case 2:
			shortcutIntent.putExtra("result", R.string.shortcut_ffc);
			break;
		case 3:
			shortcutIntent.putExtra("result", R.string.shortcut_wf_pm);
			break;
		}

		setResult(RESULT_OK, intent);
		finish();
	}
}
