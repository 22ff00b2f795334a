/*
 * Tracks one checkin as a Future: it holds the request, the policy and watermark-update messages
 * set from package code, and the current stage. The worker advances the stage through
 * setStageCheckCancelled, which throws after cancellation, so a cancel takes effect at the next
 * stage change. Completion comes through finish (a status message) or fail (an exception).
 * Waiting, cancelling and completing all synchronize on mStatusLock, and every state change calls
 * notifyAll so blocked get() callers re-evaluate.
 */
package com.braroria.sync;

import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.CheckinStatusType;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.thrift.TException;

public class CheckinFuture implements Future<CheckinMessage> {
    private AtomicReference<CheckinMessage> mRequest;
    private AtomicReference<CheckinMessage> mPolicy;
    private AtomicReference<CheckinMessage> mWatermarkUpdate;
    /**
     * These atomic references are read and written without mStatusLock; only mStatus and
     * mException are guarded by it.
     */
    private AtomicReference<CheckinStage> mCheckinStage;
    private AtomicBoolean mCancelled;
    private Exception mException;
    
    private CheckinMessage mStatus = null;
    private Object mStatusLock = new Object();
    
    public enum CheckinStage {
        CHECKIN_STAGE_ENQUEUED,
        CHECKIN_STAGE_STARTED,
        CHECKIN_STAGE_CONNECTED,
        CHECKIN_STAGE_REQUEST_CREATED,
        CHECKIN_STAGE_REQUEST_FILLED,
        CHECKIN_STAGE_POLICY_RECEIVED,
        CHECKIN_STAGE_POLICY_PROCESSED,
        CHECKIN_STAGE_WATERMARK_SENT,
        CHECKIN_STAGE_DONE
    }
    
    public CheckinFuture(CheckinMessage request) {
        mRequest = new AtomicReference<CheckinMessage>(request);
        mPolicy = new AtomicReference<CheckinMessage>(null);
        mWatermarkUpdate = new AtomicReference<CheckinMessage>(null);
        mCheckinStage = new AtomicReference<CheckinStage>(CheckinStage.CHECKIN_STAGE_ENQUEUED);
        mCancelled = new AtomicBoolean(false);
    }
    
    /**
     * After cancel, every stage except DONE throws, so the worker aborts at its next step but can
     * still record DONE.
     */
    public void setStageCheckCancelled(CheckinStage stage) throws TException {
        if( mCancelled.get() && !(stage.equals(CheckinStage.CHECKIN_STAGE_DONE)))
            throw new TException("Checkin cancelled");
        mCheckinStage.set(stage);
    }
    
    public CheckinMessage getRequest() {
        return mRequest.get();
    }
    
    public CheckinMessage getPolicy() {
        return mPolicy.get();
    }
    
    public CheckinMessage getWatermarkUpdate() {
        return mWatermarkUpdate.get();
    }
    
    void setPolicy(CheckinMessage m) {
        mPolicy.set(m);
    }
    
    void setWatermarkUpdate(CheckinMessage m) {
        mWatermarkUpdate.set(m);
    }
    
    /* (non-Javadoc)
     * @see java.util.concurrent.Future#cancel(boolean)
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized(mStatusLock) {
            // A finished checkin cannot be cancelled; a started one only if interruption is allowed
            if( mStatus != null)
                return false;
            
            // A cancel is allowed while still ENQUEUED, or at any stage when mayInterruptIfRunning
            // is true; for example, CONNECTED with false returns false. Only the flag is set, and
            // no thread is interrupted.
            if( !((mCheckinStage.get().equals(CheckinStage.CHECKIN_STAGE_ENQUEUED)) || mayInterruptIfRunning)) {
                return false;
            }
            
            mCancelled.set(true);
            // Wakes waiters in get(), which then see CancellationException from result().
            mStatusLock.notifyAll();
            return true;
        }
    }
    
    /**
     * Precedence is status, then cancellation, then exception, and null means still pending;
     * callers hold mStatusLock. A checkin finished after a cancel still returns its status.
     */
    private CheckinMessage result() throws ExecutionException {
        if( mStatus != null)
            return mStatus;
        else {
            if(mCancelled.get())
                throw new CancellationException();
            
            if( mException != null)
                throw new ExecutionException(mException);
            
            return null;
        }
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Future#get()
     */
    @Override
    public CheckinMessage get() throws InterruptedException, ExecutionException {
        synchronized(mStatusLock) {
            // The loop re-checks after each wakeup, so spurious or unrelated notifies do not
            // return null.
            while( result() == null)
                mStatusLock.wait();
            return result();
        }
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
     */
    @Override
    public CheckinMessage get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        synchronized(mStatusLock) {
            // The deadline is fixed once and remaining is recomputed each pass, so total waiting
            // stays within the timeout; a zero timeout on a pending checkin throws at once.
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            while( result() == null) {
                long remaining = deadline - System.nanoTime();
                if( remaining <= 0)
                    throw new TimeoutException();
                TimeUnit.NANOSECONDS.timedWait(mStatusLock, remaining);
            }
            return result();
        }
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Future#isCancelled()
     */
    @Override
    public boolean isCancelled() {
        return mCancelled.get();
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Future#isDone()
     */
    @Override
    public boolean isDone() {
        synchronized(mStatusLock) {
        // Reports done as soon as any outcome is set, including a cancel whose worker is still
        // running.
        return (mCancelled.get() || mStatus != null || mException != null);
        }
    }

    /**
     * If finish has already set a status, result() keeps returning that status and ignores this
     * exception.
     */
    void fail(TException ex) {
        synchronized(mStatusLock) {
            mException = ex;
            mStatusLock.notifyAll();
        }
    }

    /**
     * The message is built outside the lock; only publishing it and notifying waiters need
     * mStatusLock.
     */
    void finish(String msg, CheckinStatusType status) {
        CheckinMessage m = new CheckinMessage();
        m.setErrorMessage(msg);
        m.setStatus(status);
        synchronized(mStatusLock) {
            mStatus = m;
            mStatusLock.notifyAll();
        }
    }
}
