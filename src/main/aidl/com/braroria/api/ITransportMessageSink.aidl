package com.braroria.api;

import com.braroria.api.TransportMessage;
import com.braroria.api.TransportSocketKey;

/** Implemented by the client app: receives its messages and the router connectivity. */
interface ITransportMessageSink {
    void sink(in TransportSocketKey socket, in TransportMessage message);
    void setConnectivity(boolean connected);
}
