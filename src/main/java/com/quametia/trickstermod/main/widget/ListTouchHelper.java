/*
 * Gives a ListView swipe-to-dismiss when the owner feeds it touch events and installs its scroll
 * listener. A down event picks the row under the finger if the guard allows it. Moves slide that
 * row sideways once the drag is clearly horizontal. On release past half the row's width the guard
 * is asked to remove it; otherwise the row snaps back.
 */
package com.quametia.trickstermod.main.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe-to-dismiss for a ListView: a row dragged sideways past half its width is handed to the
 * guard to be removed; a shorter drag snaps back.
 */
public class ListTouchHelper {
    private final ListView listView;
    private final ChoiceGuard guard;
    /**
     * The platform touch slop in pixels, which a drag must pass before it counts as a swipe.
     */
    private final int slop;
    private boolean enabled = true;
    private boolean paused;
    private float downX;
    private float downY;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private boolean swiping;

    public ListTouchHelper(ListView listView, ChoiceGuard guard) {
        this.listView = listView;
        this.guard = guard;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Pauses swiping while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses swiping; a fling or an idle list clears the
                // pause.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    public boolean onTouch(View view, MotionEvent event) {
        // Returning false while disabled or paused leaves every event to the list.
        if (!enabled || paused) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                // Child views are indexed from the first visible row. Example: position 7 with
                // first visible position 5 is child 2. A row the guard refuses leaves downView
                // null.
                downView = downPosition == ListView.INVALID_POSITION || !guard.canDismiss(downPosition)
                        ? null : listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downView != null) {
                    float dx = event.getX() - downX;
                    // The swipe starts once the horizontal movement passes the slop and exceeds
                    // the vertical one; after that it stays a swipe until release.
                    if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                        swiping = true;
                    }
                    if (swiping) {
                        downView.setTranslationX(dx);
                        // Consumed only while swiping, so the list does not scroll or click during
                        // a drag.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    float dx = event.getX() - downX;
                    // The row is put back in place on release or cancel, whether or not it is
                    // dismissed.
                    downView.setTranslationX(0);
                    // A cancel never dismisses. Example: on a 600 px row, dx = 320 exceeds 300 and
                    // dismisses, while dx = 250 snaps back. The width is halved in integer
                    // arithmetic.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > downView.getWidth() / 2) {
                        guard.onDismiss(listView, new int[]{downPosition});
                    }
                }
                // Cleared so that moves before the next down event do nothing.
                downView = null;
                swiping = false;
                break;
        }
        return false;
    }
}
