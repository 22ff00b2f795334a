package com.braroria.dm.components;

import android.content.Intent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Future object that is returned by component manager, allowing threads to
 * block until the policy update request has been processed by all components.
 * 
 * Also, one can queue an Intent onto the component manager queue by inserting a
 * PolicyUpdateFuture that points to an Intent.
 */
public class PolicyUpdateFuture {
    /**
     * The watermark to synchronize all components to
     */
    final long watermark;

    /**
     * If the component runner thread should teardown; for internal
     * use only
     */
    final boolean teardown;

    /*
     * The intent to process, if any
     */
    public Intent intent;

    /**
     * The blocking queue on which to indicate completion. Once
     * the future is completed, one blocked thread (i.e. the thread
     * blocked on await) is released.
     */
    private BlockingQueue<Boolean> mSignalQueue;

    /**
     * Internal flag used to keep track of whether the future has
     * been completed once or not.
     */
    private volatile boolean mDone = false;

    /**
     * Package-private constructor
     */
    PolicyUpdateFuture(long watermark, boolean teardown, Intent intent) {
        this.watermark = watermark;
        this.teardown = teardown;
        this.intent = intent;

        // Create a blocking queue for notification
        mSignalQueue = new LinkedBlockingQueue<Boolean>();
    }

    /**
     * Indicate that the PolicyUpdateFuture is completed!
     */
    void markDone() {
        // Each call adds one token, and await consumes at most one.
        mSignalQueue.add(new Boolean(true));
    }

    /**
     * Synchronized, so concurrent waiters queue on the monitor. The first takes the token and sets
     * mDone, and later callers return at once.
     */
    public synchronized void await() throws InterruptedException {
        // Pop items from the signal queue
        if (!mDone)
            mSignalQueue.take();

        // Indicate that we're done!
        mDone = true;
    }

    /**
     * Wait until the policy update has been processed by the component manager
     * or the given amount of time has passed. Not synchronized, so an untimed waiter holding the
     * monitor cannot hold this one past its time; a token taken here is put back for that waiter.
     */
    public void await(long time, TimeUnit timeunit) throws InterruptedException {
        // On timeout mDone stays false, so a later await can still pick up the signal.
        Boolean signal = mDone ? null : mSignalQueue.poll(time, timeunit);
        if (signal != null) {
            mSignalQueue.put(signal);
            mDone = true;
        }
    }
}
