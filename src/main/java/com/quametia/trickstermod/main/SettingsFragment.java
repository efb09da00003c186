/*
 * Builds one settings tab from the colon-separated definition ConfigManager returns for this
 * fragment's tag, creating a SettingView per entry and indexing every key in viewsByKey. Values
 * load asynchronously through refreshContent; results come back as NamedList events on
 * MainThreadBus and are routed to the view with that name, which works only while the fragment is
 * resumed and registered. User edits collect in changedSettings, which drives the Apply menu item
 * and hasChanges, survives recreation through saved state, and is cleared when applyChanges
 * gathers all values into a Bundle for ApplySettingsTask.
 */
package com.quametia.trickstermod.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.event.MainThreadBus;
import com.quametia.trickstermod.event.NamedList;
import com.quametia.trickstermod.manager.SettingManagerFragment;
import com.quametia.trickstermod.template.ProfileSetting;
import com.quametia.trickstermod.template.SettingView;

import com.squareup.otto.Subscribe;

import me.timos.br.BugLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

public class SettingsFragment extends BaseFragment implements SettingManagerFragment {
    private LinearLayout settingsContainer;
    private MenuItem applyItem;
    private ViewStub hintStub;
    /**
     * Key to view map; filled by registerSettings in onCreateView, or rebuilt from direct children
     * by buildViewMap when read while null.
     */
    private HashMap<String, SettingView> viewsByKey;
    /**
     * Keys in definition order as gathered by collectList and passed to the loader by
     * refreshContent; stays null when the tag has no definition.
     */
    private String[] keys;
    /**
     * Pending edits, key to value; non-empty means there are unapplied changes.
     */
    private HashMap changedSettings = new HashMap();
	
	public void applyChanges() {
		AppPrefs prefs = AppPrefs.getInstance();
        String tag = getTag();
        // These two tags clear their stored control settings in AppPrefs before the new values are
        // applied.
        if(tag.equals("GOV_CTRL_VIEW")) {
            prefs.clearGovControlSettings();
        }
        if(tag.equals("IO_SCHED_SCREEN_VIEW")) {
            prefs.clearIoControlSettings();
        }
        // collectSettingsBundle also empties changedSettings, so the Apply item hides once the
        // task starts.
        new ApplySettingsTask(getTag()).execute(getActivity(), new Bundle[] { collectSettingsBundle() });
	}
	
	public void clearChanges() {
		this.changedSettings.clear();
	}
	
	public SettingView getSettingView(String key) {
		return getViewsByKey().get(key);
	}

    public Bundle collectSettingsBundle() {
        Bundle bundle = new Bundle();
        // Every view contributes, not just changed ones, using the map built in onCreateView.
        for(SettingView item : this.viewsByKey.values()) {
            item.collectBundle(bundle, true);
        }
        this.changedSettings.clear();
        // Rebuilding the menu lets onPrepareOptionsMenu hide Apply now that nothing is pending.
        getActivity().invalidateOptionsMenu();
        return bundle;
    }

    @Override
    public Properties getProperties(String...keys) {
        Properties properties = new Properties();
        for(String key : keys) {
            // Null keys, keys without a view and null values are skipped; Properties is a
            // Hashtable and throws on a null key or value.
            if(key != null) {
                SettingView settingView = findSettingView(key);
                if(settingView != null) {
                    Object value = settingView.getValue();
                    if(value != null) {
                        properties.put(key, value);
                    }
                }
            }
        }
        return properties;
    }

    @Override
    public void putDefaults(String[] keys, String[] values) {
        int len = keys.length;
        for(int i=0; i<len; i++) {
            // keys and values are parallel arrays; keys with no view are ignored and not recorded
            // as changes.
            SettingView sView = getSettingView(keys[i]);
            if(sView != null) {
                sView.setValue(values[i], true);
                this.changedSettings.put(keys[i], values[i]);
            }
        }
    }

    public HashMap<String, SettingView> getViewsByKey() {
        // Rebuilt lazily from the container's children when the map is null.
        if(this.viewsByKey == null) {
            buildViewMap();
        }
        return this.viewsByKey;
    }

    public SettingView findSettingView(String key) {
        // Unlike getViewsByKey, this never builds the map and returns null before onCreateView has
        // run.
        return (this.viewsByKey != null) ? this.viewsByKey.get(key) : null;
    }

