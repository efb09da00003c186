/*
 * Maps each key to a HashSet of values, so repeated putValue calls on one key collect distinct
 * values; for example, putValue(k,1) twice and then putValue(k,2) leaves {1,2}.
 */
package me.timos.hash.multi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SetMultimap<K,V> extends HashMap<K,Set<V>>{

	/**
	 * put key + value
	 * @param key
	 * @param value
	 */
	public void putValue(K key, V value) {
	    if (hasValues(key)) {
	    	Set<V> vSet = get(key);
	    	if (vSet == null) {
	    		vSet = new HashSet<V>();
	    		put(key, vSet);
	    	}
	    	vSet.add(value);
	    } else {
	    	Set<V> vSet = new HashSet<V>();
	    	vSet.add(value);
	    	put(key, vSet);
	    }
	}
			
	/**
	 * True only when the key maps to a non-null, non-empty set; any exception during the lookup
	 * counts as false.
	 */
	public boolean hasValues(K key) {
	    try {
	    	Set<V> vSet = get(key);
	    	if (vSet != null && vSet.size() > 0) {
	    		return true;
	    	}
	    } catch (Exception e) {}
	    return false;
	}
}
