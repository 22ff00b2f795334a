package com.braroria.transport.thrift;

import com.braroria.transport.MessageServerSocket;
import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageSocketManager;
import com.braroria.transport.MessageStatus;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * When the server is listening on a port, and an inbound connection
 * occurs, this is the socket transport that is returned to the thrift
 * processor so that it can process the request
 */
public class MessageSocketServerTransport<Address> extends TServerTransport
	implements MessageServerSocket.ISocketHandler<Address>
{
	/** The default socket read timeout */
	public static final int DEFAULT_SOCKET_READ_TIMEOUT_MS = 180000;

	/** The socket read timeout */
	private int mSocketReadTimeoutMs;

	/** Magic socket value to indicate listen is being shutdown */
	public static final int SOCKET_LISTEN_SHUTDOWN = 10000;

	/** The underlying scoket */
	private MessageServerSocket<Address> mServerSocket;

	/** Socket queue */
	private LinkedBlockingQueue<Object> mSocketQueue;

	public MessageSocketServerTransport(
		MessageSocketManager<Address> manager,short port
	)
	{
		// Passing this as the handler means each accepted socket arrives through receive() below.
		mServerSocket = new MessageServerSocket<Address>(manager,this,port);
		mSocketQueue = new LinkedBlockingQueue<>();
		// 180000 ms is three minutes, unless setSocketReadTimeout is called.
		mSocketReadTimeoutMs = DEFAULT_SOCKET_READ_TIMEOUT_MS;
	}

	/**
	 * Get the backing server socket for this transport
	 * @return server socket
	 */
	public MessageServerSocket<Address> getServerSocket()
	{
		return mServerSocket;
	}

	/**
	 * Set the socket read timeout (in MS) that will be applied to
	 * server connections such that when a socket is read from and times
	 * out, the thrift processer will fail the read and tear down the protocol
	 * @param readTimeouMs
	 */
	public void setSocketReadTimeout(int readTimeouMs)
	{
		mSocketReadTimeoutMs = readTimeouMs;
	}

	/* (non-Javadoc)
	 * @see org.apache.thrift.transport.TServerTransport#listen()
	 */
	@Override
	public void listen() throws TTransportException
	{
		try
		{
			mServerSocket.listen();
		}
		catch (IOException e)
		{
			throw new TTransportException(e.getMessage(),e);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.thrift.transport.TServerTransport#interrupt()
	 */
	@Override
	public void interrupt()
	{
		super.interrupt();
		// Interrupting also closes, which queues a marker that wakes a thread blocked in
		// acceptImpl.
		this.close();
	}

	/* (non-Javadoc)
	 * @see org.apache.thrift.transport.TServerTransport#close()
	 */
	@Override
	public void close()
	{
		mServerSocket.close();
		// The status object is a wake-up marker. acceptImpl treats anything that is not a
		// transport as a shutdown.
		mSocketQueue.offer(MessageStatus.CONNECTION_CLOSED);
	}

	/* (non-Javadoc)
	 * @see org.apache.thrift.transport.TServerTransport#acceptImpl()
	 */
	@Override
	protected TTransport acceptImpl() throws TTransportException
	{
		try
		{
			// Blocks until receive() queues a socket or close() queues the marker.
			Object obj = mSocketQueue.take();
			if (!(obj instanceof MessageSocketTransport))
			{
				// Calling interrupt closes again and queues another marker, so each further
				// blocked acceptor also wakes and fails.
				this.interrupt();
				throw new MessageSocketTransportException(
					MessageSocketTransportException.LISTEN_SHUTDOWN,
					"Listen shutdown"
				);
			}
			return (MessageSocketTransport<Address>)obj;
		}
		catch (InterruptedException e)
		{
			throw new TTransportException(
				"Interrupted in listen",
				e
			);
		}
	}

	/* (non-Javadoc)
	 * @see com.braroria.transport.MessageServerSocket.ISocketHandler#receive(com.braroria.transport.MessageSocket)
	 */
	@Override
	public void receive(MessageSocket<Address> socket)
	{
		// The timeout is read at accept time, so setSocketReadTimeout affects only connections
		// accepted afterwards.
		socket.setSocketTimeoutMs(mSocketReadTimeoutMs);
		MessageSocketTransport<Address> t = new MessageSocketTransport<>(socket);
		// The queue has no capacity bound given, so offering here does not block.
		mSocketQueue.offer(t);
	}
}
