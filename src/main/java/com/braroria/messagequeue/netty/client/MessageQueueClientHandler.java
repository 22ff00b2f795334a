package com.braroria.messagequeue.netty.client;

import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.TProtocolMessageStream;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.messagequeue.client.ISSLExceptionHandler;
import com.braroria.messagequeue.netty.INettyExceptionHandler;
import com.braroria.messagequeue.netty.NettyConnectivityHandler;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.messagequeue.protocol.ClientProtocol;
import com.braroria.transport.DebugState;
import com.braroria.transport.IMessage;
import com.braroria.transport.IMessageSender;

import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutException;
import org.jboss.netty.handler.timeout.WriteTimeoutException;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty handler for one router connection. After the SSL handshake it becomes the protocol's
 * sender. On any failure it schedules a reconnect to the next router, with a backoff delay kept
 * per router.
 */
public class MessageQueueClientHandler  extends SimpleChannelHandler
    implements ChannelFutureListener, IMessageSender<PacketAddress>, INettyExceptionHandler {
	
	private static final Logger logger =
		LoggerFactory.getLogger(MessageQueueClientHandler.class.getSimpleName());
	
	/**
	 * Number of read timeouts answered with a keepalive before the channel is closed. Any received
	 * message resets mTimeoutCount to zero.
	 */
	private int mMaxTimeouts;
	private int mTimeoutCount;
	
	private ClientProtocol mProtocol;
	private Timer mReconnectTimer;
	
	private RoutingContext mContext;
	private boolean mReconnect;
	private boolean mConnectInProgress;
	
	private Channel mChannel;
	private NettyQueueClient mClient;
	
	private int mRouterIndex;
	private ISSLExceptionHandler mSSLExceptionHandler;
	
	private NettyConnectivityHandler mExternalConnectivityHandler;
	
	/**
	 * Volatile because isConnected() reads it from other threads without taking the handler lock.
	 */
	public volatile boolean connected;
	
	public MessageQueueClientHandler(NettyConnectivityHandler externalConnectivityHander, 
			HashedWheelTimer timer,
			ClientProtocol protocol,
			RoutingContext context,
			NettyQueueClient client) {
		mExternalConnectivityHandler = externalConnectivityHander;
		mProtocol = protocol;
		mChannel = null;
		mTimeoutCount = 0;
		
		mContext = context;
		mMaxTimeouts = mContext.options.keepaliveDisconnectCutoff;

		mClient = client;
		mReconnectTimer = timer;
		mConnectInProgress=true;
		mRouterIndex=0;
		
		mReconnect=true;
		connected=false;
	}

	@Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception { 
    	// The pipeline from NettyQueueClient.getPipeline always holds an SslHandler. The handshake
    	// result comes back to operationComplete on this handler.
    	SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);
    	ChannelFuture future = sslHandler.handshake();
    	future.addListener(this);
    }
	
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception { 
		DebugState.debug(this, "channelClosed");
		super.channelClosed(ctx, e);
	}

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
    	// we've received a message, so reset our timeout count
    	mTimeoutCount=0;
    	final Message m=(Message)e.getMessage();

    	TProtocolMessageStream.debug(this, mProtocol.getAddress(), "READ", m);
    	mProtocol.handleReceived(m);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
    	handleException(e.getChannel(), e.getCause());
    }

	@Override
	public void handleException(Channel channel, Throwable thr) {
		DebugState.debug(this, "handleException:%s:%s", 
				thr.getClass().getSimpleName(),
				thr.getMessage());
		
		// With a cutoff of 3, three silent read periods each send a keepalive and the fourth
		// closes the channel. Any read in between starts the count again.
		if(thr instanceof ReadTimeoutException) {
			// we timed out waiting for the server to send
			// us something.  maybe send a keepalive
			if(mTimeoutCount<mMaxTimeouts) {				
				mProtocol.sendKeepalive();
				mTimeoutCount++;
			} else {
				// close the connection
				TProtocolMessageStream.debug(this, mProtocol.getAddress(), 
						"Closing unresponsive connection", null);
				
				channel.close();
			}
		} else if(thr instanceof WriteTimeoutException) {
			TProtocolMessageStream.debug(this, mProtocol.getAddress(), 
					"Closing connection due to unresponsive write", null);
			channel.close();

		} else if(mConnectInProgress) {
			// we failed to connect to this server, try back off/again later logic
			logger.error("Failed to connect to {}", mClient.router(mRouterIndex));
			// a connected channel reports its close through channelDisconnected
			if(!channel.isConnected())
				handleConnectivityFailure();
			channel.close();
		} else {
			if(thr instanceof SSLException && mSSLExceptionHandler != null)
				mSSLExceptionHandler.handleException(thr, null);

			// Each nested cause is printed before the top-level exception is logged.
			for(Throwable c=thr.getCause(); c!=null; c=c.getCause())
				c.printStackTrace();
			logger.error("Unexpected exception "+thr.getMessage(), thr);
			channel.close();
		}
	}

	/**
	 * Order matters here. The protocol loses its sender before the external handler hears of the
	 * drop. mChannel is cleared so send() drops instead of writing. No retry is scheduled once
	 * teardown() has cleared mReconnect.
	 */
	private void handleConnectivityFailure() {
		// notify the protocol that we're down
		mProtocol.signalConnectivity(false);
		mProtocol.setSender(null);
		
		// notify the original user of the connection that we're down
		if(mExternalConnectivityHandler != null)
			mExternalConnectivityHandler.handleDisconnected(mChannel, mProtocol);
	
		// fire up the backoff timer
		final MessageQueueClientHandler handler = this;
		TimerTask t = new TimerTask() {
			// Runs on the reconnect timer thread. It locks the handler, the same monitor as send,
			// reset and teardown. Setting mConnectInProgress makes a failure of this attempt take
			// the connect-failure path.
			public void run(Timeout timeout) throws Exception {
				// the connection is down.  retry it
				synchronized(handler) {
					if(mConnectInProgress)
						logger.info("Ignoring connect request since one is already in progress");

					else if(mChannel!=null && mChannel.isConnected())
						logger.info("Ignoring connect request since we're already connected");
					else {
						mConnectInProgress=true;
						handler.mClient.router(handler.mRouterIndex).connect(handler.mClient.bootstrap());
					}
				}
			}
		};
		
    	// mark the connection as down; stop here if reconnecting is disabled
        synchronized (this) {
        	mChannel = null;
        	mConnectInProgress=false;
        	connected=false;

        	if(!mReconnect)
        		return;
        }
        
        // select next router to try
        mRouterIndex = mClient.nextRouter();
		long delaySeconds = mClient.router(mRouterIndex).updateDelaySeconds(mContext);

		logger.info(String.format("Scheduling reconnect to %s in %d seconds", 
				mClient.router(mRouterIndex),
				delaySeconds));

		mReconnectTimer.newTimeout(t, delaySeconds, TimeUnit.SECONDS);
	}

	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		logger.info("Channel {} disconnected ", mClient.router(mRouterIndex));
		handleConnectivityFailure();
	}

	/**
	 * Listener for the SSL handshake future. On success it records the channel and resets that
	 * router's backoff. It then sends the syn through this handler before installing itself as the
	 * protocol's sender, and only then signals connectivity.
	 */
	public void operationComplete(ChannelFuture future) throws Exception {
		if(future.isSuccess()) {
			// the ssl connection is up
	    	synchronized(this) {
	    		// Set under the lock that send() holds, so from here on messages are written
	    		// instead of dropped.
	    		mChannel = future.getChannel();
				mConnectInProgress=false;
	    		// reset the router so we won't wait long to reconnect
	    		mClient.router(mRouterIndex).resetDelay();
	    		connected=true;
	    	}

	    	// send a syn
        	mProtocol.sendSyn(this);
        	
        	// send is up
        	mProtocol.setSender(this);
        	
        	// signal that we're now connected
        	mProtocol.signalConnectivity(true);
        	
        	// notify the original user of the connection that we're back online
        	if(mExternalConnectivityHandler != null) {
        		
        		// The peer certificates from the finished handshake supply the routing address
        		// reported to the external handler.
        		SslHandler sslHandler = mChannel.getPipeline().get(SslHandler.class);
        		Certificate[] certChain = sslHandler.getEngine().getSession().getPeerCertificates();
        		RoutingAddress routingAddress =
        				RoutingCertificateUtils.getRoutingAddressFromCertificateChain(certChain);
        		
        		mExternalConnectivityHandler.handleConnected(mChannel,
        				certChain, mProtocol, routingAddress);
        	}
        	
        	DebugState.debug(this, "Connected to %s", mClient.router(mRouterIndex));
		} else {
			// the handshake failed, close the channel
			future.getChannel().close();
		}
    }

	/**
	 * Returns false and hands the message to handleDrop when no channel is up. A return of true
	 * only means the write was queued. A failed write later drops the message and closes the
	 * channel through handleException.
	 */
	public synchronized boolean send(final IMessage<PacketAddress> message) {
		final Message m=(Message)message;
		
		boolean ret;

		if(mChannel==null) {
			// the socket is not connected yet, so drop the message
			// and return without trying to write it to the channel
			mProtocol.handleDrop(m);
			
			ret=false;					
		} else {
			// write the message to the channel
			ChannelFuture f = mChannel.write(m);
			
			TProtocolMessageStream.debug(this, mProtocol.getAddress(), "SEND", m);

			// add an future failure listener to drop the message if there's an error during write
			ChannelFutureListener failureListener = new ChannelFutureListener() {
				public void operationComplete(ChannelFuture future) throws Exception {
					if(!future.isSuccess()) {
						
						TProtocolMessageStream.debug(this, mProtocol.getAddress(), "DROP", m);
						
						// tell the protocol to drop the message (if neccesary)
						mProtocol.handleDrop(m);
						// disconnect
						handleException(future.getChannel(), future.getCause());
					}
				}
			};
			f.addListener(failureListener);
			
			ret=true;					
		}
		
		return ret;
	}
	
	/**
	 * With a live channel, closing it leads to channelDisconnected and a retry after one backoff
	 * step, because resetDelay zeroes the counter. For example, backoffSeconds 5 gives a 10 s
	 * wait. With no channel it connects at once.
	 */
	public synchronized void reset() {
    	mClient.router(mRouterIndex).resetDelay();
    	
    	if(mChannel!=null) {
    		mChannel.close();
    	} else {
			mClient.router(mRouterIndex).connect(mClient.bootstrap());
    	}
	}
	
	public synchronized void teardown() {
		// Cleared before closing so that the disconnect caused by close() does not schedule
		// another attempt.
		mReconnect=false;
		if(mChannel != null)
			mChannel.close();
		
		// Stopping the timer cancels any pending reconnect task.
		if(mReconnectTimer != null)
			mReconnectTimer.stop();
	}

	public void setSSLExceptionHandler(ISSLExceptionHandler handler) {
		mSSLExceptionHandler=handler;
	}

}
