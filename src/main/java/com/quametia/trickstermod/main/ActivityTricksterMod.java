/*
 * Main screen that waits for ConfigManager to reach READY and then builds a navigation drawer of
 * tabs, each shown as a fragment in R.id.fragment_container. Until then handleAppState starts
 * ServiceInitializer and shows a progress spinner, and the InitDoneEvent posted on MainThreadBus
 * runs it again. The drawer list, swipes and refresh() all set selectedTab and call
 * showSelectedTab, which swaps fragments and stores each outgoing fragment's saved state under its
 * tag in fragmentStates. Bus subscriptions exist only between onResume and onPause, so events
 * posted while paused are not delivered here.
 */
package com.quametia.trickstermod.main;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.ConfigState;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.event.AppEvent;
import com.quametia.trickstermod.event.InitDoneEvent;
import com.quametia.trickstermod.event.MainThreadBus;
import com.quametia.trickstermod.event.SettingsAppliedEvent;
import com.quametia.trickstermod.main.widget.PageIndicator;
import com.quametia.trickstermod.main.ui.DrawerToggle;
import com.quametia.trickstermod.main.widget.SwipeListener;
import com.quametia.trickstermod.service.ServiceInitializer;
import com.quametia.trickstermod.template.OnSettingValueChangedListener;

import com.squareup.otto.Subscribe;

import me.timos.br.BugReporter;

public class ActivityTricksterMod extends TricksterActivity implements AdapterView.OnItemClickListener, SwipeListener, Refreshable, OnSettingValueChangedListener {
	private final AppPrefs prefs = AppPrefs.getInstance();
    private final ConfigManager appState = ConfigManager.getInstance();
    private DrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Read from a resource boolean; when true the start drawer slides out with a toggle and the
     * title follows the tab, otherwise a drawer click switches the tab directly.
     */
    private boolean hasOnePane;
    /**
     * tabKeys and tabLabels are parallel: index i is both the fragment tag and the drawer label of
     * tab i.
     */
    private String[] tabKeys;
    private String[] tabLabels;
    /**
     * Index into tabKeys; saved as tab_pos on recreation and stored in AppPrefs when the activity
     * finishes.
     */
    private int selectedTab;
    private PageIndicator pageIndicator;
    /**
     * Maps fragment tags to their saved instance states so a tab reopens as it was left; carried
     * across recreation by onSaveInstanceState.
     */
    private Bundle fragmentStates = new Bundle();

    @Subscribe
    public void busInit(InitDoneEvent event) {
        setProgressBarIndeterminateVisibility(false);
        invalidateOptionsMenu();
        handleAppState();
    }

    @Subscribe
    public void busPackage(AppEvent event) {
        refreshAddedFragment();
    }

    @Subscribe
    public void busRefresh(SettingsAppliedEvent event) {
        refreshCurrentFragment();
    }

    /**
     * Called only from setupDrawer when the fragment container is empty, that is on a fresh start
     * rather than after recreation.
     */
    private void fetchRemoteConfig() {
		com.a.b.q.a(this).b(AppConstants.licenseCheckUrl).b("Cache-Control", "no-cache").b(null).a()
			.a(new LicenseChecker());
    }

