/*
 * Accepts TCP connections and relays each byte stream over a message socket to a routing target,
 * and writes the replies back. start() builds a Netty server whose pipeline gives every accepted
 * connection its own handler from createStreamHandler(). On connect, that handler opens a message
 * socket through the configured socket manager; TCP bytes are then split into packet-sized writes,
 * and messages read back are copied onto the TCP channel. Options are checked and copied once in
 * the constructor, and stop() closes the listening channel and releases the server's thread pools.
 */
package com.braroria.messagequeue.netty.proxy;

import com.braroria.base.cmdline.annotations.CommandLineArgument;
import com.braroria.base.cmdline.annotations.CommandLineArgumentSet;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.transport.IMessageSocketReadHandler;
import com.braroria.transport.MessageBuffer;
import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageSocketManager;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies TCP traffic to a MessageQueue. The MessageQueue's address may be used to reach the remote side.
 */
public class TcpToMessageSocketProxy {

    private static final Logger logger = LoggerFactory.getLogger(TcpToMessageSocketProxy.class);
    /**
     * Set by start(); stays null until then, which stop() tolerates.
     */
    private ServerBootstrap mBootStrap;
    private Channel mServerChannel;
    private Options mOptions;

    public TcpToMessageSocketProxy(Options options) throws RoutingException {
        // Passing null keeps the socket manager already in the given options; any missing target,
        // port, listen port or manager fails here with a RoutingException.
        mOptions = options.getInitializedCopy(null);
    }

    /**
     * Returns the validated copy, not the object handed to the constructor.
     */
    public Options getOptions() {
        return mOptions;
    }

