/*
 * Shows a number input for the set-on-boot delay, seeded from AppPrefs. The positive button stores
 * the entered number and refreshes the settings fragment's delay button text. onCreateDialog must
 * run before onClick or onSaveInstanceState, because both read the input it assigns. Typed text
 * survives recreation under the "value" saved-state key.
 */
package com.quametia.trickstermod.main;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.dialog.NumberInputDialog;

public class DelayDialogFragment extends DialogFragment implements android.content.DialogInterface.OnClickListener
{
    /**
     * Created in onCreateDialog so that onClick and onSaveInstanceState read the same input.
     */
    private NumberInputDialog input;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // If getValue throws NumberFormatException, nothing is stored and the summary keeps its
        // old text.
        try {
            AppPrefs prefs = AppPrefs.getInstance();
            prefs.setSetOnBootDelay(input.getValue());

            // The label is built from the value read back from AppPrefs, not from the input field.
            int delay = prefs.getSetOnBootDelay();

            FragmentSettings fragment = (FragmentSettings) getFragmentManager().
                    findFragmentById(R.id.fragment_settings);

            // If the settings fragment is not in the layout, only the preference changes. A delay
            // of 0 shows the disabled text; a delay of 30 puts "30" into pref_sob_delay.
            if(fragment != null)
                fragment.delayButton.setText(getString(R.string.pref_sob_delay, delay == 0 ? getString(
                        R.string.pref_disabled_item
                ) : Integer.toString(delay)));
        }
        catch(NumberFormatException ignored) {}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int delay = AppPrefs.getInstance().getSetOnBootDelay();

        input = new NumberInputDialog(getActivity(), true, false, delay, 5);
        input.setTitle(R.string.delay_seconds);
        input.setNegativeButton(R.string.cancel, null);
        input.setPositiveButton(R.string.set, this);

        // On recreation, the text the user had typed replaces the stored delay as the field's
        // content.
        if(savedInstanceState != null)
            input.setText(savedInstanceState.getString("value"));

        return input.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("value", input.getText());

        super.onSaveInstanceState(outState);
    }
}
