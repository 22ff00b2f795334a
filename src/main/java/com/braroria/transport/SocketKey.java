package com.braroria.transport;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The socket key uniquely defines a socket session
 */
public class SocketKey<Address>
{

	/** The almighty hashcode */
	private int mHashCode;

	/** Address of remote interface */
	public Address remote;

	/** Address of local interface */
	public Address local;

	/** High point of random UUID */
	public long     high;

	/**  Low point of random UUID */
	public long     low;

	/** The port the service is listening on */
	public short    port;

	/** The backing controller responsible for performing the transmit */
	public IMessageStreamController<Address> controller;

	/** Flag indicating whether or not transformation (encryption) should
	 *  be offloaded to the controlller hardware */
	public boolean  offloadTransforms = false;

	/** Default constructor */
	public SocketKey()
	{
	}

	/**
	 * Construct a socket key with the information
	 * @param local local address
	 * @param remote remote address
	 * @param high high order long of the unique id
	 * @param low low order long of the unique id
	 * @param port the port that the server socket is listening for connections on
	 */
	public SocketKey(Address local,Address remote,long high,long low,short port)
	{
		init(local,remote,high,low,port);
	}

	/**
	 * Initialize a socket key with the information
	 * @param local local address
	 * @param remote remote address
	 * @param high high order long of the unique id
	 * @param low low order long of the unique id
	 * @param port the port that the server socket is listening for connections on
	 */
	protected void init(Address local,Address remote,long high,long low,short port)
	{
		this.remote = remote;
		this.local = local;
		this.port = port;
		this.high = high;
		this.low = low;
		// The hash is computed once, here. Later writes to the public fields do not change it, so
		// a key must not be mutated while it sits in a hash map. Addresses are hashed through
		// toString() but compared with equals(), so equal addresses must print the same. Both
		// addresses must be non-null or this throws.
		mHashCode = new HashCodeBuilder()
			.append(remote.toString())
			.append(high)
			.append(low)
			.append(local.toString())
			.append(port)
			.toHashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(
			"r:%s:l:%s:p:%d:hb:%d:lb%d:offload:%s",
			this.remote,this.local,this.port,this.high,this.low,this.offloadTransforms
		);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		// The controller and offloadTransforms are not compared, so keys that differ only there
		// are equal. The other key's local and remote must be non-null.
		boolean ret = false;
		if (obj instanceof SocketKey)
		{
			SocketKey<Address> cast = (SocketKey)obj;
			ret = cast.high == this.high
				  && cast.low == this.low
				  && cast.local.equals(this.local)
				  && cast.port == this.port
				  && cast.remote.equals(this.remote);
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Zero for a key built with the default constructor, because init never ran.
		return mHashCode;
	}
}
