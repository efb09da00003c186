/*
 * ArrayAdapter for the icon picker that draws each row with the author name and icon of the
 * IconAuthor at that position, with 5dp of padding between them.
 */
package com.quametia.trickstermod.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quametia.trickstermod.IconAuthor;

class IconAdapter extends ArrayAdapter<IconAuthor> {
    /**
     * Rows are read from this array by position, not from the adapter's objects, so the two arrays
     * must line up; IconDialogFragment passes the same array for both.
     */
    final IconAuthor[] icons;
    final IconDialogFragment picker;

    IconAdapter(IconDialogFragment picker, Context context, int resource, int textViewResourceId,
                IconAuthor[] objects, IconAuthor[] icons
    ) {
        super(context, resource, textViewResourceId, objects);

        this.picker = picker;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text;

        // The TextView is cached in the row's tag so that recycled rows skip findViewById.
        if(convertView == null) {
            convertView = super.getView(position, null, parent);
            text = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(text);
        } else
            text = (TextView) convertView.getTag();

        text.setText(icons[position].getAuthorName());
        text.setCompoundDrawablesWithIntrinsicBounds(icons[position].getIcon(), null, null, null);
        // Converts 5dp to pixels, rounded. At density 2.0, 5*2.0+0.5 = 10.5, which casts to 10.
        // The picker must be attached to an activity at this point.
        text.setCompoundDrawablePadding((int) (5
                * picker.getActivity().getResources().getDisplayMetrics().density + 0.5f
        ));

        return convertView;
    }
}
