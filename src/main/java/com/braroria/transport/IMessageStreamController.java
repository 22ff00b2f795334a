package com.braroria.transport;

import java.nio.ByteBuffer;

/**
 * This class wraps/translates the underlying Io layer, e.g. to Sockets
 *
 */
public interface IMessageStreamController<Address>
{
    /**
     * Attempt to bind to some local port.
     * 
     * WARNING: the behaviour of the underlying layer w.r.t. to concurrent
     * binds etc. is undefined
     * 
     * @throws MessageTransportException
     */
    public void bind(Address local, short port) throws MessageTransportException;

    /**
     * Connect to some server, specifying the server port
     * @param local
     * @param server
     * @param port
     * @param key
     * @throws MessageTransportException
     */
    public SocketKey<Address> connect(Address local, Address server, short port, long key)
            throws MessageTransportException;
    /**
     * Limited message transformer that allows secure hooks to provide neccessary
     * transformation. If this method is provided, transform will only be affected
     * by the respective calling methods. In addition, it will transform whatever 
     * \we\ pass to it, as opposed to user-data
     * MUST be safe for concurrent calls
     * 
     * @return
     */
    public IMessageTransformer<Address> getTransformer();
    
    /**
     * Get a message sender that can push messages out to the underlying IO 
     * 
     * @return
     */
    public IMessageSender<Address> getSender();
    
    /**
     * Set the message sink for receiving addressed messages
     * 
     * @param endpoint
     * @param sink
     * @throws MessageTransportException
     */
    public void setSink(Address endpoint, IMessageSink<Address> sink) throws MessageTransportException;
    
    /**
     * Send a message over the underlying transport, using the specified connection key
     * 
     * @param key
     * @param message
     * @param messageId
     * @return success boolean
     * @throws MessageTransportException
     */
    public boolean send(SocketKey<Address> key, ByteBuffer message, int messageId, MessageStatus status)
            throws MessageTransportException;

    /** 
     * This optional performing a \priming\ operation, which allows the controller to perform
     * any kind of pre-setup before it starts sending/receiving messages
     * 
     * @param from
     * @param address
     * @throws MessageTransportException
     */
    public void primeTransformer(Address from, Address address) throws MessageTransportException;
    
    /**
     * Disconnect the underlying socket because the socket was closed.
     * 
     * @param key
     * @throws MessageTransportException
     */
    public void disconnect(SocketKey<Address> key) throws MessageTransportException;
}
