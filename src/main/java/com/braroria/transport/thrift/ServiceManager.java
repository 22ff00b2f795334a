package com.braroria.transport.thrift;

import com.braroria.transport.IMessageStreamController;
import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageSocketManager;
import com.braroria.transport.MessageTransportException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TTransportException;

/**
 * The service manager is mechanism for binding and starting services using the
 * socket transport.
 */
public class ServiceManager<Address>
{

	/** Socket handler */
	private MessageSocketManager<Address> mSocketManager;

	/** Maps of port numbers to servers */
	private ConcurrentMap<Short,ServerThread> mServers;

	/** Name prefix */
	private String mThreadPrefix = "ServiceManager";

	/** Time to wait for server to stop (in seconds) */
	private int mServiceTeardownTimeoutSec;

	/** Default ctor */
	public ServiceManager()
	{
		// With no socket manager, connect, startService and stopService throw until init runs or
		// the manager constructor is used. The teardown timeout stays 0 until init or its setter.
		mServers = new ConcurrentHashMap<>();
	}

	/**
	 * Construct with existing socket manager
	 * @param mgr socket manager to use for i/o
	 */
	public ServiceManager(MessageSocketManager<Address> mgr)
	{
		this();
		// The teardown timeout is not set here. It stays 0 unless setServiceTeardownTimeoutSec is
		// called.
		mSocketManager = mgr;
	}

	/**
	 * Create a service manager binding to the specified address using the
	 * stream controller for message propagation and output
	 * @param myAddress
	 * @param streamController
	 * @param counters
	 * @throws MessageTransportException
	 */
	public ServiceManager(
		Address myAddress,
		IMessageStreamController<Address> streamController,
		ConcurrentMap<String,AtomicLong> counters
	) throws MessageTransportException
	{
		this();
		// No broadcast address is configured by this constructor.
		this.init(myAddress,streamController,counters,null);
	}

	/**
	 * Initialize the manager using the myAddress and stream controller
	 * @param myAddress
	 * @param controller
	 * @throws MessageTransportException
	 */
	public void init(
		Address myAddress,
		IMessageStreamController<Address> controller,
		ConcurrentMap<String,AtomicLong> counters,
		Address broadcastAddress
	) throws MessageTransportException
	{
		// Each call builds a new socket manager. A previous one is replaced, not shut down here.
		mSocketManager = new MessageSocketManager<>(
			controller,myAddress,broadcastAddress,counters
		);
		// Resets any timeout set earlier through setServiceTeardownTimeoutSec.
		mServiceTeardownTimeoutSec = 60;
	}

	/**
	 * Set the prefix that will be applied to all server threads. An
	 * example would be the name of the service that the manager is uses with
	 * @param threadPrefix prefix for thread names
	 */
	public void setThreadPrefix(String threadPrefix)
	{
		// Only affects services started after this call.
		mThreadPrefix = threadPrefix;
	}

	/**
	 * Get the underlying socket manager
	 * @return
	 */
	public MessageSocketManager<Address> socketManager()
	{
		return mSocketManager;
	}

	/**
	 * Set the timeout applied when this service is torn down. The timeout
	 * is maximum amount of time to wait for thread to join on exit.
	 * @param timeoutSec timeout for tear down
	 */
	public void setServiceTeardownTimeoutSec(int timeoutSec)
	{
		// Only read by the two-argument startService, so it affects later services that use
		// default options.
		mServiceTeardownTimeoutSec = timeoutSec;
	}

	/**
	 * Connect to server on the specified port
	 * @param addr
	 * @param port
	 * @return protocol
	 * @throws TTransportException
	 */
	public TProtocol connect(Address addr, short port, long connectionTimeoutMs)
		throws TTransportException
	{
		if (mSocketManager == null)
			throw new TTransportException("No connection manager configured");
		MessageSocket<Address> socket;
		try
		{
			// Each call opens a new socket. The caller owns it and closes it through the returned
			// protocol's transport.
			socket = mSocketManager.connect(addr,port,connectionTimeoutMs,null);
		}
		catch (MessageTransportException e)
		{
			// Rewrapped so that thrift callers only see TTransportException.
			throw new TTransportException("Failed to connect: " + e.getMessage(),e);
		}
		MessageSocket<Address> sock = socket;
		MessageSocketTransport<Address> transport = new MessageSocketTransport<Address>(sock);
		return new TBinaryProtocol(transport);
	}

