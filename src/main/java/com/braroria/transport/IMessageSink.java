package com.braroria.transport;

/**
 * Message sink receives messages read from some underlying IO device
 *
 * @param <Address>
 */
public interface IMessageSink<Address>
{
    /**
     * Sink some message. This is triggered by a packet read from some IO device
     * 
     * @param key SocketKey that identifies this message sink
     * @param message
     * @return boolean if the message was sunk successfully
     */
    public boolean sink(SocketKey<Address> key, IMessage<Address> message);
    
    /**
     * Forward an error that occured on the network. e.g. to terminate any sockets with an error status
     * 
     * @param isOnline boolean, true if the network is online
     */
    public void setConnectivity(boolean isOnline);
}
