/*
 * Implemented by an activity so FragmentTouchListener can tell it which view was swiped, and in
 * which direction.
 */
package com.quametia.trickstermod.main.widget;

import android.view.View;

/**
 * An activity whose fragments' views report horizontal swipes to it.
 */
public interface SwipeListener {
    void onSwipeToLeft(View view);

    void onSwipeToRight(View view);
}
