/*
 * A numeric range setting with no upper limit that moves in a configured step and may allow
 * negative values. Its definition gives editability in field 1, the step in field 2 and, in field
 * 3, "1" for no lower limit, otherwise 0. adjustBy lets a group shift the value by an offset, and
 * showRangeDialog builds the number dialog with these options. The listener list only collects
 * registrations here.
 */
package com.quametia.trickstermod.template;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.dialog.NumberInputDialog;

import java.util.LinkedList;

import me.timos.br.BugLog;

public class StepSetting extends RangeNumSetting {

    /**
     * Each setOnValueChangedListener call appends, so a listener registered twice appears twice.
     */
    protected LinkedList listeners = new LinkedList();
    private boolean textEditable;

    public StepSetting(Context context) {
        this(context, null);
    }

    public StepSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Removes the upper bound; parseSetting may later lower minValue.
        maxValue = Integer.MAX_VALUE;
    }

    /**
     * Goes through setRangeValue, so the result follows the range rules; for example 30 with delta
     * -10 gives 20.
     */
    public void adjustBy(int delta, boolean save) {
        setRangeValue(getValueInt() + delta, save);
    }

    protected void parseSetting() {
        try {
            this.value = settingStore.getDefinition(getKey());

            if (this.value != null) {
                String[] settings = TricksterUtils.SEMICOLON_PATTERN.split(value);
                settings = TricksterUtils.copyOfStrings(settings, 20);
                setTextEditable(TricksterUtils.isEnabledValue(settings[1]));
                setStep(Integer.parseInt(settings[2]));
                // Only the exact text "1" removes the lower limit; anything else, including a
                // missing field, keeps a minimum of 0.
                minValue = "1".equals(settings[3]) ? Integer.MIN_VALUE : 0;
            }
        } catch (Exception e) {
            BugLog.errorFrom(this, "parseSetting: Error parsing " + getKey(), e);
        }
    }

    protected AlertDialog showRangeDialog(int initValue) {
        // The negatives flag is true only when minValue is below zero.
        rangeDialogBuilder = new NumberInputDialog(getContext(), textEditable, minValue < 0, initValue, step);
        rangeDialogBuilder.setTitle(getName());
        rangeDialogBuilder.setNegativeButton(R.string.cancel, null);
        rangeDialogBuilder.setPositiveButton(R.string.set, this);
        AlertDialog dialog = rangeDialogBuilder.show();
        this.app.setDialog(dialog);
        return dialog;
    }

    public void setOnValueChangedListener(ValueChangedListener l) {
        listeners.add(l);
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setTextEditable(boolean textEditable) {
        this.textEditable = textEditable;
    }
}
