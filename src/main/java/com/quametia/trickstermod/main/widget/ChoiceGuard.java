/*
 * Callbacks that ListTouchHelper uses to decide which rows may be swiped and to remove the rows
 * dismissed.
 */
package com.quametia.trickstermod.main.widget;

import android.widget.ListView;

/**
 * Decides which list rows may be swiped away and removes them.
 */
public interface ChoiceGuard {
    /**
     * Asked when the finger goes down; a false answer means the row cannot be dragged at all.
     */
    boolean canDismiss(int position);

    /**
     * positions are list positions, header rows counted, in descending order.
     */
    void onDismiss(ListView listView, int[] positions);
}
