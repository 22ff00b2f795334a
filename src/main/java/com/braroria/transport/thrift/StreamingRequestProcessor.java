package com.braroria.transport.thrift;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * This processor companion class to the
 * {@link com.braroria.transport.thrift.StreamingRequest} class should
 * be use if streaming data over the transport is required.
 */
public abstract class
StreamingRequestProcessor<Request extends TBase,Response extends TBase>
	implements TProcessor
{

	/** The default is to drain/discard the input stream if the caller did
	 *  not do that complete for the caller
	 */
	private boolean mDrainInputStream = true;

	/**
	 * Define whether or not to drain the remainder of the input stream
	 * it will close the transport and never be seen again by the protocol.
	 * This configuration should remain one since a lot of thrift messages
	 * are encoded zero size (thrift is self describing encoding)
	 * @param drain true if undrained input stream should be drained.
	 * @return the streaming request being configured
	 */
	public StreamingRequestProcessor<Request,Response> setDrainInputStream(
		boolean drain
	)
	{
		mDrainInputStream = drain;
		// Returns this so that configuration calls can be chained.
		return this;
	}

	/* (non-Javadoc)
	 * @see org.apache.thrift.TProcessor#process(org.apache.thrift.protocol.TProtocol, org.apache.thrift.protocol.TProtocol)
	 */
	@Override public boolean process(
		TProtocol in, TProtocol out
	) throws TException
	{
		Stream<Response> resp;
		Request request = newRequestInstance();
		// The request message is decoded first. Its stream length is read later and lazily, by
		// getStream.
		request.read(in);
		Stream<Request> req = new Stream<>(request);
		// Must be set before getStream, which reads the length through this protocol.
		req.setProtocol(in);
		try
		{
			// The subclass may read the request stream, ignore it, or replace it with setStream.
			resp = processStreamingRequest(req);
		}
		finally
		{
			// Calling getStream here reads the length prefix if the subclass never did, so it is
			// consumed even when no data follows. Discarding the rest leaves the protocol at the
			// next message. An IOException while draining replaces any exception thrown by the
			// subclass.
			if (mDrainInputStream && req.getStream() != null)
			{
				try
				{
					IOUtils.copyLarge(req.getStream(),new NullOutputStream());
				}
				catch (IOException e)
				{
					throw new TException(e);
				}
			}
		}
		// Checked only after the drain, so the input is consumed even when no response is
		// produced.
		if (resp.message == null)
			throw new TException("No response found");
		// Wire order is response message, then an 8-byte length, then that many raw bytes. This
		// matches what finishRequest reads.
		resp.getMessage().write(out);
		long len = resp.getBytesToStream();
		out.writeI64(len);
		// A length of zero or less sends no data, but the length itself is still written.
		if (len > 0)
		{
			try
			{
				// The copy is not bounded by len. The response stream must be set through
				// setStream and hold exactly len bytes, or the receiver reads a wrong amount.
				IOUtils.copyLarge(resp.getStream(),new TransportOutputStream(out.getTransport()));
			}
			catch (IOException e)
			{
				throw new TException(e);
			}
		}
		out.getTransport().flush();
		return true;
	}

	/**
	 * Get the request message instance
	 * @return request instance.
	 */
	abstract
	public Request newRequestInstance();

	/**
	 * Process the streaming request
	 * @param request
	 * @return
	 */
	abstract
	public Stream<Response> processStreamingRequest(Stream<Request> request) ;


	/**
	 * A class for tracking messages and bytes to transmit.  A lot of the
	 * time the recipient of the streaming request doesn't care what the content
	 * is.  If that's the case, the stream method is the primary method to use,
	 * if more detailed are required (like who am i uploading data for) reading
	 * the message first is required.
	 * @param <Message> message being sent or received
	 */
	public static class Stream<Message extends TBase>
	{
		public Stream(Message message)
		{
			this.message = message;
		}

		private InputStream stream;

		private boolean mCachedInputStream = false;

		/** The message being sent or received */
		private Message message;

		/** Bytes to stream (upload or download) */
		private long bytesToStream;

		/** Protocol used to transport the request/response */
		private TProtocol protocol;

		/**
		 * Set the message that will be sent.  The message returned from this
		 * is decoded until <b>after</b> processStreamingRequest returns.
		 * After processStreamingRequest returns the stream is unencoded
		 * and written out to the output
		 * @param message message to send
		 */
		public void setMessage(Message message)
		{
			this.message = message;
		}

		/**
		 * Get the message that was received decoded.
		 * @return message received from the inbound stream request.
		 */
		public Message getMessage()
		{
			return message;
		}

		/**
		 * Indicate how many bytes will be streamed. This method can be
		 * left at zero (0) if no bytes will be streamed to or from the
		 * recipient of the request
		 * @param bytesToStream bytes to stream
		 */
		public void setBytesToStream(long bytesToStream)
		{
			this.bytesToStream = bytesToStream;
		}

		/**
		 * Get the number of bytes to stream.
		 * @return bytes to stream
		 */
		public long getBytesToStream()
		{
			return bytesToStream;
		}

		/**
		 * Set the current protocol
		 * @param protocol
		 */
		public void setProtocol(TProtocol protocol)
		{
			this.protocol = protocol;
		}

		/**
		 * Get the protocol being used to encode and decode messages
		 * @return protoocl in use
		 */
		public TProtocol getProtocol()
		{
			return protocol;
		}

		/**
		 * Set the stream that will be read from or written to.  If this is
		 * called then the stream is no longer read from the protocol
		 * @param is input stream to use for I/O
		 */
		public void setStream(InputStream is)
		{
			this.stream = is;
			// Marking the stream cached stops getStream from reading a length from the protocol.
			mCachedInputStream = true;
		}

		/**
		 * Set the transport and number of bytes being streamed
		 * @param tr transport to use
		 * @param bytes bytes to set/download
		 */
		public void setStream(TTransport tr,long bytes)
		{
			this.bytesToStream = bytes;
			// A length of zero or less leaves the stream as it was, usually null, but still marks
			// it cached.
			if (bytesToStream > 0)
				this.stream = new BoundedInputStream(new TransportInputStream(tr),bytesToStream);
			mCachedInputStream = true;
		}

		/**
		 * Get the input stream that can be read from.  If no stream has been
		 * set, the stream length is read from the protocol first.
		 * @return
		 */
		public InputStream getStream() throws TException
		{
			// The first call reads an 8-byte length from the protocol and needs setProtocol first.
			// Later calls return the cached stream.
			if (!mCachedInputStream)
			{
				long len = protocol.readI64();
				this.setStream(protocol.getTransport(),len);
			}
			return stream;
		}
	}
}
