package com.braroria.messagequeue;

import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.transport.IMessageSender;

/**
 * A connection to a message router carrying framed Messages. send hands one Message to the
 * router; receive blocks for the next one.
 */
public interface IMessageQueueStream extends IMessageSender<PacketAddress> {
  public boolean isOpen();

  /**
   * May be called from any thread, and unblocks a pending receive.
   */
  public void close();

  /** The local routing address */
  public RoutingAddress address();

  /** The router's routing address, or null when its certificate carries none */
  public RoutingAddress peerAddress();

  /**
   * Sets the socket timeout of reads in milliseconds. False if it could not be set.
   */
  public boolean setReadWriteTimeout(int timeoutMillis);

  public long getKeepAliveTimeoutMillis();

  /**
   * Reads the next packet into the given message. False on a read timeout or an error; after an
   * error the stream is closed.
   */
  public boolean receive(Message into);
}
