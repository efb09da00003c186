/*
 * Base layout for settings screens. It shares three singletons (app, preferences and config store)
 * with subclasses and with the setting actions in this package. It saves and restores only its own
 * instance state, not that of its children.
 */
package com.quametia.trickstermod.tool;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.TrApp;

public abstract class BaseSettingsView extends LinearLayout {
    protected static TrApp app = TrApp.getInstance();
    protected static AppPrefs kernelSettings = AppPrefs.getInstance();
    protected static ConfigManager store = ConfigManager.getInstance();

    public BaseSettingsView(Context context) {
        this(context, null);
    }

    public BaseSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract void initView();

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is frozen and child views are skipped. The restore below must
        // match, so that no child state is looked up.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }
}
