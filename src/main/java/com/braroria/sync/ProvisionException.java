package com.braroria.sync;

import com.braroria.rpc.dm.ProvisionResponseCode;

/**
 * Exception class used when an attempt to provision/authenticate to a server fails.
 * 
 */
public class ProvisionException extends Exception {
	private static final long serialVersionUID = 5331182046592276765L;
	public final ProvisionResponseCode status;
	public final String message;
	
	// Constructor
	public ProvisionException(ProvisionResponseCode status, String message) {
		super(message);
		this.status = status;
		this.message = message;
	}
	public ProvisionException(ProvisionResponseCode status,
			String message, Throwable e) {
		super(message,e);
		this.message = message;
		this.status = status;
	}
}
