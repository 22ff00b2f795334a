package com.braroria.api;

import com.braroria.api.ITransportMessageSink;
import com.braroria.api.TransportSocketKey;

/**
 * Message transport for other apps over the device's router connection, handed out by
 * DeviceConnectionService for the bind action named after this interface.
 */
interface ITransportService {
    /** Registers the app's sink; returns the app's address, or -1 when refused. */
    int register(ITransportMessageSink callback);
    void bind(long receiver, int port);
    TransportSocketKey connect(long sender, long receiver, int port, long globalSeqNumber);
    void disconnect(in TransportSocketKey socket);
    boolean send(in TransportSocketKey socket, in byte[] messageBytes, int globalSeqNumber,
            int superType);
}
