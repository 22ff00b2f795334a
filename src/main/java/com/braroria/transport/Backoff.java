package com.braroria.transport;

import org.slf4j.Logger;

/**
 * A simple exponential backoff strategy implementation
 *
 */
public class Backoff
{
    /**
     * The time constant for exponent 
     */
    public final long backoffStepMillis;

    /**
     * The maximum amount of time to wait in milliseconds, no matter how big
     * the exponent
     */
    public final long backoffCutoffMilis;

    /**
     * The stored exponent
     */
    private int mBackoff;

    /**
     * @param backoffStepMillis the exponentiation step size
     * @param backoffCutoffMillis the maximum time to backoff for
     */
    public Backoff(long backoffStepMillis, long backoffCutoffMillis)
    {
        this.backoffStepMillis = backoffStepMillis;
        this.backoffCutoffMilis = backoffCutoffMillis;
        this.mBackoff = 0;
    }
    /**
     * Reset the backoff count to a specific amount
     * @param backoffCount the amount to reset to
     */
    public synchronized void reset(int backoffCount)
    {
        this.mBackoff = backoffCount;
    }
    
    /**
     * Interrupt any previous backoff wait
     */
    public synchronized void interruptBackoff()
    {
        // The exponent is reset before waking waiters, so the next backoff starts again from one
        // step.
        reset(0);
        notifyAll();
    }

    /**
     * Backoff, logging the wait time using the logger if one is given.
     * The wait can be cut short by {@link #interruptBackoff()}.
     * @throws InterruptedException
     */
    public synchronized void backoff(Logger logger) throws InterruptedException
    {
        // Example: step 100 ms and exponent 3 give (1 << 3) * 100 = 800 ms; the cutoff then caps
        // the result. The shift is done in int and only then widened by the long multiply.
        final long backoffWaitInMillis = (1 << mBackoff) * backoffStepMillis;
        final long waitInMillis = Math.min(backoffCutoffMilis, backoffWaitInMillis);
        // The exponent stops growing at 20, so this path never makes the factor larger than 1 <<
        // 20 = 1048576.
        if (mBackoff < 20)
        {
            mBackoff++;
        }

        if (logger != null)
            logger.info("Backing off by {} milliseconds", waitInMillis);
        // wait releases the monitor, so interruptBackoff can get in and end the wait early. A
        // computed wait of 0 means wait(0), which blocks until notified.
        wait(waitInMillis);
    }

    /**
     * Backoff without logging. The wait can be cut short by
     * {@link #interruptBackoff()}.
     * @throws InterruptedException
     */
    public void backoff() throws InterruptedException
    {
        backoff(null);
    }
}