    private void setupDrawer() {
        // The two fixed tabs always come first, so index 0 is the info tab and 1 the tools tab;
        // showSelectedTab relies on this order to pick the fragment class.
        String[] fixedTabKeys = {"INFOS_TAB", "TOOLS_TAB"};
        // Configured tabs come from a colon-separated list; e.g. "A:B" gives tabKeys {INFOS_TAB,
        // TOOLS_TAB, A, B} and tabCount 4.
        String[] configuredTabs = TricksterUtils.COLON_PATTERN.split(this.appState.getTabs());
        int fixedTabCount = fixedTabKeys.length;
        int configuredTabCount = configuredTabs.length;
        int tabCount = fixedTabCount + configuredTabCount;
        this.tabKeys = new String[tabCount];
        this.tabLabels = new String[tabCount];
        System.arraycopy(fixedTabKeys, 0, this.tabKeys, 0, fixedTabCount);
        System.arraycopy(configuredTabs, 0, this.tabKeys, fixedTabCount, configuredTabCount);
        for(int i=0; i < tabCount; i++) {
            this.tabLabels[i] = this.appState.getLabel(this.tabKeys[i], new Object[0]);
        }
        this.drawerList.setOnItemClickListener(this);
        this.drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, this.tabLabels));
        // An empty container means a fresh start; after recreation the restored fragment and
        // tab_pos are kept instead.
        if(getFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            fetchRemoteConfig();
            refreshAddedFragment();
            // Clamp the remembered tab to the current list, e.g. last tab 7 with tabCount 4 gives
            // 3, since fewer tabs may be configured now.
            this.selectedTab = Math.min(this.prefs.getLastCurrentTab(), tabCount - 1);
            showSelectedTab();
        }
        this.drawerList.setItemChecked(this.selectedTab, true);
        // One-pane only: the home button opens the drawer and the title follows the selected tab.
        if(this.hasOnePane) {
            ActionBar actionBar = getActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(this.tabLabels[this.selectedTab]);
            this.drawerLayout.setDrawerListener(this.drawerToggle);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Passing null while config is NOT_READY makes the framework skip restoring saved
        // fragments, so setupDrawer later finds an empty container and builds the first tab
        // itself.
        super.onCreate((this.appState.getState() == ConfigState.NOT_READY) ? null : bundle);
        setContentView(R.layout.activity_trickstermod);
        this.hasOnePane = getResources().getBoolean(R.bool.has_one_pane);
        this.drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        this.drawerList = (ListView)findViewById(R.id.left_drawer);
        this.pageIndicator = new PageIndicator(this);
        if(this.hasOnePane) {
            // The toggle is created only in one-pane mode; every other use of drawerToggle is
            // guarded by hasOnePane.
            this.drawerToggle = new DrawerToggleListener(
                    this, this, this.drawerLayout, this.drawerList, R.drawable.ic_drawer);
        }
        // Runs again from busInit once initialization completes.
        handleAppState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.pageIndicator.release();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        this.selectedTab = pos;
        // Two-pane layouts have no drawer toggle, so the tab switches at once.
        if(this.hasOnePane) {
            this.drawerLayout.closeDrawer(Gravity.START);
        }
        else {
            showSelectedTab();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.app.setOverridden(bundle.getBoolean("package_state"));
        this.pageIndicator.restore(bundle);
        // Replaces the map with the one written in onSaveInstanceState, so per-tab states survive
        // recreation.
        this.fragmentStates = bundle.getBundle("fragment_states");
        this.selectedTab = bundle.getInt("tab_pos");
        if(this.hasOnePane) {
            // Resyncs the toggle's indicator with the restored drawer state.
            this.drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainThreadBus.getInstance().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("package_state", this.app.isPremium());
        bundle.putBundle("fragment_states", this.fragmentStates);
        bundle.putInt("tab_pos", this.selectedTab);
        this.pageIndicator.save(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainThreadBus.getInstance().unregister(this);
        // isFinishing separates leaving the screen from a pause or rotation; only then is the
        // initializer stopped, shared state torn down and the tab stored for setupDrawer to reopen
        // on the next launch.
        if(isFinishing()) {
            stopService(new Intent(this, ServiceInitializer.class));
            this.prefs.setLastCurrentTab(this.selectedTab);
            this.app.releaseWakeLock();
            this.appState.reset();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(this.hasOnePane) {
            this.drawerToggle.onConfigChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until config is READY; then it first closes an open start drawer
        // (one-pane), then an open end drawer, and only otherwise leaves.
        if(this.appState.getState() == ConfigState.READY) {
            if(this.hasOnePane && this.drawerLayout.isDrawerOpen(Gravity.START)) {
                this.drawerLayout.closeDrawer(Gravity.START);
            }
            else if(this.drawerLayout.isDrawerOpen(Gravity.END)) {
                this.drawerLayout.closeDrawer(Gravity.END);
            }
            else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Group 0 of the main menu stays hidden until config is READY; busInit invalidates the
        // menu so this is evaluated again.
        menu.setGroupVisible(0, this.appState.getState() == ConfigState.READY);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Home toggles the start drawer, closing the end drawer first so only one is open.
            case android.R.id.home:
                if(this.drawerLayout.isDrawerOpen(Gravity.START)) {
                    this.drawerLayout.closeDrawer(Gravity.START);
                    break;
                }
                this.drawerLayout.closeDrawer(Gravity.END);
                this.drawerLayout.openDrawer(Gravity.START);
                break;
            // The settings item toggles the end drawer; in one-pane mode the start drawer is
            // closed before it opens.
            case R.id.menuSettings:
                if(this.drawerLayout.isDrawerOpen(Gravity.END)) {
                    this.drawerLayout.closeDrawer(Gravity.END);
                    break;
                }
                if(this.hasOnePane) {
                    this.drawerLayout.closeDrawer(Gravity.START);
                }
                this.drawerLayout.openDrawer(Gravity.END);
                break;
            case R.id.menuBugReport:
                BugReporter.reportException(null);
                break;
            case R.id.menuDonate:
                // Premium users get the in-app donate screen; others are sent to premiumUri
                // through ACTION_VIEW.
                if(this.app.isPremium()) {
                    startActivity(new Intent(this, ActivityDonate.class));
                    break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, AppConstants.premiumUri));
                break;
            case R.id.menuHomepage:
                startActivity(new Intent(Intent.ACTION_VIEW, AppConstants.siteUri));
                break;
            case R.id.menuChanglog:
                startActivity(new Intent(Intent.ACTION_VIEW, AppConstants.changelogUri));
                break;
            case R.id.menuCommunity:
                startActivity(new Intent(Intent.ACTION_VIEW, AppConstants.communityUri));
                break;
            case R.id.menuFAQ:
                startActivity(new Intent(Intent.ACTION_VIEW, AppConstants.faqUri));
                break;
            case R.id.menuTranslate:
                startActivity(new Intent(Intent.ACTION_VIEW, AppConstants.translateUri));
                break;
            case R.id.menuAbout:
                new AboutDialog().show(getFragmentManager(), null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSwipeToLeft(View view) {
        // Move one tab right, clamped to the last; e.g. with 4 tabs at index 3 it stays 3,
        // showSelectedTab finds the same tag and returns false, so no indicator is shown.
        this.selectedTab++;
        this.selectedTab = Math.min(this.tabKeys.length - 1, this.selectedTab);
        this.drawerList.setItemChecked(this.selectedTab, true);
        if(showSelectedTab()) {
            // Indicator text is 1-based, e.g. index 1 of 4 tabs shows "2/4".
            this.pageIndicator.showIndicator(String.format("%d/%d", this.selectedTab + 1, this.tabKeys.length));
        }
    }

    @Override
    public void onSwipeToRight(View view) {
        // Mirror of onSwipeToLeft, clamped at index 0.
        this.selectedTab--;
        this.selectedTab = Math.max(0, this.selectedTab);
        this.drawerList.setItemChecked(this.selectedTab, true);
        if(showSelectedTab()) {
            this.pageIndicator.showIndicator(String.format("%d/%d", this.selectedTab + 1, this.tabKeys.length));
        }
    }

    @Override
    public void refresh() {
        showSelectedTab();
    }

    /**
     * In one-pane mode a drawer pick only closes the drawer; the tab is shown once it has closed.
     */
    void onNavigationDrawerClosed() {
        showSelectedTab();
    }

    @Override
    public void onSettingChanged(String name, String value) {
        // The change is recorded in the SettingsFragment in the container; once recorded, its
        // hasChanges is true and showSelectedTab opens ConfirmDialog instead of leaving the tab.
        SettingsFragment fragment = (SettingsFragment)getFragmentManager().
                findFragmentById(R.id.fragment_container);
        fragment.recordChange(name, value);
    }

    /**
     * Dispatches on ConfigManager state; called from onCreate and again from busInit.
     */
    private void handleAppState() {
        switch(this.appState.getState()) {
            case NOT_READY:
                this.appState.setState(ConfigState.INITIALIZING);
                // State becomes INITIALIZING before the service starts, so a recreated activity
                // takes the INITIALIZING branch and does not start the service a second time.
                startService(new Intent(this, ServiceInitializer.class));
                // falls through: show progress while initializing
            case INITIALIZING:
                setProgressBarIndeterminateVisibility(true);
                break;
            case READY:
                setupDrawer();
                break;
            case ERROR_ROOT:
                // A root error shows a long toast and closes the activity.
                this.app.showToastResId(R.string.message_install_root_error, Toast.LENGTH_LONG);
                finish();
                break;
            case ERROR_SHELL:
                // A shell error opens the bug reporter with a shell-specific hint and FAQ link,
                // then closes the activity.
                BugReporter.setDialogHintResId(R.string.bug_report_shell);
                BugReporter.setFaqUri(AppConstants.shellWikiUri);
                BugReporter.reportException(null);
                finish();
                break;
            case ERROR_BUSYBOX:
                // The dialog is looked up by tag so a recreated activity does not stack a second
                // copy; the activity stays open.
                if(getFragmentManager().findFragmentByTag("dialog_busybox") == null) {
                    new BusyboxDialog().show(getFragmentManager(), "dialog_busybox");
                }
                break;
            default:
                // Any other state is reported as a bug and the activity closes.
                BugReporter.reportException(null);
                finish();
        }
    }

    private void refreshCurrentFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment instanceof BaseFragment) {
            ((BaseFragment)fragment).refreshContent();
        }
    }

    private void refreshAddedFragment() {
        // Unlike refreshCurrentFragment, only an InfoFragment that is currently added is
        // refreshed.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if((fragment instanceof InfoFragment) && fragment.isAdded()) {
            ((InfoFragment)fragment).refreshContent();
        }
    }

    /**
     * Returns true only when a new fragment was committed; false when there is no FragmentManager,
     * the tab is already shown, or unapplied settings block the switch.
     */
    final boolean showSelectedTab() {
        if(this.hasOnePane) {
            setTitle(this.tabLabels[this.selectedTab]);
        }
        String tab = this.tabKeys[this.selectedTab];
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager == null) {
            return false;
        }
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if(fragment != null) {
            // Fragment tags equal tab keys, so a matching tag means the requested tab is already
            // displayed.
            if(fragment.getTag().equals(tab)) {
                return false;
            }
            // The outgoing tab's state is kept under its tag and handed back through
            // setInitialSavedState when that tab is shown again.
            this.fragmentStates.putParcelable(fragment.getTag(),
                    fragmentManager.saveFragmentInstanceState(fragment));
        }
        // Unapplied changes: ask for confirmation instead of switching tabs
        if((fragment instanceof SettingsFragment) && ((SettingsFragment)fragment).hasChanges()) {
            Bundle extras = new Bundle();
            extras.putInt("result", R.id.fragment_container);
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setArguments(extras);
            dialog.show(getFragmentManager(), null);
            return false;
        }
		Fragment newFragment;
		// Index picks the class: 0 InfoFragment, 1 ToolsFragment, any later index a
		// SettingsFragment whose tag, the configured key, selects its settings definition.
		switch(this.selectedTab) {
			case 0:
				newFragment = new InfoFragment();
				break;
			case 1:
				newFragment = new ToolsFragment();
				break;
			default:
				newFragment = new SettingsFragment();
		}
        // A tab never shown before has no entry, so null is passed and the fragment starts fresh.
        newFragment.setInitialSavedState(this.fragmentStates.getParcelable(tab));
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// The tag is the tab key; the equality check above and fragmentStates both depend on it.
		fragmentTransaction.replace(R.id.fragment_container, newFragment, tab);
		fragmentTransaction.commit();
        return true;
    }
}
