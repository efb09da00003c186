/*
 * A single-method contract for objects that can be asked to refresh.
 */
package com.quametia.trickstermod.main;

public interface Refreshable {
    public void refresh();
}
