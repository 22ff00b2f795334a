/*
 * Connects a ClientProtocol state machine to one current IMessageQueueStream and runs the blocking
 * receive loop for it. loop() calls reconnect() to install a stream through setStream, then calls
 * loopOnceWithAlarm until the stream fails, and then closes the stream and reports lost
 * connectivity. Received packets go to the protocol's handleReceived. Outgoing packets go through
 * the SendThread, which either runs on its own thread or, when synchronize_io is set, is drained
 * inside loopOnce. A MonitorThread watchdog closes a stream whose receive or connect stalls.
 * mAckLock guards stream replacement, and setStream waits on it until the old loop has called
 * closeStreamAndNotify.
 */
package com.braroria.messagequeue;

import com.braroria.base.cmdline.annotations.CommandLineArgument;
import com.braroria.base.cmdline.annotations.CommandLineArgumentSet;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.messagequeue.protocol.ClientProtocol;
import com.braroria.messagequeue.protocol.KeyProcessor;
import com.braroria.monitoring.Mon;
import com.braroria.transport.DebugState;
import com.braroria.transport.IMessageSender;
import com.braroria.transport.IMessageSink;
import com.braroria.transport.IMessageStreamController;
import com.braroria.transport.IMessageTransformer;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.SocketKey;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two channels are equal and ordered only by their random mChannelId, so two channels on the same
 * peer stay distinct.
 */
