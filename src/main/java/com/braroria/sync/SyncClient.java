package com.braroria.sync;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.rpc.dm.BackendCheckinServer;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.CheckinStatusType;
import com.braroria.sync.store.IClientStore;
import com.braroria.transport.thrift.ServiceManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;
import org.perf4j.LoggingStopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SyncClient runs checkins against the server on a background thread.
 * A checkin sends the device's request, reads the server's policy response,
 * hands it to the store and sends the final result back. It also tracks the
 * 'watermark' of the last checkin request.
 */
public class SyncClient {
    private static final Logger logger = LoggerFactory.getLogger("SyncClient");

    // The client needs to talk to the backend, for checkins, and the store is
    // the backend of the client.
    private IClientStore mStore;
    private ServiceManager<PacketAddress> mServiceManager;
    private RoutingAddress mServerAddress;

    // Local address
    private DeviceAddress mLocalAddress;

    // State for maintaining and processing the checkin queue.
    private Object mSyncLock;
    private Thread mSyncThread;
    private BlockingQueue<CheckinFuture> mPendingCheckins;
    private AtomicReference<CheckinMessage> mLastCheckin;

    // True while the sync client is running; cleared by stop().
    protected volatile boolean mContinue;

    public SyncClient(
            RoutingAddress serverAddress,
            IClientStore store,
            ServiceManager<PacketAddress> manager) 
    {
        // State tracker and machinery.
        mStore = store;

        // Transport
        mServiceManager = manager;
        mServerAddress = serverAddress;

        // Lock and queue for the single checkin thread
        mSyncLock = new Object();
        // The queue holds at most 100 checkins. enqueueCheckinRequest fails the future when it is
        // full, but stop() blocks until there is room.
        mPendingCheckins = new ArrayBlockingQueue<CheckinFuture>(100);
        mLastCheckin = new AtomicReference<CheckinMessage>();

        // This stays false until start(). The checkin loop exits once it is cleared.
        mContinue = false;
    }

    /**
     * Starts the sync client.
     * After this, we listen for tickle events on the hanging get service that
     * trigger the sync.
     */
    public void start() throws TTransportException, RoutingException {
        synchronized (mSyncLock) {
            // A second start() only logs and changes nothing.
            if (mContinue) {
                logger.info("Not restarting previously started sync client");
            } else {
                // Start the checkin tickle service.
                CheckinTickleProcessor processor = new CheckinTickleProcessor(
                        this,
                        mServerAddress);
                // Before start() this address is null, and checkins pass that null to the store.
                mLocalAddress = (DeviceAddress) RoutingAddress.parse(
                        mServiceManager.socketManager().getLocalAddress());

                mServiceManager.startService((short) 5, processor);
                // This is set only after startService returns, so a failed start leaves the client
                // startable again.
                mContinue = true;
            }
        }
    }

    /** Stops the sync client. */
    public void stop() {
        mContinue = false;
        try {
            // The empty message is a wake-up entry: take() returns it, the loop sees mContinue is
            // false, fails it and exits.
            mPendingCheckins.put(new CheckinFuture(new CheckinMessage()));
        } catch (InterruptedException e) {
            // If put was interrupted, interrupting the sync thread still makes it leave take().
            if (mSyncThread != null) {
                mSyncThread.interrupt();
            }
        }
    }

    /** Wait for a specified duration for the sync thread to stop */
    public void join(long millis) throws InterruptedException {
        // This returns at once if the thread was never started or has already ended.
        if (mSyncThread == null || !mSyncThread.isAlive()) {
            return;
        }
        mSyncThread.join(millis);
    }

    /**
     * Enqueues the checkin request and returns a future.
     * The future has methods to track how far along the checkin is, and see
     * the updated watermark if the checkin succeeds.
     */
    public CheckinFuture enqueueCheckinRequest(CheckinMessage message) {
        CheckinMessage last = mLastCheckin.get();
        // The watermark check only logs; duplicate or older requests are still queued.
        if (last != null && last.isSetWatermark() && message.isSetWatermark()
                && message.getWatermark() <= last.getWatermark()) {
            logger.debug("Duplicate/old checkin request for watermark {}: " +
                    "last {}", message.getWatermark(), last.getWatermark());
        }

        CheckinFuture future = new CheckinFuture(message);
        if (!mContinue) {
            future.fail(new TException("Sync client is not running"));
            return future;
        }
        // Start the checkin thread if need be. May do nothing
        maybeStartCheckinThread();
        // offer never blocks; a full queue fails the future immediately.
        if (!mPendingCheckins.offer(future)) {
            logger.warn("Dropping checkin at watermark {} due to full checkin queue.", message.getWatermark());
            future.fail(new TException("Dropped checkin due to full queue"));
        }
        return future;
    }

