/*
 * Text input dialog for editing one sysctl value, with title and starting text taken from the
 * "title" and "value" arguments set by SysctlEditorFragment.onItemClick. OK hands the text to that
 * fragment's writeValue, which applies it to the entry the fragment has selected. Typed text
 * survives recreation under the "value" saved-state key and overrides the argument.
 */
package com.quametia.trickstermod.main;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.dialog.InputDialog;

public class SysctlEditDialogFragment extends DialogFragment implements android.content.DialogInterface.OnClickListener
{
    private InputDialog input;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Looked up by container id, so the editor must be the fragment occupying
        // android.R.id.content when OK is tapped.
        SysctlEditorFragment fragment = (SysctlEditorFragment) getFragmentManager().findFragmentById(android.R.id.content);
        fragment.writeValue(input.getText());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        String title = args.getString("title");
        String value = args.getString("value");

        // After recreation, the text the user had typed wins over the original value.
        if(savedInstanceState != null) value = savedInstanceState.getString("value");

        input = new InputDialog(getActivity());
        input.setTitle(title);
        input.setText(value);
        input.setPositiveButton(R.string.ok, this);
        input.setNegativeButton(R.string.cancel, null);

        return input.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("value", input.getText());

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Keeps the keyboard's visibility as it was. getDialog() is available here because
        // DialogFragment builds the dialog in onCreateDialog before onCreateView.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
