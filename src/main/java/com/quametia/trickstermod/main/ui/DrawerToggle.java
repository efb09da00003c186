/*
 * Listens to a DrawerLayout and keeps the action bar home indicator set to the given drawer image.
 * Opening or closing a drawer invalidates the options menu so the activity rebuilds it. The host
 * must call onConfigChanged after configuration changes.
 */
package com.quametia.trickstermod.main.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * One-pane home toggle: the action bar's home button shows the drawer image and the options menu
 * is rebuilt whenever a drawer opens or closes.
 */
public class DrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final int drawerImageRes;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, View drawer, int drawerImageRes) {
        this.activity = activity;
        this.drawerImageRes = drawerImageRes;
        // Applied at construction, so the activity's action bar must already exist.
        syncState();
    }

    public void syncState() {
        activity.getActionBar().setHomeAsUpIndicator(drawerImageRes);
    }

    /**
     * A configuration change can rebuild the action bar, so the indicator is applied again.
     */
    public void onConfigChanged(Configuration newConfig) {
        syncState();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // invalidateOptionsMenu makes the activity run its menu preparation again for the new
        // drawer state.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
