/*
 * Delivers delayed timeout messages for an UndoPopup and holds it only weakly. nextToken bumps a
 * counter, and only the message whose what equals the latest value clears the popup.
 */
package com.quametia.trickstermod.main.widget;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class UndoHandler extends Handler {

    private WeakReference ref;
    private int token;

    public UndoHandler(UndoPopup parent) {
        ref = new WeakReference(parent);
    }

    // Only the message carrying the latest token clears the popup
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == token) {
            UndoPopup popup = (UndoPopup) ref.get();
            if (popup != null) {
                popup.clear();
            }
        }
    }

    public int nextToken() {
        return ++token;
    }
}
