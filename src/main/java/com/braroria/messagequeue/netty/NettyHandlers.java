package com.braroria.messagequeue.netty;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Utility methods for creating common Netty handlers
 */
public class NettyHandlers {

    /**
     * Constructs a new handler that, on the first message it receives, removes the handlers with the given names and
     * itself from the channel pipeline and then passes the message upstream.
     * 
     * @param handlers
     *            The names of the handlers to remove from the channel
     * @return A remove handler
     */
    public static ChannelHandler newRemoveHandler(final String... handlers) {
        return new SimpleChannelUpstreamHandler() {
            @Override
            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
                // Removes the named handlers and itself, then forwards the message
                ChannelPipeline pipeline = ctx.getPipeline();
                // Removing a name that is not in the pipeline throws, and this handler then stays
                // in place.
                for (String handler : handlers)
                    pipeline.remove(handler);
                pipeline.remove(this);
                // Sent through this handler's context after its removal, so the message reaches
                // the handlers that followed it. The removal happens only once, on the first
                // message.
                ctx.sendUpstream(e);
            }
        };
    }
}
