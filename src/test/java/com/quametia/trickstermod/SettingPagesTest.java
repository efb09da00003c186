/*
 * Covers screens that open as separate pages, number groups with an offset dialog, and the I/O
 * profile setting. That setting names, saves, migrates and deletes combinations of IO_SCHED and
 * READ_AHEAD values. Saved profiles are SharedPreferences entries keyed "scheduler:readahead" with
 * the profile name as value, in a file named by the SHA-1 hex of the two elements' definitions. An
 * older file named by the String hashCode of the same text is emptied into that file when the tab
 * loads. The test that writes the scheduler node restores it in finally, so later tests see the
 * device as it was.
 */
package com.quametia.trickstermod;

import static com.quametia.trickstermod.SettingTypesTest.KERNGEN;
import static com.quametia.trickstermod.SettingTypesTest.KERNSPE;
import static com.quametia.trickstermod.SettingTypesTest.clickValue;
import static com.quametia.trickstermod.SettingTypesTest.press;
import static com.quametia.trickstermod.SettingTypesTest.tab;
import static com.quametia.trickstermod.SettingTypesTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.quametia.trickstermod.main.SettingsFragment;
import com.quametia.trickstermod.template.ListSetting;
import com.quametia.trickstermod.template.NumberGroupSetting;
import com.quametia.trickstermod.template.SettingScreen;
import com.quametia.trickstermod.template.SettingView;