    public Collection<SettingView> getSettingViews() {
        if(this.viewsByKey == null) {
            buildViewMap();
        }
        return this.viewsByKey.values();
    }

    public boolean hasChanges() {
        return this.changedSettings.size() > 0;
    }

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
        ConfigManager configManager = ConfigManager.getInstance();
        // Pending edits are restored before the views are built, so refreshContent below passes
        // them to the loader.
        if(savedInstanceState != null) {
            this.changedSettings =
                    TricksterUtils.identity(savedInstanceState.getSerializable("changed_settings"));
        }
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        this.hintStub = (ViewStub)view.findViewById(R.id.textViewTip);
        this.settingsContainer = (LinearLayout)view.findViewById(R.id.linearLayoutSetting);
        this.fragmentView = (View)this.settingsContainer.getParent();
        this.viewsByKey = new HashMap<>();
        showTip(configManager.getTooltip(getTag()));
        // Each colon-separated entry of the definition becomes one SettingView; entries for which
        // create returns null are skipped.
        String property = configManager.getDefinition(getTag(), false);
        if(property != null) {
            String[] props = TricksterUtils.COLON_PATTERN.split(property);
            LinkedList keyList = new LinkedList();
            for(String prop : props) {
                SettingView settingView = SettingView.create(getActivity(), prop);
                if(settingView != null) {
                    this.settingsContainer.addView(settingView);
                    settingView.registerSettings(this.viewsByKey);
                    settingView.collectList(keyList, true);
                }
            }
            this.keys = (String[])keyList.toArray(new String[keyList.size()]);
            // Content is loaded only when a definition exists; otherwise the tab shows at most the
            // tip.
            refreshContent();
        }
        return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        BugLog.debugFrom(this, "Register Bus: " + getTag());
        // Registered only while resumed, so NamedList results that arrive while paused are not
        // applied to the views.
        MainThreadBus.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BugLog.debugFrom(this, "Unregister Bus: " + getTag());
        MainThreadBus.getInstance().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Apply is added in code with id menuApply and always shown as an action; its visibility
        // follows changedSettings.
        this.applyItem = menu.add(0, R.id.menuApply, 0, R.string.apply);
        this.applyItem.setIcon(R.drawable.navigation_accept);
        this.applyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Visible only with at least one pending change; recordChange and collectSettingsBundle
        // invalidate the menu so this runs again.
        applyItem.setVisible(this.changedSettings.size() > 0);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menuApply) {
            applyChanges();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreateView reads changedSettings back from this key.
        outState.putSerializable("changed_settings", this.changedSettings);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refreshContent() {
        // The loader gets the tag, the pending changes and the keys in definition order.
        new PropertiesLoaderTask(getTag(), this.changedSettings).
                execute(getActivity(), this.keys);
    }

    @Subscribe
    public void onSettingRefreshRequest(NamedList namedList) {
        // The event name is a setting key; names with no view in this tab are logged and ignored.
        SettingView settingView = findSettingView(namedList.getName());
        BugLog.debug("QUERY " + namedList.getName() + " @ " + settingView);
        if(settingView != null) {
            settingView.refresh(namedList.getValues());
        }
    }

    public void recordChange(String key, String value) {
        BugLog.debug("SETTING CHANGED: " + key + "=" + value + ";");
        // A repeated key overwrites its earlier value, so the size counts distinct keys.
        this.changedSettings.put(key, value);
        getActivity().invalidateOptionsMenu();
    }

	public final void refreshDynamicSettings() {
        for(SettingView item : getSettingViews()) {
            // Only ProfileSetting views are refreshed.
            if(item instanceof ProfileSetting) {
                item.refreshAll();
            }
        }
	}

    private void buildViewMap() {
        this.viewsByKey = new HashMap<>();
        // Without a container the map stays empty; only direct children that are SettingViews are
        // indexed, by getKey.
        if(this.settingsContainer != null) {
            int childCount = settingsContainer.getChildCount();
            for(int i=0; i < childCount; i++) {
                View child = settingsContainer.getChildAt(i);
                if(child instanceof SettingView) {
                    SettingView settingView = (SettingView)child;
                    this.viewsByKey.put(settingView.getKey(), settingView);
                }
            }
        }
    }

    private void showTip(String tooltip) {
        // A null or empty tooltip leaves the stub uninflated.
        if (!TextUtils.isEmpty(tooltip)) {
            ((TextView) hintStub.inflate()).setText(tooltip);
        }
    }
}
