/*
 * Adapter showing key/value pairs in a two-line list item. While a filter is active, entries holds
 * the visible subset and originalEntries the full list, so remove and update must touch both.
 * ItemFilter, created by getFilter, works on these package-private fields.
 */
package com.quametia.trickstermod.main.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of key and value entries, filterable by key through ItemFilter.
 */
public class EntryAdapter extends BaseAdapter implements Filterable {
    private final LayoutInflater inflater;
    /**
     * The shown entries, a subset of originalEntries while a filter is active.
     */
    List entries;
    /**
     * The full list while filtered, null otherwise.
     */
    ArrayList originalEntries;
    ArrayList<Integer> filterPositions;

    public EntryAdapter(Context context, ArrayList entries) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move when rows are removed or inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is; only its two texts are rewritten.
            convertView = inflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false);
        }
        // Keys and values go through String.valueOf, so a null prints as "null".
        AbstractMap.SimpleEntry entry = getEntry(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(String.valueOf(entry.getKey()));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(String.valueOf(entry.getValue()));
        return convertView;
    }

    public AbstractMap.SimpleEntry getEntry(int position) {
        return (AbstractMap.SimpleEntry) entries.get(position);
    }

    public void removeEntry(int position) {
        // The entry is removed from the full list by equals, and SimpleEntry compares key and
        // value, so the first equal pair is the one removed.
        Object entry = entries.remove(position);
        if (originalEntries != null) {
            originalEntries.remove(entry);
        }
    }

    /**
     * Inserts in key order.
     */
    public void addEntry(AbstractMap.SimpleEntry entry) {
        int i = 0;
        // Linear scan to the first key that is not smaller. Example: with keys a, c, adding b
        // stops at i = 1; a key equal to an existing one goes before it.
        while (i < entries.size() && ((String) getEntry(i).getKey()).compareTo((String) entry.getKey()) < 0) {
            i++;
        }
        entries.add(i, entry);
    }

    /**
     * Gives every entry with the same key the entry's value.
     */
    public void updateEntry(AbstractMap.SimpleEntry entry) {
        // Both lists are visited, and originalEntries is skipped while it is null. Every entry
        // with that key receives the value, not only the first.
        for (List list : new List[]{entries, originalEntries}) {
            if (list != null) {
                for (Object item : list) {
                    AbstractMap.SimpleEntry e = (AbstractMap.SimpleEntry) item;
                    if (e.getKey().equals(entry.getKey())) {
                        e.setValue(entry.getValue());
                    }
                }
            }
        }
    }

    @Override
    public Filter getFilter() {
        // A new filter is made on each call, so no filter state carries over between calls.
        return new ItemFilter(this);
    }
}
