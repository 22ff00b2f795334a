/*
 * Gives each new connection its own pipeline. Incoming bytes are decoded into HTTP requests and
 * passed to a fresh MonitoringRequestHandler bound to the shared Mon, and its responses are
 * encoded back into bytes.
 */
package com.braroria.monitoring.server;

import com.braroria.monitoring.Mon;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

public class MonitoringPipelineFactory implements ChannelPipelineFactory {
    private Mon mMon;

    public MonitoringPipelineFactory(Mon mon) {
        mMon = mon;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline p = Channels.pipeline();
        p.addLast("HttpRequestDecoder", new HttpRequestDecoder());
        p.addLast("MonitoringHandler", new MonitoringRequestHandler(mMon));
        // The handler writes through the channel, so responses start at the pipeline's end and
        // pass this encoder even though it is added last.
        p.addLast("HttpResponseEncoder", new HttpResponseEncoder());
        return p;
    }
}
