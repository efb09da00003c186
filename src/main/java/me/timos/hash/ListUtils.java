/*
 * Holds a bounds-checked list lookup that gives null instead of throwing for an index outside the
 * list.
 */
package me.timos.hash;

import java.util.List;

public class ListUtils {
	/**
	 * The element at index, or null when the index is out of range.
	 */
	public static <T> T safeGet(List<T> list, int index) {
		return (index >= 0 && index < list.size()) ? list.get(index) : null;
	}
}
