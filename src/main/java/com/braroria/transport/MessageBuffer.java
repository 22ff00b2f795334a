/*
 * Wraps one received message and its status, and defers transformAfterReceive until getData is
 * first called, but only when both a transformer and a sender were given. A successful result is
 * cached in an AtomicReference. The transformer and sender are cleared after the first attempt,
 * whether it succeeds or throws. A buffer built with no message carries only a status, as the
 * close notifications from MessageSocket do.
 */
package com.braroria.transport;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

public class MessageBuffer<Address>
{
    private final IMessage<Address> mMessage;
    private IMessageTransformer<Address> mTransformer;
    private IMessageSender<Address> mSender;
    private final MessageStatus mStatus;
    private final AtomicReference<IMessage<Address>> mTransformedMessage;

    public MessageBuffer(IMessage<Address> message,
            IMessageTransformer<Address> transformer,
            IMessageSender<Address> sender,
            MessageStatus status)
    {
        mMessage = message;
        mTransformer = transformer;
        mSender = sender;
        mStatus = status;
        // The cache exists only when a transform is possible; when it is null, getData returns the
        // raw message unchanged.
        if (transformer != null && sender != null)
        {
            mTransformedMessage = new AtomicReference<IMessage<Address>>(null);
        }
        else
        {
            mTransformedMessage = null;
        }
    }
    public MessageStatus getStatus()
    {
        return mStatus;
    }
    /** Extract the message data */
    public ByteBuffer getData() throws MessageTransportException
    {
        IMessage<Address> m = null;
        if (mTransformedMessage == null || mMessage == null)
            m = mMessage;
        else
        {
            m = mTransformedMessage.get();
            if (m == null)
            {
                // Reached when an earlier attempt failed and cleared the transformer, so a retry
                // fails the same way instead of transforming again.
                if (mTransformer == null)
                    throw new MessageTransportException("Failed to transform packet");
                try
                {
                    m = mTransformer.transformAfterReceive(mMessage, mSender);
                }
                finally
                {
                    mTransformer = null;
                    mSender = null;
                }
                if (m == null)
                    throw new MessageTransportException("Failed to transform packet");
                mTransformedMessage.set(m);
            }
        }
        // With no message this returns null, which MessageSocketInputStream treats as a normal
        // close.
        return m != null ? m.getMessage() : null;
    }
}
