/*
 * Checked exception for record store failures that keeps the underlying exception as its cause.
 */
package com.syvino.mobile.rms;

public class LocatorException extends Exception {
    public LocatorException() {
        super();
    }

    /**
     * Reuses the wrapped exception's message and prints its stack trace as soon as it is built.
     */
    public LocatorException(Exception e) {
        this(e.getMessage(), e);
        e.printStackTrace();
    }

    public LocatorException(String message, Exception e) {
        super(message);
        initCause(e);
    }
}
