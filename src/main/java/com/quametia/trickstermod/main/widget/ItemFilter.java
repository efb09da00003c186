/*
 * Narrows an adapter's key/value entries to those whose key fits a search query. performFiltering
 * copies the full list into adapter.originalEntries on first use, matches each key and records the
 * matching indices in adapter.filterPositions, and publishResults swaps the result into
 * adapter.entries and refreshes. An empty query hands the copy back and clears it, so the next
 * query copies again.
 */
package com.quametia.trickstermod.main.widget;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.widget.Filter;

import com.quametia.trickstermod.TricksterUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.regex.Pattern;

class ItemFilter extends Filter {

    final EntryAdapter adapter;

    ItemFilter(EntryAdapter adapter) {
        this.adapter = adapter;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        ArrayList<AbstractMap.SimpleEntry<String, String>> filteredResults = new ArrayList<>();

        adapter.filterPositions = new ArrayList<>();

        // The copy is made only when none exists, so a second query searches the full list and not
        // the narrowed one.
        if (adapter.originalEntries == null) {
            adapter.originalEntries = new ArrayList<>(adapter.entries);
        }

        if (TextUtils.isEmpty(constraint)) {
            results.count = adapter.originalEntries.size();
            results.values = adapter.originalEntries;
            adapter.originalEntries = null;
        } else {
            StringBuilder search = new StringBuilder();
            // Query and keys are both lowercased, so matching ignores case.
            constraint = constraint.toString().toLowerCase();

            // Whitespace in the query matches any run of characters
            search.append(".*");
            // A query "cpu gov" becomes ".*cpu.*gov.*"; the words themselves are matched as typed.
            for (String word : TricksterUtils.SPACES_PATTERN.split(constraint)) {
                search.append(Pattern.quote(word)).append(".*");
            }

            Pattern pattern = Pattern.compile(search.toString());

            for (int i = 0; i < adapter.originalEntries.size(); i++) {
                AbstractMap.SimpleEntry<String, String> entry =
                        (AbstractMap.SimpleEntry<String, String>) adapter.originalEntries.get(i);

                // matches() must span the whole key: with "cpu gov", "cpu_governor" matches but
                // "gov_cpu" doesn't, since the words must occur in order.
                if (pattern.matcher(entry.getKey().toLowerCase()).matches()) {
                    filteredResults.add(entry);
                    adapter.filterPositions.add(i);
                }
            }

            results.count = filteredResults.size();
            results.values = filteredResults;
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.entries = TricksterUtils.identity(results.values);
        adapter.notifyDataSetChanged();
    }
}
