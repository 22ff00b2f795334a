/*
 * Builds an SSL Netty client that keeps one connection to a router picked from a comma-separated
 * list, and exposes it as a message stream controller backed by a ClientProtocol. The constructor
 * sets up a bootstrap whose pipeline factory is this object, then init parses the routers, wires
 * the protocol to this controller, creates three wheel timers and one shared handler, and picks a
 * random starting router that start connects to. The handler calls back into nextRouter, router
 * and bootstrap to move through the list when it reconnects.
 */
package com.braroria.messagequeue.netty.client;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.client.ISSLExceptionHandler;
import com.braroria.messagequeue.netty.PacketReader;
import com.braroria.messagequeue.netty.PacketWriter;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.messagequeue.protocol.ClientProtocol;
import com.braroria.rpc.entperisemgmt.RouterInfo;
import com.braroria.transport.IMessageSender;
import com.braroria.transport.IMessageSink;
import com.braroria.transport.IMessageStreamController;
import com.braroria.transport.IMessageTransformer;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.SocketKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLEngine;

import org.apache.commons.lang.math.RandomUtils;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.handler.timeout.WriteTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyQueueClient implements
		IMessageStreamController<PacketAddress>, ChannelPipelineFactory {

	public static final String MESSAGE_PARSE_HANDLER = "parser";
	public static final String MESSAGE_ROUTING_HANDLER = "router";
	public static final String MESSAGE_ENCODING_HANDLER = "encoder";
	private static final String READ_TIMEOUT_HANDLER = "read_timeout";
	private static final String WRITE_TIMEOUT_HANDLER = "write_timeout";
	public static final String SSL_HANDLER = "ssl_handler";

	/**
	 * Added to keepaliveSeconds so the write timeout fires two seconds after the read timeout
	 * would.
	 */
	private static final int WRITE_TIMEOUT_EPSILON_SECONDS = 2;

	private static final Logger logger = LoggerFactory.getLogger(NettyQueueClient.class.getSimpleName());

	private MessageQueueClientHandler mHandler;

	private RoutingContext mContext;

	private ClientBootstrap mBootstrap;
	private ClientProtocol mClientProtocol;
	private HashedWheelTimer mReadTimer;
	private HashedWheelTimer mWriteTimer;
	private HashedWheelTimer mHandlerTimer;

	private RoutingContext.Options mOptions;

	/**
	 * Routers in connection-string order; mRouterIndex marks the current one and only nextRouter
	 * or init changes it.
	 */
	private ArrayList<RouterState> mRouters;
	private int mRouterIndex;

	public NettyQueueClient(RoutingContext.Options options, ClientProtocol protocol) throws RoutingException {
		mBootstrap = new ClientBootstrap( new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool())); 
		mBootstrap.setPipelineFactory(this);
		mBootstrap.setOption("tcpNoDelay", true); 
		mBootstrap.setOption("keepAlive", true); 
		init(options, protocol);
	}

	public NettyQueueClient(RoutingContext.Options options) throws RoutingException {
		this(options, new ClientProtocol(options));
	}

	/**
	 * Runs from the constructor and again from resetRoutingOptions; it throws before touching any
	 * field if the list holds no routers, e.g. a connection string of "," splits into zero
	 * entries.
	 */
	private void init(RoutingContext.Options options, ClientProtocol protocol) throws RoutingException {
		final RoutingContext context = new RoutingContext(options);
		final RoutingAddress address = context.localAddress();

		final RouterState[] routers = RouterState.parseRouterList(options.connectionString);
		if(routers.length == 0)
			throw new RoutingException(3,
					"No routers specified");

		mContext = context;
		mClientProtocol = protocol;
		mClientProtocol.setAddress(address);
		mClientProtocol.setController(this);
		mClientProtocol.setLocalRouterInfo(options.localRouterInfo);

		mRouters = new ArrayList<RouterState>(routers.length);
		for(RouterState s : routers)
			mRouters.add(s);

		mOptions = options;
		// Runs before the new timers and handler exist, so on a re-init it tears down the old
		// handler and stops the old timers; on the first call every field it checks is still null
		// and nothing happens.
		cleanup();

		mReadTimer = new HashedWheelTimer();
		mWriteTimer = new HashedWheelTimer();
		mHandlerTimer = new HashedWheelTimer();

		mHandler = new MessageQueueClientHandler(
				mOptions.externalConnectivityHandler, mHandlerTimer,
				mClientProtocol, mContext, this);

		// Start index is drawn from 0 to size-1, e.g. 0, 1 or 2 for three routers.
		mRouterIndex= RandomUtils.nextInt(mRouters.size());
	}

	public ClientProtocol routingProtocol() {
		return mClientProtocol;
	}
	
	public void start() {
		logger.info("Starting client with router index {} of {}", mRouterIndex, mRouters.size());
		mRouters.get(mRouterIndex).connect(mBootstrap);
	}

	public boolean containsRouter(String host, int port) {
		for(RouterState router : mRouters) {
			if(router.host.equals(host) && router.port == port)
				return true;
		}

		return false;
	}

	public boolean maybeAddRouter(RouterInfo info) {
		throw new UnsupportedOperationException();
	}

	public void reconnect() {
		mHandler.reset();
	}

	public void cleanup() {
		if(mHandler != null) 
			mHandler.teardown();
		
		if(mReadTimer != null) 
			mReadTimer.stop();
		
		if(mWriteTimer != null) 
			mWriteTimer.stop();
		
		if(mHandlerTimer != null) 
			mHandlerTimer.stop();
	}
	
	public void teardown() {
		cleanup();
		mBootstrap.releaseExternalResources();
	}

	public void setSink(PacketAddress localAddr, IMessageSink<PacketAddress> sink)
			throws MessageTransportException {
		// The flag is true once the handler has set itself as sender after a successful handshake,
		// and false again after a connectivity failure clears it.
		mClientProtocol.setSink(localAddr, sink, mClientProtocol.getSender() != null);
	}

	public  IMessageSender<PacketAddress> getSender() { return null; }
	public  IMessageTransformer<PacketAddress> getTransformer() { return null; }

	public void bind(PacketAddress local, short port)
			throws MessageTransportException {
		// no-op
	}

	/**
	 * Stamping this controller on the key lets later calls made through the key come back to this
	 * client.
	 */
	public SocketKey<PacketAddress> connect(PacketAddress localAddr, PacketAddress remote, 
			short serverPort, long timeoutMs) throws MessageTransportException {
		SocketKey<PacketAddress> socketKey = mClientProtocol.connect(
				localAddr, remote, serverPort, timeoutMs);
		socketKey.controller = this;
		return socketKey;
	}

	public void disconnect(SocketKey<PacketAddress> socket)
			throws MessageTransportException {
		// no-op
	}

	public boolean send(SocketKey<PacketAddress> socket, ByteBuffer messageData,
			int messageId, MessageStatus status)
					throws MessageTransportException {
		return mClientProtocol.send(socket, messageData, messageId, status);
	}

	public void primeTransformer(PacketAddress local, PacketAddress remote)
			throws MessageTransportException {
		// connect to the remote on the control port and send a
		// connection-closed control message
		SocketKey<PacketAddress> key = 
				connect(local, remote,
						(short) 32767, 100);
		
		mClientProtocol.send(key, null, 0, MessageStatus.CONNECTION_CLOSED);
	}
	
	/**
	 * Called by the bootstrap for each new channel: every pipeline gets its own SSLEngine and
	 * timeout handlers but shares mHandler. Inbound data passes the timeouts, is decrypted by SSL,
	 * parsed by PacketReader and handed to the handler as a Message; outbound writes travel in
	 * reverse, so PacketWriter encodes before SslHandler encrypts.
	 */
	public ChannelPipeline getPipeline() throws Exception {
		// Create a default pipeline implementation.
		ChannelPipeline pipeline = Channels.pipeline();

		// create the ssl engine for this connection
		final SSLEngine engine = mContext.createSSLEngine();

		// With keepaliveSeconds of 30, reads time out after 30 seconds and writes after 32; a read
		// timeout makes the handler send a keepalive until keepaliveDisconnectCutoff is reached.
		pipeline.addLast(READ_TIMEOUT_HANDLER, new ReadTimeoutHandler(mReadTimer, mContext.options.keepaliveSeconds));
		pipeline.addLast(WRITE_TIMEOUT_HANDLER, new WriteTimeoutHandler(mWriteTimer, mContext.options.keepaliveSeconds + WRITE_TIMEOUT_EPSILON_SECONDS));
		pipeline.addLast(SSL_HANDLER, new SslHandler(engine));

		pipeline.addLast(MESSAGE_PARSE_HANDLER, new PacketReader(mHandler));
		pipeline.addLast(MESSAGE_ROUTING_HANDLER, mHandler);

		pipeline.addLast(MESSAGE_ENCODING_HANDLER, new PacketWriter());

		return pipeline;
	}

	/**
	 * Wraps around the list, e.g. with three routers index 2 moves to 0.
	 */
	public int nextRouter() {
		mRouterIndex=(mRouterIndex+1)%mRouters.size();
		return mRouterIndex;
	}

	public RouterState router(int index) {
		return mRouters.get(index);
	}

	/**
	 * Tears down the current handler, which stops its reconnects, its timer and closes its channel.
	 * It then installs a fresh one, on a new timer, that later pipelines will pick up.
	 */
	public void suspend() {
		if(mHandler != null) {
			mHandler.teardown();
		}
				
		// The handler's teardown stopped the old handler timer, so a new one is needed; the read
		// and write timers keep running and are reused by later pipelines.
		mHandlerTimer = new HashedWheelTimer();
		mHandler = new MessageQueueClientHandler(
				mOptions.externalConnectivityHandler,
				mHandlerTimer,
				mClientProtocol,
				mContext,
				this);
	}
	
	public ClientBootstrap bootstrap() {
		return mBootstrap;
	}

	/**
	 * Reflects the handler's volatile flag, set after a successful SSL handshake and cleared on a
	 * connectivity failure.
	 */
	public boolean isConnected() {
		return mHandler.connected;
	}

	public void setSSLExceptionHandler(ISSLExceptionHandler handler) {
		mHandler.setSSLExceptionHandler(handler);		
	}

	/**
	 * Reuses the same protocol and bootstrap; init tears down the old handler and timers, then
	 * start connects to a random router from the new list.
	 */
	public void resetRoutingOptions(RoutingContext.Options options) throws RoutingException {
		init(options, mClientProtocol);
		start();
	}
}
