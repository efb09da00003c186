/*
 * Callback that receives the items an undo restores, in reverse of the order they were pushed.
 */
package com.quametia.trickstermod.main.widget;

import java.util.ArrayList;

public interface UndoListener {

    void onItemsRestored(ArrayList restored);
}