	/**
	 * Start the service on a specific port using the default processor options.
	 * <b>note</b> binding the same port twice will throw a transport exception
	 * @param port
	 * @param processor
	 * @throws TTransportException if a transport error occurs during setup
	 */
	public void startService(short port,TProcessor processor)
		throws TTransportException
	{
		ThreadPoolServer.Options options = new ThreadPoolServer.Options();
		// For example, the default of 60 lets stop wait up to 60 seconds for workers.
		options.stopTimeoutVal = mServiceTeardownTimeoutSec;
		options.stopTimeoutUnit = TimeUnit.SECONDS;
		this.startService(port,processor,options);
	}

	/**
	 * Start the service on a specific port
	 * @param port port to use
	 * @param processor processor to attach to service
	 * @param options additional options for the processor
	 * @throws TTransportException if a transport error occurs during setup
	 */
	public void startService(
		short port,TProcessor processor,ThreadPoolServer.Options options
	) throws TTransportException
	{
		if (mSocketManager == null)
			throw new TTransportException("No connection manager configured");
		MessageSocketServerTransport<Address> serverTransport;
		serverTransport = new MessageSocketServerTransport<>(mSocketManager,port);
		// The packet size is left at the socket default unless the options set one.
		if (options.socketMaxPacketSize != null)
			serverTransport.getServerSocket().setMaxPacketSize(options.socketMaxPacketSize);

		ThreadPoolServer server = new ThreadPoolServer(
			processor,
			serverTransport,
			options
		);

		// For example, prefix "ServiceManager" and port 9090 give "ServiceManager:9090".
		String threadName = mThreadPrefix + ":" + port;
		ServerThread thread = new ServerThread(threadName,server);
		// Daemon, so running services do not keep the JVM alive.
		thread.setDaemon(true);
		// putIfAbsent makes the used-port check and the registration one atomic step. On a clash
		// the new thread is never started.
		ServerThread old = mServers.putIfAbsent(port,thread);
		if (old != null)
			throw new TTransportException(
				"Attempting to register service on used port " + port
			);
		// Started only after registration, so a running server thread is always in the map.
		thread.start();
	}

	/**
	 * Stop the server running on the specified port.
	 * @param port port to look for server to shutdown on
	 * @param wait if true, waiting for server thread
	 * to exit before return
	 * @throws TTransportException
	 */
	public void stopService(short port,boolean wait) throws TTransportException
	{
		if (mSocketManager == null)
			throw new TTransportException("No connection manager configured");
		// Removing first means concurrent stops for one port stop the server only once. An unknown
		// port is a no-op.
		ServerThread thread = mServers.remove(port);
		if (thread != null)
		{
			thread.getServer().stop();
			if (wait)
			{
				try
				{
					// Waits with no timeout until serve() returns.
					thread.join();
				}
				catch(InterruptedException e)
				{
					// Restores the interrupt flag before reporting the failure.
					Thread.currentThread().interrupt();
					throw new TTransportException(e);
				}
			}
		}
	}

	/**
	 * Shutdown the manager after all servers have been destroyed and
	 * resources cleaned
	 * @param wait if true, waiting for server thread
	 * to exit before return
	 * @throws InterruptedException
	 */
	public void shutdown(boolean wait) throws InterruptedException
	{
		if (mSocketManager != null)
			mSocketManager.shutdown();
		if (mServers != null)
		{
			for(ServerThread s : mServers.values())
			{
				s.getServer().stop();
				if (wait)
					s.join();
			}
			mServers.clear();
		}
		// After this, connect, startService and stopService throw until init is called again.
		mSocketManager = null;
	}

	/**
	 * Server thread
	 */
	private static class ServerThread extends Thread
	{
		/** Backing Server */
		private TServer mServer;

		/**
		 * Ctor
		 * @param threadName name of thread
		 * @param server server to run
		 */
		public ServerThread(String threadName,TServer server)
		{
			super(threadName);
			mServer = server;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()
		{
			// serve() blocks this thread until the server is stopped.
			mServer.serve();
		}

		/**
		 * Get the server running on this thread
		 * @return server
		 */
		public TServer getServer()
		{
			return mServer;
		}
	}
}
