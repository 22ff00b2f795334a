package com.braroria.transport.thrift;

import com.braroria.transport.DebugState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TProcessorFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a multi-thread worker pool with blocking IO.
 * Each accepted client connection is served by a worker from the pool.
 */
public class ThreadPoolServer extends TServer {

	/////////////////////////////
	// CONSTANTS
	/////////////////////////////
    private static final Logger logger = LoggerFactory.getLogger(ThreadPoolServer.class.getSimpleName());

	/////////////////////////////
	// STATE
	/////////////////////////////
    private ExecutorService mExecutor;
    /**
     * Set by stop() and read both by the accept loop and by every worker loop, so open connections
     * end after their current request.
     */
    private volatile boolean mStopped;
    private Options mOptions;


	/////////////////////////////
	// CONSTRUCTORS 
	/////////////////////////////
    public ThreadPoolServer(TProcessor processor, TServerTransport transport, Options options) {
        // Both directions use TBinaryProtocol with strict read and strict write on, and the plain
        // TTransportFactory hands each accepted transport to the protocols unwrapped.
        super(new TProcessorFactory(processor), transport,
                new TTransportFactory(), new TTransportFactory(),
                new TBinaryProtocol.Factory(true, true),
                new TBinaryProtocol.Factory(true, true));
        // A null options object falls back to the defaults: a cached pool, a 60 second stop
        // timeout, and connections kept open across requests.
        if (options == null) {
            mOptions = new Options();
        } else {
            mOptions = options;
        }
    }

    public ThreadPoolServer(TProcessor processor, TServerTransport transport) {
        this(processor, transport, new Options());
    }

	/////////////////////////////
	// METHODS
	/////////////////////////////


    @Override
    public void serve() {
        // Start listening on the server transport
        try {
            // If listening fails, serve returns before any pool is created, so there is nothing to
            // tear down.
            serverTransport_.listen();
        } catch (TTransportException e) {
            logger.error("Failed to listen", e);
            return;
        }

        // Create thread pools
        if (mExecutor == null) {
            // Zero or negative (the default is -1) means an unbounded cached pool. A positive size
            // caps concurrent connections, and further accepted connections wait in the executor
            // queue.
            if (mOptions.maxThreadPoolSize > 0) {
                mExecutor = Executors.newFixedThreadPool(mOptions.maxThreadPoolSize);
            } else {
                mExecutor = Executors.newCachedThreadPool();
            }
        }

        // Start new workers as long as the server transport is not stopped.
        mStopped = false;
        // The loop ends on stop(), on interrupt of the serving thread, or when processOneRequest
        // reports the listener shut down.
        while (!mStopped && !Thread.currentThread().isInterrupted()) {
            if (!processOneRequest()) {
                break;
            }
        }

        // We are being shutdown. Tear down resources cleanly.
        shutdownCleanly();
    }

    @Override
    public void stop() {
        /**
         * To stop the server, the serverTransport_ is closed and the input thread
         * called by serve() is unblocked and exits. In some implementations, this will
         * cause an exception to be thrown which is caught when we do not really want to fail.
         */
        mStopped = true;
        // Closing the transport unblocks the accept() call in the serve thread.
        serverTransport_.close();
    }

    /**
     * Blocks until a single client connection is accepted and hands it to the pool.
     * @return false once the listening transport has been shut down, true otherwise
     */
    private boolean processOneRequest() {
        try {
            TTransport transport = serverTransport_.accept();
            ProcessTask task = new ProcessTask(transport);
            mExecutor.execute(task);
        } catch (MessageSocketTransportException mse) {
            /**
             * Type 1000 signals that the listening transport has been shut down.
             * Use this opportunity to tear down the pool.
             */
            if (mse.getType() == 1000) {
                // Returning false ends the serve loop, which then runs shutdownCleanly.
                logger.info("Listen shutdown. Tearing down thread pool server");
                return false;
            } else {
                // Any other type is only logged, and accepting continues.
                logger.info("{}:{}", mse.getMessage(), mse.getType());
            }
        } catch (TTransportException e) {
            // This is a normal socket error (remote client disconnected etc)
            logger.info("Error accepting connection {}", e.getMessage());
            // The full trace goes to debug only, so that routine client disconnects stay quiet at
            // info level.
            logger.debug("Accept stack trace", e);
        } catch (Throwable t) {
            /**
             * Permanent errors.
             */
            logger.error("Severe error accepting connection.", t);
            t.printStackTrace();
        }
        // Every outcome except the shutdown type keeps the accept loop running.
        return true;
    }

