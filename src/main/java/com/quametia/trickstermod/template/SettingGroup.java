/*
 * A setting view that holds other setting views under a header. The second semicolon field of its
 * definition lists child keys separated by colons, and each is built through SettingView.create
 * and appended below the header. The group has no value of its own. Saving, loading, key
 * collection and registration are passed down to each child, and saved view state covers only the
 * children plus the group itself.
 */
package com.quametia.trickstermod.template;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;

import me.timos.br.BugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class SettingGroup extends SettingView {
    private RelativeLayout headerLayout;
    /**
     * Holds only setting children; the inflated header views are not in this list.
     */
    protected ArrayList<SettingView> childSettings = new ArrayList<SettingView>();
    private ViewStub separator;

    public SettingGroup(Context context) {
        this(context, null);
    }

    public SettingGroup(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public SettingGroup(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initView();
    }

    public ArrayList<SettingView> getChildren() {
        return this.childSettings;
    }

    /**
     * Null is skipped, which drops keys that SettingView.create could not build, such as an
     * unknown type.
     */
    public void addSetting(SettingView child) {
        if (child != null) {
            this.childSettings.add(child);
            addView(child);
        }
    }

    /**
     * Visits only the setting children before freezing the group itself, so the header views'
     * state is not saved. Each child's state is keyed by the id it gets in setKey.
     */
    protected void dispatchSaveInstanceState(SparseArray container) {
        Iterator iterator = this.childSettings.iterator();
        while (iterator.hasNext()) {
            SettingView v = (SettingView) iterator.next();
            if (v != null)
                v.dispatchSaveInstanceState(container);
        }
        super.dispatchFreezeSelfOnly(container);
    }

    protected void dispatchRestoreInstanceState(SparseArray container) {
        Iterator iterator = this.childSettings.iterator();
        while (iterator.hasNext()) {
            SettingView v = (SettingView) iterator.next();
            if (v != null)
                v.dispatchRestoreInstanceState(container);
        }
        super.dispatchThawSelfOnly(container);
    }

    protected void parseSetting() {
        try {
            // Called by SettingView.create after setKey, so getKey is already set. For a
            // definition like group;cpu_a:cpu_b, the second field yields children cpu_a then
            // cpu_b, in that order.
            this.value = settingStore.getDefinition(getKey());

            if (this.value != null) {
                String[] values = TricksterUtils.SEMICOLON_PATTERN.split(this.value);
                values = TricksterUtils.copyOfStrings(values, 20);
                // The second field lists the keys of the child settings
                String[] entries = TricksterUtils.COLON_PATTERN.split(values[1]);
                for (String se : entries) {
                    addSetting(SettingView.create(getContext(), se));
                }
            }
        } catch (Exception e) {
            // Any failure is logged and parsing stops; children added before it stay in the group.
            BugLog.errorFrom(this, "parseSetting: Error parsing " + getKey(), e);
        }
    }

    public void setName(String name) {
        // An empty name leaves both the header name and the separator stubs uninflated, unlike the
        // base method, which falls back to the key. The separator is a ViewStub, which can be
        // inflated only once.
        if (!TextUtils.isEmpty(name)) {
            super.setName(name);
            separator.inflate();
        }
    }

    public int getSettingCount() {
        return this.childSettings == null ? 0 : this.childSettings.size();
    }

    public String getValue() {
        return null;
    }

    public void setValue(String value, boolean fireEvent) {
        // Nothing to do
    }

    /**
     * Runs in the constructor, before create sets key and name. nameView and tipView must be the
     * layout's stubs so that SettingView's setName and setTip can inflate them.
     */
    protected void initView() {
        LayoutInflater.from(getContext()
                ).inflate(R.layout.setting_group, this, true);
        this.headerLayout = ((RelativeLayout) findViewById(R.id.layoutHeader));
        this.nameView = findViewById(R.id.textName);
        this.tipView = findViewById(R.id.textViewTip);
        this.separator = (ViewStub) findViewById(R.id.separator);

        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 10, 0, 0);
        // Dividers go between children only, not above the first or below the last.
        setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(getResources().getDrawable(
                android.R.drawable.divider_horizontal_dark));
    }

    protected HashMap getAllChildren() {
        HashMap name2settings = new HashMap();

        for (SettingView child : getSettings()) {
            child.registerSettings(name2settings);
        }
        return name2settings;
    }

    public ArrayList<SettingView> getSettings() {
        return this.childSettings;
    }

    /**
     * Goes through collectList and collectBundle, so each child's own independence check applies
     * when independentOnly is true.
     */
    public void collectKeys(List list, boolean independentOnly) {
        for (SettingView child : this.childSettings) {
            child.collectList(list, independentOnly);
        }
    }

    public void saveToBundle(Bundle b, boolean independentOnly) {
        for (SettingView child : this.childSettings) {
            child.collectBundle(b, independentOnly);
        }
    }

    public void loadFromProperties(Properties prop) {
        for (SettingView child : this.childSettings)
            child.loadFromProperties(prop);
    }

    public void registerSettings(HashMap name2setting) {
        for (SettingView child : this.childSettings)
            child.registerSettings(name2setting);
    }
}
