/*
 * Shows the undo popup at the bottom centre of its button's window, raised by 15 dp turned into
 * pixels, for example 30 px at density 2.0.
 */
package com.quametia.trickstermod.main.widget;

import android.view.Gravity;

class ShowPopupRunnable implements Runnable {

    final UndoPopup undo;
    final float density;

    ShowPopupRunnable(UndoPopup undo, float density) {
        this.undo = undo;
        this.density = density;
    }

    @Override
    public void run() {
        undo.undoPopup.showAtLocation(undo.undoButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                (int) (density * 15.0f));
    }
}