    /**
     * Stops the pool from accepting new tasks and waits up to the
     * configured stop timeout for the running workers to finish.
     */
    private void shutdownCleanly() {
        logger.info("Shutting down server process");
        // Wait up to timeout time for all connections to close.
        mExecutor.shutdown();
        // With the defaults, 60 SECONDS becomes 60000 ms.
        long timeout = mOptions.stopTimeoutUnit.toMillis(mOptions.stopTimeoutVal);
        logger.info("Waiting for {} milliseconds for clean shutdown", timeout);
        long start = System.currentTimeMillis();
        // An interrupt restarts the wait with only the remaining time. For example, an interrupt
        // after 20000 ms of 60000 leads to a second wait of 40000 ms. Once the timeout elapses,
        // workers still running are left running.
        while (timeout >= 0) {
            try {
                mExecutor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                long current = System.currentTimeMillis();
                long delta = current - start;
                timeout -= delta;
                start = current;
                continue;
            }
            break;
        }
        logger.info("Completed shutdown of server process");
    }

    /**
     * This worker serves a single client connection on a pool thread.
     */
    private class ProcessTask implements Runnable {
        private TTransport mTransport;
        public ProcessTask(TTransport transport) {
            mTransport = transport;
        }

        private void process() throws TException {
            // The processor and both protocols are built once per connection and reused for every
            // request on it.
            TProcessor processor = processorFactory_.getProcessor(mTransport);
            TProtocol inputProtocol = inputProtocolFactory_.getProtocol(mTransport);
            TProtocol outputProtocol = outputProtocolFactory_.getProtocol(mTransport);

            while (!mStopped) {
                boolean processResult = processor.process(inputProtocol, outputProtocol);
                // With continueServingOpenConnections false, each connection serves exactly one
                // request.
                if (!processResult || !mOptions.continueServingOpenConnections) {
                    DebugState.debug(this, "Processing completed for client. Terminating process loop");
                    break;
                }
            }
        }

        @Override
        public void run() {
            // Every exception is caught here, so the transport below is always closed and the pool
            // thread survives.
            try {
                process();
            } catch (TTransportException te) {
                // This is fine. It is normal for all clients
                DebugState.debug(this, te, "transport error while serving client. %s", te);
            } catch (TException e) {
                logger.info("Thrift error while serving client. {}", e.getMessage());
                logger.debug("Thrift error trace when serving client", e);
                /**
                 * Shouldn't really occur, so dump the stack trace.
                 */
                e.printStackTrace();
            } catch (Throwable t) {
                /**
                 * We do not want anymore errors to exit the daemon
                 */
                logger.warn("Fatal error while serving client. {}", t);
            }
            // finish job by closing the client
            mTransport.close();
        }
    }

    /**
     * Configuration for the ThreadPoolServer
     */
    public static class Options {
    	/**
    	 * Maximum time to wait for worker threads to finish when the server shuts down.
    	 */
        public long stopTimeoutVal = 60L;
        
        /**
         * Default time unit for stoptimeout value
         */
        public TimeUnit stopTimeoutUnit = TimeUnit.SECONDS;
        
        /**
         * Use a fixed size thread pool instead of a cached one
         */
        public int maxThreadPoolSize = -1;
        
        /**
         * Continue serving opened connections. Otherwise exit the processing 
         * after servicing one request.
         */
        public boolean continueServingOpenConnections = true;
        
        /**
         * Maximum socket packet size, or null if not set.
         */
        public Integer socketMaxPacketSize = null;
    }
}
