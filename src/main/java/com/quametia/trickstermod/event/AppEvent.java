/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.quametia.trickstermod.event;

public class AppEvent {
}
