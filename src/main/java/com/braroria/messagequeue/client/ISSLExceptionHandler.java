package com.braroria.messagequeue.client;

import com.braroria.messagequeue.IContainerFactory;

/**
 * Optional hook invoked when a stream fails with an SSL or transport error.
 *
 */
public interface ISSLExceptionHandler {
    /**
     * Receives the failure and the container factory registered with the stream factory that
     * failed.
     */
    void handleException(Throwable exception, IContainerFactory factory);
}
