package com.braroria.api;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.braroria.transport.IMessageSender;
import com.braroria.transport.IMessageSink;
import com.braroria.transport.IMessageStreamController;
import com.braroria.transport.IMessageTransformer;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.SocketKey;

import java.nio.ByteBuffer;

/**
 * Client side of ITransportService, in the calling app: the stream controller of a
 * MessageSocketManager<Long> whose local address is the app id that register returns. It is also
 * the sink the service calls with the app's messages and connectivity.
 */
public class TransportMessageStreamController extends ITransportMessageSink.Stub
        implements IMessageStreamController<Long> {
    private final ITransportService mService;
    private final long mAppId;
    private volatile IMessageSink<Long> mSink;
    /** Kept for a sink set after the service reported connectivity (register does at once). */
    private volatile boolean mConnected;

    /**
     * The intent that binds the device manager's transport for the app named by uri; the service
     * reads uri from the extra named after this class. Android calls onBind only for the first of
     * the intents that are filterEquals (extras not compared) and hands later ones its binder, so
     * uri is also the data; the service is named, as no intent filter would match that data.
     */
    public static Intent bindIntent(String uri) {
        Intent intent = new Intent(ITransportService.class.getName(), Uri.fromParts("app", uri, null));
        intent.setClassName("com.braroria.dm", "com.braroria.dm.dcs.DeviceConnectionService");
        intent.putExtra(TransportMessageStreamController.class.getName(), uri);
        return intent;
    }

    /**
     * Registers with the service bound through bindIntent.
     */
    public TransportMessageStreamController(IBinder service) throws MessageTransportException {
        mService = ITransportService.Stub.asInterface(service);
        try {
            mAppId = mService.register(this);
        } catch (RemoteException e) {
            throw new MessageTransportException("Transport registration failed", e);
        }
        if (mAppId < 0) {
            throw new MessageTransportException("Transport registration refused");
        }
    }

    /** The app's address. */
    public Long getAppId() {
        return mAppId;
    }

    @Override
    public void bind(Long local, short port) throws MessageTransportException {
        try {
            mService.bind(local, port);
        } catch (RemoteException e) {
            throw new MessageTransportException("Bind failed on port " + port, e);
        }
    }

    @Override
    public SocketKey<Long> connect(Long local, Long server, short port, long key)
            throws MessageTransportException {
        try {
            return mService.connect(local, server, port, key);
        } catch (RemoteException e) {
            throw new MessageTransportException("Connect failed to " + server + ":" + port, e);
        }
    }

    /** Transforms are done by the service, never offloaded here. */
    @Override
    public IMessageTransformer<Long> getTransformer() {
        return null;
    }

    @Override
    public IMessageSender<Long> getSender() {
        return null;
    }

    /** One sink for all of the app's messages. */
    @Override
    public void setSink(Long endpoint, IMessageSink<Long> sink) {
        mSink = sink;
        sink.setConnectivity(mConnected);
    }

    /**
     * Keys are those of connect and sink, so they are TransportSocketKeys. A null payload (error
     * and close packets) goes as an empty array, since the service wraps whatever it gets.
     */
    @Override
    public boolean send(SocketKey<Long> key, ByteBuffer message, int messageId,
            MessageStatus status) throws MessageTransportException {
        byte[] bytes = new byte[message == null ? 0 : message.remaining()];
        if (message != null) {
            message.duplicate().get(bytes);
        }
        try {
            return mService.send((TransportSocketKey) key, bytes, messageId, status.getValue());
        } catch (RemoteException e) {
            throw new MessageTransportException("Send failed on " + key, e);
        }
    }

    /** The service primes the router channel itself at registration. */
    @Override
    public void primeTransformer(Long from, Long address) {
    }

    @Override
    public void disconnect(SocketKey<Long> key) throws MessageTransportException {
        try {
            mService.disconnect((TransportSocketKey) key);
        } catch (RemoteException e) {
            throw new MessageTransportException("Disconnect failed on " + key, e);
        }
    }

    /** Messages that come before a sink is set are dropped. */
    @Override
    public void sink(TransportSocketKey socket, TransportMessage message) {
        IMessageSink<Long> sink = mSink;
        if (sink != null) {
            sink.sink(socket, message);
        }
    }

    @Override
    public void setConnectivity(boolean connected) {
        mConnected = connected;
        IMessageSink<Long> sink = mSink;
        if (sink != null) {
            sink.setConnectivity(connected);
        }
    }
}
