/*
 * Shows kernel parameters parsed from the "result" argument, whose lines have the form "name =
 * value", in a list filtered by a search view in the options menu. Tapping a row sets
 * selectedEntry and opens SysctlEditDialogFragment; its OK calls writeValue, which starts
 * SysctlWriteTask to set the value with busybox sysctl and read it back. Changed values collect in
 * updatedEntries, which is saved with the selection, search text and list state, and overrides
 * parsed values when the list is rebuilt. Several fields are package-visible because
 * SysctlWriteTask and UpdateEntryTask use them directly.
 */
package com.quametia.trickstermod.main;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysctlEditorFragment extends Fragment
        implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    SharedPreferences.Editor editor;
    ListView listView;
    com.quametia.trickstermod.main.widget.EntryAdapter adapter;
    /**
     * Set on item click and read later by writeValue and the background write task, so it must
     * still be the edited entry when the write finishes.
     */
    AbstractMap.SimpleEntry selectedEntry;
    /**
     * Maps parameter name to the value read back after a write during this fragment's life.
     */
    HashMap updatedEntries = new HashMap();
    private CharSequence searchText;
    private SearchView searchView;
    private Filter filter;
    private SharedPreferences prefs;

    public void writeValue(String value) {
        String parameter = (String) selectedEntry.getKey();
        String oldValue = (String) selectedEntry.getValue();

        // -n prints only the value, so the read-back is the bare value; the output of the set
        // command is discarded. For vm.swappiness and 60, the set command is busybox sysctl -w
        // 'vm.swappiness=60' &> /dev/null.
        String getCmd = "busybox sysctl -n " + shellQuote(parameter);
        String setCmd = "busybox sysctl -w " + shellQuote(parameter + "=" + value) + " &> /dev/null";
        // Runs on a new thread that writes the preferences and then posts any list update back to
        // the list view.
        new Thread(new SysctlWriteTask(this, setCmd, getCmd, oldValue)).start();
    }

    private static String shellQuote(String text) {
        // Wraps the text in single quotes and turns each embedded ' into '\'' (close, escaped
        // quote, reopen), so a'b becomes 'a'\''b'.
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * Returns true only when the search was already collapsed with an empty query; otherwise it
     * clears and collapses the search and returns false.
     */
    public boolean collapseSearch() {
        if (!searchView.isIconified() || !TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery("", false);
            searchView.setIconified(true);

            return false;
        } else
            return true;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        selectedEntry = adapter.getEntry(position);
        searchView.clearFocus();

        DialogFragment dialog = new SysctlEditDialogFragment();

        Bundle options = new Bundle();
        options.putString("title", (String) selectedEntry.getKey());
        options.putString("value", (String) selectedEntry.getValue());
        dialog.setArguments(options);

        dialog.show(getFragmentManager(), null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A null or empty query is passed to the filter as "", which applies no narrowing text.
        if (TextUtils.isEmpty(newText))
            filter.filter("");
        else
            filter.filter(newText);

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.sysctl_editor);
        setHasOptionsMenu(true);

        prefs = getActivity().getSharedPreferences("sysctl", Context.MODE_PRIVATE);
        editor = prefs.edit();

        View layout = inflater.inflate(R.layout.fragment_sysctl_editor, container, false);

        listView = (ListView) layout.findViewById(android.R.id.list);
        TextView tip = (TextView) layout.findViewById(R.id.sysctl_tip);

        tip.setText(R.string.sysctl_editor_main_tip);

        if (savedInstanceState != null) {
            searchText = savedInstanceState.getCharSequence("search_text");
            // Edited values and the selected entry come back from their Serializable saved state.
            updatedEntries = TricksterUtils.identity(savedInstanceState.getSerializable("update_entries"));
            selectedEntry = TricksterUtils.identity(savedInstanceState.getSerializable("selected_item"));
            listView.onRestoreInstanceState(savedInstanceState.getParcelable("list_parcel"));
        }

        String results = getArguments().getString("result");
        // MULTILINE makes ^ and $ match at each line. The greedy first group splits a line at its
        // last " = ", so "kernel.a = 1" gives "kernel.a" and "1".
        Pattern parser = Pattern.compile("^(.+) = (.+)$", Pattern.MULTILINE);
        Matcher matcher = parser.matcher(results);

        ArrayList entries = new ArrayList();

        // Lines that do not match are skipped, and the loop ends once find has reached the end of
        // the input.
        while (!matcher.hitEnd()) {
            if (matcher.find()) {
                String param = matcher.group(1);
                String value = matcher.group(2);

                // Values written earlier override the parsed ones, so edits survive rotation even
                // though the "result" argument is not refreshed.
                String updValue = (String) updatedEntries.get(param);
                if (updValue != null) value = updValue;

                entries.add(new AbstractMap.SimpleEntry(param, value));
            }
        }

        adapter = new com.quametia.trickstermod.main.widget.EntryAdapter(getActivity(), entries);
        filter = adapter.getFilter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return layout;
    }

    private void setupSearchView() {
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        // Reopens an expanded search with the saved query. setQuery also fires onQueryTextChange,
        // so the list is re-filtered without being submitted.
        if (!TextUtils.isEmpty(searchText)) {
            searchView.setIconified(false);
            searchView.setQuery(searchText, false);
        }
        searchView.clearFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sysctl_main, menu);

        searchView = (SearchView) menu.findItem(R.id.menuSysctlSearch).getActionView();

        setupSearchView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // searchView is null until the options menu is created, in which case no search text is
        // saved.
        if (searchView != null) {
            CharSequence query = searchView.getQuery();

            if (query != null)
                outState.putCharSequence("search_text", query);
        }

        outState.putSerializable("selected_item", selectedEntry);
        outState.putSerializable("update_entries", updatedEntries);
        outState.putParcelable("list_parcel", listView.onSaveInstanceState());

        super.onSaveInstanceState(outState);
    }
}
