/*
 * Attached as a touch listener to fragment views. It feeds every event to a GestureDetector, and
 * each qualifying horizontal fling becomes a swipe callback on the activity, which must implement
 * SwipeListener. onTouch records the touched view, so onFling can report which view was swiped.
 */
package com.quametia.trickstermod.main.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quametia.trickstermod.main.widget.SwipeListener;

/**
 * Turns a horizontal fling on a fragment's view into a swipe call on its activity. Touches still
 * reach the view, so it keeps scrolling.
 */
public class FragmentTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private final SwipeListener listener;
    private final GestureDetector detector;
    private View touchedView;

    public FragmentTouchListener(Activity activity) {
        // The cast fails with ClassCastException unless the activity implements SwipeListener.
        this.listener = (SwipeListener) activity;
        this.detector = new GestureDetector(activity, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Remembered here because onFling is not given the view.
        touchedView = v;
        detector.onTouchEvent(event);
        // Returning false leaves the event unconsumed, so the view still scrolls and clicks.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The detector can pass a null start event when it never saw the down event, so no swipe
        // can be measured.
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Mostly horizontal and long enough: a finger moving left asks for the next tab.
        if (Math.abs(dx) > 2 * Math.abs(dy) && Math.abs(dx) > 100) {
            // Example: dx = -150 and dy = 40 give 150 > 80 and 150 > 100, so the swipe goes left;
            // dx = 90 is too short and is ignored.
            if (dx < 0) {
                listener.onSwipeToLeft(touchedView);
            } else {
                listener.onSwipeToRight(touchedView);
            }
            return true;
        }
        return false;
    }
}
