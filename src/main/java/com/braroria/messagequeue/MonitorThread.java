package com.braroria.messagequeue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watchdog timer that monitors operation of streams, and 
 * calls close() on them if they take too long to perform a given operation.
 *
 */
public class MonitorThread extends Thread {
  final private static Logger logger = 
      LoggerFactory.getLogger(SendThread.class);

  private boolean mStopRequested;
  private long mCountdown; // time left on a running countdown.
  private IMessageQueueStream mCountdownTarget;  // Object to interrupt.
  private final long mSleepIntervalMillis;
  private final long mEpsilonMillis;

  // How many times we call interrupt
  private int mInterruptsTriggered;

  public MonitorThread(long sleepIntervalMillis, long epsilonMillis) {
    super("MonitorThread");
    mStopRequested = false;
    mCountdown = 0;
    mCountdownTarget = null;
    mSleepIntervalMillis = sleepIntervalMillis;
    mEpsilonMillis = epsilonMillis;
    mInterruptsTriggered = 0;
  }

  @Override
  public void run() {
    // Any Throwable from threadLoop is printed and the loop restarted. run returns only after a
    // stop request or an interrupt.
    while (true) {
      try {
        threadLoop();
        return;
      } catch (Throwable thr) {
        thr.printStackTrace();
      }
    }
  }

  public void threadLoop() {
    logger.info("Send monitor thread starting.");
    while (!mStopRequested) {
      // Sleep for increment.
      try {
        this.sleep(mSleepIntervalMillis);
      } catch (InterruptedException e) {
        logger.error("Send monitor thread interrupted.");
        return;
      }

      // do work.
      synchronized(this) {
        if (mCountdown > 0) {
          // Decrement next cycle's time. If we're below zero, complain.
          mCountdown -= mSleepIntervalMillis;
          if (mCountdown <= 0) {
            logger.warn("We need to interrupt our target.");
            if (mCountdownTarget != null) {
              mInterruptsTriggered += 1;
              // Each alarm closes its target at most once, because the target is cleared right
              // after.
              mCountdownTarget.close();
              // Prevent us from spamming the interrupt.
              mCountdownTarget = null;
              logger.debug("Total interrupt count: {}", 
                  mInterruptsTriggered);
            } else {
              logger.error("Countdown expired on null target!");
            }
          }
        }
      }
    }
    logger.info("Send monitor thread exiting.");
  }

  public synchronized void setAlarm(long timeoutMs, 
      IMessageQueueStream target) {
    // The extra sleep interval covers a partly elapsed cycle. With 60000 ms sleep, 1000 ms epsilon
    // and a 120000 ms alarm, the countdown of 181000 drops to 121000, 61000 and 1000, then fires
    // on the fourth wake, 180 to 240 s after it was set.
    mCountdown = mSleepIntervalMillis + timeoutMs + mEpsilonMillis;
    mCountdownTarget = target;
  }

  public synchronized void clearAlarm() {
    mCountdown = 0;
    mCountdownTarget = null;
  }

  public void signalStop() {
    mStopRequested = true;
    // The interrupt cuts the current sleep short, so stopping does not wait out the full interval.
    this.interrupt();
  }
}
