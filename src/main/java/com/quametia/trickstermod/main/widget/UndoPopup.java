/*
 * Holds recently deleted items on a stack and shows a popup with an undo button until a timeout
 * passes. pushDeleted stacks each item plus the batch size, restarts the timeout and shows the
 * popup. A click on the button pops the newest batch and hands it to the UndoListener. The latest
 * timeout message calls clear, which empties both stacks and dismisses the popup. saveState and
 * restoreState carry both stacks through a Bundle.
 */
package com.quametia.trickstermod.main.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;

@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class UndoPopup implements View.OnClickListener, View.OnTouchListener {

    private Context context;
    private UndoHandler undoHandler;
    private UndoListener undoListener;

    Button undoButton;
    PopupWindow undoPopup;
    private TextView messageView;

    // Deleted items, newest on top. With opCounts, this lets onClick pop exactly one delete's
    // items: deleting [a,b] then [c] gives items c,b,a from the top and counts 1,2, so undo
    // restores [c] first and then [b,a].
    private ArrayDeque deletedItems = new ArrayDeque();
    // Number of items removed by each delete operation, most recent first
    private ArrayDeque opCounts = new ArrayDeque();

    // Milliseconds before the newest scheduled timeout clears everything. A delete, an undo that
    // leaves items, or a touch while the popup shows schedules a new one.
    private int timeout = 5000;

    public UndoPopup(Context context, UndoListener undoListener) {
        this.context = context;
        this.undoListener = undoListener;
        setupViews();
    }

    public void pushDeleted(ArrayList deleted) {
        if (deleted.size() != 0) {
            for (Object item : deleted) {
                deletedItems.push(item);
            }
            opCounts.push(deleted.size());
            // A new timeout with a new token makes any pending one stale, so an older timeout
            // can't close the popup early after this delete.
            scheduleTimeout();
            showPopup();
        }
    }

    private void updateMessage() {
        // Counts items, not batches: deletes of 2 and then 1 item show the plural message with 3.
        int count = deletedItems.size();
        if (count > 1) {
            messageView.setText(context.getResources().getString(R.string.n_items_deleted, count));
        } else {
            messageView.setText(context.getResources().getString(R.string.item_deleted));
        }
    }

    private void scheduleTimeout() {
        undoHandler.sendMessageDelayed(undoHandler.obtainMessage(undoHandler.nextToken()), timeout);
    }

    public void clear() {
        deletedItems = new ArrayDeque();
        opCounts = new ArrayDeque();
        undoPopup.dismiss();
    }

    private void setupViews() {
        undoHandler = new UndoHandler(this);

        LayoutInflater inflater = LayoutInflater.from(context);
        View undoView = inflater.inflate(R.layout.view_undo_popup, null);

        undoButton = (Button) undoView.findViewById(R.id.undo);
        undoButton.setOnClickListener(this);

        messageView = (TextView) undoView.findViewById(R.id.text);

        undoPopup = new PopupWindow(undoView);
        undoPopup.setAnimationStyle(R.style.undo_fade_animation);
    }

    public boolean isEmpty() {
        return (deletedItems.size() == 0);
    }

    @Override
    public void onClick(View view) {
        ArrayList restoredItems = new ArrayList();
        // Needs at least one pending batch, since ArrayDeque.pop throws NoSuchElementException on
        // an empty deque.
        int opCount = (int) opCounts.pop();

        for (int i = 0; i < opCount; i++) {
            restoredItems.add(deletedItems.pop());
        }

        undoListener.onItemsRestored(restoredItems);

        if (deletedItems.size() == 0) {
            clear();
        } else {
            showPopup();
            scheduleTimeout();
        }
    }

    public void restoreState(Bundle bundle) {
        // The keys match those saveState writes. If no items deque is stored, both deques are
        // reset together so counts and items stay paired.
        opCounts = TricksterUtils.identity(bundle.getSerializable("delete_op_tracker"));
        deletedItems = TricksterUtils.identity(bundle.getSerializable("deleted_items"));
        if (deletedItems == null) {
            deletedItems = new ArrayDeque();
            opCounts = new ArrayDeque();
        }

        if (deletedItems.size() != 0) {
            showPopup();
        }
    }

    public void saveState(Bundle bundle) {
        bundle.putSerializable("delete_op_tracker", opCounts);
        bundle.putSerializable("deleted_items", deletedItems);
        undoPopup.dismiss();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (undoPopup.isShowing()) {
            scheduleTimeout();
        }

        // Returning false leaves the touch unconsumed for the view.
        return false;
    }

    private void showPopup() {
        updateMessage();

        if (!undoPopup.isShowing()) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float density = metrics.density;
            int screenWidth = metrics.widthPixels;

            // The width is 400 dp capped at 90% of the screen width: at density 2.0 on a 720 px
            // screen, min(800, 648) gives 648 px. The height of 56 dp is 112 px.
            undoPopup.setWidth((int) Math.min(400.0f * density, 0.9f * screenWidth));
            undoPopup.setHeight((int) (56.0f * density));

            // Showing is posted to the main thread's queue rather than done inline. (The button
            // is not attached before the popup shows, so its own queue would never run.)
            undoHandler.post(new ShowPopupRunnable(this, density));
        }
    }

}
