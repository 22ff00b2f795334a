package com.braroria.sync;

/**
 * Exception class used when an encrypted string is supplied that doesn't appear to be encrypted.
 * 
 */
public class NotEncryptedException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotEncryptedException() {
        super();
    }

    public NotEncryptedException(String cause) {
        super(cause);
    }

    public NotEncryptedException(String reason, Throwable cause) {
        super(reason, cause);
    }

}
