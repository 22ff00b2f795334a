/*
 * Netty frame decoder that turns incoming bytes into Message objects through WireProtocol.
 * Exceptions go to the INettyExceptionHandler given at construction instead of Netty's default
 * handling.
 */
package com.braroria.messagequeue.netty;

import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.protocol.WireProtocol;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Converts bytes to Message protocol object
 */
public class PacketReader extends FrameDecoder {

    private INettyExceptionHandler mExceptionHandler;

    public PacketReader(INettyExceptionHandler handler) {
        mExceptionHandler = handler;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        mExceptionHandler.handleException(e.getChannel(), e.getCause());
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer)
            throws Exception {
        // Saved so an incomplete message can be rewound. FrameDecoder treats a null return as
        // needing more data and calls decode again once more bytes arrive.
        buffer.markReaderIndex();

        // If no complete message is available yet, rewind so the bytes are read again later
        ChannelBufferTransport transport = new ChannelBufferTransport(buffer);
        WireProtocol protocol = new WireProtocol(transport);
        // The readable byte count tells WireProtocol how much data is available; null means no
        // whole message yet.
        Message m = protocol.read(null, true, buffer.readableBytes());
        if (m == null) {
            buffer.resetReaderIndex();
            m = null;
        }

        return m;
    }
}
