/*
 * Opens SSL socket connections to message routers and wraps each one in a Thrift binary-protocol
 * message stream. Routers come from the parsed connection string plus any added later, and each
 * call to newMessageStream takes the next one in round-robin order, starting from a random index.
 * On each successful connection it records the peer's certificate chain and routing address.
 * Connection failures return null, so a wrapping backoff factory can retry. When an SSL exception
 * handler is configured, it receives the cause of each IOException or transport failure.
 */
package com.braroria.messagequeue.client;

import com.braroria.messagequeue.CloseableSocketTransport;
import com.braroria.messagequeue.IContainerFactory;
import com.braroria.messagequeue.IMessageQueueStream;
import com.braroria.messagequeue.IMessageStreamFactory;
import com.braroria.messagequeue.RoutingConfig;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.TProtocolMessageStream;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.messagequeue.netty.client.RouterState;
import com.braroria.rpc.entperisemgmt.RouterInfo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLProtocolStreamFactory implements IMessageStreamFactory  {
    private RoutingContext               mContext;
    private RoutingAddress               mAddress;
    private RoutingAddress               mPeerAddress;
    private Certificate[]                mPeerCertificates;
    private IContainerFactory            mContainerFactory;
    private List<RouterState>            mRouters;
    private int                          mRouterIndex;
    private static final Logger          logger           = LoggerFactory                                                               .getLogger(SSLProtocolStreamFactory.class);
    public static final String           KEYSTORE_JCEKS   = "JCEKS";

    
    /**
     * Creates initial set of routers the stream factory can use to connect
     * starting with random one
     * @param options
     * @throws RoutingException
     */
    public SSLProtocolStreamFactory(RoutingContext.Options options) throws RoutingException {
      mContext    = new RoutingContext(options);
      mAddress = mContext.localAddress();
      mRouters = new ArrayList<RouterState>();
      for (RouterState s : RouterState.parseRouterList(options.connectionString)) {
        mRouters.add(s);
      }
      // RandomUtils.nextInt(n) rejects n of zero, so the connection string must name at least one
      // router; the random start spreads clients across routers.
      mRouterIndex = RandomUtils.nextInt(mRouters.size());
    }

    public RoutingAddress address() {
        return mAddress;
    }


    /**
     * Get the router address
     * @return RoutingAddress 
     */
    public RoutingAddress getRouterAddress(){
      return mPeerAddress;
    }


    /**
     * Get the router certificate
     * @return Certificate 
     */
    public java.security.cert.Certificate [] getRouterCertificates(){
      return mPeerCertificates;
    }
    
    @Override
    public void setContainerFactory(IContainerFactory container) {
        mContainerFactory          = container;
    }

    private IMessageQueueStream handleSSLException(Throwable t) {
        if (t != null && mContext.options.sslExceptionHandler != null) {
          mContext.options.sslExceptionHandler.handleException(t, mContainerFactory);
        }

        return null;
    }

    @Override
    public IMessageQueueStream newMessageStream(RoutingConfig config) {
        logger.debug("Received config for SSL router connection: {}.", config);

        TProtocol protocol = null;
        TSocket  transport = null;
        SSLSocket s = null;
        RouterState nextState = mRouters.get(mRouterIndex);
        // The index moves before the connect is tried, so a failed router is skipped on the next
        // call; with three routers, index 2 becomes (2 + 1) % 3 = 0.
        mRouterIndex = (mRouterIndex + 1) % mRouters.size();
        // Without a config, the router's own port and the configured keepalive are used; a given
        // config's port overrides the router's port, and only the host comes from the router.
        if (config == null){
          config = new RoutingConfig(mContext.options.blocking_channel.keepalive_timeout_sec, nextState.port); 
        }
        logger.info("Creating new SSL transport stream for {} -> {}", address(), String.format("%s:%s", nextState.host, config.port));
        try {
            s               = mContext.connect(nextState.host, config.port, 0);
            s.setSoLinger(false, 0);
            // The socket timeout applies to later blocking reads, the handshake included, so a
            // silent router cannot stall the handshake forever.
            s.setSoTimeout(mContext.options.blocking_channel.connect_timeout_ms.intValue());
            // The handshake runs now so that SSL failures surface here as IOException, before the
            // socket is handed to Thrift.
            s.startHandshake();
            transport       = new TSocket(s);
            if (!transport.isOpen()) {
                transport.open();
            }
            // getPeerCertificates throws SSLPeerUnverifiedException, an IOException, when the peer
            // is not verified, so that case falls to the IOException branch.
            mPeerCertificates = s.getSession().getPeerCertificates();
            try {
              // These fields are overwritten by each connection; when the chain has no routing
              // address, mPeerAddress is cleared.
              mPeerAddress   = RoutingCertificateUtils.getRoutingAddressFromCertificateChain(mPeerCertificates);
              logger.info("Connected {} to router {}", mAddress, mPeerAddress);
            } catch(RoutingException re) {
              mPeerAddress   = null;
              logger.warn("Connected to non-provisioned router {}", mPeerCertificates[0]);
            }
        } catch (UnknownHostException e) {
            logger.error("Could not connect to the message router. Failed to resolve host {}", nextState.host);
            return null;
        } catch (IOException e) {
            logger.error("Could not connect to the message router at {}:{}", String.format("%s:%d", nextState.host, config.port), e.getMessage());
            logger.debug("Connection trace", e);
            IOUtils.closeQuietly(s);
            // handleSSLException always returns null, so the caller sees a failed attempt whether
            // or not a handler is set.
            return handleSSLException(e);
        } catch (TTransportException e) {
            logger.error("Could not connect to the message router at {}:{}", String.format("%s:%d", nextState.host, config.port), e.getMessage());
            logger.debug("Connection trace", e);
            IOUtils.closeQuietly(s);
            // The cause may be null, and then handleSSLException skips the handler.
            return handleSSLException(e.getCause());
        }

        TProtocolMessageStream result;
        try {
            CloseableSocketTransport transportTest = new CloseableSocketTransport(transport.getSocket());
            protocol = new TBinaryProtocol(transportTest);
            // poll_sec is converted to milliseconds for the stream; with 30 it passes 30000.
            result = new TProtocolMessageStream(mAddress, mPeerAddress, protocol,
                                                mContext.options.sslExceptionHandler, mContainerFactory, 
                                                config.poll_sec * 1000);
            result.setEnableReadSync(mContext.options.blocking_channel.synchronize_io);
        } catch (TTransportException e) {
          // The open socket is closed because no stream will own it.
          transport.close();
            logger.error("Failed to create closeable socket transport");
            return null;
        }

        return result;
    }

    
    /**
     * Used to discover new routers not provided in the initial connect string
     * @param info
     */
    public void add (RouterInfo info) {
      // Routers are matched on both host and primary port, so a known host on a new port is still
      // added.
      logger.debug("Adding router info the ssl protocol stream {}", info);
      for (RouterState state : mRouters){
        if (state.host.equals(info.getHostname()) && state.port == info.getPrimaryPort())
          return;
      }
      // The rotation in newMessageStream uses the list's current size, so a newly added router
      // joins the round-robin on a later call.
      mRouters.add(new RouterState(info.getHostname(), info.getPrimaryPort()));
    }
    
    
    public RoutingContext.Options getOptions(){
      return mContext.options;
    }

}
