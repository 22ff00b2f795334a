/*
 * Runs the HTTP monitoring endpoint with Netty's NIO server on localhost at the given port. start
 * builds the bootstrap, binds the listener and registers a JVM shutdown hook that calls stop, so
 * the listener closes on exit. stop must come after start, because it uses the channel and
 * bootstrap that start creates.
 */
package com.braroria.monitoring.server;

import com.braroria.monitoring.Mon;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public class MonitoringServer {
    private ServerBootstrap mBootStrap;
    private Channel mServerChannel;
    private int mPort;
    private Mon mMon;

    public MonitoringServer(int port, Mon mon) {
        mPort = port;
        mMon = mon;
    }

    private class MonitoringServerShutdownHook extends Thread {
        private MonitoringServer serverToStop;

        public MonitoringServerShutdownHook(MonitoringServer server) {
            this.serverToStop = server;
        }

        @Override
        public void run() {
            serverToStop.stop();
        }
    }

    public void start() {
        // Two core threads; the two zero limits turn off per-channel and total memory limits. This
        // pool is the worker pool, and the cached pool supplies the threads that accept
        // connections.
        ExecutorService service = new OrderedMemoryAwareThreadPoolExecutor(2, 0, 0);
        ChannelFactory factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), service);

        mBootStrap = new ServerBootstrap(factory);
        mBootStrap.setPipelineFactory(new MonitoringPipelineFactory(mMon));

        // The "child." options apply to accepted connections, not to the listening socket.
        mBootStrap.setOption("child.tcpNoDelay", true);
        mBootStrap.setOption("child.keepAlive", true);
        // Binding to "localhost" accepts only local clients.
        mServerChannel = mBootStrap.bind(new InetSocketAddress("localhost", mPort));

        Runtime.getRuntime().addShutdownHook(new MonitoringServerShutdownHook(this));
    }

    public void stop() {
        try {
            // await blocks until the listener has closed before the executors are released; an
            // interrupt during the wait skips the release.
            mServerChannel.close().await();
            mBootStrap.releaseExternalResources();
        } catch (InterruptedException e) {
        }
    }
}
