/*
 * Adapts a MessageSocket into a blocking byte InputStream. The socket delivers each packet to
 * handleMessage, which turns it into a queue event: a data buffer, a close or error status, or a
 * transform exception. read drains the current buffer one byte at a time and takes the next event
 * when the buffer runs dry, so data and close statuses are seen in the order the socket produced
 * them. The constructor installs this stream as the socket's read handler.
 */
package com.braroria.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message socket equivalent of the standard input streams
 * found in the sockets package.
 * 
 * NOTE: This class is not thread safe
 * 
 */
public class MessageSocketInputStream<Address> extends InputStream implements
        IMessageSocketReadHandler<Address>
{
    private static Logger logger = LoggerFactory
            .getLogger(MessageSocketInputStream.class);

    private MessageSocket<Address> mSocket;

    /**
     * Holds a ByteBuffer for data, a MessageStatus for a close or error, or a
     * MessageTransportException raised while extracting data.
     */
    private LinkedBlockingQueue<Object> mEvents;

    private ByteBuffer mBuffer;

    private boolean mOpen;
    
    private int mBytesRead;
    
    private int mBufferSize;

    public MessageSocketInputStream(MessageSocket<Address> socket)
    {
        mSocket = socket;
        mEvents = new LinkedBlockingQueue<Object>();
        mBuffer = null;
        mOpen = true;
        socket.setHandler(this);
        mBytesRead = 0;
        mBufferSize = 0;
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        mSocket.close();
    }
    
    /**
     * A positive socket timeout bounds the wait and raises SocketTimeoutException when it expires;
     * zero or less blocks until an event arrives.
     */
    private Object nextEvent() throws InterruptedIOException, SocketTimeoutException
    {
        try
        {
            final Object result;
            if (mSocket.getSocketTimeoutMs() > 0)
            {
                result = mEvents.poll(mSocket.getSocketTimeoutMs(), TimeUnit.MILLISECONDS);
                if (result == null)
                {
                    throw new SocketTimeoutException("Read timed out after "
                            + mSocket.getSocketTimeoutMs() + " millseconds");
                }
            }
            else
            {
                result = mEvents.take();
            }
            return result;
        }
        catch (InterruptedException e)
        {
            throw new InterruptedIOException("Interrupted during read");
        }
    }

    @Override
    public int read() throws IOException
    {
        // Returns -1 without blocking only when nothing is queued, the buffer is spent and the
        // socket or stream is closed, so data queued before a close is still delivered.
        if (mEvents.isEmpty() && (mBuffer == null || !mBuffer.hasRemaining())
                && (!mSocket.isOpen() || !mOpen))
        {
            logger.info("Read called with closed socket");
            return -1;
        }
        
        // Loops so that zero-length packets are skipped.
        while (mBuffer == null || !mBuffer.hasRemaining())
        {
            Object obj = nextEvent();
            if (obj instanceof ByteBuffer)
            {
                mBuffer = (ByteBuffer) obj;
                mBytesRead = 0;
                mBufferSize = mBuffer.remaining();
            }
            else if (obj instanceof MessageTransportException)
            {
                mOpen = false;
                throw (MessageTransportException) obj;
            }
            else
            {
                // Shutdown signal
                mOpen = false;
                MessageStatus closeReason = (MessageStatus) obj;
                // A normal close ends the stream with -1; any other status, such as an
                // out-of-order packet, becomes an exception carrying that status.
                if (closeReason.getValue() == MessageStatus.CONNECTION_CLOSED.getValue())
                    return -1;
                throw new MessageTransportException("Message socket error " + closeReason, closeReason);
            }
        }
        mBytesRead++;
        try
        {
            byte b = mBuffer.get();
            // Masking maps the signed byte into 0..255, so byte -1 returns 255 and -1 stays
            // reserved for end of stream.
            return b & 0xFF;
        }
        catch (BufferUnderflowException e)
        {
            throw new IOException(e);
        }

    }

    @Override
    public void handleMessage(MessageBuffer<Address> message)
    {
        MessageStatus status = message.getStatus();
        if (status != null && status.getValue() != MessageStatus.OK.getValue())
        {
            mEvents.add(status);
            return;
        }
        ByteBuffer buf = null;
        try
        {
            buf = message.getData();
        }
        catch (MessageTransportException e)
        {
            logger.warn("Failed to transform packet", e);
            mEvents.add(e);
            return;
        }
        // An OK message with no payload is treated as a normal close.
        if (buf != null)
            mEvents.add(buf);
        else
            mEvents.add(MessageStatus.CONNECTION_CLOSED);
    }
    
    public void debug(String tag)
    {
        int hash = mBuffer == null ? 0 : mBuffer.hashCode();
        logger.debug(tag + ": Consumed {} bytes of {} in buffer " + hash, mBytesRead, mBufferSize);
    }
}
