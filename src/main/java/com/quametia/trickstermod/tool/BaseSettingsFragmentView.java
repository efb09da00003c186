/*
 * Settings view that hands its work to a BundleTask. pushBundle gives a bundle to the setter
 * action, pullBundle runs the getter action, and results come back through onBundleReceived.
 */
package com.quametia.trickstermod.tool;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

public abstract class BaseSettingsFragmentView extends BaseSettingsView {
    public BaseSettingsFragmentView(Context context) {
        this(context, null);
    }

    public BaseSettingsFragmentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSettingsFragmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract SettingsAction getSetter();

    public abstract SettingsAction getGetter();

    public abstract void onBundleReceived(Bundle bundleReceived);

    public void pushBundle(Bundle b) {
        // Stamping this view's id on the action lets BundleTask find this view again when it
        // delivers the result.
        getSetter().setViewId(getId());
        getSetter().setBundle(b);
        new BundleTask().execute(getContext(), new SettingsAction[] { getSetter() });
    }

    public void pullBundle() {
        getGetter().setViewId(getId());
        new BundleTask().execute(getContext(), new SettingsAction[] { getGetter() });
    }
}
