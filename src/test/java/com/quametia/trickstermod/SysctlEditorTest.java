/*
 * Drives the sysctl editor screen. editor() launches ActivitySysctlEditor and waits for its
 * "fragment_main" fragment, and the other helpers reach its list, the search view in the options
 * menu and rows as key/value entries; SysctlSavedValuesTest reuses them. The tests check sorting,
 * case-insensitive search where a space matches any text, and the back-press order. They also
 * check that an edit writes the /proc/sys node and keeps the value in the "sysctl" preferences.
 * The edit test changes a shared node, so it restores the original value in a finally block.
 */
package com.quametia.trickstermod;

import static com.quametia.trickstermod.SettingTypesTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.quametia.trickstermod.main.ActivitySysctlEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.AbstractMap;

@RunWith(RobolectricTestRunner.class)
public class SysctlEditorTest {
    static Activity editor() {
        Activity activity = AppHost.launch(ActivitySysctlEditor.class.getName());
        AppHost.await(() -> activity.getFragmentManager().findFragmentByTag("fragment_main") != null, 20000);
        return activity;
    }

    static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Rows are AbstractMap.SimpleEntry objects, with the sysctl name as key and the current value
     * as value. The position is an adapter position, so when the list has header views, those
     * headers take the first positions.
     */
    static AbstractMap.SimpleEntry entry(ListView list, int position) {
        return (AbstractMap.SimpleEntry) list.getAdapter().getItem(position);
    }

    static SearchView search(Activity activity) {
        return (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menuSysctlSearch).getActionView();
    }

    /**
     * setQuery with submit false only changes the text; the 300 ms idle lets the filter run and
     * the list refresh before the caller reads it.
     */
    static void searchFor(Activity activity, String query) {
        search(activity).setQuery(query, false);
        AppHost.sleepIdle(300);
    }

    @Test
    public void listsEveryParameterSorted() throws Exception {
        Activity activity = editor();
        ListView list = list(activity);
        assertTrue(list.getCount() > 100);
        // Each key must not be greater than the next under String.compareTo, i.e. the list is
        // ordered by UTF-16 code units, so uppercase letters would sort before lowercase ones.
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(((String) entry(list, i - 1).getKey()).compareTo((String) entry(list, i).getKey()) <= 0);
        }
        searchFor(activity, "vm.swappiness");
        // The key vm.swappiness is expected to map to /proc/sys/vm/swappiness, and the value shown
        // must equal what node reads from that file.
        assertEquals(node("/proc/sys/vm/swappiness"), entry(list, 0).getValue());
    }

    @Test
    public void searchIgnoresCaseAndSpacesMatchAnything() {
        Activity activity = editor();
        ListView list = list(activity);
        int all = list.getCount();
        // Worked case: the text is matched regardless of case, and the space stands for any run of
        // characters. Only keys containing "net", then later "congestion_cont", pass, which gives
        // exactly the three tcp congestion keys, still sorted.
        searchFor(activity, "NET CONGESTION_CONT");
        assertEquals(3, list.getCount());
        assertEquals("net.ipv4.tcp_allowed_congestion_control", entry(list, 0).getKey());
        assertEquals("net.ipv4.tcp_available_congestion_control", entry(list, 1).getKey());
        assertEquals("net.ipv4.tcp_congestion_control", entry(list, 2).getKey());
        // What is typed is matched as it is, not read as a pattern.
        searchFor(activity, "congestion_control[");
        assertEquals(0, list.getCount());

        // Back first closes the search and brings the whole list back.
        activity.onBackPressed();
        AppHost.sleepIdle(300);
        assertFalse(activity.isFinishing());
        assertEquals(all, list.getCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editWritesReadsBackAndKeepsForBoot() throws Exception {
        String original = node("/proc/sys/vm/swappiness");
        // Picks a value that differs from the current one, 61 unless the node already holds 61, so
        // the wait below can only succeed after a real write.
        String changed = original.equals("61") ? "62" : "61";
        try {
            Activity activity = editor();
            ListView list = list(activity);
            searchFor(activity, "vm.swappiness");
            shadowOf(list).performItemClick(0);
            AppHost.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) shadowOf(dialog).getView()).setText(changed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits until the row itself shows the new value before checking the file and the
            // preferences.
            AppHost.await(() -> changed.equals(entry(list, 0).getValue()), 10000);

            assertEquals(changed, node("/proc/sys/vm/swappiness"));
            SharedPreferences saved = activity.getSharedPreferences("sysctl", Context.MODE_PRIVATE);
            assertEquals(changed, saved.getString("vm.swappiness", null));
        } finally {
            // Writes the original value back through the shell even when an assertion fails, so
            // later tests do not see the changed swappiness.
            TricksterUtils.runShellCommand(null, null, "echo " + original + " > /proc/sys/vm/swappiness");
        }
    }
}
