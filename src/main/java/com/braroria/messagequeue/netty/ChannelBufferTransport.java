package com.braroria.messagequeue.netty;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Utility class that exposes a {@link ChannelBuffer} as a Thrift {@link TTransport}.
 * <p>
 * Reads start from the reader index of the ChannelBuffer; writes are appended to it.
 */
public class ChannelBufferTransport extends TTransport {
    /**
     * When true, read skips its own length check, and running short is reported by the
     * ChannelBuffer instead of as END_OF_FILE.
     */
    private final boolean mDelegateEofChecking;
    private ChannelBuffer mBuffer;

    public ChannelBufferTransport(ChannelBuffer buffer) {
        this(buffer, false);
    }

    public ChannelBufferTransport(ChannelBuffer buffer, boolean delegateEofChecking) {
        reset(buffer);
        mDelegateEofChecking = delegateEofChecking;
    }
    
    /**
     * Lets one transport be reused on another buffer. Passing null leaves it closed.
     */
    public void reset(ChannelBuffer buffer) {
        mBuffer = buffer;
    }

    @Override
    public boolean isOpen() {
        return mBuffer != null;
    }

    @Override
    public void open() throws TTransportException {
    }

    @Override
    public void close() {
        // Only drops the reference; the buffer itself is untouched.
        mBuffer = null;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        if (!mDelegateEofChecking) {
            if (!isOpen() || mBuffer.readableBytes() < len)
                throw new TTransportException(TTransportException.END_OF_FILE, "Not enough data");
        }
        
        // Bytes are copied from the buffer's reader index into buf starting at buf[off]. For
        // example, reader index 10, off 2 and len 4 copy buffer bytes 10 to 13 into buf[2] to
        // buf[5] and move the reader index to 14.
        int start = mBuffer.readerIndex();
        mBuffer.getBytes(start, buf, off, len);
        mBuffer.readerIndex(start + len);
        return len;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (!isOpen())
            throw new TTransportException("Attempting to write to a null channel buffer");
        mBuffer.writeBytes(buf, off, len);
    }
}
