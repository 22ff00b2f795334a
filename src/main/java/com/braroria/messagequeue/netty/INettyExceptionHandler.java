package com.braroria.messagequeue.netty;

import org.jboss.netty.channel.Channel;

/**
 * Allows a class that encapsulates Netty channels and handlers to handle caught network exceptions
 */
public interface INettyExceptionHandler {
    /**
     * Handles a caught exception. The exact behavior of this hander depends on the service and the contract used to
     * create the channel.
     * 
     * @param channel
     *            The channel on which the exception occured
     * @param cause
     *            The exception that was thrown
     */
    public void handleException(Channel channel, Throwable cause);
}
