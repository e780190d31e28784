package com.syvino.mobile.util;

/**
 * An int key for Hashtable2, equal to another EKey of the same key.
 */
public class EKey {

	public int key;

	public EKey(int key) {
		this.key = key;
	}

	public boolean equals(Object o) {
		return o instanceof EKey && ((EKey) o).key == key;
	}

	public int hashCode() {
		return key;
	}
}
