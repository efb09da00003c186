/*
 * Package-private class with no members, carrying no data or behavior.
 */
package com.quametia.trickstermod.tool;

class EmptyMarker {
}
