/*
 * Unchecked exception that System2.newInstance throws when instantiation fails.
 */
package com.syvino.mobile.lang;

public class CreateObjectException extends RuntimeException {
	
	public CreateObjectException() {
		super();
	}
	
	public CreateObjectException(String message) {
	}
}
