package com.braroria.transport;

import java.io.IOException;

/**
 * A message transport exception is thown when a message transport related
 * error occurs during sending or receiving of a message.  This exception
 * can be terminal or non-terminal depending on whether or not the transport
 * is in such a state whereby a disconnect is warrented (TIMEOUT, CONNECTION_CLOSED)
 */
public class MessageTransportException extends IOException
{
	/**
	 * Attaches a MessageStatus so a catcher can decide whether the transport needs a disconnect.
	 */
	public MessageTransportException(String message,MessageStatus status)
	{
		super(message);
		this.status = status;
	}
	/**
	 * Left null by every constructor except the one taking a status, so readers must allow for
	 * null.
	 */
	public MessageStatus     status;
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message, cause or status.
	 */
	public MessageTransportException()
	{
	}

	/**
	 * @param message
	 * @param cause
	 */
	public MessageTransportException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public MessageTransportException(String message)
	{
		super(message);
	}

	/**
	 * @param cause
	 */
	public MessageTransportException(Throwable cause)
	{
		super(cause);
	}
}
