package com.braroria.transport;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Message based socket that delivers incoming packets in order to its
 * read handler and closes itself on out-of-order packets.
 * 
 */
public class MessageSocket<Address>
{
    public static Logger logger = LoggerFactory.getLogger(MessageSocket.class);
    
    public static final int DEFAULT_PACKET_MAX_SIZE = 15000;
    /**
     * 1000 * 60 * 3 = 180000 ms, three minutes.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT_MS = 1000 * 60 * 3;

    private IMessageSocketReadHandler<Address> mHandler;
    private boolean mOpen;
    private final MessageSocketManager<Address> mSocketMgr;
    private final AtomicInteger mMessageId;
    /** Expected packet id of next read */
    private int mExpectedMessageId;
    private final SocketKey<Address> mSocketKey;
    private int mPacketMaxSize;
    private int mSocketTimeoutMs;
    private MessageStatus mClosedBy;
    
    protected MessageSocket(MessageSocketManager<Address> m, 
            SocketKey<Address> key, IMessageSocketReadHandler<Address> handler)
    {
        this.mSocketMgr = m;
        mSocketKey = key;
        setHandler(handler);
        mExpectedMessageId = 0;
        mOpen = true;
        // Starts at -1 so the first id sent is 0, matching the expected id 0 on the receiving
        // side.
        mMessageId = new AtomicInteger(-1);
        mPacketMaxSize = DEFAULT_PACKET_MAX_SIZE;
        mSocketTimeoutMs = DEFAULT_SOCKET_TIMEOUT_MS;
    }
    
    /**
     * Set the socket read timeout 
     * 
     * @param timeoutMs
     */
    public void setSocketTimeoutMs(int timeoutMs)
    {
        mSocketTimeoutMs = timeoutMs;
    }
    
    /**
     * Get the socket timeout
     * 
     * @return
     */
    public int getSocketTimeoutMs()
    {
        return mSocketTimeoutMs;
    }
    
    /**
     * Set the maximum packet size for this socket
     * 
     * @param packetMaxSize
     */
    public void setPacketMaxSize(int packetMaxSize)
    {
        mPacketMaxSize = packetMaxSize;
    }
    
    /**
     * Get the packet max size for this socket
     *
     * @return
     */
    public int getPacketMaxSize()
    {
        return mPacketMaxSize;
    }
    
    /** Set the message read handler */
    public void setHandler(IMessageSocketReadHandler<Address> handler)
    {
        mHandler = handler;
    }
    
    /** Get the message read handler */
    public IMessageSocketReadHandler<Address> getMessageHandler()
    {
        return mHandler;
    }
    
    public void write(byte[] bytes, final int off, final int len) throws ClosedChannelException, MessageTransportException
    {
        
        if (!mOpen)
        {
            if (mClosedBy != null)
            {
                throw new MessageTransportException("Attempt to write on a closed message socket " + mClosedBy, mClosedBy);
            }
            throw new ClosedChannelException();
        }
        
        ByteBuffer buf = ByteBuffer.wrap(bytes, off, len);
        // Every write uses the next id in sequence; the receiver closes the socket when it sees a
        // gap.
        if (!sendNext(buf, MessageStatus.OK))
        {
            // A failed send closes locally without sending a close notice, then reports a closed
            // channel.
            closeInternal(false, MessageStatus.CONNECTION_CLOSED);
            throw new ClosedChannelException();
        }
    }

    /** Sends with the next message id, taking the id and sending as one step so ids leave in order. */
    private boolean sendNext(ByteBuffer buf, MessageStatus status) throws MessageTransportException
    {
        synchronized (mMessageId)
        {
            return mSocketMgr.send(getSocketKey(), buf, mMessageId.incrementAndGet(), status);
        }
    }

    /** Obtain the connection information for this socket */
    public SocketKey<Address> getSocketKey()
    {
        return mSocketKey;
    }

    /** Close this socket */
    public void close() throws MessageTransportException
    {
        if (!mOpen)
            return;
        // Closing twice is harmless; the second call returns here.
        closeInternal(true, MessageStatus.CONNECTION_CLOSED);
    }
    
    protected void closeInternal(boolean sendClose, MessageStatus status) throws MessageTransportException
    {
        // The handler is told first, so a reader blocked on its queue wakes with the close status.
        if (mHandler != null)
            mHandler.handleMessage(new MessageBuffer<Address>(null, null, null, status));
        mOpen = false;
        if (sendClose)
        {
            // The close notice takes the next id so it arrives in sequence after the data.
            sendNext(null, MessageStatus.CONNECTION_CLOSED);
        }
        mSocketMgr.close(this);
        // Set last; write uses it to throw with the close reason instead of a plain
        // ClosedChannelException.
        mClosedBy = status;
    }

    /**
     * Inject an incoming packet into this socket
     * @param message
     * @throws MessageTransportException
     */
    public MessageStatus inject(IMessage<Address> message) throws MessageTransportException
    {
        // A message with no error is treated as OK.
        MessageStatus status = message.getError() == null ? MessageStatus.OK : message.getError();
        switch (status)
        {
            case OK:
                // Example: expecting 3 and receiving 5 closes the socket with OUT_OF_ORDER_PACKET,
                // and the packet is not delivered.
                if (mExpectedMessageId != message.getMessageId())
                {
                    logger.warn("Received out of order packet. Expected {}, got {}", mExpectedMessageId, message.getMessageId());
                    closeInternal(false, MessageStatus.OUT_OF_ORDER_PACKET);
                    return MessageStatus.OUT_OF_ORDER_PACKET;
                }
                break;
            default:
                // Any non-OK status closes the socket, but the message is still passed to the
                // handler below.
                closeInternal(false, status);
                break;
        }
        
        // With no handler the packet cannot be delivered, so the socket is closed.
        if (mHandler == null)
        {
            closeInternal(false, MessageStatus.CONNECTION_CLOSED);
            return MessageStatus.CONNECTION_CLOSED;
        }
        
        // Advance the id expected for the next packet
        mExpectedMessageId++;

        IMessageTransformer<Address> transformer = null;
        IMessageSender<Address> sender = null;
        // The transform is left to the reader only when the key asks for offloading and there is
        // an OK payload; otherwise the handler gets the raw data.
        if (getSocketKey().offloadTransforms
                && message.getMessage() != null && status.equals(MessageStatus.OK))
        {
            transformer = getSocketKey().controller.getTransformer();
            sender = getSocketKey().controller.getSender();
        }
        mHandler.handleMessage(new MessageBuffer<Address>(message, transformer, sender, status));
        return MessageStatus.OK;
    }
    
    /**
     * Check if this socket is active
     * 
     * @return
     */
    public boolean isOpen()
    {
        return mOpen;
    }
}
