/*
 * Unchecked exception; the class-and-cause constructor records the cause and prints its stack
 * trace.
 */
package com.syvino.mobile.lang;

public class ApplicationException extends RuntimeException {
	
	public ApplicationException(Class cls, Exception ex) {
		initCause(ex);
		ex.printStackTrace();
	}
	
	public ApplicationException(String string) {
	}
}
