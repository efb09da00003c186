/*
 * Hosts the sysctl screens by swapping two fragments in the content area: a main list tagged
 * fragment_main and a parameter editor tagged fragment_param. A fresh start runs SysctlLoaderTask
 * with this activity; after recreation the fragments are found again by tag, and the progress
 * indicator returns if TaskManagerFragment reports a running task. Before switching to the editor,
 * the main fragment's state is saved into mainSavedState and given to the next main fragment, and
 * the instance bundle carries that state across recreation.
 */
package com.quametia.trickstermod.main;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TaskManagerFragment;

/**
 * Activity for viewing or querying sysctl parameters
 */
public class ActivitySysctlEditor extends TricksterActivity {

    private SysctlEditorFragment mainFragment;
    private Fragment paramFragment;
    /**
     * Main fragment state captured in showParamFragment; null until the editor has been opened
     * once.
     */
    private Fragment.SavedState mainSavedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        android.app.FragmentManager fragManager = this.getFragmentManager();
        if (savedInstanceState == null) {
            new SysctlLoaderTask().execute(this, new Void[0]);
        } else {
            if (TaskManagerFragment.isRunning(this)) {
                this.setProgressBarIndeterminateVisibility(true);
            }
            mainFragment = (SysctlEditorFragment) fragManager.findFragmentByTag("fragment_main");
            paramFragment = fragManager.findFragmentByTag("fragment_param");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mainSavedState = savedInstanceState.getParcelable("fragmain_saved_state");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("fragmain_saved_state", mainSavedState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menuSysCtlEdit:
            this.showParamFragment();
            break;
        case android.R.id.home:
            // Up returns from the editor to the main list, and from the main list it closes the
            // activity.
            if (paramFragment != null && paramFragment.isVisible()) {
                this.showMainFragment();
            } else {
                this.finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (paramFragment != null && paramFragment.isVisible()) {
            this.showMainFragment();
        } else if (mainFragment != null && mainFragment.isVisible()) {
            // Default back handling runs only when collapseSearch returns true; otherwise the
            // press ends here. With neither fragment visible, back does nothing.
            if (mainFragment.collapseSearch()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Shows {@link SysctlEditorFragment}
     */
    final void showMainFragment() {
        // A new fragment is built each time; the saved state restores what the previous main
        // fragment held, and the activity's extras become its arguments.
        mainFragment = new SysctlEditorFragment();
        mainFragment.setInitialSavedState(mainSavedState);
        mainFragment.setArguments(this.getIntent().getExtras());
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(android.R.id.content, mainFragment, "fragment_main");
        ft.commit();
    }

    /**
     * Shows {@link SysctlEditFragment}
     */
    private void showParamFragment() {
        // Must run before replace removes the main fragment, because saveFragmentInstanceState
        // needs the fragment still added to this manager.
        mainSavedState = this.getFragmentManager().saveFragmentInstanceState(mainFragment);
        paramFragment = new SysctlEditFragment();
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(android.R.id.content, paramFragment, "fragment_param");
        ft.commit();
    }
}
