/*
 * Adds a get() lookup by int property and value to message dispatching.
 */
package com.syvino.mobile.lang;

public interface IDispatchable2 extends IDispatchable {
	
	Object get(int property, Object value);
}
