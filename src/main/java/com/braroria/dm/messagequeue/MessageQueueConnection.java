/*
 * Opens connections from the device to enterprise services through the message router. Each
 * request first learns the device's own routing address from the socket manager and caches it
 * after the first success. It then combines the device's enterprise routing id with a service and
 * instance id into a server address, in multi-tenant form when the configured server type asks for
 * it. Connections come back either as a raw message socket with a read handler or as a Thrift
 * protocol, and failures surface as TTransportException.
 */
package com.braroria.dm.messagequeue;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.MultiTenantEnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.transport.IMessageSocketReadHandler;
import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageSocketManager;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.thrift.ServiceManager;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;

public class MessageQueueConnection extends ServiceManager<PacketAddress> {
    private static final String TAG = MessageQueueConnection.class.getSimpleName();

    private DeviceAddress mAddress;
    private int mAppId;
    private RoutingAddress.AddressClass mServerType;

    /**
     * The address type depends on the server class alone; for a multi-tenant class, the class
     * itself is also carried in the address.
     */
    public static EnterpriseServerAddress enterpriseServerAddress(RoutingAddress.AddressClass serverType,
            int enterpriseId, int serviceId, int instanceId) throws RoutingException {
        if (serverType.isMultiTenantMode()) {
            return new MultiTenantEnterpriseServerAddress(enterpriseId, serviceId, instanceId,
                    serverType);
        } else {
            return new EnterpriseServerAddress(enterpriseId, serviceId, instanceId);
        }
    }

    public MessageQueueConnection(RoutingAddress.AddressClass serverType, int appId) {
        mAppId = appId;
        mServerType = serverType;
    }

    public int getApplicationId() {
        return mAppId;
    }

    /**
     * Unlike connect, this hands back the socket itself and routes incoming data to the given
     * handler; transport errors from the socket manager are rewrapped so callers handle one
     * exception type.
     */
    public MessageSocket<PacketAddress> rawConnect(int serviceId, int instanceId, short port,
            long timeoutMs, IMessageSocketReadHandler<PacketAddress> handler)
            throws TTransportException {
        EnterpriseServerAddress serverAddr = serverAddress(serviceId, instanceId);
        try {
            MessageSocketManager<PacketAddress> socketManager = socketManager();
            if (socketManager == null) {
                throw new TTransportException("Not connected to message router");
            }
            return socketManager.connect(serverAddr.toAddress(), port, timeoutMs, handler);
        } catch (MessageTransportException e) {
            throw new TTransportException(e);
        }
    }

    public TProtocol connect(int serviceId, int instanceId, short port, long timeoutMs)
            throws TTransportException {
        EnterpriseServerAddress serverAddr = serverAddress(serviceId, instanceId);
        return connect(serverAddr.toAddress(), port, timeoutMs);
    }

    /**
     * The local address must be known first, since the enterprise id comes from the device's own
     * address; an id pair the routing layer rejects is reported with both numbers.
     */
    public EnterpriseServerAddress serverAddress(int serviceId, int instanceId)
            throws TTransportException {
        initLocalAddress();

        try {
            return enterpriseServerAddress(mServerType,
                    mAddress.enterpriseRoutingId, serviceId, instanceId);
        } catch (RoutingException e) {
            throw new TTransportException("Invalid server address: service: " + serviceId
                    + " server: " + instanceId);
        }
    }

    /**
     * Cached once parsed, so only the first successful call needs an open socket manager; a
     * failure leaves it null and the next call tries again.
     */
    private void initLocalAddress() throws TTransportException {
        if (mAddress != null) {
            return;
        }

        MessageSocketManager<PacketAddress> socketManager = socketManager();
        if (socketManager == null) {
            throw new TTransportException("Connection service disconnected.");
        }
        try {
            mAddress = (DeviceAddress) RoutingAddress.parse(socketManager.getLocalAddress());
        } catch (RoutingException e) {
            throw new TTransportException("Invalid device address", e);
        }
    }

    /**
     * Returns false only when shutdown was interrupted, and sets the thread's interrupt flag again
     * so callers up the stack can still see it.
     */
    public boolean teardown(boolean async) {
        try {
            shutdown(async);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

}
