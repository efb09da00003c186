/*
 * Lets the user pick the launcher icon from IconAuthor.values() in a single-choice list, where the
 * list index is used as the IconAuthor ordinal. Choosing an icon other than the stored one saves
 * it, enables only the matching activity alias, kills running home-screen processes through
 * KillProcessTask threads, and sets the action bar icon. In every case the settings fragment's
 * icon label is refreshed and the dialog is closed. The order of IconAuthor.values() therefore
 * ties the stored preference to the alias.
 */
package com.quametia.trickstermod.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.IconAuthor;
import com.quametia.trickstermod.R;

import java.util.List;

public class IconDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private void applyIcon(int which) {
        PackageManager pm = getActivity().getPackageManager();
        IconAuthor[] icons = IconAuthor.values();

        // Exactly one alias ends up enabled: the one whose ordinal equals which. DONT_KILL_APP
        // keeps this app running while the components change.
        for (IconAuthor icon : icons)
            pm.setComponentEnabledSetting(new ComponentName(getActivity(), icon.getAliasClassName()
                    ), which == icon.ordinal() ?
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
            );

        // Getting list of the running processes
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Getting list of the homescreens for the current user
        Intent homeScreenIntent = new Intent(Intent.ACTION_MAIN);
        homeScreenIntent.addCategory(Intent.CATEGORY_HOME);
        homeScreenIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The process list is fetched once and reused for every home activity.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

        // Checking each homescreen if they are currently running
        // If they are, kill their processes
        for (ResolveInfo homeActivity : pm.queryIntentActivities(homeScreenIntent, 0))
            if (homeActivity.activityInfo != null)
                for (ActivityManager.RunningAppProcessInfo processInfo : appProcesses)
                    if (processInfo.processName.contains(homeActivity.activityInfo.packageName)) {
                        // The kill runs off the UI thread, one new thread per matched process.
                        new Thread(new KillProcessTask(this, processInfo)).start();
                        break;
                    }

        getActivity().getActionBar().setIcon(icons[which].getIconResId());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPrefs prefs = AppPrefs.getInstance();
        // Re-choosing the current icon skips the component changes and process kills.
        if (which != prefs.getIcon()) {
            prefs.setIcon(which);
            applyIcon(which);
        }

        // The label is refreshed even when the choice did not change.
        FragmentSettings fragment = (FragmentSettings) getFragmentManager().findFragmentById(R.id.fragment_settings);
        if (fragment != null)
            fragment.iconButton.setText(IconAuthor.values()[prefs.getIcon()].getAuthorName());

        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        IconAuthor[] icons = IconAuthor.values();
        ArrayAdapter<IconAuthor> adapter = new IconAdapter(this,
                getActivity(), android.R.layout.select_dialog_singlechoice,
                android.R.id.text1, icons, icons
        );

        AppPrefs prefs = AppPrefs.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_icon);
        // The stored icon index is checked initially, and tapping an item calls onClick directly,
        // with no confirm button.
        builder.setSingleChoiceItems(adapter, prefs.getIcon(), this);

        return builder.create();
    }
}
