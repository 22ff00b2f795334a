/*
 * Connects a TCP Thrift client to a service that lives on message sockets. The message sockets run
 * through an in-process router: ECHO listens at (1,1,1) port 0. A TcpToMessageSocketProxy holds
 * its own router endpoint, PacketAddress 1, aimed at that target and port. A Netty 3
 * ServerBootstrap on loopback places the proxy's stream handler in each accepted connection's
 * pipeline. A TSocket client then calls pushSettings(7, empty list) and expects ECHO's answer of
 * 8.
 */
package com.braroria.messagequeue.netty.proxy;

import static org.junit.Assert.assertEquals;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.TestRouting;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.rpc.dm.DeviceSettingsServer;
import com.braroria.rpc.dm.Setting;
import com.braroria.transport.InProcessRouter;
import com.braroria.transport.thrift.ServiceManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.junit.Test;

/** A TCP client's call reaches a service on message sockets through the proxy and is answered. */
public class TcpToMessageSocketProxyTest {
    @Test(timeout = 20000)
    public void tcpClientReachesMessageSocketService() throws Exception {
        InProcessRouter<PacketAddress> router = new InProcessRouter<PacketAddress>();
        EnterpriseServerAddress target = new EnterpriseServerAddress(1, 1, 1);
        ServiceManager<PacketAddress> service = new ServiceManager<PacketAddress>(router.manager(target.toAddress()));
        service.startService((short) 0, TestRouting.ECHO);
        // This waits until the service listens on port 0, so the proxy's first forwarded call has
        // a receiver.
        router.awaitListening(target.toAddress(), (short) 0);
        TcpToMessageSocketProxy proxy = new TcpToMessageSocketProxy(new TcpToMessageSocketProxy.Options(
                router.manager(new PacketAddress(1L)), target, (short) 0, (short) 0));

        // start() would listen on every interface: the proxy's connection handler is served on loopback.
        ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        // Each accepted connection gets a new pipeline and a new handler from createStreamHandler.
        bootstrap.setPipelineFactory(() -> Channels.pipeline(proxy.createStreamHandler()));
        // Port 0 picks a free loopback port, which is read back from the bound channel below.
        Channel listening = bootstrap.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        TSocket tcp = new TSocket("127.0.0.1", ((InetSocketAddress) listening.getLocalAddress()).getPort());
        tcp.open();
        assertEquals(8, new DeviceSettingsServer.Client(new TBinaryProtocol(tcp)).pushSettings(7, new ArrayList<Setting>()));

        // Teardown runs outward: the TCP client, then the listening channel (awaited until
        // closed), then the bootstrap's thread pools, then the service and the router.
        tcp.close();
        listening.close().await();
        bootstrap.releaseExternalResources();
        service.shutdown(false);
        router.shutdown();
    }
}
