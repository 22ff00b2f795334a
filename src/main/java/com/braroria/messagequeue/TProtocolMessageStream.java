package com.braroria.messagequeue;

import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.client.ISSLExceptionHandler;
import com.braroria.messagequeue.protocol.WireProtocol;
import com.braroria.transport.DebugState;
import com.braroria.transport.IMessage;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message queue stream that frames each Message with WireProtocol over the transport of a
 * Thrift protocol, which must be a CloseableSocketTransport. Any failure but a read timeout
 * closes the stream; SSL failures also go to the SSL exception handler, with the container
 * factory that can swap in a new stream factory.
 */
public class TProtocolMessageStream implements IMessageQueueStream {
  private static final Logger logger = LoggerFactory.getLogger(TProtocolMessageStream.class);

  private final RoutingAddress mAddress;
  private final RoutingAddress mPeerAddress;
  private final TProtocol mProtocol;
  private final WireProtocol mWire;
  private final ISSLExceptionHandler mSSLExceptionHandler;
  private final IContainerFactory mContainerFactory;
  private final long mKeepAliveMillis;

  public TProtocolMessageStream(RoutingAddress address, RoutingAddress peerAddress,
      TProtocol protocol, ISSLExceptionHandler sslExceptionHandler,
      IContainerFactory containerFactory, int keepAliveMillis) {
    mAddress = address;
    mPeerAddress = peerAddress;
    mProtocol = protocol;
    mWire = new WireProtocol(protocol.getTransport());
    mSSLExceptionHandler = sslExceptionHandler;
    mContainerFactory = containerFactory;
    mKeepAliveMillis = keepAliveMillis;
  }

  /**
   * Logs a packet going through a stream when debugging is on. m may be null.
   */
  public static void debug(Object source, RoutingAddress address, String op, Message m) {
    DebugState.debug(source, "%s %s %s", address, op, m);
  }

  /**
   * With read sync on, a read timeout in the middle of a frame keeps the frame's bytes, and the
   * next receive reads the frame again from its start.
   */
  public void setEnableReadSync(boolean enable) {
    mWire.setUseBuffer(enable);
  }

  @Override
  public boolean isOpen() {
    return mProtocol.getTransport().isOpen();
  }

  @Override
  public void close() {
    mProtocol.getTransport().close();
  }

  @Override
  public RoutingAddress address() {
    return mAddress;
  }

  @Override
  public RoutingAddress peerAddress() {
    return mPeerAddress;
  }

  @Override
  public boolean setReadWriteTimeout(int timeoutMillis) {
    try {
      ((CloseableSocketTransport) mProtocol.getTransport()).getSocket().setSoTimeout(timeoutMillis);
      return true;
    } catch (SocketException e) {
      logger.warn("Failed to set the socket timeout: {}", e.getMessage());
      return false;
    }
  }

  @Override
  public long getKeepAliveTimeoutMillis() {
    return mKeepAliveMillis;
  }

  @Override
  public boolean receive(Message into) {
    try {
      mWire.read(into, false, 0);
      debug(this, mAddress, "READ", into);
      return true;
    } catch (TException e) {
      if (e.getCause() instanceof SocketTimeoutException) {
        return false;
      }
      fail("read", e);
      return false;
    }
  }

  /**
   * Writes are serialized; a read may run at the same time.
   */
  @Override
  public synchronized boolean send(IMessage<PacketAddress> message) {
    Message m = (Message) message;
    try {
      mWire.write(m);
      debug(this, mAddress, "SEND", m);
      return true;
    } catch (TException e) {
      fail("write", e);
      return false;
    }
  }

  private void fail(String op, TException e) {
    if (isOpen()) {
      logger.warn("Closing stream to {} after failed {}: {}", new Object[] {mPeerAddress, op, e.toString()});
    }
    close();
    if (e.getCause() instanceof SSLException && mSSLExceptionHandler != null) {
      mSSLExceptionHandler.handleException(e.getCause(), mContainerFactory);
    }
  }
}
