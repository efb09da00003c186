package com.quametia.trickstermod.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

public class InputDialog extends AlertDialog.Builder {

    private EditText editText;

    /**
     * Constructor
     *
     * @param context Application context
     */
    public InputDialog(Context context) {
        super(context);
        this.setupEditText();
    }

    /**
     * @return the string in edittext
     */
    public final String getText() {
        return editText.getText().toString();
    }

    /**
     * Set text in edittext
     */
    public final void setText(CharSequence text) {
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }

    /**
     * Initializes ui components
     */
    private void setupEditText() {
        editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setAutoLinkMask(0);
        editText.setLines(2);
        editText.setGravity(Gravity.BOTTOM);
        setView(editText);
    }

    /**
     * Sets the title of the dialog.
     *
     * @param titleId
     *                A resource id of a string.
     */
    @Override
    @SuppressWarnings("deprecation")
    public android.app.AlertDialog.Builder setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
        return this;
    }

    /**
     * Sets the filters of the editexts.
     *
     * @param filters
     *                Array of inputfilters
     */
    public final void setFilters(InputFilter... filters) {
        this.editText.setFilters(filters);
    }
}
