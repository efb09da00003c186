/*
 * Lists the sysctl values saved in the "sysctl" preferences, sorted by name. Rows are deleted by
 * swiping, through ListTouchHelper calling canDismiss and onDismiss, or by selecting them in a
 * multi-choice action mode and confirming the clear dialog. Each deletion removes entries from the
 * adapter and the preferences and pushes them to UndoPopup, whose onItemsRestored callback puts
 * them back. When entries exist, a hint header sits at list position 0, and list positions are
 * shifted by the header count before indexing the adapter. List state, undo state and whether the
 * clear dialog is showing are saved and restored.
 */
package com.quametia.trickstermod.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.main.widget.ChoiceGuard;
import com.quametia.trickstermod.main.widget.UndoListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

public class SysctlEditFragment extends Fragment implements
        DialogInterface.OnClickListener, View.OnTouchListener,
        AbsListView.MultiChoiceModeListener, ChoiceGuard, UndoListener {
    /**
     * One editor from onViewCreated is shared by every removal and restore, and each batch ends
     * with apply.
     */
    private SharedPreferences.Editor editor;
    private ListView listView;
    private com.quametia.trickstermod.main.widget.EntryAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Hint row attached as the list header at position 0; it is created only on a fresh start when
     * there is something to list.
     */
    private TextView headerView;
    private com.quametia.trickstermod.main.widget.ListTouchHelper touchHelper;
    private com.quametia.trickstermod.main.widget.UndoPopup undoPopup;
    private ActionMode actionMode;
    private AlertDialog clearDialog;
    private TrApp app = TrApp.getInstance();

    @Override
    public boolean canDismiss(int position) {
        // Every row may be swiped away, the header included.
        return true;
    }

    @Override
    public void onDismiss(ListView view, int[] positions) {
        // Raw list of SimpleEntry name/value pairs, the form UndoPopup stores and later hands back
        // to onItemsRestored.
        ArrayList deleted = new ArrayList();
        for (int i : positions) {
            // Position 0 is the header only while one is attached; otherwise it is the first
            // entry.
            if (i == 0 && listView.getHeaderViewsCount() > 0) {
                listView.removeHeaderView(headerView);
            } else {
                // With a header attached, list position 3 maps to adapter entry 2.
                i -= listView.getHeaderViewsCount();
                AbstractMap.SimpleEntry item = adapter.getEntry(i);
                deleted.add(item);
                adapter.removeEntry(i);
                editor.remove((String) item.getKey());
            }
        }

        undoPopup.pushDeleted(deleted);
        adapter.notifyDataSetChanged();
        editor.apply();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        ArrayList deleted = new ArrayList();

        // Walks from the last list position down, so removing an entry does not shift positions
        // still to be visited. With a header and 4 entries, the loop runs from 4 to 0.
        for (int i = (adapter.getCount() + listView.getHeaderViewsCount() - 1); i >= 0; i--) {
            if (positions.get(i)) {
                if (i == 0 && listView.getHeaderViewsCount() > 0) {
                    listView.removeHeaderView(headerView);
                } else {
                    int position = i - listView.getHeaderViewsCount();
                    AbstractMap.SimpleEntry item = adapter.getEntry(position);
                    deleted.add(item);
                    adapter.removeEntry(position);
                    editor.remove((String) item.getKey());
                }
            }
        }

        // The undo batch and the preference write happen only when entries were removed; clearing
        // just the header touches neither.
        if (deleted.size() > 0) {
            undoPopup.pushDeleted(deleted);
            adapter.notifyDataSetChanged();
            editor.apply();
        }

        // Ending the mode leads to onDestroyActionMode, which turns swiping back on.
        actionMode.finish();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Kept so that the clear dialog's OK handler can finish the mode.
        actionMode = mode;
        // Swipe-to-dismiss stays off for as long as the selection mode is open.
        touchHelper.setEnabled(false);

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_sysctl_param_context, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSysCtlSelectAll:
                selectAll();
                break;
            case R.id.menuSysCtlClear:
                // The dialog is kept so that onSaveInstanceState can record whether it is still
                // showing.
                clearDialog = showClearDialog();
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        touchHelper.setEnabled(true);
        actionMode = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sysctl_editor, container, false);
    }

    @Override
    @SuppressLint("InflateParams")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(R.string.sysctl_editor_edit);

        // The same "sysctl" preferences file that SysctlEditorFragment's write path stores
        // read-back values in.
        prefs = getActivity().getSharedPreferences("sysctl", Context.MODE_PRIVATE);
        editor = prefs.edit();

        listView = (ListView) view.findViewById(android.R.id.list);
        TextView tip = (TextView) view.findViewById(R.id.sysctl_tip);

        ArrayList entries = new ArrayList();
        Map items = prefs.getAll();

        if (items.size() > 0) {
            // TreeMap orders the entries by name, so "kernel.x" is listed before "vm.swappiness".
            TreeMap<String, Object> entriesMap = new TreeMap<>(items);
            NavigableSet<String> names = entriesMap.navigableKeySet();
            for (String name : names)
                entries.add(new AbstractMap.SimpleEntry(name, entriesMap.get(name)));
        }

        adapter = new com.quametia.trickstermod.main.widget.EntryAdapter(getActivity(), entries);
        touchHelper = new com.quametia.trickstermod.main.widget.ListTouchHelper(listView, this);
        undoPopup = new com.quametia.trickstermod.main.widget.UndoPopup(getActivity(), this);

        // On recreation, restores the scroll and check state, the undo batches, and reopens the
        // clear dialog if it was showing.
        if (savedInstanceState != null) {
            listView.onRestoreInstanceState(savedInstanceState.getParcelable("list_parcel"));
            undoPopup.restoreState(savedInstanceState);

            if (savedInstanceState.getBoolean("dialog_clear_state"))
                clearDialog = showClearDialog();
        }

        // The tip replaces the list only when nothing is saved and no undo batch is pending, so a
        // pending undo still leaves a list to restore into.
        if (entries.isEmpty() && undoPopup.isEmpty())
            tip.setText(R.string.sysctl_editor_edit_tip);
        else {
            if (savedInstanceState == null) {
                headerView = (TextView) LayoutInflater.from(getActivity())
                        .inflate(android.R.layout.simple_list_item_activated_1, null);
                headerView.setHint(R.string.sysctl_editor_edit_hint);
                listView.addHeaderView(headerView);
            }

            tip.setVisibility(View.GONE);
        }

        listView.setAdapter(adapter);
        // A long press starts the modal multi-choice mode, which is driven by this fragment's
        // MultiChoiceModeListener methods.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnTouchListener(this);
        listView.setOnScrollListener(touchHelper.makeScrollListener());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a dialog still on screen is reopened after recreation.
        outState.putBoolean("dialog_clear_state", clearDialog != null && clearDialog.isShowing());
        outState.putParcelable("list_parcel", listView.onSaveInstanceState());
        undoPopup.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        undoPopup.clear();

        super.onDestroy();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The title shows the number of checked rows, which includes the header when it is
        // checked.
        mode.setTitle(getString(R.string.selected_count, listView.getCheckedItemCount()));
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // Both helpers see every touch, and returning false lets the ListView handle the event as
        // well.
        undoPopup.onTouch(view, event);
        touchHelper.onTouch(view, event);

        return false;
    }

    /**
     * Restored entries are re-added and written back with putString, so each restored value must
     * be a String.
     */
    @Override
    public void onItemsRestored(ArrayList items) {
        for (Object item : items) {
            AbstractMap.SimpleEntry entry = (AbstractMap.SimpleEntry) item;

            adapter.addEntry(entry);
            editor.putString((String) entry.getKey(), (String) entry.getValue());
        }

        adapter.notifyDataSetChanged();
        editor.apply();
    }

    private AlertDialog showClearDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setTitle(R.string.sysctl_editor);
        dialog.setMessage(R.string.sysctl_clear_msg);
        dialog.setPositiveButton(R.string.ok, this);
        dialog.setNegativeButton(R.string.cancel, null);

        AlertDialog instance = dialog.show();
        app.setDialog(instance);

        return instance;
    }

    private void selectAll() {
        int count = adapter.getCount();
        count += listView.getHeaderViewsCount();
        // Toggles the selection: if any row is unchecked, all rows are checked; otherwise all are
        // unchecked. With a header and 3 entries, 4 checked rows means everything gets unchecked.
        boolean check = listView.getCheckedItemCount() < count;

        for (int i = 0; i < count; i++)
            listView.setItemChecked(i, check);
    }
}
