/*
 * Turns bytes from a Netty channel into Thrift objects of one class, read with the binary protocol
 * through a transport pointed at the incoming buffer. The class needs an accessible no-argument
 * constructor, and instantiation failures are rethrown unchecked.
 */
package com.braroria.messagequeue.netty;

import com.google.common.base.Throwables;

import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.jboss.netty.handler.codec.replay.VoidEnum;

public class ThriftFrameDecoder<T extends TBase> extends ReplayingDecoder<VoidEnum> {
    private final ChannelBufferTransport mTransport = new ChannelBufferTransport(null);

    private final TBinaryProtocol mProtocol = new TBinaryProtocol(mTransport);

    private final Class<T> mClass;

    private T mObject;

    private ThriftFrameDecoder(Class<T> cls) {
        mClass = cls;
        mObject = allocateNewObject();
    }

    public static <T extends TBase> ThriftFrameDecoder<T> create(Class<T> cls) {
        return new ThriftFrameDecoder<T>(cls);
    }

    private T allocateNewObject() {
        try {
            return mClass.newInstance();
        } catch (InstantiationException e) {
            throw Throwables.propagate(e);
        } catch (IllegalAccessException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer, VoidEnum state)
            throws Exception {
        // ReplayingDecoder reruns decode from the start when the buffer runs short, so clearing
        // drops any fields a failed attempt had read. A finished object is handed on and replaced,
        // so later frames never mutate it.
        mObject.clear();
        mTransport.reset(buffer);
        mObject.read(mProtocol);
        T cachedObject = mObject;
        mObject = allocateNewObject();
        return cachedObject;
    }
}
