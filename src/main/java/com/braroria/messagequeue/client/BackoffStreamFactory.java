/*
 * Wraps another stream factory and retries it until it returns a stream, waiting through a Backoff
 * after each null and resetting the Backoff after each success. The base factory can be swapped
 * under a private lock, and setBaseFactory makes this wrapper the container of the new base.
 */
package com.braroria.messagequeue.client;

import com.braroria.messagequeue.IContainerFactory;
import com.braroria.messagequeue.IMessageQueueStream;
import com.braroria.messagequeue.IMessageStreamFactory;
import com.braroria.messagequeue.RoutingConfig;
import com.braroria.transport.Backoff;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackoffStreamFactory implements IMessageStreamFactory, IContainerFactory {
  private static final Logger logger = LoggerFactory.getLogger(BackoffStreamFactory.class);

  private IMessageStreamFactory mBaseFactory;
  /**
   * A distinct String object rather than an interned literal, so no other code that locks on the
   * same literal text can share this monitor.
   */
  private String                mBaseFactoryMutex = new String("BASE_FACTORY_MUTEX");
  private Backoff               mBackOff;

  public BackoffStreamFactory(IMessageStreamFactory base, long windowInMillis, long backoffStepInMillis) {
    mBaseFactory = base;
    mBackOff = new Backoff(backoffStepInMillis, windowInMillis);
    mBackOff.reset(0);
  }

  @Override
  public void setContainerFactory(IContainerFactory containerFactory) {
    // NO-OP Don't need to listen anymore. We are the containers
  }

  @Override
  public void setBaseFactory(IMessageStreamFactory baseFactory) {
    synchronized (mBaseFactoryMutex) {
      mBaseFactory = baseFactory;
    }

    baseFactory.setContainerFactory(this);
  }

  @Override
  public IMessageQueueStream newMessageStream(RoutingConfig config) {
    IMessageQueueStream result = null;
    try {
      // Only the base call holds the lock and the wait does not, so setBaseFactory can swap the
      // base between attempts.
      while (true) {
        synchronized (mBaseFactoryMutex) {
          result = mBaseFactory.newMessageStream(config);
        }

        if (result != null) {
          mBackOff.reset(0);
          return result;
        }

        mBackOff.backoff(logger);
      }
    } catch(InterruptedException ie) {
      logger.warn("Interrupted in backoff loop. Exiting.");
      Thread.currentThread().interrupt();
    }
    return result;
  }
}
