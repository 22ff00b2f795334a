package com.braroria.messagequeue;

import com.braroria.transport.IMessage;
import com.braroria.transport.IMessageSender;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The channel's sender: send() only queues. Unless the channel synchronizes io, this thread
 * takes the packets off the queue and writes them with the channel's sendOnStream; with
 * synchronized io the channel drains the queue itself through nextPacket().
 */
public class SendThread extends Thread implements IMessageSender<PacketAddress> {
  private static final Logger logger = LoggerFactory.getLogger(SendThread.class);

  /** How long the thread waits for a packet before it checks for a stop */
  private static final long POLL_MILLIS = 1000;

  private final LinkedBlockingQueue<Message> mQueue;
  private final MessageChannel mChannel;
  private final boolean mSyncIo;
  private volatile boolean mStopped;

  public SendThread(String name, MessageChannel channel, boolean syncIo) {
    super("MQSend:" + name);
    setDaemon(true);
    mQueue = new LinkedBlockingQueue<Message>();
    mChannel = channel;
    mSyncIo = syncIo;
  }

  @Override
  public boolean send(IMessage<PacketAddress> message) {
    return mQueue.offer((Message) message);
  }

  /**
   * The next queued packet, or null when there is none. With synchronized io it does not wait;
   * otherwise it waits up to POLL_MILLIS.
   */
  public Message nextPacket() throws InterruptedException {
    return mQueue.poll(mSyncIo ? 0 : POLL_MILLIS, TimeUnit.MILLISECONDS);
  }

  @Override
  public void run() {
    try {
      while (true) {
        Message m = nextPacket();
        if (m != null) {
          mChannel.sendOnStream(m);
        } else if (mStopped) {
          return;
        }
      }
    } catch (InterruptedException e) {
      logger.debug("Send thread interrupted");
    }
  }

  /**
   * Stops the thread and waits up to waitMillis for it. With drain the queued packets are sent
   * first; without it they are left in the queue.
   */
  public void stop(long waitMillis, boolean drain) throws InterruptedException {
    mStopped = true;
    if (!drain) {
      interrupt();
    }
    join(waitMillis);
  }
}
