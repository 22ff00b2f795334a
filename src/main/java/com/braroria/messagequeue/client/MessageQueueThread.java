package com.braroria.messagequeue.client;

import com.braroria.messagequeue.IContainerFactory;
import com.braroria.messagequeue.IMessageStreamFactory;
import com.braroria.messagequeue.MessageChannel;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.monitoring.Mon;
import com.braroria.rpc.entperisemgmt.RouterInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a MessageChannel read loop, restarting it after unexpected errors until shutdown is
 * requested.
 */
public class MessageQueueThread extends Thread {

    private MessageChannel                channel;
    /**
     * Set before the channel is stopped, so errors raised by the stopping channel end the loop
     * instead of restarting it.
     */
    public AtomicBoolean                  mShuttingDown;
    private String                        mClusterName;
    private SSLProtocolStreamFactory      mSSLFactory;
    private RoutingContext.Options        mOptions;

    private static final String QUEUE_RUNNING_COUNT = "message_queue_thread_count";

    static {
        Mon.mon.addCounter(QUEUE_RUNNING_COUNT);
    }

    private static final Logger logger              = LoggerFactory.getLogger(MessageQueueThread.class);
    
    public static IMessageStreamFactory WrapBackoffFactory(IMessageStreamFactory base) {
        // Window of 10 * 60 * 1000 = 600000 ms and step of 4 * 1000 = 4000 ms.
        BackoffStreamFactory bsf = new BackoffStreamFactory(base, 10 * 60 * 1000, 4 * 1000);
        base.setContainerFactory(bsf);

        return bsf;
    }

    /**
     * Null, so cluster checks compare by reference and a null cluster name accepts every router.
     */
    public static final String    NO_CLUSTER = null;

    /**
     * Creates a new message queue thread
     * @param options the routing options
     * @param clusterName only routers of this cluster are accepted; NO_CLUSTER accepts any
     * @throws RoutingException          
     */
    public MessageQueueThread(RoutingContext.Options options, String clusterName) throws RoutingException {
      this(options, clusterName, null);
    }

    /**
     * Creates a new message queue thread
     * @param options the routing options
     * @param clusterName only routers of this cluster are accepted; NO_CLUSTER accepts any
     * @param container stream factory to use; when null an SSL factory wrapped in a backoff factory is created
     * @throws RoutingException          
     */
    public MessageQueueThread(RoutingContext.Options options, String clusterName, IContainerFactory container) throws RoutingException {
        mClusterName  = clusterName;
        mOptions      = options;

        if (container == null) {
            mSSLFactory   = new SSLProtocolStreamFactory(mOptions);
            // Writes the SSL factory's local address back into the caller's options, which the
            // thread name below also uses.
            mOptions.localAddress = mSSLFactory.address();
            // Seconds become milliseconds, e.g. backoffSeconds 4 gives a 4000 ms step.
            container = new BackoffStreamFactory(mSSLFactory, mOptions.backoffCutoffSeconds * 1000, mOptions.backoffSeconds * 1000);
            // Lets SSL error handling hand the backoff wrapper, not the raw SSL factory, to the
            // handler.
            mSSLFactory.setContainerFactory(container);
        }

        channel = new MessageChannel(mOptions);

        for (Runnable r : mOptions.onConnectHandlers) {
          channel.routingProtocol().addOnConnectHandler(r);
        }

        channel.setStreamFactory(container);
        if (mOptions.localAddress != null) {
            setName("QueueThread:" + mOptions.localAddress.toString());
        }
        mShuttingDown = new AtomicBoolean(false);
    }

    /**
     * Get the ssl factory
     * @return ssl factory for routing stream  
     */
    public SSLProtocolStreamFactory getSSLFactory(){
      return mSSLFactory;
    }
    
    /**
     * Initializes a new instance of MessageQueueThread using
     * the specified stream factory.
     * @param streamFactory
     */
    public MessageQueueThread(RoutingContext.Options options, IMessageStreamFactory streamFactory) {
        mOptions = options;
        channel  = new MessageChannel(options);
        channel.setStreamFactory(streamFactory);
        for (Runnable r : mOptions.onConnectHandlers) {
          channel.routingProtocol().addOnConnectHandler(r);
        }

        mShuttingDown = new AtomicBoolean(false);
    }

    public MessageChannel channel() {
        return channel;
    }

    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Override
    public void run() {
        Mon.mon.increment(QUEUE_RUNNING_COUNT);
        boolean done = false;
        // Only a normal return, or an error during shutdown, ends the loop; any other throwable
        // restarts it immediately, with no delay.
        while(!done) {
            try {
                channel.loop();
            } catch (Throwable thr) {
                if (mShuttingDown.get()) {
                    logger.info("Ignoring error received during shutdown. " + thr.getMessage());
                    logger.trace("Error received on shutdown", thr);
                } else {
                    thr.printStackTrace();
                    logger.error("Unexpected exception in message queue read loop {}", thr.getMessage());
                    continue;
                }
            }
            done = true;
        }
        try {
            // Reached whenever the loop ends, so after shutdown() the channel is stopped a second
            // time.
            channel.stop();
        } catch (InterruptedException e) {
            logger.info("Interrupted during shutdown of message channel");
        }
    }

    public void shutdown() throws InterruptedException {
        // The flag comes first so run() treats the error caused by stop as shutdown; join waits at
        // most 2000 ms and returns even if the thread still runs.
        mShuttingDown.set(true);
        channel.stop();
        interrupt();
        join(2*1000);
    }

    /**
     * add a router address to connect,
     * this method will filter addresses based on the mClusterName
     * @return true if the router belongs to this thread's connection
     */
    public boolean maybeAddRouter(RouterInfo info) {
        boolean result = false;      
        // Reference comparison: only NO_CLUSTER itself matches every router, any other name must
        // equal the router's cluster.
        if (mClusterName == NO_CLUSTER || info.getCluster().equals(mClusterName)) {
          // Clustered mode adds every matching router to the SSL rotation; otherwise only a router
          // whose "host:port" equals the connection string counts, e.g. "host:5000", and nothing
          // is added.
          if (mOptions.clusterType.equals(RoutingContext.ClusterType.CLUSTERED)) {
            if (mSSLFactory != null) {
              mSSLFactory.add(info);
            }
            result = true;
          } else {
            if (mOptions.connectionString.equals(String.format("%s:%d", info.getHostname(), info.getPrimaryPort()))){
              result = true;
            } 
          }
        }
        return result;
    }
    public String getClusterName() {
        return mClusterName;
    }
}
