package com.braroria.transport;

/**
 * One transformer is shared by all callers and must be safe for concurrent calls. A null from
 * transformAfterReceive is treated by MessageBuffer as a failed transform.
 */
public interface IMessageTransformer<Address>
{
    /**
     * Transform a message before it is sent over the transport
     * 
     * @param message
     * @param sender the destination of this transformation
     * @return transformed message or null to not send glob
     * @throws MessageTransportException
     */
    IMessage<Address> transformBeforeSend(IMessage<Address> message, IMessageSender<Address> sender) throws MessageTransportException;
    
    /**
     * Transform a message before it is delivered to consuming sockets
     * 
     * @param message
     * @param sender the source of this transformation
     * @return transformed message
     * @throws MessageTransportException
     */
    IMessage<Address> transformAfterReceive(IMessage<Address> message, IMessageSender<Address> sender) throws MessageTransportException;
    
    /**
     * Set the transformer's local address
     * 
     * @throws MessageTransportException
     */
    void setLocalAddress(Address local) throws MessageTransportException;
}
