/*
 * Self-comparison contract taking an untyped Object argument.
 */
package com.syvino.mobile.lang;

public interface Comparable2 {
	int compareTo(Object o);
}
