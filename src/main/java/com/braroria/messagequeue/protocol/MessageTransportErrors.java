/*
 * Classifies transport failures for logging. handle walks a throwable's cause chain looking for a
 * socket timeout or a MessageTransportException with a recognised status. It logs the failure at a
 * level that matches its severity and reports whether it was recognised. Unrecognised failures are
 * logged as errors only when the caller asks for it.
 */
package com.braroria.messagequeue.protocol;

import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.transport.MessageTransportException;

import java.net.SocketTimeoutException;

import org.slf4j.Logger;

public class MessageTransportErrors
{
	/**
	 * Looks at the throwable and at most four of its causes. For example, a RuntimeException
	 * wrapping a MessageTransportException with CONNECTION_CLOSED is recognised on the second step
	 * and logged at debug. If nothing matches, the error log gets the last throwable examined; as
	 * the final argument, SLF4J logs its stack trace.
	 */
	public static boolean handle(String message, RoutingAddress remote, Throwable thr,
	                             Logger logger, boolean logErrorIfUnknown)
	{
		int maxDepth = 5;
		boolean handled = true;
		for (int i = 0; i < maxDepth; i++)
		{
			if (thr instanceof SocketTimeoutException)
			{
				logger.debug("{}. Connection to {} timed out. {}",
						new Object[]{message, remote, thr.getMessage()});
				return handled;
			}
			if (thr instanceof MessageTransportException)
			{
				MessageTransportException ex = (MessageTransportException) thr;
				if (handleMessageStatus(message, remote, logger, ex)) { return handled; }
			}
			if (thr.getCause() == null)
			{
				break;
			}
			thr = thr.getCause();
		}
		handled = false;
		if (logErrorIfUnknown)
		{
			logger.error("{} for {}", new Object[]{message, remote, thr});
		}
		return handled;
	}

	private static boolean handleMessageStatus(String message, RoutingAddress remote, Logger logger,
	                                        MessageTransportException ex)
	{
		boolean handled = false;
		// A null status is never recognised, so handle moves on to the next cause.
		if (ex.status != null)
		{
			switch (ex.status)
			{
				case TRANSFORM_FAILED:
					logger.info("{}. Failed to decrypt packet to/from {}. Check remote end provisioning status.",
							message, remote);
					handled = true;
					break;
				case CONNECTION_CLOSED:
					logger.debug("{}. Connection to {} closed.", message, remote);
					handled = true;
					break;
				case DROPPED_PACKET:
					logger.warn("{}. Not connected to the message router.", message);
					handled = true;
					break;
				case LISTEN_UNSUPPORTED:
					logger.warn("{}. Attempt to connect to a non-existing service on {}.",
							message, remote);
					handled = true;
					break;

				case DESTINATION_UNREACHABLE:
					logger.info("{}. {} is not reachable.", message, remote);
					handled = true;
					break;
				case OUT_OF_ORDER_PACKET:
					logger.warn("{}. Protocol error. Packets arriving out of order from {}.",
							message, remote);
					handled = true;
					break;
				case UNTRACKED_PACKET:
					logger.debug("{}. Untracked packet. {} probably closed the connection.",
							message, remote);
					handled = true;
					break;
				// These statuses are not failures in themselves, so they are logged as an
				// unexpected protocol failure but still count as recognised.
				case SYN:
				case OK:
				case CONNECT:
					logger.error("{}, Unexpected routing protocol failure! target: {}.",
							new Object[]{message, remote, ex});
					handled = true;
					break;
				// Any other status stays unrecognised, so handle keeps searching the cause chain.
				default:
					break;
			}
		}
		return handled;
	}
}
