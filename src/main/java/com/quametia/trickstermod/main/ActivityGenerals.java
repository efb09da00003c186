/*
 * Serves three kinds of launch from one activity, chosen by the intent action in onCreate. For a
 * shortcut request it lists four shortcut names, and picking one returns a shortcut whose intent
 * points back at this activity with ACTION_MAIN and a result extra naming the chosen action. An
 * intent with the boot action shows a query dialog: OK forwards the same intent to
 * ServiceApplySettings and Cancel may turn off set-on-boot. Any other launch shows no UI:
 * "action_premium" opens the license dialog, and everything else, such as a created shortcut, runs
 * ShortcutThread and finishes.
 */
package com.quametia.trickstermod.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.IconAuthor;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.service.ServiceApplySettings;

/**
 * Shows options when showing {@link AppPrefs#setSetOnBoot(boolean)} query and panel shortcuts
 *
 */
public class ActivityGenerals extends Activity implements AdapterView.OnItemClickListener {
    static TrApp app = TrApp.getInstance();
    static AppPrefs settings = AppPrefs.getInstance();
    static ConfigManager configManager = ConfigManager.getInstance();
    private ListView listView;

    /**
     * OnClick listener for cancel button
     *
     * @param view
     */
    public void onClickCancel(View view) {
    	// Only the set-on-boot query turns the setting off on cancel; any other result value just
    	// closes.
    	if (this.getIntent().getIntExtra("result", 0) == R.string.set_on_boot_config_query) {
    		settings.setSetOnBoot(false);
    	}
        finish();
    }

    /**
     * OnClick listener for apply button
     *
     * @param view
     */
    public void onClickOk(View view) {
        // Reuses the launching intent, so its action and extras, including result, reach
        // ServiceApplySettings with delay_apply false added.
        Intent apply = this.getIntent().setClass(this, ServiceApplySettings.class);
        apply.putExtra("delay_apply", false);
        this.startService(apply);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        String action = intent.getAction();

        // The launcher is asking for a shortcut, so the shortcut names are shown as a list.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            this.setTheme(settings.getDialogThemeStyle());

            String[] shortcuts = { this.getString(R.string.adb_over_wifi),
            		this.getString(R.string.media_scanner),
            		this.getString(R.string.shortcut_ffc),
            		this.getString(R.string.shortcut_wf_pm) };

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shortcuts);
            listView = new ListView(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            this.setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // The message is the string resource id carried in the result extra.
            this.setTheme(settings.getDialogThemeStyle());
            this.setTitle(R.string.pref_sob);
            this.setContentView(R.layout.activity_query_dialog);
            TextView txtDescr = (TextView) this.findViewById(R.id.txt_query);
            txtDescr.setText(intent.getIntExtra("result", -1));
        } else {
            // A theme with no display keeps these launches from showing a window.
            this.setTheme(R.style.Theme_NoDisplay);
            if ("action_premium".equals(action)) {
                TricksterUtils.showLicenseDialog(this, this);
            } else {
                new ShortcutThread(intent).start();
                finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        String name = (String) listView.getAdapter().getItem(pos);

        // The shortcut targets this activity with ACTION_MAIN, so launching it later falls into
        // the last branch of onCreate and runs ShortcutThread.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(this, this.getClass().getName());

        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this,
                IconAuthor.values()[settings.getIcon()].getIconResId());

        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        // Positions follow the order of the shortcuts array in onCreate; the matching string id
        // goes into the shortcut intent's result extra.
        switch(pos) {
        case 0:
        	intent.putExtra("result", R.string.adb_over_wifi);
        	break;
        case 1:
        	intent.putExtra("result", R.string.media_scanner);
        	break;
        case 2:
        	intent.putExtra("result", R.string.shortcut_ffc);
        	break;
        case 3:
        	intent.putExtra("result", R.string.shortcut_wf_pm);
        	break;
        }

        this.setResult(RESULT_OK, result);
        this.finish();
    }
}
