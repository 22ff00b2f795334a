/*
 * Netty encoder that serializes each Message through WireProtocol into its own new buffer and
 * passes any other object downstream unchanged.
 */
package com.braroria.messagequeue.netty;

import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.protocol.WireProtocol;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Convert Message to output bytes
 */
public class PacketWriter extends OneToOneEncoder {

    @Override
    protected Object encode(ChannelHandlerContext ctx,
                            Channel channel,
                            Object obj) throws Exception {

        Object o;
        if (obj instanceof Message) {
            // A dynamic buffer starts at 1500 bytes and grows while WireProtocol writes, so larger
            // messages still fit.
            ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(1500);
            o = buffer;
            ChannelBufferTransport transport = new ChannelBufferTransport(buffer);

            WireProtocol proto = new WireProtocol(transport);
            proto.write((Message) obj);
        } else {
            o = obj;
        }
        return o;

    }
}
