/*
 * A setting row that opens a nested screen instead of holding a value. Its button shows the label.
 * A click starts ActivityScreen with the key plus _VIEW and the definition's second field as
 * related key. If that view name is in AppConstants.screenViewNames and the app is not premium, a
 * license dialog shows instead, and whether it was open survives a restore. The screen marks
 * itself not independent and adds nothing to collections, loads or registrations.
 */
package com.quametia.trickstermod.template;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TaskManagerFragment;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.main.ConfirmDialog;
import com.quametia.trickstermod.main.Refreshable;
import com.quametia.trickstermod.main.SettingsFragment;
import com.quametia.trickstermod.main.TricksterActivity;

import me.timos.br.BugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class SettingScreen extends SettingView implements View.OnClickListener {
    private Button nameButton;
    /**
     * Second semicolon field of the definition, passed to ActivityScreen as related_key.
     */
    private String relatedKey;
    private AlertDialog dialog;

    public SettingScreen(Context context) {
        this(context, null);
    }

    public SettingScreen(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public SettingScreen(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        // Keeps the screen out of collectList and collectBundle when only independent settings are
        // wanted.
        setIndependent(false);
        initView();
    }

    protected void parseSetting() {
        try {
            this.value = settingStore.getDefinition(getKey());

            if (this.value != null) {
                String[] values = TricksterUtils.SEMICOLON_PATTERN.split(this.value);
                values = TricksterUtils.copyOfStrings(values, 20);
                this.relatedKey = values[1];
                // The label is applied here because setName is a no-op, so the name call in create
                // does not touch the button.
                this.nameButton.setText(settingStore.getLabel(getKey(), new Object[0]));
            }
        } catch (Exception e) {
            BugLog.errorFrom(this, "parseSetting: Error parsing " + getKey(), e);
        }
    }

    public String getName() {
        return this.nameButton.getText().toString();
    }

    public void setName(String name) {
    }

    public String getValue() {
        return null;
    }

    public void setValue(String value, boolean fireEvent) {
    }

    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.setting_screen, this, true);

        this.nameButton = ((Button) findViewById(R.id.textName));
        this.tipView = findViewById(R.id.textViewTip);


        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 10, 0, 10);


        this.nameButton.setOnClickListener(this);
    }

    /**
     * These four are empty, so a parent group's collections, loads and registrations skip this
     * screen.
     */
    public void registerSettings(HashMap name2setting) {
    }

    public void collectKeys(List list, boolean independentOnly) {
    }

    public void saveToBundle(Bundle b, boolean independentOnly) {
    }

    public void loadFromProperties(Properties prop) {
    }

    /**
     * For key cpu, both the launched screen and the premium lookup use cpu_VIEW.
     */
    public String getKeyView() {
        return getKey() + "_VIEW";
    }

    public void onClick(View v) {
        String keyView = getKeyView();

        if ((AppConstants.screenViewNames.contains(keyView)) && (!app.isPremium())) {
            // The dialog is kept so onSaveInstanceState can record whether it is still showing.
            this.dialog = TricksterUtils.showLicenseDialog(getContext(), (Activity) null);
        } else {
            Intent intent = new Intent(getContext(), ActivityScreen.class);
            intent.putExtra("key", keyView);
            intent.putExtra("related_key", this.relatedKey);
            getContext().startActivity(intent);
        }
    }

    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putBoolean("dialog_status", (this.dialog != null) && (this.dialog.isShowing()));

        return new SavedState(parcelable, bundle);
    }

    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above; any other Parcelable fails the
        // cast.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        Bundle bundle = savedState.getBundle();

        if (bundle.getBoolean("dialog_status"))
            this.dialog = TricksterUtils.showLicenseDialog(getContext(), (Activity) null);
    }

    /**
     * Hosts a nested setting screen. As an OnSettingValueChangedListener it can serve as the
     * Context that SettingView requires, and it forwards value changes to the SettingsFragment at
     * android.R.id.content. Back and Up both route through goBack, which asks for confirmation
     * when that fragment reports changes.
     */
    public static class ActivityScreen extends TricksterActivity implements Refreshable, OnSettingValueChangedListener {

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The page is built from the intent's key and related_key only on first creation.
            // After recreation it is not rebuilt; only the progress indicator is reshown while
            // TaskManagerFragment reports a running task.
            if (savedInstanceState == null) {
                new ConfigPage().execute(this, new String[]{getIntent().getStringExtra("key"), getIntent().getStringExtra("related_key")});
            } else {
                if (TaskManagerFragment.isRunning(this))
                    setProgressBarIndeterminateVisibility(true);
            }
        }

        /**
         * The title travels through the state bundle under title, written in onSaveInstanceState
         * below.
         */
        protected void onRestoreInstanceState(Bundle state) {
            super.onRestoreInstanceState(state);
            CharSequence title = state.getCharSequence("title");
            setTitle(title);
        }

        protected void onSaveInstanceState(Bundle outState) {
            outState.putCharSequence("title", getTitle());
            super.onSaveInstanceState(outState);
        }

        /**
         * Replaces the default back handling, so the activity finishes only through goBack.
         */
        public void onBackPressed() {
            goBack();
        }

        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                goBack();
            }
            // Home still reaches the superclass after goBack, and the superclass result is
            // returned.
            return super.onOptionsItemSelected(item);
        }

        // Asks for confirmation before leaving when the fragment reports pending changes
        private void goBack() {
            // Stays true when there is no fragment or no pending change, so the activity finishes
            // at once.
            boolean finish = true;

            if (getFragmentManager() != null) {
                SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentById(android.R.id.content);

                if ((fragment != null) && (fragment.hasChanges())) {
                    finish = false;
                    Bundle e = new Bundle();
                    // The dialog receives the container id under result. With pending changes, the
                    // activity is not finished here.
                    e.putInt("result", android.R.id.content);

                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setArguments(e);
                    dialog.show(getFragmentManager(), null);
                }
            }

            if (finish)
                finish();
        }

        /**
         * A refresh closes the screen rather than reloading it.
         */
        public void refresh() {
            finish();
        }

        public void onSettingChanged(String key, String value) {
            // Requires a SettingsFragment at android.R.id.content; a null lookup makes
            // recordChange throw a NullPointerException.
            SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentById(android.R.id.content);

            fragment.recordChange(key, value);
        }
    }
}
