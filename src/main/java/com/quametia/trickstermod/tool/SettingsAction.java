/*
 * Unit of work for BundleTask: callers set an input bundle and the requesting view's id, and
 * execute returns the result bundle.
 */
package com.quametia.trickstermod.tool;

import android.os.Bundle;

public abstract class SettingsAction {
    private Bundle bundle;
    private int viewId;

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public abstract Bundle execute();
}
