/*
 * Runs key request transforms away from the receiving thread, on one daemon worker with a bounded
 * queue. processKeyRequest queues one task per KEY_REQ packet and ignores other packet types. When
 * the queue set by queue_size is full, the request is logged and dropped. Transform failures are
 * logged and not passed back to the caller.
 */
package com.braroria.messagequeue.protocol;

import com.braroria.base.cmdline.annotations.CommandLineArgument;
import com.braroria.base.cmdline.annotations.CommandLineArgumentSet;
import com.braroria.base.utils.NamedThreadFactory;
import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.PacketType;
import com.braroria.transport.IMessageSender;
import com.braroria.transport.IMessageTransformer;
import com.braroria.transport.MessageTransportException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyProcessor
{
	private static final Logger logger = LoggerFactory.getLogger(KeyProcessor.class);
	private ThreadPoolExecutor mExecutor;
	public KeyProcessor(KeyProcessorConfig config)
	{
		mExecutor = new ThreadPoolExecutor(1, 1,
				60L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(config.queue_size),
				new NamedThreadFactory("KeyProcessorThreadPool", true),
				new ThreadPoolExecutor.AbortPolicy()
		);
		// Replaces AbortPolicy, so a full queue drops the request instead of making submit throw
		// on the caller's thread.
		mExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler()
		{
			@Override
			public void rejectedExecution(Runnable task, ThreadPoolExecutor pool)
			{
				logger.info("Dropping key request");
			}
		});
	}

	public void processKeyRequest(final IMessageTransformer<PacketAddress> transformer,
	                              final IMessageSender<PacketAddress> sender,
	                              final Message m)
	{
		if (m.getPacketType().equals(PacketType.KEY_REQ))
		{
			mExecutor.submit(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The returned message is not used.
						transformer.transformAfterReceive(m, sender);
					}
					catch (MessageTransportException | RuntimeException e)
					{
						logger.warn("Failed to transform key request",e);
					}
				}
			});
		}
	}
	@CommandLineArgumentSet
	public static class KeyProcessorConfig
	{
		/**
		 * Number of requests that may wait while the worker is busy. With the default of 100, once
		 * 100 are queued behind a running task, the next one is dropped.
		 */
		@CommandLineArgument(default_value = "100", help = "Maximum number of queue key requests before key requests "
				+ "are dropped", required = false)
		public Integer queue_size = 100;
	}
}
