/*
 * Empty class with no members; its type is its only content.
 */
package com.quametia.trickstermod.event;

public class InitDoneEvent {
}
