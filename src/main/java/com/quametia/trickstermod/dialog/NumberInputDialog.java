/*
 * Builds a dialog for picking an integer, with a text field, plus and minus buttons and, in the
 * bounded constructor, a seek bar over a fixed list of values. Both constructors store their
 * settings and then call setupViews, which inflates the layout, registers this object as listener
 * on every control and calls refresh to show the starting value. The buttons change the field
 * through refresh, typing moves the seek bar through afterTextChanged, and dragging the bar writes
 * the chosen value into the field, which again reaches afterTextChanged. The text in valueField,
 * not the value member, is what the buttons and getValue read.
 */
package com.quametia.trickstermod.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.quametia.trickstermod.R;

import java.util.Arrays;

@SuppressWarnings("deprecation")
public class NumberInputDialog extends AlertDialog.Builder implements TextWatcher, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private EditText valueField;
    private ImageButton minusButton;
    private ImageButton plusButton;
    /**
     * Seek bar positions built by buildValues: index i holds minValue + i * step, so the array is
     * sorted ascending as the binary search in progressOf needs; it stays null when there is no
     * seek bar.
     */
    private int[] values;
    /**
     * Value last set by the constructor or the buttons; refresh copies it into the field, and
     * typing does not update it.
     */
    private int value;
    private int minValue;
    private int maxValue;
    private int step;
    /**
     * True only for the bounded constructor; it guards every use of seekBar, values, minValue and
     * maxValue, which the other constructor leaves unset.
     */
    private boolean hasSeekBar;
    /**
     * When false, the minus button clamps at zero and the field keeps the input type from the
     * layout.
     */
    private boolean signed;
    private boolean focusable;

    /**
     * Constructor
     *
     * @param context context
     * @param focusable true if editText can take focus
     * @param value default value
     * @param minValue proposed minimum value
     * @param maxValue proposed maximum value
     * @param step proposed value step
     */
    public NumberInputDialog(Context context, boolean focusable, int value, int minValue, int maxValue, int step) {
        super(context);
        this.focusable = focusable;
        this.hasSeekBar = true;
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        // A negative minimum implies signed input, e.g. a range of -10 to 10 lets the minus button
        // go below zero.
        this.signed = minValue < 0;
        this.setupViews();
    }

    /**
     * Constructor
     *
     * @param context context
     * @param focusable true if editText can take focus
     * @param signed true to consider negative values
     * @param value default value
     * @param step proposed value step
     */
    public NumberInputDialog(Context context, boolean focusable, boolean signed, int value, int step) {
        super(context);
        this.focusable = focusable;
        // Without a seek bar there are no bounds: values stays null and the buttons add or
        // subtract step freely, apart from the zero clamp for unsigned input.
        this.hasSeekBar = false;
        this.value = value;
        this.step = step;
        this.signed = signed;
        this.setupViews();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for typed input and for every setText from refresh or onProgressChanged. Text that
        // will not parse, such as an empty field or a lone minus sign, disables both buttons, so
        // onClick never has to parse an invalid string.
        try {
            int val = Integer.parseInt(s.toString());
            if (hasSeekBar) {
                // The seek bar listener sees this change with fromUser false, so it does not
                // rewrite the text and no update loop forms.
                seekBar.setProgress(this.progressOf(val));
            }
            plusButton.setEnabled(true);
            minusButton.setEnabled(true);
        }
        catch (NumberFormatException ex) {
            plusButton.setEnabled(false);
            minusButton.setEnabled(false);
        }
    }

    /* (non-Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user write the field; progress set in code by afterTextChanged or
        // refresh is ignored here.
        if (fromUser) {
            valueField.setText(this.textAt(progress));
            valueField.setSelection(valueField.getText().length());
        }
    }

    /* (non-Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /* (non-Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Returns the index for the proposed value
     */
    private int progressOf(int val) {
        // Values below the range snap to the first position and values above it to the last.
        if (val < minValue) {
            return 0;
        } else if ((minValue <= val) && (val <= maxValue)) {
            // Rounds to the nearest step, ties going up: with minValue 0 and step 10, 32 gives mod
            // 2 and rem 8 and searches 30 (index 3); 37 gives mod 7 and rem 3 and searches 40
            // (index 4); 35 gives 5 and 5 and rounds up to 40.
            int mod = (val - minValue) % step;
            int rem = step - mod;
            int index = Arrays.binarySearch(values, mod < rem ? val - mod : val + rem);
            // Rounding up past the last step lands on the last step.
            return index < 0 ? values.length - 1 : index;
        } else {
            return values.length - 1;
        }
    }

    /**
     * @return the value in edittext
     */
    public final String getText() {
        return valueField.getText().toString();
    }

    /**
     * Set edittext to the proposed value.
     */
    public final void setText(String text) {
        valueField.setText(text);
        valueField.setSelection(text.length());
    }

    /**
     * @return the value in edittext
     */
    public final int getValue() {
        // Parses the current text, so it throws NumberFormatException when the field is empty or
        // holds a non-integer.
        return Integer.parseInt(valueField.getText().toString());
    }

    /**
     * Returns the value at index as string
     */
    private CharSequence textAt(int i) {
        if (i < 0 || i > values.length) {
            return null;
        }
        return String.valueOf(values[i]);
    }

    /**
     * Setups up ui componenets
     */
    @SuppressLint("InflateParams")
    private void setupViews() {
        this.setCancelable(true);

        // Inflated with a null parent because the builder attaches it as the dialog's view.
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_num, null);
        setView(mainView);

        minusButton = (ImageButton) mainView.findViewById(R.id.buttonMinus);
        plusButton = (ImageButton) mainView.findViewById(R.id.buttonPlus);
        valueField = (EditText) mainView.findViewById(R.id.textValue);
        seekBar = (SeekBar) mainView.findViewById(R.id.seekBarMain);

        // Listeners are attached before the final refresh, so its first setText already runs
        // afterTextChanged, which enables the buttons and positions the seek bar.
        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        valueField.addTextChangedListener(this);
        if (signed) {
            valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        // With focusable false the field cannot take focus for typing, leaving only the buttons
        // and seek bar to change it.
        valueField.setFocusable(focusable);

        if (hasSeekBar) {
        	// values must exist before setMax, which uses its length to give one bar position per
        	// entry.
        	this.buildValues();
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setMax(values.length - 1);
            seekBar.setOnSeekBarChangeListener(this);    
        } else {
            seekBar.setVisibility(View.GONE);
        }

        this.refresh();
    }
    
    private void buildValues() {
        // Integer division drops a partial last step: min -5, max 20, step 10 gives 25 / 10 + 1 =
        // 3 entries, -5, 5 and 15, so maxValue itself may be absent. A step of zero throws
        // ArithmeticException here.
        int size = (maxValue - minValue) / step + 1;
        values = new int[size];
        for (int i = 0; i < size; i++) {
        	values[i] = minValue + i * step;
        }
    }

    /**
     * Handles click events
     */
    @Override
    public void onClick(View v) {
        if (v == plusButton) {
            // Reads the field rather than value so typed edits count; the buttons are disabled
            // whenever this text would not parse.
            int val = Integer.parseInt(valueField.getText().toString()) + step;
            if (hasSeekBar) {
                // With a seek bar the sum is clamped to maxValue, e.g. 95 + 10 with a maximum of
                // 100 gives 100.
                value = val > maxValue ? maxValue : val;
            } else {
                value = val;
            }
            this.refresh();
        }
        if (v == minusButton) {
            int val = Integer.parseInt(valueField.getText().toString()) - step;
            if (hasSeekBar) {
                // Clamped to minValue, so a range starting at -10 never goes lower.
                value = minValue > val ? minValue : val;
            } else {
                value = val;
            }
            // Unsigned dialogs stop at zero, e.g. 3 - 5 becomes 0 rather than -2.
            if (!signed && value < 0) {
                value = 0;
                this.refresh();
            } else {
                this.refresh();
            }
        }

    }

    /**
     * Updates edittext and seekbar
     */
    private void refresh() {
        // Setting the text triggers afterTextChanged, which already moves the seek bar; the
        // setProgress below sets it again from value.
        String text = String.valueOf(value);
        valueField.setText(text);
        valueField.setSelection(text.length());
        if (hasSeekBar) {
            seekBar.setProgress(this.progressOf(value));
        }
    }
}
