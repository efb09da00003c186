/*
 * Shows one free-text setting whose value lives in an EditText; tapping the field opens an
 * InputDialog filled with the current text, and its Set button passes the typed text to setValue
 * with events fired. The view registers itself under its own key and adds only that key when keys
 * are collected. An empty value is left out of the saved bundle.
 */
package com.quametia.trickstermod.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.dialog.InputDialog;

import java.util.HashMap;
import java.util.List;

/**
 * A free-text setting. Tapping the value opens a text dialog.
 */
public class TextSettingView extends SettingView implements DialogInterface.OnClickListener, View.OnClickListener {
    private EditText valueEdit;
    private InputDialog inputDialog;

    public TextSettingView(Context context) {
        super(context, null, 0);
        initView();
    }

    @Override
    protected void parseSetting() {
        // Puts the store's definition for this key in the inherited value field; getValue ignores
        // that field and reads the EditText.
        value = settingStore.getDefinition(getKey());
    }

    @Override
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.setting_list, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 10, 0, 10);
        nameView = findViewById(R.id.textName);
        tipView = findViewById(R.id.textViewTip);
        valueEdit = (EditText) findViewById(R.id.textValue);
        valueEdit.setOnClickListener(this);
    }

    @Override
    public void registerSettings(HashMap name2setting) {
        name2setting.put(getKey(), this);
    }

    @Override
    public void collectKeys(List list, boolean relatedOnly) {
        list.add(getKey());
    }

    @Override
    public void setValue(String value, boolean fireEvent) {
        valueEdit.setText(value);
        // notifyChildChanged runs on every call; only the key-changed notice and the listener
        // depend on fireEvent.
        notifyChildChanged(this, value);
        if (fireEvent) {
            notifyKeyChanged();
            // listener is used without a null check, so it must be set before any call with
            // fireEvent true, such as the dialog's Set button.
            listener.onSettingChanged(getKey(), value);
        }
    }

    @Override
    public void saveToBundle(Bundle bundle, boolean relatedOnly) {
        String value = getValue();
        // An empty text leaves the key out instead of storing an empty string, so clearing the
        // field drops the setting from the bundle.
        if (!TextUtils.isEmpty(value)) {
            bundle.putString(getKey(), value);
        }
    }

    @Override
    public String getValue() {
        return valueEdit.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // A new dialog on each tap; the field keeps it so the Set callback reads the text from the
        // dialog that was shown.
        inputDialog = new InputDialog(getContext());
        inputDialog.setTitle(getName());
        inputDialog.setText(getValue());
        inputDialog.setPositiveButton(R.string.set, this);
        inputDialog.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = inputDialog.show();
        app.setDialog(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the Set button reaches here, because Cancel has no listener.
        setValue(inputDialog.getText(), true);
    }
}
