package com.braroria.transport;

/**
 * Message sender allows messages to be sent to some underlying IO device
 *
 * @param <Type>
 */
public interface IMessageSender<Type>
{
    /**
     * Send a message to some underlying IO device
     * 
     * @param message
     * @return boolean if the message was sent successfully
     */
    public boolean send(IMessage<Type> message);
}
