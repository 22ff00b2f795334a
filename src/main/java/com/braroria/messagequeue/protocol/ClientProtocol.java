/*
 * Implements the client side of the packet protocol. It announces this endpoint with SYN packets,
 * sends DATA, ERROR and KEEPALIVE packets through one sender, and routes received packets to sinks
 * keyed by destination. Outgoing packets go through sendInternal, which applies the optional
 * transformer before handing them to the current sender. Incoming packets enter through
 * handleReceived, which answers keepalives and unknown types and passes the rest to sink. There,
 * probes, SYN handlers and the transformer or key processor are applied before delivery. setSender
 * must be called first, because handleReceived drops every packet while no sender is set.
 */
package com.braroria.messagequeue.protocol;

import com.braroria.base.utils.NamedThreadFactory;
import com.braroria.base.utils.ThreadUtils;
import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.PacketType;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DefaultRoutes;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.rpc.entperisemgmt.RouterInfo;
import com.braroria.transport.DebugState;
import com.braroria.transport.IMessage;
import com.braroria.transport.IMessageSender;
import com.braroria.transport.IMessageSink;
import com.braroria.transport.IMessageStreamController;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.SocketKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientProtocol
{
	private static final Logger logger = LoggerFactory.getLogger("mq." + ClientProtocol.class.getSimpleName());

	/**
	 * Guards mLocalAddress and mRoutingAddress as a pair, so getAddress and setAddress always see
	 * them change together.
	 */
	private final Object mAddressLock;
	private final RoutingContext.Options mOptions;
	private final KeyProcessor mKeyProcessor;
	/**
	 * Packet form of mRoutingAddress, used as the source of SYN, keepalive and probe packets. It
	 * stays null until an address comes from the options or from setAddress.
	 */
	private PacketAddress mLocalAddress;
	private IMessageStreamController<PacketAddress> mController;
	private RoutingAddress mRoutingAddress;

	/**
	 * This is the same list object as options.secondaryAddresses. addLocalAddresses appends to it,
	 * so anything else holding those options sees the change.
	 */
	private final List<RoutingAddress> mSecondaryLocalAddresses;
	/**
	 * Keyed by a packet's destination address, which sink() looks up to find the target sink.
	 */
	private final Map<PacketAddress, IMessageSink<PacketAddress>> mSinkMap;
	private final List<IMessageSink<PacketAddress>> mSynHandlers;
	private final List<Runnable> mOnConnectHandlers;
	/**
	 * One daemon thread with room for 5 queued on-connect callbacks. Further submissions are
	 * logged and dropped by the handler set in the constructor.
	 */
	private final ThreadPoolExecutor mOnConnectExecutor;
	private RouterInfo mLocalRouterInfo;

	private IMessageSender<PacketAddress> mSender;
	/**
	 * Fallback sink for single sink address classes when no sink is registered for a packet's
	 * destination.
	 */
	private IMessageSink<PacketAddress> mFirstSink;

	/**
	 * Router and multi-tenant addresses can deliver received packets to one default sink instead
	 * of needing a sink for each destination.
	 */
	private static boolean isSingleSinkClass(RoutingAddress.AddressClass cls)
	{
		return cls.isMultiTenantMode() || cls.isRouter();
	}

	public ClientProtocol(RoutingContext.Options options)
	{
		mOptions = options;
		mAddressLock = new Object();
		if (options.localAddress != null)
		{
			mLocalAddress = options.localAddress.toAddress();
			mRoutingAddress = options.localAddress;
		}
		mSecondaryLocalAddresses = options.secondaryAddresses;
		mSinkMap = new HashMap<PacketAddress, IMessageSink<PacketAddress>>();
		mSynHandlers = new ArrayList<IMessageSink<PacketAddress>>();
		mOnConnectHandlers = new ArrayList<Runnable>();
		mOnConnectExecutor = new ThreadPoolExecutor(1, 1,
				300L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(5), //at most 5 calls in the queue
				new NamedThreadFactory("MessageQueueOnConnect", true),
				new ThreadPoolExecutor.AbortPolicy());
		// Replaces the AbortPolicy given above, so a full queue logs a warning instead of making
		// submit throw inside sendSyn.
		mOnConnectExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler()
		{
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
			{
				logger.warn("Rejected on connect callback execution due to too many pending callbacks");
			}
		});
		mKeyProcessor = new KeyProcessor(mOptions.blocking_channel.key_requests);

	}

	public void addOnConnectHandler(Runnable onConnectHandler)
	{
		mOnConnectHandlers.add(onConnectHandler);
	}

	public void setController(IMessageStreamController<PacketAddress> controller)
	{
		mController = controller;
	}

	public void setLocalRouterInfo(RouterInfo info)
	{
		this.mLocalRouterInfo = info;
	}

	public RoutingAddress getAddress()
	{
		synchronized (mAddressLock)
		{
			return mRoutingAddress;
		}
	}

	public void setAddress(RoutingAddress address)
	{
		synchronized (mAddressLock)
		{
			mLocalAddress = address.toAddress();
			mRoutingAddress = address;
		}
	}

	/**
	 * Returns false when the transformer throws, and false when no sender is set. If the
	 * transformer returns null, it has consumed the packet: that counts as sent and the sender is
	 * not called.
	 */
	private boolean sendInternal(Message m)
	{
		boolean sent = false;
		Message msgXformed = m;
		if (mOptions.transformer != null)
		{
			try
			{
				msgXformed = (Message) mOptions.transformer.transformBeforeSend(msgXformed, mSender);
			}
			catch (MessageTransportException e)
			{
				return sent;
			}

		}
		IMessageSender<PacketAddress> sender = getSender();
		sent = (msgXformed == null) || ((sender != null) && sender.send(msgXformed));

		return sent;

	}

	/**
	 * On-connect handlers run only after a SYN was actually handed to the sender. Each is queued
	 * on the single on-connect thread, so they run one at a time in registration order. Once 5 are
	 * waiting, later ones are dropped.
	 */
	public synchronized boolean sendSyn(IMessageSender<PacketAddress> sender)
	{
		boolean result = sendSynInternal(sender);
		if (result)
		{
			for (Runnable r : mOnConnectHandlers)
			{
				logger.debug("Submitting handler to handling queue. {}",
						ThreadUtils.getThreadPoolState("onConnectExecutor", mOnConnectExecutor));
				mOnConnectExecutor.submit(r);
				logger.debug("Submitted handler to handling queue. {}",
						ThreadUtils.getThreadPoolState("onConnectExecutor", mOnConnectExecutor));
			}
		}
		else
		{
			logger.info("Failed to send syn. Not running connect handlers");
		}
		return result;
	}

	/**
	 * The SYN goes to address 0 with zero message and connection ids and carries a routing
	 * configuration built from the primary and secondary addresses. The configuration's origin
	 * becomes the packet's source. The timestamp is whole seconds since the epoch, cast to int.
	 */
	private boolean sendSynInternal(IMessageSender<PacketAddress> sender)
	{
		boolean sent = false;
		if (sender != null)
		{
			Message packet = new Message(mLocalAddress, new PacketAddress(0), 0, 0, 0, PacketType.SYN);
			packet.setConfig(DefaultRoutes.instance.configuration(mRoutingAddress, mSecondaryLocalAddresses));
			// Only non-device endpoints in a non-clustered deployment announce themselves as
			// meshed. Every other case, including an unset cluster type, sends meshed false.
			if (mOptions.clusterType != null
					&& mOptions.clusterType.equals(RoutingContext.ClusterType.NON_CLUSTERED)
					&& !mRoutingAddress.addressClass.isDevice())
			{
				packet.getConfig().setMeshed(true);
			}
			else
			{
				packet.getConfig().setMeshed(false);
			}

			long timestamp = System.currentTimeMillis() / 1000L;
			packet.getConfig().setTimestamp((int) timestamp);
			packet.setFrom(packet.getConfig().getOrigin());
			// Router host, port and cluster are attached only once setLocalRouterInfo has been
			// called.
			if (mLocalRouterInfo != null)
			{
				packet.getConfig().setRouterHost(mLocalRouterInfo.getHostname());
				packet.getConfig().setRouterPort(mLocalRouterInfo.getPrimaryPort());
				packet.getConfig().setRouterCluster(mLocalRouterInfo.getCluster());
			}
			sent = sender.send(packet);
		}
		return sent;
	}


	/**
	 * Registers the sink for packets addressed to source and gives it the current connectivity at
	 * once; signalConnectivity later updates every registered sink. If parsing source throws a
	 * RoutingException, it is rethrown as a MessageTransportException and the sink is not put in
	 * the map.
	 */
	public synchronized void setSink(PacketAddress source, IMessageSink<PacketAddress> sink, boolean connected)
			throws MessageTransportException
	{
		// A single sink class of socket keeps only the most recently set sink as its default.
		if (mRoutingAddress != null && isSingleSinkClass(mRoutingAddress.addressClass) &&
				mSinkMap.size() > 0)
		{
			logger.debug("Replacing single sink for {}", mRoutingAddress);
			mFirstSink = sink;
		}
		try
		{
			// Remember the first sink as the fallback for packets with no matching sink.
			if (mFirstSink == null)
			{
				mFirstSink = sink;
			}
			RoutingAddress address = RoutingAddress.parse(source);
			DebugState.debug(this, "Adding address to listen for packets: %s", address.debugString());

			//set the connectivity of the sink to the passed in connectivity state.
			//this will get notified if connectivity changes in the future.
			sink.setConnectivity(connected);
			mSinkMap.put(source, sink);
		}
		catch (RoutingException re)
		{
			throw new MessageTransportException(re.getMessage(), re);
		}

	}

	public void addSynHandler(IMessageSink<PacketAddress> sink)
	{
		if (sink == null)
		{
			throw new NullPointerException("Attempt to add null syn handler");
		}
		mSynHandlers.add(sink);
	}

	public synchronized void setSender(IMessageSender<PacketAddress> sender)
	{

		mSender = sender;

	}

	/**
	 * Packets received while no sender is set are logged and discarded. Packet types not named in
	 * the switch are ignored without a reply.
	 */
	public synchronized void handleReceived(Message received)
	{
		if (mSender == null)
		{
			logger.error("Received packet when not connected!");
			return;

		}
		switch (received.getPacketType())
		{


		// A SYN without an error code is tagged with the SYN status, then falls through and is
		// sunk like the types listed below it.
		case SYN:
			if (!received.isSetErrorCode()) {
				received.setErrorCode(MessageStatus.SYN.getValue());
			}
		case ERROR:
		case DATA:
		case KEY_REQ:
		case KEY_RESP:
			boolean sunk = false;
			try
			{
				sunk = sink(received);
			}
			catch (Throwable thr)
			{
				logger.error("Unexpected exception when sinking packet {}. {}",
						new Object[] {received, thr.getMessage(), thr});
				thr.printStackTrace();
			}

			// Only DATA gets a reply when no sink accepts it. A copy is reversed, turned into an
			// ERROR with UNTRACKED_PACKET and stripped of its payload, so the sender learns the
			// connection is not tracked here.
			if (!sunk && received.getPacketType().equals(PacketType.DATA))
			{
				//construct an error packet and send it back to client.
				Message err = received.deepCopy();
				err.setFrom(received.getTo());
				err.setTo(received.getFrom());
				err.setPacketType(PacketType.ERROR);
				err.setError(MessageStatus.UNTRACKED_PACKET);
				err.unsetMessage();
				sendInternal(err);
			}

			break;
		case KEEPALIVE:
			sendInternal(ack(received));

			break;

		case UNKNOWN:
			logger.debug("Unknown packet received from {}", RoutingAddress.parseNullable(received.getFrom()));
			sendInternal(unknownPacketResponse(received));
			break;

		}
	}

	/**
	 * A DATA packet that could not be sent is rewritten in place as an ERROR with DROPPED_PACKET,
	 * its source and destination swapped. It is then sunk locally, so the local sink receives the
	 * failure as if the remote had sent it. Other packet types are dropped silently.
	 */
	public synchronized void handleDrop(IMessage<PacketAddress> message)
	{
		Message m = (Message) message;
		if (m.getPacketType().equals(PacketType.DATA))
		{
			m.unsetMessage();
			m.setPacketType(PacketType.ERROR);
			PacketAddress from = m.getFrom();
			m.setFrom(m.getTo());
			m.setTo(from);
			m.setError(MessageStatus.DROPPED_PACKET);
			try
			{
				sink(m);
			}
			catch (Throwable thr)
			{
				logger.error("Unexpected exception when dropping packet {}. {}",
						new Object[] {message, thr.getMessage(), thr});
			}

		}

	}

	/**
	 * Returns false without sending when no local address is known. The probe handler's return
	 * value is not used. The probe it worked on is then sent through sendInternal, so the regular
	 * transformer also applies.
	 */
	public synchronized boolean sendProbe(RoutingAddress address, String tag)
	{
		boolean sent = false;
		if (mLocalAddress != null)
		{
			Message probe = Tracing.constructProbe(mLocalAddress, address.toAddress(),
					tag);
			if (mOptions.probeHandler != null)
			{
				try
				{
					mOptions.probeHandler.transformBeforeSend(probe, mSender);
				}
				catch (MessageTransportException e)
				{
					logger.error("Failed to transform probe: ", e);
					return sent;
				}
			}

			sent = sendInternal(probe);
		}
		return sent;
	}

	/**
	 * Only ERROR packets with a status are considered. PROBE and PROBE_RESPONSE packets go through
	 * the probe handler first, and a PROBE is then answered with a response tracked under the
	 * client tag. The packet still goes on to normal sinking afterwards.
	 */
	private void handledProbe(Message m)
	{
		if ((m.getPacketType().equals(PacketType.ERROR)) && m.isSetErrorCode() && m.getError() != null)
		{
			if (mOptions.probeHandler != null)
			{
				if ((m.getError().equals(MessageStatus.PROBE) ||
						m.getError().equals(MessageStatus.PROBE_RESPONSE)))
				{
					try
					{
						m = (Message) mOptions.probeHandler.transformAfterReceive(m, mSender);
					}
					catch (MessageTransportException e)
					{
						logger.warn("Failed to handle incoming probe packet", e);
					}
				}
			}

			if (m.getError().equals(MessageStatus.PROBE) && mLocalAddress != null)
			{
				sendInternal(Tracing.constructProbeResponse(mLocalAddress, m, Tracing.TAG_CLIENT));
			}
		}
	}

	/**
	 * Works in this order: probe handling, sink lookup by destination, fallback to the default
	 * sink for single sink classes, then SYN handlers for a SYN that has no sink. The SYN
	 * handlers' results do not change the return value, which is false whenever no sink was found.
	 * mRoutingAddress must already be set.
	 */
	private boolean sink(Message m)
	{
		handledProbe(m);
		IMessageSink<PacketAddress> sink = mSinkMap.get(m.getTo());
		if (isSingleSinkClass(mRoutingAddress.addressClass) && sink == null)
		{
			sink = mFirstSink;
		}
		if (sink == null && !mSynHandlers.isEmpty() && m.getPacketType().equals(PacketType.SYN))
		{
			SocketKey<PacketAddress> tempKey = new SocketKey<PacketAddress>(m.getTo(),
					m.getFrom(),
					m.getConnectionHigh(),
					m.getConnectionLow(),
					m.getServerPort());
			tempKey.controller = mController;
			for (IMessageSink<PacketAddress> synHandler : mSynHandlers)
			{
				synHandler.sink(tempKey, m);
			}
		}
		boolean sunk;
		if (sink != null)
		{
			Message msgXformed = m;
			// DATA skips the transform when offload_transforms is set. Such packets reach the sink
			// untransformed, and the key's offloadTransforms flag tells the sink so.
			if (mOptions.transformer != null
					&& (!msgXformed.getPacketType().equals(PacketType.DATA) || !mOptions.blocking_channel.offload_transforms))
			{
				// With offloading on, a KEY_REQ is transformed asynchronously on the key processor
				// thread, and the untransformed packet is still passed on to the sink.
				if (msgXformed.getPacketType().equals(PacketType.KEY_REQ) && mOptions.blocking_channel.offload_transforms)
				{
					mKeyProcessor.processKeyRequest(mOptions.transformer, mSender, msgXformed);
				}
				else
				{
					try
					{
						msgXformed = (Message) mOptions.transformer.transformAfterReceive(msgXformed, mSender);
					} catch (MessageTransportException re)
					{
						logger.warn("Failed to transform received packet: " + re.getMessage());
						return false;
					}
				}
			}

			// A transformer result of null means the packet was consumed, which counts as sunk.
			if (msgXformed != null)
			{
				SocketKey<PacketAddress> key = new SocketKey<PacketAddress>(m.getTo(), m.getFrom(), m.getConnectionHigh(), m.getConnectionLow(), m.getServerPort());
				key.controller = mController;
				key.offloadTransforms = mOptions.blocking_channel.offload_transforms;
				try
				{
					sunk = sink.sink(key, msgXformed);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					logger.error("Unexpected exception while attempting to sink packet: " + m);
					sunk = false;
				}
			}
			else
			{
				sunk = true;
			}

		}
		else
		{
			logger.debug("Unable to find a sink for packet {}", m);
			sunk = false;
		}

		return sunk;
	}

	/**
	 * A KEEPALIVE is answered with a KEEPALIVE_ACK from the local address. Any other packet gets
	 * an ACK that keeps the original source, destination, message id and connection ids.
	 */
	public Message ack(Message m)
	{
		return new Message(m.packetType == PacketType.KEEPALIVE ? mLocalAddress : m.from, m.to,
				m.messageId,
				m.connectionLow , m.connectionHigh,
				m.packetType == PacketType.KEEPALIVE ? PacketType.KEEPALIVE_ACK : PacketType.ACK);
	}

	public synchronized void signalConnectivity(boolean connectivity)
	{
		Collection<IMessageSink<PacketAddress>> sinks = mSinkMap.values();
		for (IMessageSink<PacketAddress> sink : sinks)
		{
			sink.setConnectivity(connectivity);
		}
	}

	/**
	 * Opens a connection by sending an ERROR packet with CONNECT status and no payload. The two
	 * halves of a random UUID form the connection id that later packets on the returned key carry.
	 */
	public SocketKey<PacketAddress> connect(PacketAddress local, PacketAddress remote, short serverPort, long timeoutMs)
	{
		//the port here is the server port of listening server on remote.
		UUID uuid = UUID.randomUUID();
		SocketKey<PacketAddress> socketKey = new SocketKey<PacketAddress>(local, remote,
				uuid.getMostSignificantBits(),
				uuid.getLeastSignificantBits(),
				serverPort);
		socketKey.controller = mController;
		send(socketKey, null, 0, MessageStatus.CONNECT);
		return socketKey;
	}

	/**
	 * An OK status produces a DATA packet, and any other status produces an ERROR packet carrying
	 * that status. Returns whatever sendInternal returns.
	 */
	public boolean send(SocketKey<PacketAddress> key, ByteBuffer buf, int messageId, MessageStatus status)
	{
		Message message = new Message(key.local,
				key.remote,
				messageId,
				key.low, key.high, status.getValue() == MessageStatus.OK.getValue() ? PacketType.DATA : PacketType.ERROR);
		message.setServerPort(key.port);

		if (status.getValue() != MessageStatus.OK.getValue())
		{
			message.setError(status);
		}
		message.setMessage(buf);
		return sendInternal(message);
	}

	public void sendKeepalive()
	{
		sendInternal(new Message(mLocalAddress, new PacketAddress(0), 0, 0, 0, PacketType.KEEPALIVE));
	}

	public synchronized IMessageSender<PacketAddress> getSender()
	{
		return mSender;
	}

	/**
	 * Sends a CONNECT and then, straight away, CONNECTION_CLOSED from local to remote with server
	 * port 32767. Both packets pass through the transformer in sendInternal, and no connection is
	 * left open.
	 */
	public void primeTransformer(DeviceAddress local, EnterpriseServerAddress remote)
	{
		SocketKey<PacketAddress> key = connect(local.toAddress(),
				remote.toAddress(),
				Short.MAX_VALUE,
				100);
		send(key, null, 0, MessageStatus.CONNECTION_CLOSED);
	}

	/**
	 * Addresses already in the list are skipped. A new SYN advertising the larger list is sent
	 * only if at least one address was added, and unlike sendSyn this does not run the on-connect
	 * handlers.
	 */
	public synchronized void addLocalAddresses(List<RoutingAddress> addresses)
	{
		boolean updated = false;
		for (RoutingAddress address : addresses)
		{
			if (!mSecondaryLocalAddresses.contains(address))
			{
				mSecondaryLocalAddresses.add(address);
				updated = true;
			}
		}
		if (updated)
		{
			sendSynInternal(mSender);
		}
	}

	/**
	 * Sets the fallback that sink uses for single sink classes; a later setSink may replace it.
	 */
	public void setDefaultSink(IMessageSink<PacketAddress> sink)
	{
		mFirstSink = sink;
	}

	/**
	 * Builds an ERROR reply with UNKNOWN_PACKET_TYPE, swapping source and destination and keeping
	 * the message id and connection ids.
	 */
	public static Message unknownPacketResponse(Message m)
	{
		Message response = new Message(m.to, m.from,
				m.messageId,
				m.connectionLow, m.connectionHigh, PacketType.ERROR);
		response.setError(MessageStatus.UNKNOWN_PACKET_TYPE);
		return response;
	}
}
