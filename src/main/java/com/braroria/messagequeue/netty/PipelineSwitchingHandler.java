package com.braroria.messagequeue.netty;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Passes the first decoded message of a channel to a modifier that may change the pipeline, and then removes all
 * handlers that were in the pipeline when the message arrived.
 */
public class PipelineSwitchingHandler<T> extends SimpleChannelUpstreamHandler {

    public interface IPipelineModifier<T> {
        /**
         * Handles the decoded data and uses as need to change the pipeline. It is not neccesary to remove the handler
         * from the pipeline, as this will occur once the method exits.
         * 
         * @param data The decoded packet
         * @param channel The channel the packet was received on
         */
        public void modifyPipeline(T data, Channel channel);
    }

    private final IPipelineModifier<T> mModifier;

    /**
     * Constructs the PipelineSwitchingHandler
     * 
     * @param modifier The handler that will be used to modify the pipeline of the channel this handler is contained in
     */
    public PipelineSwitchingHandler(IPipelineModifier<T> modifier) {
        mModifier = modifier;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Names are copied before the modifier runs. Handlers it adds are kept, and only those
        // already present, this one included, are removed.
        List<String> currentHandlers = ImmutableList.copyOf(ctx.getPipeline().getNames());

        @SuppressWarnings("unchecked")
        T data = (T) e.getMessage();

        // The message is not sent upstream, so the new pipeline sees only later messages.
        mModifier.modifyPipeline(data, e.getChannel());

        // If the modifier has already removed one of the recorded handlers, this remove throws.
        for (String handler : currentHandlers)
            ctx.getPipeline().remove(handler);
    }
}
