/*
 * A drawer toggle that, after the base class has handled a drawer closing, tells the main activity
 * that the navigation drawer closed.
 */
package com.quametia.trickstermod.main;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.quametia.trickstermod.main.ui.DrawerToggle;

class DrawerToggleListener extends DrawerToggle {
    final ActivityTricksterMod activity;

    DrawerToggleListener(ActivityTricksterMod activity, Activity hostActivity,
                                DrawerLayout drawerLayout,
                                View drawer, int drawerImageRes) {
        super(hostActivity, drawerLayout, drawer, drawerImageRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed(View view) {
        // The base close handling runs before the activity is notified.
        super.onDrawerClosed(view);
        activity.onNavigationDrawerClosed();
    }
}
