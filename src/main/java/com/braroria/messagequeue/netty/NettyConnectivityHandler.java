/*
 * Callback interface told when a channel connects, with its certificates, protocol and own routing
 * address, and when it disconnects.
 */
package com.braroria.messagequeue.netty;

import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.protocol.ClientProtocol;

import java.security.cert.Certificate;

import org.jboss.netty.channel.Channel;

public interface NettyConnectivityHandler {
    
    public void handleConnected(
            Channel channel,
            Certificate[] certificates, 
            ClientProtocol protocol,
            RoutingAddress me);
    
    public void handleDisconnected(
            Channel channel,
            ClientProtocol protocol
            );
}