    /**
     * Starts the checkin thread - only if it is not already running
     */
    private void maybeStartCheckinThread() {
        synchronized(mSyncLock) {
            // Holding the lock and checking isAlive keeps at most one checkin thread. A thread
            // that has ended is replaced.
            if (mSyncThread != null && mSyncThread.isAlive()) {
                return;
            }

            mSyncThread = new Thread() {
                @Override
                public void run() {
                    checkinThreadLoop();
                }
            };
            // toString() of this client keeps names distinct per instance. The local address is
            // appended only if it parses; a parse failure is only logged.
            String threadTag = String.format("CheckinSyncThread:%s", toString());
            try {
                RoutingAddress addr = RoutingAddress.parse(
                        mServiceManager.socketManager().getLocalAddress());
                threadTag = String.format("%s:%s", threadTag, addr.toString());
            } catch (RoutingException e) {
                logger.error("Failed to parse local address", e);
            }
            // As a daemon thread, it does not keep the JVM alive.
            mSyncThread.setDaemon(true);
            mSyncThread.setName(threadTag);
            mSyncThread.start();
            logger.info("Started checkin sync thread");
        }
    }

    /**
     * Checkin thread loop.
     */
    protected void checkinThreadLoop() {
        while (mContinue) {
            try {
                CheckinFuture popped = mPendingCheckins.take();
                // This re-check after take() means entries popped after stop() are failed, not
                // run.
                if (!mContinue) {
                    popped.fail(new TException("Checkin aborted due to thread cancellation"));
                    CheckinFuture rest;
                    while ((rest = mPendingCheckins.poll()) != null) {
                        rest.fail(new TException("Checkin aborted due to thread cancellation"));
                    }
                    break;
                }

                // Finally, make the checkin call inline.
                try {
                    // This is set before the call, so later watermark comparisons see this request
                    // even if the checkin fails.
                    mLastCheckin.set(popped.getRequest());
                    checkin(popped);
                    logger.info("Successfully completed checkin for 3LMDeviceManager");
                } catch (TTransportException e) {
                    popped.fail(e);
                    logger.warn("Connectivity failure while running checkin");
                } catch (TException e) {
                    popped.fail(e);
                    logger.error("Failure while running checkin. Abandoning checkin attempt");
                }
            } catch (InterruptedException e) {
                logger.info("Interrupted in checkin sync thread. Exiting.");
                break;
            }
        }
    }

