package com.braroria.transport;

import java.nio.ByteBuffer;

/**
 * Interface that all message types exchanged between connected devices must support
 *
 */
public interface IMessage<Address>
{
    /** Source is defined to be the sender of this message */
    public Address getFrom();
    /** Message destination */
    public Address getTo();
    /** Message id used for ordering of messages */
    public int getMessageId();
    /** Extract the message data */
    public ByteBuffer getMessage();
    /** MessageStatus information */
    public MessageStatus getError();
    /** Check if server port is set for this message */
    public boolean isSetServerPort();
    /** Get the server port */
    public short getServerPort();
    /** Connection identifier, 128 bits long, upper 64 */
    public long getConnectionHigh();
    /** Connection identifier, 128 bits long, lower 64 */
    public long getConnectionLow();
    /**
     * Setters return the message itself so calls can be chained.
     */
    public IMessage<Address> setFrom(Address from);
    public IMessage<Address> setTo(Address to);
    public IMessage<Address> setMessageId(int messageId);
    public IMessage<Address> setMessage(ByteBuffer message);
    /**
     * MessageSocket.inject reads a null error as OK.
     */
    public IMessage<Address> setError(MessageStatus status);
    public IMessage<Address> setServerPort(short port);
    /**
     * High and low together make the 128-bit connection identifier.
     */
    public IMessage<Address> setConnectionHigh(long connectionHigh);
    public IMessage<Address> setConnectionLow(long connectionLow);
    /** Release the message buffer if the source message is no longer needed */
    public void unsetMessage();
}
