package com.braroria.dm.messagequeue;

import android.content.Context;

import com.braroria.dm.KeyManager3LM;
import com.braroria.dm.components.Debug3LM;
import com.braroria.messagequeue.MessageChannel;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.client.MessageQueueThread;
import com.braroria.messagequeue.client.SSLProtocolStreamFactory;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.messagequeue.protocol.ClientProtocol;
import com.braroria.monitoring.Mon;
import com.braroria.transport.IMessageSink;
import com.braroria.transport.MessageTransportException;

import javax.net.ssl.KeyManagerFactory;

/**
 * Handles app-wide connection to the message router from the client.
 *
 * Creates one or more channels and registers one or more application
 * sinks at routing addresses within the connection.  The lifetime
 * of the application sinks (arbitrary java objects) is the callers
 * responsibility: the sinks are only referenced. SecureDeviceConnection
 * holds references to the sinks for the duration of the lifetime of the connection,
 * but does not explicitly cascade teardowns.
 */
public class SecureDeviceConnection {

    private static final String TAG = SecureDeviceConnection.class.getSimpleName();

    private KeyManager3LM mKeyManager;
    private MessageQueueSettings mSettings;
    private ReprovisionHandler mReprovisionHandler;
    public DeviceReconnectionFactory reconnectionFactory;
    private MessageQueueThread mThread;
    private Runnable mOnConnect;

    /**
     * Creates and initializes a connection.
     *
     * @return The connection, or null if it could not be initialized.
     */
    public static SecureDeviceConnection newSecureConnection(Context context, KeyManager3LM keyManager, Runnable onConnect) {
        // A failed initialize leaves no thread running, so the half-built object is dropped and
        // callers get null instead.
        SecureDeviceConnection conn = new SecureDeviceConnection(keyManager);
        if (!conn.initialize(context, onConnect)) {
            conn = null;
        }
        return conn;
    }

    /**
     * Constructor for the SecureDeviceConnection.
     *
     * @param keyManager The keyManager for the connection to use.
     */
    public SecureDeviceConnection(KeyManager3LM keyManager) {
        this.mKeyManager = keyManager;
        mSettings = new MessageQueueSettings();
    }

    /**
     * Sends a keepalive if there is a channel and it is connected
     */
    public void sendKeepalive() {
        MessageChannel channel = channel();
        if ((channel != null) && channel.isConnected()) {
            ClientProtocol protocol = channel.routingProtocol();
            if (protocol != null) {
                protocol.sendKeepalive();
            } else
                Debug3LM.spew(TAG, "Protocol was null: not expected.");
        } else {
            Debug3LM.spew(TAG, "Channel was null or not connected.");
            // A keepalive tick that finds no usable channel interrupts the reconnection backoff
            // instead of sending.
            if (reconnectionFactory != null) {
                reconnectionFactory.interruptBackoff();
            }
        }
    }

    /**
     * Gets the server's keepalive timeout in milliseconds.
     *
     * @return Server keepalive timeout in ms.
     */
    public long keepaliveTimeout() {
        // Before initialization, and after teardown clears the factory, this falls back to 1000 *
        // 60 * 15 = 900000 ms (15 minutes).
        return reconnectionFactory != null ? reconnectionFactory.getKeepaliveTimeout() : 1000 * 60 * 15;
    }

    /**
     * Reloads the settings.
     */
    public void reloadSettings() {
        // @TODO Call this after saving settings.
    }

    /**
     * Returns true if the connection to the server is enabled.
     * @return True if the connection to the server is enabled.
     */
    public boolean isConnected() {
        MessageChannel channel = mThread.channel();
        return (channel != null) && channel.isConnected();
    }

    /**
     * Registers a MessageQueueConnection with a given application id.
     * @param connection Connection to register
     * @return True if registration was successful.
     */
    public boolean registerApplicationServiceManager(MessageQueueConnection connection) {
        DeviceAddress appAddress;
        try {
            // Fails with a RoutingException while the connection is not initialized or has been
            // torn down.
            appAddress = routingAddressForApplication(connection.getApplicationId());
        } catch (RoutingException e) {
            Debug3LM.error(TAG, "Failed to generate routing address. " + e.getMessage(), e);
            return false;
        }

        // TODO: need to pass in a primary and backup IMessageSink for this application's
        // underlying map store.
        try {
            Debug3LM.spew(TAG, "Registering application %d as %s", connection.getApplicationId(), appAddress);
            connection.init(appAddress.toAddress(), mThread.channel(), Mon.mon.counters(), null);
        } catch (MessageTransportException ex) {
            Debug3LM.error(TAG, "Failed to register application service. " + ex.getMessage(), ex);
            return false;
        }
        Debug3LM.spew(TAG, "Registered application %d as %s", connection.getApplicationId(), appAddress);
        return true;
    }

    /**
     * Register an IMessageSink with the given application id.
     * @param applicationId Application id for the sink.
     * @param sink IMessageSink sink to register.
     * @return DeviceAddress for the application.
     * @throws RoutingException Failed to register sink.
     * @throws MessageTransportException
     */
    public DeviceAddress registerApplicationSink(int applicationId, IMessageSink<PacketAddress> sink) throws RoutingException, MessageTransportException {
        DeviceAddress appAddress = routingAddressForApplication(applicationId);
        Debug3LM.spew(TAG, "Registering application %d as %s", applicationId, appAddress);
        // The channel only holds the sink by reference; the caller keeps it alive and removes it.
        mThread.channel().setSink(appAddress.toAddress(), sink);
        Debug3LM.spew(TAG, "Registered application %d as %s", applicationId, appAddress);
        return appAddress;
    }

