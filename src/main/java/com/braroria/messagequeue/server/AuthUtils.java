/*
 * Looks up the routing addresses at either end of the socket that carries a Thrift protocol. Only
 * a MessageSocketTransport is accepted, and any other transport raises RoutingException with code
 * 6.
 */
package com.braroria.messagequeue.server;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.transport.thrift.MessageSocketTransport;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Various static functions for authorizing operations
 */
public class AuthUtils {

  public static RoutingAddress getAddress(TProtocol protocol) throws RoutingException {
    TTransport transport = protocol.getTransport();
    if (! (transport instanceof  MessageSocketTransport)) {
      throw new RoutingException(6, "Unknown transport type");
    }

    // The cast assumes that the ends of the transport's socket key are PacketAddress values.
    MessageSocketTransport<PacketAddress> messageTransport = (MessageSocketTransport<PacketAddress>) transport;
    // Parses the remote end of the socket key, which is the peer's address.
    return RoutingAddress.parse((PacketAddress) messageTransport.socket().getSocketKey().remote);
  }

  public static RoutingAddress getLocalAddress(TProtocol protocol) throws RoutingException {
    TTransport transport = protocol.getTransport();
    if (! (transport instanceof  MessageSocketTransport)) {
      throw new RoutingException(6, "Unknown transport type");
    }

    MessageSocketTransport<PacketAddress> messageTransport = (MessageSocketTransport<PacketAddress>) transport;
    // Same lookup as getAddress, but it parses the local end, which is this side's own address.
    return RoutingAddress.parse((PacketAddress) messageTransport.socket().getSocketKey().local);
  }
}
