/*
 * Covers the saved-values list, opened from the editor's edit menu item, which shows the "sysctl"
 * preferences under one header row. Tests seed the preferences directly, then delete values either
 * by swiping a row or by selecting all and clearing through the contextual action mode. They check
 * both the preferences and the list. The undo popup must bring deleted values back, and if it is
 * left alone it times out and the deletion stays. The helpers feed touch events straight to the
 * list's listener and read an AbsListView field by reflection, so they depend on the row layout
 * and on that field name.
 */
package com.quametia.trickstermod;

import static com.quametia.trickstermod.SysctlEditorTest.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SysctlSavedValuesTest {
    /**
     * Must follow editor(): the menu item is clicked on that activity, and android.R.id.list is
     * looked up only after the resulting work has idled.
     */
    private static ListView savedValues(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menuSysCtlEdit);
        AppHost.idle();
        return activity.findViewById(android.R.id.list);
    }

    private static void swipe(ListView list, int position) {
        // Only laid-out rows are children, so the adapter position is made relative to the first
        // visible position; a row scrolled out of view gives null here.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        View.OnTouchListener touch = shadowOf(list).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // Simulates a left-to-right drag over almost the full width in 120 ms at the row's
        // vertical centre: down at x=5, moves to 100 and to width-5, then up. The listener is
        // called directly, so the list's own touch dispatch is bypassed.
        touch.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        touch.onTouch(list, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        touch.onTouch(list, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 5, y, 0));
        touch.onTouch(list, MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        AppHost.idle();
    }

    private static void undo() {
        // Takes the latest popup shown by the application, so it must be called right after the
        // delete that opened the undo bar.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.undo).performClick();
        AppHost.idle();
    }

    @Test
    public void swipeDeletesAndUndoRestores() {
        Activity activity = SysctlEditorTest.editor();
        SharedPreferences saved = activity.getSharedPreferences("sysctl", Context.MODE_PRIVATE);
        // Values are written out of order (b, a, c) so the list's name ordering is what gets
        // checked; commit stores them before the list is opened.
        saved.edit().putString("vm.b", "2").putString("vm.a", "1").putString("vm.c", "3").commit();
        ListView list = savedValues(activity);
        // A hint row, then the saved values in name order.
        assertEquals(1, list.getHeaderViewsCount());
        // Positions count the header: 1 is vm.a, 2 is vm.b and 3 is vm.c.
        assertEquals("vm.a", entry(list, 1).getKey());
        assertEquals("vm.c", entry(list, 3).getKey());

        swipe(list, 2);
        // The header plus the two remaining values make a count of 3.
        assertEquals(3, list.getCount());
        assertFalse(saved.contains("vm.b"));

        undo();
        assertEquals("vm.b", entry(list, 2).getKey());
        assertEquals("2", saved.getString("vm.b", null));

        // Left alone, the popup closes itself after its timeout, and the delete stands.
        swipe(list, 2);
        // Advances the main looper's clock by 6 s without real waiting, which is past the popup's
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(saved.contains("vm.b"));
    }

    @Test
    public void selectedValuesAreClearedAfterConfirmation() throws Exception {
        Activity activity = SysctlEditorTest.editor();
        SharedPreferences saved = activity.getSharedPreferences("sysctl", Context.MODE_PRIVATE);
        saved.edit().putString("vm.a", "1").putString("vm.b", "2").commit();
        ListView list = savedValues(activity);

        // Checking one row starts the multi-choice action mode; AbsListView keeps that mode in the
        // private field mChoiceActionMode, which is read here by reflection.
        list.setItemChecked(1, true);
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        mode.getMenu().performIdentifierAction(R.id.menuSysCtlSelectAll, 0);
        // Select all checks every adapter position, the header included, hence 3 for two saved
        // values.
        assertEquals(3, list.getCheckedItemCount());

        mode.getMenu().performIdentifierAction(R.id.menuSysCtlClear, 0);
        AppHost.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(saved.getAll().isEmpty());
        // After clearing, only the header rows remain in the adapter.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());

        // A single undo must restore every cleared value, not just the last one.
        undo();
        assertEquals("1", saved.getString("vm.a", null));
        assertEquals("2", saved.getString("vm.b", null));
    }
}
