/*
 * Links client applications to the device's message router. registerApplication hands out one
 * cached Binder stub per application name. Each stub offers bind, connect, disconnect and send
 * over the router channel, and is also the sink the router delivers inbound messages to. Addresses
 * are translated both ways between the router's PacketAddress form and the numeric ids clients
 * use, with the app id as the local end. A client must register, which checks its packages and
 * obtains the device address, and connectivity must be reported before any channel call succeeds.
 */
package com.braroria.dm.dcs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.braroria.api.ITransportMessageSink;
import com.braroria.api.ITransportService;
import com.braroria.api.TransportMessage;
import com.braroria.api.TransportMessageStreamController;
import com.braroria.api.TransportSocketKey;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.messagequeue.MessageQueueConnection;
import com.braroria.dm.messagequeue.MessageQueueSettings;
import com.braroria.dm.touchdown.TouchdownClient;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.transport.IMessage;
import com.braroria.transport.IMessageSink;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.SocketKey;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class ApplicationTransportService {
    public static final String TAG = ApplicationTransportService.class.getSimpleName();

    /**
     * Keyed by the application name taken from the intent extra. It is also the lock that makes
     * lookup and insertion atomic, so concurrent requests for one name get the same stub.
     */
    private Map<String, DMTransportServiceStub> mTransportServices =
            new HashMap<String, DMTransportServiceStub>();

    public ApplicationTransportService() {
    }

    public IBinder registerApplication(DeviceManagerComponentState state, Intent intent) {
        DMTransportServiceStub stub;
        synchronized (mTransportServices) {
            // The name travels in an extra keyed by the fully qualified class name of
            // TransportMessageStreamController; without it the method returns null.
            String uri = intent.getStringExtra(TransportMessageStreamController.class.getName());
            if (null == uri) {
                stub = null;
            } else {
                stub = mTransportServices.get(uri);
                if (null == stub) {
                    // Null for unknown names or when the server type cannot be resolved; then
                    // nothing is cached or launched, and a later request tries again.
                    stub = DMTransportServiceStub.createForApplication(state, uri);
                    if(null != stub) {
                        mTransportServices.put(uri, stub);
                        // The connection service is launched only when a new stub is cached, not
                        // on repeat requests for a known name.
                        DeviceConnectionService.launchService(state.deviceConnectionService);
                    }
                }
            }
            return stub;
        }
    }

    /**
     * Per-application Binder endpoint. The router pushes inbound packets into sink and
     * connectivity changes into setConnectivity, and both are forwarded to the callback installed
     * by the latest register.
     */
    private static class DMTransportServiceStub extends ITransportService.Stub
            implements IMessageSink<PacketAddress> {
        /**
         * Volatile because register writes it on a Binder thread while sink and setConnectivity
         * read it on the router's side; null until the first successful register.
         */
        private volatile ITransportMessageSink mCallback;

        /**
         * Stays null until register obtains it from the router; the translate methods and every
         * channel call depend on it.
         */
        private DeviceAddress mLocalAddress;
        private RoutingAddress.AddressClass mServerType;
        private DeviceManagerComponentState mState;
        private String mFrom;
        private int mAppId;
        private String mName;
        /**
         * Last value given to setConnectivity, kept even while no callback exists so register can
         * pass the current state to a newly attached client.
         */
        private volatile boolean connected;
        private PackageManager mPackageManager;

        public static DMTransportServiceStub createForApplication(DeviceManagerComponentState state,
                String uri) {
            int appId;
            DMTransportServiceStub stub = null;
            if (null == uri) {
                Debug3LM.spew(TAG, "Malformed application connection request.");
            } else if ((appId = getApplicationId(uri)) <= 0) {
                Debug3LM.spew(TAG, "Application " + uri + " not authorized");
            } else {
                try {
                    stub = new DMTransportServiceStub(state, uri, appId);
                } catch (RoutingException e) {
                    Debug3LM.error(TAG, "Unable to detect address class of the enterprise server. " +
                            e.getMessage(), e);
                    return null;
                }
            }
            return stub;
        }

        /**
         * Maps exactly three names, compared case-sensitively, to the ids 4, 5 and 6 that
         * translateAddress also switches on; any other name gives -1.
         */
        private static int getApplicationId(String uri) {
            int appId = -1;
            if (uri.equals("touchdown")) {
                appId = 4;
            } else if (uri.equals("test_application1")) {
                appId = 5;
            } else if (uri.equals("test_application2")) {
                appId = 6;
            }
            return appId;
        }

        private DMTransportServiceStub(DeviceManagerComponentState state, String uri, int appId)
                throws RoutingException {
            mState = state;
            mName = uri;
            mAppId = appId;
            connected = false;
            DmSettingsUtil dm = new DmSettingsUtil();
            // Resolved once per stub; a RoutingException propagates to createForApplication, which
            // then returns null.
            mServerType = MessageQueueSettings.enterpriseServerType(dm, state.appContext);
        }

        private TransportSocketKey translateUpstream(SocketKey<PacketAddress> key) {
            // The client sees its own app id as the local end and the enterprise endpoint number
            // as the remote end; connection high/low and port pass through unchanged.
            int enterpriseServerId = RoutingAddress.getEnterpriseEndpoint(key.remote);
            return new TransportSocketKey(Long.valueOf(mAppId), Long.valueOf(enterpriseServerId),
                    key.high, key.low, key.port);
        }

        private SocketKey<PacketAddress> translateDownstream(SocketKey<Long> key)
                throws RoutingException {
            // Inverse mapping: the local end is always this device's registered address, and the
            // numeric remote id goes through translateAddress.
            return new SocketKey<PacketAddress>(mLocalAddress.toAddress(),
                    translateAddress(key.remote), key.high, key.low, key.port);
        }

        private TransportMessage translateUpstream(SocketKey<Long> socket,
                IMessage<PacketAddress> message) {
            TransportMessage t = new TransportMessage();
            t.setConnectionHigh(message.getConnectionHigh());
            t.setConnectionLow(message.getConnectionLow());
            t.setServerPort(message.getServerPort());

            t.setError(message.getError());
            t.setMessage(message.getMessage());
            t.setMessageId(message.getMessageId());
            // socket is the upstream key, so from is the remote endpoint id and to is this app's
            // id.
            t.setFrom(socket.remote);
            t.setTo(socket.local);
            return t;
        }

        private PacketAddress translateAddress(Long key) throws RoutingException {
            PacketAddress remote;
            switch (key.intValue()) {
                // Ids 5 and 6 keep the local enterprise and device routing ids and put the id
                // itself in the third address field.
                case 5: // fall through
                case 6:
                    // Test applications are routed back to this device
                    remote = new DeviceAddress(mLocalAddress.enterpriseRoutingId,
                            mLocalAddress.deviceRoutingId, key.intValue()).toAddress();
                    break;

                // Any id other than 5 or 6, including 4, takes this path; for example key 0x30002
                // gives endpoint 3 (key >> 16) and sub-address 2 (key & 0xffff).
                case 4: // touchdown
                default:
                    // Upper bits select the endpoint, lower 16 bits the sub-address
                    EnterpriseServerAddress enterprise =
                            MessageQueueConnection.enterpriseServerAddress(mServerType,
                                    mLocalAddress.enterpriseRoutingId, (int) (key >> 16),
                                    (int) (key & 0xffffL));
                    remote = enterprise.toAddress();
                    break;
            }
            return remote;
        }

        @Override
        public boolean sink(SocketKey<PacketAddress> socket,
                IMessage<PacketAddress> message) {
            // Returns false when no client has registered yet or the remote call throws; the
            // message is not kept for later delivery.
            if (mCallback != null) {
                TransportSocketKey s = translateUpstream(socket);
                TransportMessage t = translateUpstream(s, message);
                try {
                    mCallback.sink(s, t);
                    return true;
                } catch (RemoteException e) {
                    Debug3LM.spew(TAG, "Failed to send packet to " + mName);
                }
            }
            return false;
        }

        @Override
        public void setConnectivity(boolean connected) {
            // The flag is stored before forwarding, so checkConnectivity reflects it even if the
            // client call fails.
            this.connected = connected;
            if (mCallback != null) {
                try {
                    mCallback.setConnectivity(connected);
                } catch (RemoteException e) {
                    Debug3LM.spew(TAG, "Failed to set connectivity for " + mName);
                }
            }
        }

        @Override
        public int register(ITransportMessageSink callback) throws RemoteException {
            Debug3LM.spew(TAG, "Registering application " + mName);
            // A missing state or an unaccepted caller returns -1, while routing and transport
            // failures surface as RemoteException.
            if (mState == null) {
                Debug3LM.spew(TAG, "Device connection state not initialized. Disallowing " +
                        "app registration");
                return -1;
            }
            boolean emailApp = false;
            boolean debugDmApp = false;
            String debugDmPackageName = "com.braroria.dm.app.debug";
            int callerUid = Binder.getCallingUid();
 
            //
            // the calling uid's packages are checked against the email client.
            //
            PackageManager mPM = mState.deviceConnectionService.getPackageManager();
            // Several packages can share one uid, and the caller is accepted if any of them
            // validates as the email client or matches the debug package name. A null result
            // counts as no packages and leads to rejection.
            String[] packageName = mPM.getPackagesForUid(callerUid);
            if (packageName == null) {
                packageName = new String[0];
            }
            for (String p : packageName) {
                if (TouchdownClient.validatePackage(mState.appContext, p)) {
                    emailApp = true;
                }
                if (debugDmPackageName.equals(p)) {
                    debugDmApp = true;
                }
                Debug3LM.spew(TAG, "Transport service called by " + p);
            }

            //
            // if it is not email application and device manager debug app, then deny the registration.
            // to keep way to debug DM, we allow DM to register with DM debug app
            //
            if (!emailApp && !debugDmApp) {
                Debug3LM.spew(TAG, "Non-email application; disallowing registration");
                return -1;
            }

            try {
                // Locking mState serialises the routerConnection check with the one-time sink
                // registration across threads.
                synchronized (mState) {
                    if (mState.routerConnection == null) {
                        Debug3LM.spew(TAG, "Device router connection not initialized. " +
                                "Disallowing app registration");
                        return -1;
                    }
                    // The sink is registered with the router only on the first successful
                    // register. Later calls reuse the address and just replace the callback.
                    if (mLocalAddress == null) {
                        mLocalAddress = mState.routerConnection.registerApplicationSink(mAppId,
                                this);
                        if (emailApp) {
                            EnterpriseServerAddress remote = MessageQueueConnection
                                .enterpriseServerAddress(mServerType, mLocalAddress
                                        .enterpriseRoutingId,
                                        4,
                                        0);
                            // Only for the email client is the channel primed toward enterprise
                            // endpoint 4, sub-address 0; the debug app skips this.
                            mState.routerConnection.channel().primeTransformer(mLocalAddress
                                    .toAddress(), remote.toAddress());
                        }
                    }
                }
                // Installed outside the lock and then told the current connectivity at once, so a
                // client registering after the router connected still learns that state.
                mCallback = callback;
                Debug3LM.spew(TAG, "Setting connectivity to " + connected);
                callback.setConnectivity(connected);
                Debug3LM.spew(TAG, "Returning app id %d for app %s", mAppId, mName);
                return mAppId;
            } catch (RoutingException e) {
                Debug3LM.error(TAG, "Failed to register with router. " + e.getMessage() +
                        ". Invalid application id " + mAppId, e);
            } catch (MessageTransportException e) {
                Debug3LM.error(TAG, "Failed to register with router. " + e.getMessage() +
                        ". Invalid application id " + mAppId, e);
            }
            throw new RemoteException();
        }

        /**
         * Guard shared by bind, connect, disconnect and send: until connectivity is reported, each
         * fails with RemoteException before touching the channel.
         */
        private void checkConnectivity() throws RemoteException {
            if (!connected) {
                Debug3LM.spew(TAG, "Application request denied. Not connected to message router.");
                throw new RemoteException();
            }
        }

        @Override
        public void bind(long receiver, int port) throws RemoteException {
            checkConnectivity();

            try {
                // The port is narrowed to short, so values above 32767 wrap, e.g. 40000 becomes
                // -25536. Any failure, such as no prior register, becomes a RemoteException.
                mState.routerConnection.channel().bind(mLocalAddress.toAddress(), (short) port);
            } catch (Throwable e) {
                Debug3LM.error(TAG, "Fatal exception in bind for " + mName, e);
                throw new RemoteException();
            }
        }

        @Override
        public TransportSocketKey connect(long sender, long receiver, int port, 
                long globalSeqNumber) throws RemoteException {
            checkConnectivity();

            // An unset local address or router connection shows up as NullPointerException, and an
            // unroutable receiver as RoutingException; both reach the client as RemoteException.
            try {
                SocketKey<PacketAddress> key = mState.routerConnection.channel().connect(
                        mLocalAddress.toAddress(), translateAddress(receiver), (short) port,
                        globalSeqNumber);
                return translateUpstream(key);
            } catch (NullPointerException e) {
                Debug3LM.error(TAG, "Fatal exception in connect for " + mName, e);
                throw new RemoteException();
            } catch (RoutingException e) {
                Debug3LM.error(TAG, "Invalid remote address " + receiver + ". ", e);
                throw new RemoteException();
            }
        }

        @Override
        public void disconnect(TransportSocketKey socket) throws RemoteException {
            checkConnectivity();

            try {
                // The client's key is mapped back to router addresses before the channel closes
                // the connection.
                mState.routerConnection.channel().disconnect(translateDownstream(socket));
            } catch (Throwable e) {
                Debug3LM.error(TAG, "Fatal exception in disconnect for " + mName, e);
                throw new RemoteException();
            }
        }

        @Override
        public boolean send(TransportSocketKey socket, byte[] messageBytes, int globalSeqNumber,
                int superType) throws RemoteException {
            checkConnectivity();

            try {
                // The payload array is wrapped without copying, superType is looked up as a
                // MessageStatus, and the channel's boolean result goes back to the client.
                return mState.routerConnection.channel().send(translateDownstream(socket),
                        ByteBuffer.wrap(messageBytes), globalSeqNumber,
                        MessageStatus.findByValue(superType));
            } catch (Throwable e) {
                Debug3LM.error(TAG, "Fatal exception in disconnect for " + mName, e);
                throw new RemoteException();
            }
        }
    }
}
