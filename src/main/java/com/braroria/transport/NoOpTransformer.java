package com.braroria.transport;

/**
 * The no op transformer simply returns the before and after message that
 * it is passed in transformBeforeSend/transformAfterReceive.  It is simply
 * a convenience class for passing to methods that require a transformer
 * or a way to configure the MessageSocketManager to not transform the
 * messages passing through
 */
public class NoOpTransformer<Address> implements IMessageTransformer<Address>
{

	/**
	 * Returns the same instance it was given. The sender argument is ignored.
	 */
	@Override
	public
	IMessage<Address> transformBeforeSend(
		IMessage<Address> message, IMessageSender<Address> me
	)
		throws MessageTransportException
	{
		return message;
	}

	@Override
	public
	IMessage<Address> transformAfterReceive(
		IMessage<Address> transformed, IMessageSender<Address> me
	)
		throws MessageTransportException
	{
		// Returns the received instance unchanged.
		return transformed;
	}

	/**
	 * No transform here depends on the local address, so it is ignored.
	 */
	@Override public void setLocalAddress(Address addr)
		throws MessageTransportException
	{
		// don't care
	}
}