    public synchronized void start() {
        // Worker events run on this executor, which keeps each channel's events in order; the two
        // zero limits turn off its per-channel and total memory caps.
        OrderedMemoryAwareThreadPoolExecutor service = new OrderedMemoryAwareThreadPoolExecutor(mOptions.max_threads.intValue(),
                0L, 0L);
        // Boss threads that accept connections come from a cached pool, and I/O work from the
        // bounded executor above.
        ChannelFactory factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), service);
        mBootStrap = new ServerBootstrap(factory);
        // The "child." prefix applies these options to accepted connections; disabling Nagle lets
        // small chunks leave at once instead of being batched.
        mBootStrap.setOption("child.tcpNoDelay", true);
        mBootStrap.setOption("child.keepAlive", true);
        final TcpToMessageSocketProxy tcpProxy = this;
        // Netty calls this once per accepted connection, so each connection gets a fresh handler
        // and its own message socket.
        mBootStrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline pipeline = Channels.pipeline();
                pipeline.addLast("proxy", tcpProxy.createStreamHandler());
                return pipeline;
            }
        });
        // Binds on every local interface; the returned channel is kept so stop() can close it.
        mServerChannel = mBootStrap.bind(new InetSocketAddress(mOptions.local_port.intValue()));
    }

    protected ChannelHandler createStreamHandler() {
        final Options options = mOptions;
        return new SimpleChannelHandler() {
            // Null before the connection is set up and after disconnect; messageReceived rejects
            // data while it is null.
            private MessageSocket<PacketAddress> mSocket;

            @Override public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
                if (mSocket == null) {
                    final org.jboss.netty.channel.Channel channel = e.getChannel();
                    IMessageSocketReadHandler<PacketAddress> handler = new IMessageSocketReadHandler<PacketAddress>() {
                        @Override public void handleMessage(MessageBuffer<PacketAddress> buffer) {
                            // A null status counts as OK; any other status closes the TCP channel,
                            // which fires channelDisconnected and so closes the message socket
                            // too.
                            MessageStatus status = buffer.getStatus();
                            if (status != null && ! status.equals(MessageStatus.OK)) {
                                logger.debug("Closing stream {} due to {}", channel.getRemoteAddress(), status);
                                channel.close();
                            } else {
                                try {
                                    ByteBuffer data = buffer.getData();
                                    // The buffer is sized to the bytes between the data's position
                                    // and limit, and writeBytes copies exactly those.
                                    ChannelBuffer buf = ChannelBuffers.dynamicBuffer(data.remaining());
                                    buf.writeBytes(data);
                                    channel.write(buf);
                                } catch (MessageTransportException e) {
                                    logger.info("Exception when extracting socket data on " + channel.getRemoteAddress(), e);
                                    channel.close();
                                }
                            }
                        }
                    };
                    // The routing port goes through shortValue(), so only its low 16 bits reach
                    // connect.
                    mSocket = options.socketManager.connect(options.target.toAddress(), options.target_routing_port.shortValue(),
                            options.message_socket_timeout_ms.intValue(), handler);
                }
            }

            @Override public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
                if (mSocket == null) {
                    // Netty routes this exception to exceptionCaught, which closes the connection.
                    throw new RoutingException(3, "Received TCP data on " +
                            e.getChannel().getRemoteAddress() + "before we were connected to the remote server");
                }
                // Forward the TCP data in packet-sized chunks.
                ChannelBuffer b = (ChannelBuffer) e.getMessage();
                while (b.readable()) {
                    // With 3000 readable bytes and the default 1400, the loop writes 1400, 1400
                    // and then 200 bytes.
                    byte[] buf = new byte[Math.min(mOptions.packet_size_bytes.intValue(), b.readableBytes())];
                    b.readBytes(buf, 0, buf.length);
                    mSocket.write(buf, 0, buf.length);
                }
            }

            // mSocket is closed but left set here; closing the channel leads to
            // channelDisconnected, which clears it.
            @Override public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
                logger.info("Closing sockets due to exception: " + e.getChannel().getRemoteAddress(), e.getCause());
                e.getChannel().close();
                if (mSocket != null) {
                    mSocket.close();
                }
            }

            // The TCP channel and the message socket are both closed here.
            @Override public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
                logger.info("Closing socket due to tcp close of {}", e.getChannel().getRemoteAddress());
                e.getChannel().close();
                if (mSocket != null) {
                    mSocket.close();
                    // Clearing the field means a later channelConnected on this handler would open
                    // a new message socket.
                    mSocket = null;
                }
            }
        };
    }

    /**
     * Holding the same lock as start() keeps a stop from interleaving with a start.
     */
    public synchronized void stop() throws InterruptedException {
        try {
            if (mServerChannel != null) {
                // await() blocks until the unbind completes and can throw InterruptedException;
                // the finally block still releases resources in that case.
                mServerChannel.close().await();
            }
        } finally {
            if (mBootStrap != null) {
                // Shuts down the executors given to the channel factory in start().
                mBootStrap.releaseExternalResources();
            }
        }
    }

    /**
     * Fields are public so the command-line parser or the constructor can fill them; only a copy
     * from getInitializedCopy is used by the proxy.
     */
    @CommandLineArgumentSet
    public static class Options {
        /**
         * Not a command-line argument: getInitializedCopy parses it from target_routing_address.
         */
        public RoutingAddress target;

        @CommandLineArgument(default_value = "1400", help = "Packet size in bytes to use when forwarding. This defaults to " +
                " roughly the standard ethernet frame size.", required = false)
        public Integer packet_size_bytes = 1400;

        @CommandLineArgument(default_value = "2", help = "Maximum number of threads the proxy should use.", required = false)
        public Integer max_threads = 2;

        @CommandLineArgument(default_value = "100", help = "Timeout to use for connects on the message socket.", required = false)
        public Integer message_socket_timeout_ms = 100;

        @CommandLineArgument(help = "Routing address of the routable target to which we send proxied tcp streams. This must be " +
                "a routing address.", required = false)
        public String target_routing_address;

        @CommandLineArgument(help = "Routing port on which the remote server is listening.", required = false)
        public Integer target_routing_port;

        @CommandLineArgument(help = "Local IP port on which the proxy will listen.", required = false)
        public Integer local_port;

        /**
         * Has no command-line form, so it must be set in code or passed to getInitializedCopy.
         */
        public MessageSocketManager<PacketAddress> socketManager;

        public Options() { }

        /**
         * Widens the short ports into Integer fields; packet size, thread count and timeout keep
         * their defaults.
         */
        public Options(MessageSocketManager<PacketAddress> mgr, RoutingAddress target, short targetPort, short localPort) {
            this();
            target_routing_address = target.toString();
            target_routing_port = (int) targetPort;
            local_port = (int) localPort;
            socketManager = mgr;
        }

        /**
         * Copies every option into a new instance, checking the required ones. For example, a
         * target address and port set with local_port left null throws "No local listen port
         * specified" before any address parsing.
         */
        public Options getInitializedCopy(MessageSocketManager<PacketAddress> mgr) throws RoutingException {
            Options options = new Options();
            options.packet_size_bytes = packet_size_bytes;
            options.max_threads = max_threads;
            if (target_routing_address == null || target_routing_port == null) {
                throw new RoutingException(3, "No target routing address or port specified.");
            }
            if (local_port == null) {
                throw new RoutingException(3, "No local listen port specified");
            }
            options.target_routing_address = target_routing_address;
            // Parsing may itself throw RoutingException for a malformed address.
            options.target = RoutingAddress.parseFromString(target_routing_address);
            options.target_routing_port = target_routing_port;
            options.local_port = local_port;
            options.message_socket_timeout_ms = message_socket_timeout_ms;
            // A manager given here overrides the one stored in these options.
            if (mgr != null) {
                options.socketManager = mgr;
            } else {
                options.socketManager = socketManager;
            }
            if (options.socketManager == null) {
                throw new RoutingException(3, "No socket manager provided.");
            }
            return options;
        }
    }
}
