// Stand-in for the Windows Live sign-in service: a call that failed.
package com.microsoft.live;

public class LiveOperationException extends Exception {

	public LiveOperationException(String message) {
		super(message);
	}
}
