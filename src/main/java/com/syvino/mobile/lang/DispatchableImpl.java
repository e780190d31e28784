/*
 * Base IDispatchable2 whose get() answers null for every property.
 */
package com.syvino.mobile.lang;

public abstract class DispatchableImpl implements IDispatchable2 {
	
	public Object get(int property, Object value) {
		return null;
	}
}
