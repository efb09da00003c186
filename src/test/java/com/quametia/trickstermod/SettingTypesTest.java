/*
 * Provides the helpers the other setting tests import: opening a tab by position, reading kernel
 * nodes, finding the block queue, reading a view's value text, and opening and pressing its
 * dialog. It also tests each setting type: labelled views with device values, group headers, a
 * switch with a child, list choices, range and number dialogs, a text setting and the colour
 * palette. Expected values are read from the same /sys and /proc nodes the views show, so the
 * tests hold for whatever the device reports. Changes made through the views are seen through
 * hasChanges.
 */
package com.quametia.trickstermod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quametia.trickstermod.main.SettingsFragment;
import com.quametia.trickstermod.template.ListSetting;
import com.quametia.trickstermod.template.SettingView;
import com.quametia.trickstermod.template.SwitchSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The setting types of the script's tabs on the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTypesTest {
    /**
     * Drawer positions of the two settings tabs, counted from 0 as showTab takes them.
     */
    static final int KERNGEN = 2;
    static final int KERNSPE = 3;

    /**
     * Launches a new activity on every call, so two calls never share a tab.
     */
    static SettingsFragment tab(int position) {
        return (SettingsFragment) AppHost.showTab(AppHost.launch(), position);
    }

    /**
     * A kernel node's first line, read in one go: sysctl nodes answer nothing past offset 0.
     */
    static String node(String path) throws Exception {
        // An empty node gives null from readLine, and trim then throws a NullPointerException.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine().trim();
        }
    }

    /**
     * The block device's queue, as the script finds it.
     */
    static String queue() {
        // Devices are tried in this order and the first with a scheduler node is used, so a host
        // with both mmcblk0 and sda uses mmcblk0.
        for (String dev : new String[]{"mmcblk0", "sda", "vda", "nvme0n1", "xvda"}) {
            if (new java.io.File("/sys/block/" + dev + "/queue/scheduler").exists()) {
                return "/sys/block/" + dev + "/queue";
            }
        }
        // Fails the calling test when none of the listed devices has a scheduler node.
        throw new AssertionError("no block device");
    }

    /**
     * The block device's active I/O scheduler: the bracketed one.
     */
    static String activeScheduler() throws Exception {
        // The node lists every scheduler with the active one in brackets. The regex keeps only the
        // bracketed name, so "mq-deadline kyber [none]" gives "none".
        return node(queue() + "/scheduler").replaceAll(".*\\[(.*)\\].*", "$1");
    }

    /**
     * Every setting view shows its value in R.id.textValue, an EditText, so this returns what the
     * view displays rather than the node.
     */
    static String value(SettingView view) {
        return ((EditText) view.findViewById(R.id.textValue)).getText().toString();
    }

    /**
     * Clicking the value opens the setting's dialog. Idling lets it show before the latest dialog
     * is taken.
     */
    static AlertDialog clickValue(SettingView view) {
        view.findViewById(R.id.textValue).performClick();
        AppHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void tabShowsLabelledViewsWithDeviceValues() throws Exception {
        SettingsFragment tab = tab(KERNGEN);
        SettingView sched = tab.findSettingView("IO_SCHED");

        assertEquals(tab.getString(R.string.IO_SCHED_LAB), ((TextView) sched.findViewById(R.id.textName)).getText());
        assertEquals(tab.getString(R.string.IO_SCHED_TIP), ((TextView) sched.findViewById(R.id.textViewTip)).getText());
        // Each view shows the value read from its node: the bracketed scheduler, the queue's
        // read-ahead and the TCP congestion control.
        assertEquals(activeScheduler(), value(sched));
        assertEquals(node(queue() + "/read_ahead_kb"), value(tab.findSettingView("READ_AHEAD")));
        assertEquals(node("/proc/sys/net/ipv4/tcp_congestion_control"), value(tab.findSettingView("TCP_CONG")));
    }

    @Test
    public void groupsHaveLabelledHeaders() {
        Activity activity = AppHost.launch();
        SettingsFragment general = (SettingsFragment) AppHost.showTab(activity, KERNGEN);
        View header = general.getView().findViewById(R.id.layoutHeader);
        assertEquals(activity.getString(R.string.IO_GROUP_LAB), ((TextView) header.findViewById(R.id.textName)).getText());

        SettingsFragment specific = (SettingsFragment) AppHost.showTab(activity, KERNSPE);
        View vmHeader = specific.getView().findViewById(R.id.layoutHeader);
        assertEquals("Basic", ((TextView) vmHeader.findViewById(R.id.textName)).getText().toString());
    }

    @Test
    public void switchShowsChildOnlyWhileOn() throws Exception {
        SettingsFragment tab = tab(KERNSPE);
        SwitchSetting oom = (SwitchSetting) tab.findSettingView("OOM_KILL");
        // The switch is checked exactly when the node reads "1".
        assertEquals("1".equals(node("/proc/sys/vm/oom_kill_allocating_task")), oom.isChecked());

        // Turned off, the child view is GONE. A click on the switch then shows the child and marks
        // the tab as changed.
        oom.setChecked(false, false);
        assertEquals(View.GONE, oom.getChildSetting().getVisibility());
        ((Switch) oom.findViewById(R.id.switchMain)).performClick();
        assertEquals(View.VISIBLE, oom.getChildSetting().getVisibility());
        assertTrue(tab.hasChanges());
    }

    @Test
    public void listPicksOptionAndShowsItsChild() {
        SettingsFragment tab = tab(KERNGEN);
        ListSetting tcp = (ListSetting) tab.findSettingView("TCP_CONG");
        AlertDialog dialog = clickValue(tcp);
        // The index of reno is looked up in the value list because the order follows what the
        // kernel offers.
        int reno = tcp.getValueList().indexOf("reno");
        shadowOf(dialog).clickOnItem(reno);
        AppHost.idle();
        assertEquals("reno", value(tcp));
        assertTrue(tab.hasChanges());

        ListSetting sched = (ListSetting) tab.findSettingView("IO_SCHED");
        // Selecting "none" leaves the list with no selected child, while any other entry shows a
        // visible one.
        sched.selectIndex(sched.getValueList().indexOf("none"), false);
        assertNull(sched.getSelectedChild());
        // Takes 1 when "none" is at 0 and 0 otherwise, so the chosen entry always differs from
        // "none".
        int other = sched.getValueList().indexOf("none") == 0 ? 1 : 0;
        sched.selectIndex(other, false);
        assertEquals(View.VISIBLE, sched.getSelectedChild().getVisibility());
    }

    @Test
    public void rangeDialogHasSeekbarAndClamps() {
        SettingsFragment tab = tab(KERNSPE);
        SettingView swappiness = tab.findSettingView("SWAPPINESS");
        AlertDialog dialog = clickValue(swappiness);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.seekBarMain).getVisibility());
        // SWAPPINESS's dialog has a seek bar with a maximum of 100. Typing 150 and confirming
        // stores "100", so typed values are clamped to the range.
        assertEquals(100, ((SeekBar) dialog.findViewById(R.id.seekBarMain)).getMax());

        ((EditText) dialog.findViewById(R.id.textValue)).setText("150");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("100", value(swappiness));
        assertTrue(tab.hasChanges());
    }

    @Test
    public void numDialogStepsWithoutSeekbar() {
        SettingsFragment tab = tab(KERNSPE);
        SettingView cache = tab.findSettingView("VFS_CACHE");
        int before = Integer.parseInt(value(cache));
        AlertDialog dialog = clickValue(cache);
        // VFS_CACHE's dialog hides the seek bar. One plus press adds 10, so a value of 100 becomes
        // 110.
        assertEquals(View.GONE, dialog.findViewById(R.id.seekBarMain).getVisibility());

        dialog.findViewById(R.id.buttonPlus).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(String.valueOf(before + 10), value(cache));
    }

    @Test
    public void textAndPictureSettings() {
        SettingsFragment tab = tab(KERNSPE);
        SettingView range = tab.findSettingView("PORT_RANGE");
        AlertDialog dialog = clickValue(range);
        // The text setting's dialog view is the EditText itself, and the value is kept exactly as
        // typed, space included.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("33000 60000");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("33000 60000", value(range));
        assertTrue(tab.hasChanges());

        // The palette must be an inflated view, not the ViewStub that stands in for it before
        // inflation.
        View palette = tab.getView().findViewById(R.id.color_palette);
        assertNotNull(palette);
        assertFalse(palette instanceof android.view.ViewStub);
    }
}
