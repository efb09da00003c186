/*
 * Draws donate options as simple dialog rows. Each item is an AbstractMap.SimpleEntry whose key is
 * a string resource id and whose value is a drawable resource id, shown as text with the icon on
 * its left.
 */
package com.quametia.trickstermod.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.List;

class DonateAdapter extends ArrayAdapter {
    final ActivityDonate activity;

    DonateAdapter(ActivityDonate activity, Context context, int layoutId, int viewId, List items) {
        super(context, layoutId, viewId, items);
        this.activity = activity;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        TextView textView;

        // A recycled row carries its TextView in the view tag, so findViewById runs only once per
        // newly inflated row.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.select_dialog_item, parent, false);
            textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(textView);
        } else {
            textView = (TextView) convertView.getTag();
        }

        AbstractMap.SimpleEntry item = (AbstractMap.SimpleEntry) getItem(pos);

        // Converts 5 dp to pixels with rounding; for example, a density of 1.5 gives (int)(7.5 +
        // 0.5) = 8.
        int drawablePadding = (int) (5 * activity.getResources().getDisplayMetrics().density + 0.5f);

        // Key and value are unboxed from Object, so both must be Integer resource ids; any other
        // type throws ClassCastException, and null throws NullPointerException.
        textView.setText((int) item.getKey());
        textView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable((int) item.getValue()),
                null, null, null);
        textView.setCompoundDrawablePadding(drawablePadding);

        return convertView;
    }
}