    public MessageChannel channel() {
        return mThread.channel();
    }

    private DeviceAddress routingAddressForApplication(int applicationId) throws RoutingException {
        // This factory is null both before initialize succeeds and after teardown.
        if (reconnectionFactory == null) {
            throw new RoutingException(3, "Connection to message router not initialized");
        }
        // Keeps the enterprise and device ids of the router address and replaces only the
        // application id, so every application gets its own address under the same device. The
        // cast requires the router address to parse as a DeviceAddress.
        DeviceAddress routerAddress = ((DeviceAddress) RoutingAddress.parse(reconnectionFactory.address()));
        return new DeviceAddress(routerAddress.enterpriseRoutingId, routerAddress.deviceRoutingId, applicationId);
    }

    /**
     * Returns null when settings fail to load, keys are not ready or the routing id is invalid;
     * initialize treats null as failure.
     */
    protected SSLProtocolStreamFactory newSSLStreamFactory(Context context, ReprovisionHandler reprovisionHandler) {
        SSLProtocolStreamFactory streamFactory;

        RoutingContext.Options options = createRoutingOptions(context, reprovisionHandler);
        if (options == null) {
            streamFactory = null;
        } else {
            try {
                streamFactory = new SSLProtocolStreamFactory(options);
            } catch (RoutingException ex) {
                Debug3LM.error(TAG, "Invalid routing id or no routing id found for device. " + ex.getMessage(), ex);
                streamFactory = null;
            }
        }
        return streamFactory;
    }

    private RoutingContext.Options createRoutingOptions(Context context, ReprovisionHandler reprovisionHandler) {
        RoutingContext.Options options = null;

        Debug3LM.spew(TAG, "Creating new SSL router connection factory.");
        // Settings are reloaded on every call, so the values initialize copies afterwards come
        // from this load.
        if (!mSettings.reload(context)) {
            Debug3LM.spew(TAG, "Failed to load routing settings. Not creating SSL connection factory.");
        } else if (!mKeyManager.isInitialized()) {
            Debug3LM.spew(TAG, "Key manager not initialized. Not creating SSL connection factory.");
        } else {
            // Construct a connection string from host and port if one isn't specified.
            String connectionString = mSettings.connectionString;
            if (connectionString == null) {
                // For example, host "host" and port 8443 give "host:8443".
                connectionString = mSettings.host + ":" + mSettings.port;
            }

            // The same keystore and password are passed for both pairs of parameters, so one store
            // serves both.
            options = new RoutingContext.Options(
                    connectionString,
                    mKeyManager.getKeyStore(),
                    mKeyManager.getPasswordAsStr(),
                    mKeyManager.getKeyStore(),
                    mKeyManager.getPasswordAsStr());
            options.sslExceptionHandler = reprovisionHandler;
            options.keyManagerType = KeyManagerFactory.getDefaultAlgorithm();
            options.trustManagerType = KeyManagerFactory.getDefaultAlgorithm();

            options.blocking_channel.synchronize_io = true;
            options.blocking_channel.run_watchdog = true;
            // I/O timeslice is 1000 ms; the connect timeout is 1000 * 60 * 2 = 120000 ms (2
            // minutes).
            options.blocking_channel.synchronized_io_timeslice_ms = 1000L;
            options.blocking_channel.connect_timeout_ms = 1000L * 60 * 2;
            options.blocking_channel.offload_transforms = false;

            // If no "keytrans" key is found, the transformer turns every data message into a
            // TRANSFORM_FAILED error.
            options.transformer = new SimpleDeviceMessageTransformer(mKeyManager.getSecretKeyFromCurrent("keytrans"));
            if (mOnConnect != null)
                options.onConnectHandlers.add(mOnConnect);
        }

        return options;
    }

    /**
     * Initializes the connection using a stored keyManager and keystore
     *
     * @return True if the connection was initialized.
     */
    private boolean initialize(Context context, Runnable onConnect) {
        boolean success = false;

        // The handler must exist before the stream factory is built, because it is installed as
        // the SSL exception handler in the routing options.
        mReprovisionHandler = new ReprovisionHandler(this, context, mKeyManager);
        // Must be set before newSSLStreamFactory runs, because createRoutingOptions reads it to
        // add the connect handler.
        mOnConnect = onConnect;

        SSLProtocolStreamFactory streamFactory = newSSLStreamFactory(context, mReprovisionHandler);
        if (streamFactory != null) {
            reconnectionFactory = new DeviceReconnectionFactory(context, mSettings, streamFactory);
            // These read settings that newSSLStreamFactory just reloaded.
            reconnectionFactory.cutoffMillis = mSettings.reconnectCutoffMillis;
            reconnectionFactory.timeoutStepMillis = mSettings.timeoutStepMillis;
            reconnectionFactory.backoffSoftReset = mSettings.backoffSoftReset;
            // The thread uses the same options as the stream factory.
            mThread = new MessageQueueThread(streamFactory.getOptions(), reconnectionFactory);
            mThread.start();
            Debug3LM.spew(TAG, "Message router connection initialized");
            success = true;
        }

        return success;
    }

    public void teardown() throws InterruptedException {
        Debug3LM.spew(TAG, "Tearing down message router connection");

        mThread.shutdown();
        // After this, routing addresses can no longer be built and keepaliveTimeout returns its
        // default. mThread is kept, so channel() still refers to the stopped thread.
        reconnectionFactory = null;

        Debug3LM.spew(TAG, "Message router connection torn down");
    }

}
