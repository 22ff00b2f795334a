package com.braroria.transport.thrift;

import org.apache.thrift.transport.TTransportException;

/**
 * An exception thrown by the message socket transport if a timeout
 * occurs
 */
public class MessageSocketTransportException extends TTransportException
{
	/** Magic socket value to indicate listen is being shutdown */
	public static final int LISTEN_SHUTDOWN = 1000;

	/**
	 * Type stays UNKNOWN and the message is null.
	 */
	public MessageSocketTransportException()
	{
	}

	/**
	 * @param type
	 * @param message
	 * @param cause
	 */
	public MessageSocketTransportException(int type, String message, Throwable cause)
	{
		// type is what getType() returns. LISTEN_SHUTDOWN (1000) lets acceptors' callers tell a
		// listen shutdown apart from other transport errors.
		super(type, message, cause);
	}

	/**
	 * @param type
	 * @param message
	 */
	public MessageSocketTransportException(int type, String message)
	{
		super(type, message);
	}

	/**
	 * @param type
	 * @param cause
	 */
	public MessageSocketTransportException(int type, Throwable cause)
	{
		super(type, cause);
	}

	/**
	 * @param type
	 */
	public MessageSocketTransportException(int type)
	{
		super(type);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public MessageSocketTransportException(String message, Throwable cause)
	{
		// Constructors without a type leave it as UNKNOWN.
		super(message, cause);
	}
	/**
	 * @param message
	 */
	public MessageSocketTransportException(String message)
	{
		super(message);
	}

	/**
	 * @param cause
	 */
	public MessageSocketTransportException(Throwable cause)
	{
		super(cause);
	}
}
