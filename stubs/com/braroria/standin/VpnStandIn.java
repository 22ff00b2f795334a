// Stand-in for the enterprise's VPN server, service 2 of enterprise 1 as server 1 (a device's
// vpn_server 0 or 1 reaches it), started by EnterpriseStandIn on a link of its own. Port 2: a TCP
// stream. Its first message is the header that vpn/VpnProxyService sends (version 1.0.0.0, then the
// host and the port, each a 4-byte length and UTF-8 bytes); the stream is then carried both ways to
// that host and port, which must be this machine's. Port 1: the device's VpnService tunnel, one IP
// packet a message behind a 4-byte length; an IPv4 ICMP echo request is answered with its echo
// reply, any other packet is dropped.
package com.braroria.standin;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.address.DefaultAddressIds;
import com.braroria.messagequeue.client.ServerMessageQueueThread;
import com.braroria.transport.IMessageSocketReadHandler;
import com.braroria.transport.MessageBuffer;
import com.braroria.transport.MessageServerSocket;
import com.braroria.transport.MessageSocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

class VpnStandIn {
    VpnStandIn(ServerMessageQueueThread queue) throws Exception {
        new MessageServerSocket<PacketAddress>(queue.socketManager(), socket -> socket.setHandler(new Stream(socket)),
                DefaultAddressIds.ENTERPRISE_VPN_TCP_SERVER_PORT).listen();
        new MessageServerSocket<PacketAddress>(queue.socketManager(),
                socket -> socket.setHandler(message -> answer(socket, message)),
                DefaultAddressIds.ENTERPRISE_VPN_L3_SERVER_PORT).listen();
        queue.start();
    }

    private static byte[] bytes(ByteBuffer data, int length) {
        byte[] bytes = new byte[length];
        data.get(bytes);
        return bytes;
    }

    private static void answer(MessageSocket<PacketAddress> socket, MessageBuffer<PacketAddress> message) {
        try {
            ByteBuffer data = message.getData();
            byte[] packet = bytes(data, data.remaining());
            if (echoReply(packet)) {
                socket.write(packet, 0, packet.length);
            }
        } catch (Exception e) {
            // The tunnel closed, or a packet too short to read: nothing to answer.
        }
    }

    /** Turns an IPv4 ICMP echo request, behind its 4-byte length, into its reply; false for any other packet. */
    private static boolean echoReply(byte[] p) {
        int icmp = 4 + (p[4] & 0x0f) * 4;
        if ((p[4] & 0xf0) != 0x40 || p[4 + 9] != 1 || p[icmp] != 8) {
            return false;
        }
        for (int i = 16; i < 20; i++) {
            byte source = p[i];
            p[i] = p[i + 4];
            p[i + 4] = source;
        }
        p[icmp] = 0;
        // The type fell from 8 to 0, so the one's-complement checksum grows by 0x0800.
        int sum = ((p[icmp + 2] & 0xff) << 8 | (p[icmp + 3] & 0xff)) + 0x0800;
        sum = (sum & 0xffff) + (sum >>> 16);
        p[icmp + 2] = (byte) (sum >> 8);
        p[icmp + 3] = (byte) sum;
        return true;
    }

    /** One stream: the header names the TCP peer, then bytes go both ways until a side closes. */
    private static class Stream implements IMessageSocketReadHandler<PacketAddress> {
        private final MessageSocket<PacketAddress> mSocket;
        private Socket mPeer;

        Stream(MessageSocket<PacketAddress> socket) {
            mSocket = socket;
        }

        @Override
        public void handleMessage(MessageBuffer<PacketAddress> message) {
            try {
                ByteBuffer data = message.getData();
                if (data == null) {
                    // The device closed the stream.
                    if (mPeer != null) {
                        mPeer.close();
                    }
                } else if (mPeer == null) {
                    data.getInt();
                    InetAddress host = InetAddress.getByName(new String(bytes(data, data.getInt()), StandardCharsets.UTF_8));
                    int port = Integer.parseInt(new String(bytes(data, data.getInt()), StandardCharsets.UTF_8));
                    if (!host.isLoopbackAddress()) {
                        throw new IOException("Not this machine: " + host);
                    }
                    mPeer = new Socket(host, port);
                    mPeer.getOutputStream().write(bytes(data, data.remaining()));
                    StandIns.daemon("vpn stream", () -> {
                        InputStream in = mPeer.getInputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0;) {
                            mSocket.write(buffer, 0, n);
                        }
                        mSocket.close();
                    });
                } else {
                    mPeer.getOutputStream().write(bytes(data, data.remaining()));
                }
            } catch (Exception e) {
                try {
                    mSocket.close();
                } catch (Exception closed) {
                    // Already closed.
                }
            }
        }
    }
}
