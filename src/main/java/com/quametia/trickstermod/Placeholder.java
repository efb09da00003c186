/*
 * Empty final class with no fields or methods.
 */
package com.quametia.trickstermod;

public final class Placeholder {
}
