/*
 * Wraps one Thrift socket connection for exchanging Message structs in binary encoding. The
 * constructor opens the socket at once; if that fails, the error is logged, the protocol stays
 * null, and every later send or receive throws a NOT_OPEN transport exception instead of touching
 * the socket.
 */
package com.braroria.messagequeue;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketClient {
    private static final Logger logger = LoggerFactory.getLogger(PacketClient.class);

    /**
     * Null whenever the connection attempt failed; send, receive and close all test it before use.
     */
    private TProtocol mProtocol;

    public PacketClient(String host, int port) {
        TTransport transport = new TSocket(host, port);

        try {
            transport.open();

            mProtocol = new TBinaryProtocol(transport);
        } catch (TTransportException e) {
            logger.error("Failed to connect to {}, {}", host, port);
            mProtocol = null;
        }
    }

    public void send(Message packet) throws TException {
        if (mProtocol == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Not connected");
        }
        packet.write(mProtocol);
        // Flushing pushes out any bytes the transport still buffers, so the peer receives the
        // whole message now.
        mProtocol.getTransport().flush();
    }

    public Message receive() throws TException {
        Message packet = new Message();

        if (mProtocol == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Not connected");
        }
        // Blocks until a full Message has been decoded from the stream, or throws on a transport
        // or protocol error.
        packet.read(mProtocol);

        return packet;
    }

    public void close() {
        if (mProtocol != null) {
            mProtocol.getTransport().close();
        }
    }
}