import me.timos.hash.Sha1Hasher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Screens with their pages, number groups and profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {
    /**
     * Starts the page activity and then AppHost.sleepIdle(500), before the caller reads its title
     * and fragments.
     */
    private static Activity screen(Intent intent) {
        Activity page = AppHost.start(intent);
        AppHost.sleepIdle(500);
        return page;
    }

    @Test
    public void screenOpensPageTitledByRelatedValue() throws Exception {
        // The page lists the active scheduler's tunables: make it one that has them.
        String queue = SettingTypesTest.queue();
        // The active scheduler is read before the write, so the finally block can put it back even
        // if a check fails.
        String active = SettingTypesTest.activeScheduler();
        // The active scheduler is set to mq-deadline for the duration of the checks.
        TricksterUtils.runShellCommand(null, null, "echo mq-deadline > " + queue + "/scheduler");
        try {
            screenWithTunables();
        } finally {
            TricksterUtils.runShellCommand(null, null, "echo " + active + " > " + queue + "/scheduler");
        }
    }

    private void screenWithTunables() {
        SettingsFragment tab = tab(KERNGEN);
        ListSetting sched = (ListSetting) tab.findSettingView("IO_SCHED");
        // The scheduler's selected child is the screen entry, and clicking its name starts the
        // page activity with extra key IO_SCHED_SCREEN_VIEW.
        SettingScreen tunables = (SettingScreen) sched.getSelectedChild();
        tunables.findViewById(R.id.textName).performClick();
        Intent intent = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals("IO_SCHED_SCREEN_VIEW", intent.getStringExtra("key"));

        Activity page = screen(intent);
        String active = sched.getValue();
        // The title inserts the active scheduler with its first letter upper-cased, so
        // "mq-deadline" becomes "Mq-deadline".
        assertEquals(page.getString(R.string.IO_SCHED_SCREEN_VIEW_LAB,
                Character.toUpperCase(active.charAt(0)) + active.substring(1)), page.getTitle());
        // The page places its SettingsFragment directly in android.R.id.content, tagged with the
        // key.
        SettingsFragment settings = (SettingsFragment) page.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("IO_SCHED_SCREEN_VIEW", settings.getTag());
        assertFalse(settings.getSettingViews().isEmpty());

        // A page the device lacks closes with the "not available" toast.
        Activity missing = screen(new Intent(intent).putExtra("key", "GOV_CTRL_VIEW"));
        assertEquals(missing.getString(R.string.message_config_na), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void numgroupJoinsValuesAndShiftsByOffset() {
        SettingsFragment tab = tab(KERNSPE);
        NumberGroupSetting dirty = (NumberGroupSetting) tab.findSettingView("IO_ADV_GROUP");
        // The group's value joins its members with ":", and this device gives two members. A
        // separate IO_ADV_GROUP_PROFILE view exists alongside it.
        String[] before = dirty.getValue().split(":");
        assertEquals(2, before.length);
        assertNotNull(tab.findSettingView("IO_ADV_GROUP_PROFILE"));

        dirty.findViewById(R.id.btnEdit).performClick();
        AppHost.idle();
        AlertDialog offset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Set offset for Advanced", shadowOf(offset).getTitle().toString());
        ((EditText) offset.findViewById(R.id.textValue)).setText("2");
        press(offset, DialogInterface.BUTTON_POSITIVE);

        // The offset is added to each member. With "128:64" before and an offset of 2, the value
        // becomes "130:66".
        assertEquals((Integer.parseInt(before[0]) + 2) + ":" + (Integer.parseInt(before[1]) + 2), dirty.getValue());
        assertTrue(tab.hasChanges());
    }

    /**
     * Where the I/O profile view keeps the saved profiles.
     */
    private static SharedPreferences savedProfiles(Activity activity) {
        // The file name hashes the concatenated definitions, so a change to either definition's
        // text points to a different file.
        ConfigManager cm = ConfigManager.getInstance();
        return activity.getSharedPreferences(
                Sha1Hasher.sha1Hex(cm.getDefinition("IO_SCHED") + cm.getDefinition("READ_AHEAD")), Context.MODE_PRIVATE);
    }

    @Test
    public void profilePicksPresetGatesSaveAndDeletesSaved() {
        ConfigManager cm = ConfigManager.getInstance();
        Activity activity = AppHost.launch();
        // A profile saved earlier, stored as the profile view keeps them.
        SharedPreferences saved = savedProfiles(activity);
        // Stored before the tab is shown, so the profile list finds it. The key is scheduler
        // "none" with read-ahead "256".
        saved.edit().putString("none:256", "Mine").commit();
        SettingsFragment tab = (SettingsFragment) AppHost.showTab(activity, KERNGEN);
        SettingView profile = tab.findSettingView("IO_PROFILE");

        AlertDialog select = clickValue(profile);
        ListView items = select.getListView();
        // The list starts with the built-in Android preset.
        assertEquals(activity.getString(R.string.ANDROID_PROFILE_LAB), items.getAdapter().getItem(0));
        shadowOf(items).performItemClick(0);
        press(select, DialogInterface.BUTTON_POSITIVE);
        // A preset definition holds its values after the first ";", split by ":" into scheduler
        // and read-ahead. Picking the preset sets both views, and the profile view shows the
        // preset's label.
        String[] preset = cm.getDefinition("ANDROID_PROFILE").split(";")[1].split(":");
        assertEquals(preset[0], value(tab.findSettingView("IO_SCHED")));
        assertEquals(preset[1], value(tab.findSettingView("READ_AHEAD")));
        assertEquals(activity.getString(R.string.ANDROID_PROFILE_LAB), value(profile));

        // Saving the current values as a profile needs the licence.
        tab.findSettingView("READ_AHEAD").setValue("256", true);
        select = clickValue(profile);
        // Entries are found by label because the list order depends on which presets and saved
        // profiles exist.
        int untitled = items(select).indexOf(activity.getString(R.string.untitled));
        shadowOf(select.getListView()).performItemClick(untitled);
        press(select, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.workinprogress_feature),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        select = clickValue(profile);
        shadowOf(select.getListView()).performItemClick(items(select).indexOf("Mine"));
        // For a saved profile the neutral button deletes it after the confirm dialog's positive
        // button. The entry then leaves both the preferences file and the list.
        press(select, DialogInterface.BUTTON_NEUTRAL);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(saved.contains("none:256"));
        assertFalse(items(clickValue(profile)).contains("Mine"));
    }

    @Test
    public void deletedProfileLeavesLaterOnesFound() throws Exception {
        Activity activity = AppHost.launch();
        String sched = SettingTypesTest.activeScheduler();
        // Two profiles for the current scheduler. Which one is listed first is read from the list,
        // not assumed.
        savedProfiles(activity).edit().putString(sched + ":256", "One").putString(sched + ":384", "Two").commit();
        SettingsFragment tab = (SettingsFragment) AppHost.showTab(activity, KERNGEN);
        SettingView profile = tab.findSettingView("IO_PROFILE");
        java.util.List<Object> names = items(clickValue(profile));
        String first = names.indexOf("One") < names.indexOf("Two") ? "One" : "Two";
        String second = first.equals("One") ? "Two" : "One";
        // READ_AHEAD is set to the later profile's value, so the profile view shows that name.
        tab.findSettingView("READ_AHEAD").setValue(second.equals("One") ? "256" : "384", true);
        assertEquals(second, value(profile));

        AlertDialog select = clickValue(profile);
        shadowOf(select.getListView()).performItemClick(items(select).indexOf(first));
        press(select, DialogInterface.BUTTON_NEUTRAL);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // After the earlier-listed profile is deleted, the current values must still be matched to
        // the later profile's name.
        assertEquals(second, value(profile));
    }

    @Test
    public void profilesOfTheOldStoreMoveToTheSavedOnes() {
        Activity activity = AppHost.launch();
        ConfigManager cm = ConfigManager.getInstance();
        String elements = cm.getDefinition("IO_SCHED") + cm.getDefinition("READ_AHEAD");
        // The old store's file name is the decimal String hashCode of the same concatenation that
        // the SHA-1 name hashes.
        SharedPreferences old = activity.getSharedPreferences(String.valueOf(elements.hashCode()), Context.MODE_PRIVATE);
        old.edit().putString("none:256", "Old").commit();
        SettingsFragment tab = (SettingsFragment) AppHost.showTab(activity, KERNGEN);

        // The old entry shows in the list, the old file is left empty, and the name is copied
        // under the same key into the SHA-1-named file.
        assertTrue(items(clickValue(tab.findSettingView("IO_PROFILE"))).contains("Old"));
        assertTrue(old.getAll().isEmpty());
        assertEquals("Old", savedProfiles(activity).getString("none:256", null));
    }

    /**
     * Collects the adapter's items in order, so tests can find entries by label with indexOf.
     */
    private static java.util.List<Object> items(AlertDialog dialog) {
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            list.add(dialog.getListView().getAdapter().getItem(i));
        }
        return list;
    }

    @Test
    public void profileFollowsItsElements() {
        SettingsFragment tab = tab(KERNGEN);
        // TRICK_PROFILE's values are set one at a time, the scheduler through its list dialog and
        // the read-ahead through its text dialog. The profile view then shows that preset's label
        // without the preset ever being picked.
        String[] preset = ConfigManager.getInstance().getDefinition("TRICK_PROFILE").split(";")[1].split(":");
        ListSetting sched = (ListSetting) tab.findSettingView("IO_SCHED");
        shadowOf(clickValue(sched)).clickOnItem(sched.getValueList().indexOf(preset[0]));
        AlertDialog readAhead = clickValue(tab.findSettingView("READ_AHEAD"));
        ((EditText) readAhead.findViewById(R.id.textValue)).setText(preset[1]);
        press(readAhead, DialogInterface.BUTTON_POSITIVE);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.TRICK_PROFILE_LAB),
                value(tab.findSettingView("IO_PROFILE")));
    }
}