    /**
     * The core sync method that talks to the server.
     * If the checkin thread is busy in this method, no other checkins are
     * processed. Use (or create another method) if a 'one-off' status checkin
     * must be run when the thread is busy.
     */
    public void checkin(CheckinFuture future) throws TException {     
        future.setStageCheckCancelled(CheckinFuture.CheckinStage.CHECKIN_STAGE_STARTED);

        // Keep track of how long it takes from start to finish
        TProtocol conn = null;
        LoggingStopWatch stopWatch = new LoggingStopWatch("SyncClient_checkin");
        try {
            stopWatch.start();

            // 1 minute timeout
            try {
                // The timeout is 60000 ms, one minute.
                conn = mServiceManager.connect(mServerAddress.toAddress(), (short) 4, 60000L);
            } catch (TTransportException e1) {
                logger.error("Failed to connect to server {}", mServerAddress, e1);
                e1.printStackTrace();
                throw e1;
            }
            future.setStageCheckCancelled(CheckinFuture.CheckinStage.CHECKIN_STAGE_CONNECTED);
            
            // Create checkin message from device, which contains list of updates
            CheckinMessage request;
            try {
                // The store builds the request actually sent; the request held by the future is
                // not written here.
                request = mStore.fillCheckinRequest(mLocalAddress);                
            } catch (CheckinException e) {
                // The server still receives a message carrying the error status before the
                // TException aborts the checkin.
                CheckinMessage reqError = new CheckinMessage();
                reqError.setStatus(e.status);
                reqError.setErrorMessage(e.message);
                reqError.write(conn);
                conn.getTransport().flush();
                throw new TException(e);
            }
            future.setStageCheckCancelled(CheckinFuture.CheckinStage.CHECKIN_STAGE_REQUEST_CREATED);
            
            // Write to propagate update report back, response will be processed next
            request.setStatus(CheckinStatusType.CHECKIN_SUCCESS);
            try {
                request.write(conn);
                conn.getTransport().flush();
            } catch (TException e) {
                logger.error("Failed to send initial checkin message to {}", mServerAddress, e);
                e.printStackTrace();
                throw e;
            }

            // Read server response
            CheckinMessage serverResponse = new CheckinMessage();
            try {
                serverResponse.read(conn);
            } catch (TException e) {
                logger.error("Failed to read checkin response from {}", mServerAddress, e);
                e.printStackTrace();
                throw e;
            }
            future.setPolicy(serverResponse);
            future.setStageCheckCancelled(
                    CheckinFuture.CheckinStage.CHECKIN_STAGE_POLICY_RECEIVED);

            // Check status of message
            if ((serverResponse.getStatus() != null)
                    && !serverResponse.getStatus().equals(CheckinStatusType.CHECKIN_SUCCESS)) {
                String errMsg = String.format(
                        "Checkin failed at server %s with error %s:%s",
                        mServerAddress, serverResponse.getStatus(), serverResponse.getErrorMessage());
                logger.error(errMsg);

                throw new TException(errMsg);
            }
            
            // Handle server response and send results as check response            
            CheckinMessage finalMsg;
            try {
                finalMsg = mStore.handleCheckinResponse(mLocalAddress, serverResponse);
                finalMsg.setStatus(CheckinStatusType.CHECKIN_SUCCESS);
            } catch (CheckinException e) {
                logger.error("Failed to handle checkin response from {}", mServerAddress, e);
                finalMsg = new CheckinMessage();
                finalMsg.setStatus(e.status);
                finalMsg.setErrorMessage(e.message);
            }
            future.setWatermarkUpdate(finalMsg);
            future.setStageCheckCancelled(
                    CheckinFuture.CheckinStage.CHECKIN_STAGE_POLICY_PROCESSED);
            try {
                finalMsg.write(conn);
                conn.getTransport().flush();
            } catch (TException e) {
                logger.error("Failed to send final checkin message to {}", mServerAddress, e);
                e.printStackTrace();
                throw e;
            }
            future.setStageCheckCancelled(
                    CheckinFuture.CheckinStage.CHECKIN_STAGE_DONE);
            future.finish("Checkin finished", CheckinStatusType.CHECKIN_SUCCESS);
        } finally {
            // conn is null only when connect threw.
            if (conn != null) {
                conn.getTransport().close();
            }
            stopWatch.stop();
        }
    }

    IClientStore getStore() {
        return mStore;
    }

    public DeviceAddress getLocalAddress() {
        return mLocalAddress;
    }

    /**
     * Tries to fetch a tickle from the checkin server and trigger a checkin if
     * needed.
     */
    public void fetchTickleAndCheckinIfNeeded() {
        TProtocol conn = null;
        
        // 2 minute timeout
        try {
            // The timeout is 120000 ms, two minutes.
            conn = mServiceManager.connect(mServerAddress.toAddress(), (short) 0, 120000L);
        } catch (TTransportException e) {
            logger.warn("Failed to connect to checkin server", e);
            e.printStackTrace();
            return;
        }
        try {
            BackendCheckinServer.Client client = 
                    new BackendCheckinServer.Client(conn);
            
            CheckinMessage checkinRequest = mStore.fillCheckinRequest(mLocalAddress);
            // Clear the device settings as this is just a lightweight tickle check.
            checkinRequest.getDeviceSettings().clear();
            CheckinMessage tickleMessage = client.fetchTickle(checkinRequest);
            if (tickleMessage.getStatus() == null
                    || tickleMessage.getStatus().equals(CheckinStatusType.CHECKIN_SUCCESS)) {
                // If the watermark from the server is more than we have,
                // start an async checkin.
                if (tickleMessage.isSetWatermark() && checkinRequest.isSetWatermark() 
                        && tickleMessage.getWatermark() > checkinRequest.getWatermark()) {
                    enqueueCheckinRequest(tickleMessage);
                }
            } else {
                logger.warn("Failed to fetch tickle from the server: {}",
                        tickleMessage.getErrorMessage());
            }
        } catch (TTransportException e) {
            logger.warn("Connectivity problem when fetching tickle from server", e);
            e.printStackTrace();
        } catch (TException e) {
            logger.warn("Failed to fetch tickle from checkin server", e);
            e.printStackTrace();
        } catch (CheckinException e) {
            logger.warn("Failed to create tickle request", e);
            e.printStackTrace();
        } finally {
            try {
                // Close failures are only logged so they never escape this method.
                conn.getTransport().close();
            } catch(Throwable thr) {
                logger.debug("Error while closing connection", thr);
                thr.printStackTrace();
            }
        }
    }  
}
