package com.braroria.messagequeue.netty;

import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Upstream handler for packet headers. It adds no behaviour of its own and passes all events through unchanged.
 */
public class ChannelHeaderReader extends SimpleChannelUpstreamHandler {
}
