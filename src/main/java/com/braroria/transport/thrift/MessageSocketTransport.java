package com.braroria.transport.thrift;

import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageSocketInputStream;
import com.braroria.transport.MessageSocketOutputStream;
import com.braroria.transport.MessageTransportException;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transport that backs a {@link MessageSocket}
 */
public class MessageSocketTransport<Address> extends TIOStreamTransport
{

	/** Logger */
	private static Logger logger = LoggerFactory.getLogger(MessageSocketTransport.class);

	/**
	 * Get the remote address of a message socket transport
	 * @param transport transport to inspect
	 * @return remote address of the backing socket
	 * @throws TTransportException if the transport is not a message socket transport
	 */
	public static
	<Address> Address remote(TTransport transport) throws TTransportException
	{
		try
		{
			// A transport of another class fails the cast and is reported as a
			// TTransportException. A null transport passes the cast and fails on socket() with a
			// NullPointerException. The Address cast is unchecked.
			return (Address)((MessageSocketTransport)transport).socket().getSocketKey().remote;
		}
		catch(ClassCastException e)
		{
			throw new TTransportException(
				"Invalid attempt to get a remote address on a non message socket transport"
			);
		}
	}

	/** The backing socket */
	private MessageSocket<Address> mSocket;

	/** Bytes written since last flush */
	private int mBytesWritten;

	/**
	 * @param socket backing socket
	 */
	public MessageSocketTransport(MessageSocket<Address> socket)
	{
		super(
			new MessageSocketInputStream<Address>(socket),
			new MessageSocketOutputStream<Address>(socket)
		);
		mSocket = socket;
		mBytesWritten = 0;
	}

	/**
	 * Get the socket being used
	 * @return socket
	 */
	public MessageSocket<Address> socket()
	{
		return mSocket;
	}

	/* (non-Javadoc)
	 * @see org.apache.thrift.transport.TIOStreamTransport#close()
	 */
	@Override
	public void close()
	{
		try
		{
			// Errors from closing the socket are dropped so that the stream close below still
			// runs.
			mSocket.close();
		}
		catch (MessageTransportException e)
		{
		}
		super.close();
	}

	/* (non-Javadoc)
	 * @see org.apache.thrift.transport.TIOStreamTransport#write(byte[], int, int)
	 */
	@Override public void write(byte[] buf,int off,int len)
		throws TTransportException
	{
		// Counts only bytes written since the last flush. Only debug() reads it.
		mBytesWritten += len;
		super.write(buf,off,len);
	}

	/* (non-Javadoc)
	 * @see org.apache.thrift.transport.TIOStreamTransport#flush()
	 */
	@Override public void flush() throws TTransportException
	{
		// Reset before flushing, so the count is zero even if the flush throws.
		mBytesWritten = 0;
		super.flush();
	}

	/**
	 * Debug transport state, prints buffered size and messages in the same
	 * level of output
	 * @param tag tag to be prepended: [tag]: [state]
	 */
	public void debug(String tag)
	{
		((MessageSocketInputStream)inputStream_).debug(tag);
		logger.debug(tag + ": Buffered {} bytes to write",mBytesWritten);
	}

	/* (non-Javadoc)
	 * @see org.apache.thrift.transport.TIOStreamTransport#isOpen()
	 */
	@Override
	public boolean isOpen()
	{
		// Open state comes only from the socket, not from the wrapped streams.
		return (mSocket != null && mSocket.isOpen());
	}
}
