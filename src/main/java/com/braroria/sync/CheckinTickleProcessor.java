/*
 * Handles an inbound Thrift tickle from an enterprise server. It reads the local and remote
 * addresses from the protocol, checks that this server may tickle this device, and if so reads a
 * CheckinMessage and enqueues it on the SyncClient. An unauthorized tickle is only logged, and its
 * message is left unread. Address lookup and type mismatches are rethrown as TException.
 */
package com.braroria.sync;

import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.server.AuthUtils;
import com.braroria.rpc.dm.CheckinMessage;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckinTickleProcessor implements TProcessor {
    private SyncClient mSyncClient;
    private static final Logger logger = LoggerFactory.getLogger("CheckinTickleProcessor");

    private RoutingAddress mServerAddress;

    public CheckinTickleProcessor(SyncClient syncClient, RoutingAddress remoteServerAddress) {
        mSyncClient = syncClient;
        mServerAddress = remoteServerAddress;
    }

    /**
     * In multi-tenant mode the caller's address class must equal the configured server's;
     * otherwise the device's enterprise routing id must equal the caller's enterprise id.
     */
    private boolean isAuthorized(DeviceAddress local, EnterpriseServerAddress remote) {
        if (remote.addressClass.isMultiTenantMode()) {
            return remote.addressClass.equals(mServerAddress.addressClass);
        } else {
            return local.enterpriseRoutingId == remote.enterpriseId;
        }
    }

    @Override
    public boolean process(TProtocol in, TProtocol out) throws TException {
        boolean closeAfterResponse = false;
        try {
            // The casts throw ClassCastException if either peer is not the expected address type,
            // and that exception is rethrown below as TException.
            DeviceAddress local = (DeviceAddress) AuthUtils.getLocalAddress(in);
            EnterpriseServerAddress remote = (EnterpriseServerAddress) AuthUtils.getAddress(in);

            if (!isAuthorized(local, remote)) {
                logger.info("Unauthorized tickle from {} to {}", remote, local);
            } else {
                // Pass the tickle's checkin message on to trigger a checkin
                final CheckinMessage msg = new CheckinMessage();
                msg.read(in);
                mSyncClient.enqueueCheckinRequest(msg);
            }
        } catch (RoutingException re) {
            throw new TException(re.getMessage(), re);
        } catch (ClassCastException ce) {
            throw new TException(ce.getMessage(), ce);
        }

        // Never set to true, so process always returns false.
        return closeAfterResponse;
    }
}
