/*
 * Abstract base for setting widgets. create reads a definition string from ConfigManager, picks
 * the subclass from its first semicolon field, then sets key, label and tooltip and lets the
 * subclass parse the rest. The Context must implement OnSettingValueChangedListener. Name and tip
 * views start as ViewStubs that are inflated when first given text. Subclasses supply value access
 * and collection, which collectList and collectBundle filter by independence.
 */
package com.quametia.trickstermod.template;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.main.ActivityTricksterMod;
import com.quametia.trickstermod.manager.DefaultSettingManager;
import com.quametia.trickstermod.manager.SettingRefreshDispatcher;
import com.quametia.trickstermod.manager.SettingManagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class SettingView extends LinearLayout {
    /**
     * Set once in the static initializer and shared by all instances.
     */
    static TrApp app;
    static ConfigManager settingStore;
    protected String key;
    protected String value;
    protected View nameView;
    protected View tipView;
    private String name;
    /**
     * True from the constructor; SettingScreen clears it. When relatedOnly is true, views with
     * false are skipped by collectList and collectBundle.
     */
    protected boolean independent;
    protected OnSettingValueChangedListener listener;
    /**
     * Raw list of SettingChildListener entries; notifyChildChanged skips null entries.
     */
    protected LinkedList childListeners = new LinkedList();
    private String tip;

    public SettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Any other context is rejected with IllegalArgumentException, so every setting view has a
        // listener.
        if ((context instanceof OnSettingValueChangedListener)) {
            this.listener = ((OnSettingValueChangedListener) context);
            this.independent = true;
        } else {
            throw new IllegalArgumentException("Context must implement OnSettingValueChangedListener");
        }
    }

    public static SettingView create(Context context, String key) {
        SettingView child = null;
        // A key with no definition returns null, as does an unrecognised type name;
        // SettingGroup.addSetting drops null.
        String value = settingStore.getDefinition(key);
        if (value != null) {
            // The first field of the setting definition names its type
            String[] values = TricksterUtils.SEMICOLON_PATTERN.split(value);
            String type = values[0];
            if ("switch".equals(type))
                child = new SwitchSetting(context);
            else if ("list".equals(type))
                child = new ListSetting(context);
            else if ("range".equals(type))
                child = new RangeNumSetting(context);
            else if ("num".equals(type))
                child = new StepSetting(context);
            else if ("group".equals(type))
                child = new SettingGroup(context);
            else if ("screen".equals(type))
                child = new SettingScreen(context);
            else if ("numgroup".equals(type))
                child = new NumberGroupSetting(context);
            else if ("profile".equals(type))
                child = new ProfileSetting(context);
            else if ("pic".equals(type))
                child = new PictureSetting(context);
            else if ("text".equals(type)) {
                child = new TextSettingView(context);
            }
            // setKey must come first, because setName falls back to the key for an empty label and
            // parseSetting reads the definition through getKey.
            if (child != null) {
                child.setKey(key);
                child.setName(settingStore.getLabel(key, new Object[0]));
                child.setTip(settingStore.getTooltip(key));
                child.parseSetting();
            }
        }
        return child;
    }

    /**
     * Saves only this view's own state, not its inner layout children; SettingGroup overrides this
     * to add its setting children.
     */
    protected void dispatchSaveInstanceState(SparseArray container) {
        super.dispatchFreezeSelfOnly(container);
    }

    protected void dispatchRestoreInstanceState(SparseArray container) {
        super.dispatchThawSelfOnly(container);
    }

    protected abstract void parseSetting();

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
        // The id comes from the key, so saved state maps back to the same view after recreation,
        // since a String hash is the same for the same key. Distinct keys can share a hash.
        setId(Math.abs(key.hashCode()));
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // An empty or null label falls back to the key: key cpu_gov with no label shows cpu_gov.
        if (TextUtils.isEmpty(name)) name = this.key;
        this.name = name;
        if (this.nameView != null) {
            // nameView must still be the ViewStub. inflate replaces the field with the inflated
            // TextView, so a second call with a non-null nameView fails the cast.
            this.nameView = ((ViewStub) this.nameView).inflate();
            ((TextView) this.nameView).setText(name);
        }
    }

    /**
     * The Context must be an Activity. The main activity keeps the manager in fragment_container
     * and others keep it in android.R.id.content; if none is found, DefaultSettingManager's
     * instance is used.
     */
    public SettingManagerFragment getSettingManager() {
        SettingManagerFragment manager;
        FragmentManager fm = ((Activity) getContext()).getFragmentManager();
        if ((getContext() instanceof ActivityTricksterMod))
            manager = (SettingManagerFragment) fm.findFragmentById(R.id.fragment_container);
        else {
            manager = (SettingManagerFragment) fm.findFragmentById(android.R.id.content);
        }
        if (manager == null) {
            manager = DefaultSettingManager.getInstance();
        }
        return manager;
    }

    protected abstract void initView();

    public String getTip() {
        return this.tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
        // A null or empty tip only stores the value and leaves the stub uninflated; like setName,
        // this can inflate only once.
        if ((this.tipView != null) && (!TextUtils.isEmpty(tip))) {
            this.tipView = ((ViewStub) this.tipView).inflate();
            ((TextView) this.tipView).setText(tip);
        }
    }

    public void refreshAll() {
        // Passes an empty id list. The base refresh does nothing, so only overriding subclasses
        // react.
        refresh(new ArrayList());
    }

    public void refresh(ArrayList refreshIds) {
    }

    public boolean isIndependent() {
        return this.independent;
    }

    public void setIndependent(boolean independent) {
        this.independent = independent;
    }

    public void loadFromProperties(Properties properties) {
        // A key missing from the properties keeps the current value; setValue is called with
        // fireEvent false.
        String value = properties.getProperty(getKey());
        if (value != null)
            setValue(value, false);
    }

    public void collectList(List list, boolean relatedOnly) {
        // With relatedOnly false every view contributes; with true only independent ones do, so a
        // SettingScreen is skipped.
        if ((!relatedOnly) || (isIndependent()))
            collectKeys(list, relatedOnly);
    }

    public void collectBundle(Bundle bundle, boolean relatedOnly) {
        if ((!relatedOnly) || (isIndependent()))
            saveToBundle(bundle, relatedOnly);
    }

    public String toString() {
        Bundle b = new Bundle();
        // Renders as key[...] with the bundle that saveToBundle fills with relatedOnly true.
        saveToBundle(b, true);
        return getKey() + "[" + b.toString() + "]";
    }

    public abstract void registerSettings(HashMap name2setting);

    public abstract void collectKeys(List list, boolean relatedOnly);

    public abstract void setValue(String value, boolean fireEvent);

    public abstract void saveToBundle(Bundle bundle, boolean relatedOnly);

    public abstract String getValue();

    public void notifyKeyChanged() {
        SettingRefreshDispatcher.getInstance().dispatch(getKey());
    }

    protected void notifyChildChanged(SettingView source, String key) {
        Iterator i = this.childListeners.iterator();
        while (i.hasNext()) {
            SettingChildListener m = (SettingChildListener) i.next();
            if (m != null)
                m.onChildChanged(source, key);
        }
    }

    static {
        // Runs once when the class loads, before any call to create, which depends on settingStore
        // being set.
        app = TrApp.getInstance();
        settingStore = ConfigManager.getInstance();
    }
}
