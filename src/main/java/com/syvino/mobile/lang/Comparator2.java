/*
 * Two-argument comparison contract over untyped Objects, returning an int.
 */
package com.syvino.mobile.lang;

public interface Comparator2 {
	int compare(Object a, Object b);
}
