// Stand-in for the message router that devices and enterprise servers connect to: TLS with client
// certificates (stubs/credentials/router.p12, clients of the test root CA), frames as
// messagequeue/protocol/WireProtocol writes them, each connection's routes taken from the accepted
// routes of its last SYN. DATA, ERROR and KEY packets go unchanged to the connection whose route
// covers the destination most closely; a DATA or CONNECT packet that no route covers is answered
// with DESTINATION_UNREACHABLE; KEEPALIVE is answered with KEEPALIVE_ACK; a ROUTER_METADATA_REQUEST
// is answered, for each of its ARP targets linked here, with that client's last SYN. Client
// certificates whose serial numbers are in "revoked" are refused in the handshake.
package com.braroria.standin;

import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.MessageChannel;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.PacketType;
import com.braroria.messagequeue.RoutingRegion;
import com.braroria.messagequeue.protocol.WireProtocol;
import com.braroria.transport.MessageStatus;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.X509TrustManager;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TSocket;

public class RouterStandIn {
    private final SSLServerSocket mServer;
    private final Map<Link, List<RoutingRegion>> mRoutes = new ConcurrentHashMap<Link, List<RoutingRegion>>();
    /** Serial numbers of the client certificates refused as revoked. */
    public final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();

    public RouterStandIn(int port) throws Exception {
        mServer = (SSLServerSocket) StandIns.tls("router.p12", "rootca.p12", Revocable::new).getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mServer.setNeedClientAuth(true);
        StandIns.daemon("router", () -> {
            while (true) {
                new Link(mServer.accept()).start();
            }
        });
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** Stops listening and drops every link, as a router that goes down. */
    public void stop() throws IOException {
        mServer.close();
        for (Link link : mRoutes.keySet()) {
            link.mSocket.close();
        }
    }

    private void forward(Link from, Message m) {
        Link to = null;
        int mask = -1;
        for (Map.Entry<Link, List<RoutingRegion>> routes : mRoutes.entrySet()) {
            for (RoutingRegion region : routes.getValue()) {
                long differing = region.getAddress().getAddress() ^ m.getTo().getAddress();
                if (region.getMask() > mask && differing >>> (64 - region.getMask()) == 0) {
                    mask = region.getMask();
                    to = routes.getKey();
                }
            }
        }
        if (to != null) {
            to.send(m);
        } else if (m.getPacketType() == PacketType.DATA || m.getError() == MessageStatus.CONNECT) {
            Message error = m.deepCopy().setFrom(m.getTo()).setTo(m.getFrom()).setPacketType(PacketType.ERROR)
                    .setError(MessageStatus.DESTINATION_UNREACHABLE);
            error.unsetMessage();
            from.send(error);
        }
    }

    /** The CA's trust, less the revoked certificates. */
    private class Revocable implements X509TrustManager {
        private final X509TrustManager mTrusted;

        Revocable(X509TrustManager trusted) {
            mTrusted = trusted;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (revoked.contains(chain[0].getSerialNumber())) {
                throw new CertificateException("Revoked: " + chain[0].getSubjectX500Principal());
            }
            mTrusted.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mTrusted.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mTrusted.getAcceptedIssuers();
        }
    }

    /** One client connection, read on its own thread. */
    private class Link extends Thread {
        private final TSocket mSocket;
        private final WireProtocol mWire;
        private volatile Message mSyn;

        Link(Socket socket) throws TException {
            mSocket = new TSocket(socket);
            mWire = new WireProtocol(mSocket);
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Message m = mWire.read(null, false, 0);
                    switch (m.getPacketType()) {
                    case SYN:
                        mSyn = m;
                        mRoutes.put(this, m.getConfig().getAcceptedRoutes());
                        break;
                    case ROUTER_METADATA_REQUEST:
                        for (PacketAddress target : m.getRouterMetadata().getArpTargets()) {
                            for (Link link : mRoutes.keySet()) {
                                if (target.equals(link.mSyn.getConfig().getOrigin())) {
                                    send(link.mSyn);
                                }
                            }
                        }
                        break;
                    case KEEPALIVE:
                        send(MessageChannel.ack(m));
                        break;
                    case DATA:
                    case ERROR:
                    case KEY_REQ:
                    case KEY_RESP:
                        forward(this, m);
                        break;
                    default:
                        // Acks and FIN need nothing from a single router.
                        break;
                    }
                }
            } catch (TException e) {
                mRoutes.remove(this);
                mSocket.close();
            }
        }

        synchronized void send(Message m) {
            try {
                mWire.write(m);
            } catch (TException e) {
                // Ends this link's read loop, which drops its routes.
                mSocket.close();
            }
        }
    }
}
