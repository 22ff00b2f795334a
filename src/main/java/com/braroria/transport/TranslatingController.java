package com.braroria.transport;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An message controller translates address messages in send and receive
 * messages.  This basically allows in-process translation of message addresses
 * to easily implement a load balancing transport or on the send side translate
 * logical endpoints to physical addresses.
 */
public abstract class TranslatingController<UpstreamAddress,DownstreamAddress>
	implements IMessageStreamController<UpstreamAddress>,IMessageSink<DownstreamAddress>
{

	/** Message sink lookup table */
	private ConcurrentMap<UpstreamAddress,IMessageSink<UpstreamAddress>> mSinkMap;

	/** The downstream message stream controller that we forward messages to */
	private IMessageStreamController<DownstreamAddress> mDownstream;

	/** Ctor */
	public TranslatingController(IMessageStreamController<DownstreamAddress> downstream)
	{
		mDownstream = downstream;
		mSinkMap = new ConcurrentHashMap<>();
	}

	/* (non-Javadoc)
	 * @see com.braroria.transport.IMessageStreamController#bind(java.lang.Object, short)
	 */
	@Override
	public void bind(UpstreamAddress local,short port)
	{
		// no op
	}

	/* (non-Javadoc)
	 * @see com.braroria.transport.IMessageStreamController#setSink(java.lang.Object, com.braroria.transport.IMessageSink)
	 */
	@Override
	public void setSink(UpstreamAddress source,IMessageSink<UpstreamAddress> sink)
	{
		// One sink per upstream address. A second call for the same address replaces the earlier
		// sink.
		mSinkMap.put(source,sink);
	}

	/* (non-Javadoc)
	 * @see com.braroria.transport.IMessageStreamController#connect(java.lang.Object, java.lang.Object, short, long)
	 */
	@Override public SocketKey<UpstreamAddress> connect(
		UpstreamAddress local,
		UpstreamAddress remote,
		short port,
		long timeoutMs
	) throws MessageTransportException
	{
		// Both addresses are translated on the way down. The downstream key that comes back is
		// translated up, so callers only ever hold upstream keys.
		return this.upstreamKey(
			mDownstream.connect(
				this.translateAddress(local),
				this.translateAddress(remote),
				port,
				timeoutMs
			)
		);
	}

	/* (non-Javadoc)
	 * @see com.braroria.transport.IMessageStreamController#disconnect(com.braroria.transport.SocketKey)
	 */
	@Override
	public void disconnect(SocketKey<UpstreamAddress> socket)
		throws MessageTransportException
	{
		// downstreamKey must map the upstream key back to the key the downstream controller issued
		// in connect.
		mDownstream.disconnect(this.downstreamKey(socket));
	}

	/* (non-Javadoc)
	 * @see com.braroria.transport.IMessageStreamController#send(com.braroria.transport.SocketKey, java.nio.ByteBuffer, int, com.braroria.transport.MessageStatus)
	 */
	@Override
	public boolean send(
		SocketKey<UpstreamAddress> key,ByteBuffer bytes,int messageId,MessageStatus status
	) throws MessageTransportException
	{
		// The buffer, message id and status are passed down untranslated.
		return mDownstream.send(this.downstreamKey(key),bytes,messageId,status);
	}

	/* (non-Javadoc)
	 * @see com.braroria.transport.IMessageSink#sink(com.braroria.transport.SocketKey, com.braroria.transport.IMessage)
	 */
	@Override
	public boolean sink(
		SocketKey<DownstreamAddress> key,
		IMessage<DownstreamAddress> message
	)
	{
		// The message is translated first, and the lookup uses its upstream destination, which
		// matches the addresses registered through setSink. The key is translated only after a
		// sink is found.
		IMessage<UpstreamAddress> upstream = this.translate(message);
		IMessageSink<UpstreamAddress> sink = mSinkMap.get(upstream.getTo());
		// When no sink is registered for the destination, the message is refused with false.
		return (sink != null)
			   ? sink.sink(this.upstreamKey(key),upstream)
			   : false;
	}

	/**
	 * Translate an upstream address into a downstream address
	 * @param upstream upstream address
	 * @return downstream address
	 */
	protected abstract
	DownstreamAddress translateAddress(UpstreamAddress upstream);

	/**
	 * Translate a downstream message into an upstream message
	 * @param downstream downstream message
	 * @return upstream message
	 */
	protected abstract
	IMessage<UpstreamAddress> translate(IMessage<DownstreamAddress> downstream);

	/**
	 * Translate a downstream socket key into an upstream socket key
	 * @param downstream key to translate
	 * @return the upstream key
	 */
	protected abstract
	SocketKey<UpstreamAddress> upstreamKey(SocketKey<DownstreamAddress> downstream);

	/**
	 * Translate a upstream socket key into downstream socket key
	 * @param upstream key to translate
	 * @return the downstream key
	 */
	protected abstract
	SocketKey<DownstreamAddress> downstreamKey(SocketKey<UpstreamAddress> upstream);
}
