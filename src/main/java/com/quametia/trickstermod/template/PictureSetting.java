/*
 * Shows a display-only picture preview chosen by the setting definition and holds no value.
 * parseSetting reads field 1 as a number: 1 inflates the palette stub, 2 the greyscale stub and 3
 * the rainbow stub, and any other number inflates nothing. A non-numeric field throws inside the
 * try block and is logged. The value is always null, and key collection, bundle saving, setValue
 * and registration do nothing, so the preview never takes part in storage.
 */
package com.quametia.trickstermod.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;

import java.util.HashMap;
import java.util.List;

import me.timos.br.BugLog;

public class PictureSetting extends SettingView {

    public PictureSetting(Context context) {
        this(context, null);
    }

    public PictureSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Marked not independent before the layout is built.
        setIndependent(false);
        initView();
    }

    protected void parseSetting() {
        try {
            this.value = settingStore.getDefinition(getKey());

            if (this.value != null) {
                String[] settings = TricksterUtils.SEMICOLON_PATTERN.split(value);
                settings = TricksterUtils.copyOfStrings(settings, 20);
                //Start picture preview
                int validCount = Integer.valueOf(settings[1]);
                switch (validCount) {
                    case 1:
                        ((ViewStub) findViewById(R.id.color_palette)).inflate();
                        break;
                    case 2:
                        ((ViewStub) findViewById(R.id.color_greyscale)).inflate();
                        break;
                    case 3:
                        ((ViewStub) findViewById(R.id.color_rainbow)).inflate();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            BugLog.errorFrom(this, "parseSetting: Error parsing " + getKey(), e);
        }
    }

    public String getValue() {
        return null;
    }

    /**
     * The inflated layout holds the stubs that parseSetting may inflate later.
     */
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.setting_picture, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 10, 0, 10);
    }

    public void collectKeys(List list, boolean relatedOnly) {
    }

    public void saveToBundle(Bundle data, boolean relatedOnly) {
    }

    public void setValue(String v, boolean saveIt) {

    }

    public void registerSettings(HashMap map) {
    }
}