public class MessageChannel implements
IMessageStreamController<PacketAddress>,
Comparable<MessageChannel> {

  private static Logger logger = LoggerFactory.getLogger(MessageChannel.class);

  @CommandLineArgumentSet
  public static class ChannelOptions {
    @CommandLineArgument(default_value="true",
        help="If false we do not run a watchdog to monitor the " +
        "queue read thread",
        required=false)
        public Boolean run_watchdog = true;

    @CommandLineArgument(default_value="120",
        help="Timeout in seconds used by the watchdog thread",
        required=false)
        public Integer watchdog_timeout_sec = 120;


    @CommandLineArgument(default_value="false",
        help="If true we do both reads and writes in the same thread",
        required=false)
        public Boolean synchronize_io = false;

    /**
     * Used as the stream read timeout in setStream when synchronize_io is set, so that a receive
     * returns often enough for loopOnce to drain queued writes.
     */
    @CommandLineArgument(default_value="1000",
        help="Timeout in milliseconds to use when synchronizing io. " +
        "This is the number of ms the IO thread will wait on reads " +
        "before processing writes",
        required=false)
        public Long synchronized_io_timeslice_ms = new Long(1000);

    @CommandLineArgument(default_value="120000",
        help="Timeout in milliseconds used for connecting to the " +
        "message router. This  is changed only after the first packet is " +
        "sent",
        required=false)
        public Long connect_timeout_ms = new Long(2 * 60 * 1000);

    @CommandLineArgument(default_value="60",
        help="Keepalive timeout in seconds. We will send a keepalive " +
        "packet after the keepalive timeout and disconnect after 2 " +
        "keepalives have failed",
        required=false)
        public Integer keepalive_timeout_sec = 60;

    /**
     * The constructor creates a reconnect clock only for values above zero, so the default of -1
     * turns forced reconnects off.
     */
    @CommandLineArgument(default_value="-1",
        help="Seconds after which we force a reconnect to the " +
        "message router. If set to a value > 0 will result in forced " +
        "reconnects",
        required=false)
        public Integer forced_reconnect_interval_sec = -1;

    @CommandLineArgument(default_value="false",
        help="If true we offload packet transforms such as " +
        "decryption on to the thread which actually reads the data. " +
        "If not the transforms are performed in the network thread",
        required=false)
        public Boolean offload_transforms = false;

    public KeyProcessor.KeyProcessorConfig key_requests =
        new KeyProcessor.KeyProcessorConfig();
  }

  /**
   * Random per instance; it is the sole basis of equals and compareTo and names the send thread
   * when no local address is given.
   */
  private UUID mChannelId;
  private ClientProtocol mClientProtocol;
  protected IMessageQueueStream mStream = null;
  private IMessageStreamFactory mStreamFactory = null;
  /**
   * Volatile because stop() clears it from another thread while loop() reads it.
   */
  private volatile boolean mContinue;
  /**
   * Measures time since the last received packet; loopOnce and reconnect reset it.
   */
  private Clock mClock;
  /**
   * Stays null unless a positive forced reconnect interval is configured; loopOnce tests for null
   * before using it.
   */
  private Clock mReconnectClock;
  /**
   * True while no receive loop is using mStream; setStream waits on mAckLock only when this is
   * false, and closeStreamAndNotify sets it back to true.
   */
  private boolean mClosed;
  /**
   * Guards mStream replacement, mStreamFactory and mClosed, and is the monitor for the wait/notify
   * handoff between setStream and closeStreamAndNotify.
   */
  private Object mAckLock;
  private SendThread mSendThread;
  private MonitorThread mMonitorThread;
  private RoutingContext.Options mOptions;

  // Stats collection
  private String mConnections;
  /**
   * Indexed by PacketType.getValue(); the arrays have one slot more than there are packet types,
   * so a value equal to the type count still fits.
   */
  private String[] mReceivedTags;
  private String[] mSentTags;
  private String mLastKeepaliveReceivedAt;
  private String mLastKeepaliveSent;
  private String mLastStreamReset;
  private String mLastStreamResetFailure;
  private String mStreamResetCount;
  private String mStreamResetFailureCount;

  private QueueConfig mCustomQueueConfig;

  public MessageChannel(RoutingContext.Options options) {
    mOptions = options;
    mChannelId = UUID.randomUUID();
    mContinue = true;

    mClock = new Clock();
    mReconnectClock = null;
    // Starts closed so that the first setStream does not wait for a receive loop that never ran.
    mClosed = true;

    mAckLock = new Object();
    String threadName = "Channel:" + mChannelId;
    if (options.localAddress != null) {
      threadName = options.localAddress.toString();
    }
    mSendThread = new SendThread(
        threadName, this, mOptions.blocking_channel.synchronize_io);

    // With synchronize_io the send thread is never started, and loopOnce pulls its queued packets
    // instead.
    if (!mOptions.blocking_channel.synchronize_io)
      mSendThread.start();

    mClientProtocol = new ClientProtocol(mOptions);
    // The protocol calls back into this channel as controller and queues outgoing packets on the
    // send thread.
    mClientProtocol.setController(this);
    mClientProtocol.setSender(mSendThread);

    // The monitor is always initialized. Do not wait for it if it
    // was not started
    mMonitorThread = new MonitorThread(60000, 1000);

    if (mOptions.blocking_channel.run_watchdog) {
      mMonitorThread.setDaemon(true);
      mMonitorThread.setName("MQMonitor:" + threadName);
      mMonitorThread.start();
    }

    // A null interval is accepted here and leaves the reconnect clock unset.
    if (mOptions.blocking_channel.forced_reconnect_interval_sec != null &&
        mOptions.blocking_channel.forced_reconnect_interval_sec > 0) {
      mReconnectClock = new Clock();
    }
    initStats();

    if (mOptions.blocking_channel.offload_transforms)
      logger.info("Will offload transforms");
    else
      logger.info("Will not offload transforms");
  }

  @Override
  public IMessageSender<PacketAddress> getSender() {
    return mSendThread;
  }

  private void initStats() {
    mReceivedTags = new String
        [PacketType.values().length + 1];
    mSentTags = new String
        [PacketType.values().length + 1];
    for (PacketType p : PacketType.values()) {
      // For example, a KEEPALIVE type produces the counters
      // module=message_channel,received=keepalive and module=message_channel,sent=keepalive.
      String pktStr = p.toString().toLowerCase();
      mReceivedTags[p.getValue()] = makeStat("received", pktStr);
      mSentTags[p.getValue()] = makeStat("sent", pktStr);
    }
    mLastKeepaliveReceivedAt = makeStat("received", "last_keepalive_received_at");
    mLastKeepaliveSent = makeStat("sent", "last_keepalive_at");
    mConnections = makeStat("connections", "count");
    mLastStreamReset = makeStat("stream", "last_reset_at");
    mLastStreamResetFailure = makeStat("stream", "last_reset_failure_at");
    mStreamResetCount = makeStat("stream", "reset_count");
    mStreamResetFailureCount = makeStat("stream", "reset_failure_count");
  }


  private String makeStat(String type, String stat) {
    // Registers the counter as well as returning its name, so each name is added once, at
    // construction.
    String ret = String.format("module=message_channel,%s=%s", type, stat);
    Mon.mon.addCounter(ret);
    return ret;
  }


  /**
   * Returns the protocol state machine
   */
  public ClientProtocol routingProtocol() {
    return mClientProtocol;
  }

  public void setStreamFactory(IMessageStreamFactory streamFactory) {
    synchronized(mAckLock) {
      mStreamFactory = streamFactory;
    }
  }

  /**
   * Sets the message sink
   */
  @Override
  public void setSink(PacketAddress source, IMessageSink<PacketAddress> sink)
  throws MessageTransportException
  {
    // Tells the protocol whether a stream is open right now, so a sink set while connected can be
    // handled at once.
    mClientProtocol.setSink(
        source, sink, isConnected());
  }

  /**
   * Sets the message queue stream.
   * Must be called before loop() is called
   */
  protected boolean setStream(IMessageQueueStream stream) {
    boolean ret = false;
    if (!stream.isOpen()) {
      logger.error("Attempting to insert a closed stream into the " +
          "message channel");
      return ret;
    }

    synchronized(mAckLock) {
      if (mStream != null) {
        DebugState.debug(this, "CLOSE_EXISTING_STREAM");

        // Closing the old stream makes the receive blocked in the loop thread return, so that
        // loop() reaches closeStreamAndNotify and wakes the wait below.
        mStream.close();
        if (!mClosed) {
          // Let's wait for any previous receive calls to have
          // terminated
          try {
            DebugState.debug(this, "WAITING_FOR_CLOSE");
            // wait() releases mAckLock, which lets closeStreamAndNotify enter the same lock and
            // call notifyAll.
            mAckLock.wait();
          } catch (InterruptedException e) {
            logger.error("Interrupted while closing existing stream");
            // Restores the interrupt flag that wait() cleared, so callers up the stack can still
            // see it.
            Thread.currentThread().interrupt();
            Mon.mon.increment(mStreamResetFailureCount);
            Mon.mon.setTimestamp(mLastStreamResetFailure);
            return ret;
          }
        }
      }

      // The address must be set before sendSyn, which uses the new stream.
      mClientProtocol.setAddress(stream.address());

      if (mClientProtocol.sendSyn(stream)) {
        // We don't really send data, but we need to wait for ack
        // Let's set the stream read timeout to be the keepalive interval
        if (mOptions.blocking_channel.synchronize_io) {
          // In synchronized IO the timeslice bounds each receive, so writes wait at most one
          // slice; otherwise the keepalive timeout lets an idle receive return in time to send a
          // keepalive.
          if (!stream.setReadWriteTimeout(mOptions.blocking_channel.
              synchronized_io_timeslice_ms.intValue())) {
            return ret;
          }
        } else {
          if (!stream.setReadWriteTimeout(
              (int)stream.getKeepAliveTimeoutMillis())) {
            return ret;
          }
        }
        // The stream becomes current only after the syn and the timeout both succeed, so canSend
        // never sees a half-set-up stream.
        mClosed = false;
        mStream = stream;
        mClientProtocol.signalConnectivity(true);
        ret = true;
        DebugState.debug(this, "RESET_STREAM");
        Mon.mon.increment(mStreamResetCount);
        Mon.mon.setTimestamp(mLastStreamReset);
      }
    }
    return ret;
  }

  /**
   * Stops the sending thread.
   * @throws InterruptedException 
   */
  public void stop() throws InterruptedException {
    // Clears the flag before closing the stream, so the receive that the close interrupts sees the
    // loop end instead of reconnecting.
    mContinue = false;
    if (mStream != null) {
      mStream.close();
    }
    mSendThread.stop(2000, false);
    mMonitorThread.signalStop();
  }

  /**
   * Loops once over send and receive. Returns true if the stream
   * is still valid and running
   */
  public boolean loopOnce() {
    boolean ret = false;
    if (mStream == null || !mStream.isOpen())
      return ret;

    Message packet = new Message();
    long elapsedSinceLastPacket;
    if (mStream.receive(packet)) {
      // Got a packet. Reset clock
      mClock.reset();
      elapsedSinceLastPacket = 0;
      mClientProtocol.handleReceived(packet);
    } else {
      // Could be an idle session
      elapsedSinceLastPacket = mClock.elapsed() / 1000;
    }

    // Ensure we're still connected
    if (!mStream.isOpen())
      return ret;

    // Check if connection has timed out
    final long maxIdleTime = 2 * mStream.getKeepAliveTimeoutMillis() * 1000;
    if (elapsedSinceLastPacket > maxIdleTime) {
      mStream.close();
      logger.info("Terminating receive loop due "
          + "to timeout {} > {}", elapsedSinceLastPacket, maxIdleTime);
      return ret;
    } else if (elapsedSinceLastPacket >
    mStream.getKeepAliveTimeoutMillis() * 1000) {
      // Send keepalive
      mClientProtocol.sendKeepalive();
    } else if ((mReconnectClock != null) && (mReconnectClock.elapsedMillis() >
    mOptions.blocking_channel.forced_reconnect_interval_sec * 1000L)) {
      mStream.close();
      DebugState.debug(this, "Terminating receive loop due to forced reconnect timeout");
      return ret;
    }

    // Read from sender queue if synchronize_io is set
    // When this is the case the send queue was previously disabled
    if (mOptions.blocking_channel.synchronize_io) {
      Message m;
      do {
        try {
          m = mSendThread.nextPacket();
        } catch (InterruptedException e) {
          logger.info("Interrupted in read thread.");
          return ret;
        }
        if (m != null) {
          sendOnStream(m);
        }
      } while (m != null);
    }

    ret = true;
    return ret;
  }

  /**
   * Re-uses an existing stream or creates a new one using the
   * IMessageStreamFactory
   */
  public boolean reconnect() {
    if (mStreamFactory != null) {
      IMessageQueueStream newStream = mStreamFactory.newMessageStream(null);
      if (newStream == null) {
        logger.error("Failed to create message stream");
        return false;
      }

      // Fire a watchdog
      mMonitorThread.setAlarm(
          mOptions.blocking_channel.watchdog_timeout_sec *
          1000, newStream);

      if (!setStream(newStream)) {
        newStream.close();
      }

      if (mReconnectClock != null)
        mReconnectClock.reset();

      // Clear alarm after we connect
      mMonitorThread.clearAlarm();
    } else {
      // We need an existing stream
      if (mStream == null || !mStream.isOpen()) {
        logger.error("No message stream or stream factory set");
        return false;
      }
    }

    mClock.reset();
    return true;
  }

  /**
   * Arms the watchdog on the current stream for one iteration, so a receive that hangs is broken
   * by closing the stream instead of blocking loop() forever.
   */
  public boolean loopOnceWithAlarm() {
    // Instead of closing the stream while the loop is running.
    // Let's rely on a watchdog timer.
    mMonitorThread.setAlarm(
        mOptions.blocking_channel.watchdog_timeout_sec *
        1000, mStream);

    boolean continueLoop = loopOnce();

    // Reset watchdog
    mMonitorThread.clearAlarm();

    return continueLoop;
  }

  /**
   * Is the counterpart of the wait in setStream: marking the channel closed and notifying under
   * the same lock lets a pending stream swap go ahead.
   */
  public void closeStreamAndNotify() {
    synchronized(mAckLock) {
      if (mStream != null)
        mStream.close();
      mClosed = true;
      mAckLock.notifyAll();
      DebugState.debug(this, "CLOSED_STREAM_AND_NOTIFIED");
    }
  }

  /**
   * Blocking loop. It blocks on both sends and receives.
   * Will loop until stop() is called.
   */
  public void loop() {
    while (mContinue && reconnect()) {
      boolean continue_loop = true;

      while (mContinue && continue_loop) {
        continue_loop = loopOnceWithAlarm();
      }
      closeStreamAndNotify();
      mClientProtocol.signalConnectivity(false);
    }
  }

  /**
   * Replaces the clock used to measure idle time
   */
  protected void setClock(Clock clock) {
    mClock = clock;
  }

  /**
   * When no stream is open, the packet, including a null one, goes to the protocol's drop handler;
   * a null packet is never sent on an open stream.
   */
  protected void sendOnStream(Message packet) {
    if (!canSend()) {
      mClientProtocol.handleDrop(packet);
    } else {
      if (packet != null) {
        mStream.send(packet);
      }
    }
  }

  /**
   * Takes mAckLock so the answer does not interleave with a stream swap in setStream; canSend
   * reads mStream without the lock.
   */
  public boolean isConnected() {
    synchronized(mAckLock) {
      return canSend();
    }
  }

  public boolean canSend() {
    return mStream != null && mStream.isOpen();
  }

  public void debug(StringBuilder ret) {}

  /**
   * Swaps the from and to addresses and keeps the message id and both connection halves; a
   * KEEPALIVE is answered with KEEPALIVE_ACK and every other type with ACK.
   */
  public static Message ack(Message pkt) {
    return new Message(
        pkt.to,
        pkt.from,
        pkt.messageId,
        pkt.connectionLow,
        pkt.connectionHigh,
        (pkt.packetType == PacketType.KEEPALIVE) ?
            PacketType.KEEPALIVE_ACK : PacketType.ACK);
  }

  /**
   * Uses address 0 at both ends and zero ids, so it carries no connection identity.
   */
  public static Message keepalive() {
    return new Message(
        new PacketAddress(0),
        new PacketAddress(0),
        0,
        0,
        0,
        PacketType.KEEPALIVE);
  }


  @Override
  public SocketKey<PacketAddress> connect(PacketAddress localAddress,
      PacketAddress remoteAddress, short port, long timeoutMs) {
    // The connection counter rises on each connect and falls on each disconnect; disconnect does
    // nothing else.
    Mon.mon.increment(mConnections);
    return mClientProtocol.connect(localAddress, remoteAddress, port, timeoutMs);
  }

  @Override
  public void disconnect(SocketKey<PacketAddress> socket) {
    Mon.mon.decrement(mConnections);
  }

  @Override
  public void bind(PacketAddress localAddress, short port) {
    // Connectionless protocol. Nothing to do
  }

  @Override
  public void primeTransformer(PacketAddress myAddress, PacketAddress remoteAddr) {
    // Opens a socket to the remote address on port Short.MAX_VALUE with a 100 ms timeout, then
    // sends it a message with no data and status CONNECTION_CLOSED.
    SocketKey<PacketAddress> socket = this.connect(myAddress, remoteAddr,
        Short.MAX_VALUE, 100);
    mClientProtocol.send(socket, null, 0, MessageStatus.CONNECTION_CLOSED);
  }

  @Override
  public boolean send(SocketKey<PacketAddress> socket, ByteBuffer data,
      int messageId, MessageStatus status)
  throws MessageTransportException {
    // Forward to the protocol
    return mClientProtocol.send(socket, data, messageId, status);
  }

  @Override
  public String toString() {
    // Reads mStream once into a local, so a concurrent swap cannot change it between the null
    // check and the use.
    IMessageQueueStream s = mStream;
    if (s != null) {
      RoutingAddress peerAddress = s.peerAddress();
      if (peerAddress != null) {
        return peerAddress.toString();
      }
    }
    return "<uninitialized_channel>";
  }

  @Override
  public boolean equals(Object o) {
    return (o instanceof MessageChannel) &&
        mChannelId.equals(((MessageChannel) o).mChannelId);
  }

  @Override
  public int compareTo(MessageChannel other) {
    // A null argument sorts after this channel.
    if (other == null)
      return -1;
    return mChannelId.compareTo(other.mChannelId);
  }

  @Override
  public IMessageTransformer<PacketAddress> getTransformer() {
    return mOptions.transformer;
  }
}
