package com.braroria.transport;

/**
 * Simple interface to enqueue a message to be handled at some later time
 *
 * @param <Address>
 */
public interface IMessageSocketReadHandler<Address>
{
    /**
     * Receives both data and close or error notices; a notice is a buffer with a status and no
     * message.
     */
    public void handleMessage(MessageBuffer<Address> message);
}
