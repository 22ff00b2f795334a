package com.braroria.messagequeue.address;

import com.braroria.messagequeue.RoutingException;

/**
 * The InternalAddress can be represented in either human readable format of equivalent long value.
 * 
 * 
 * The bits are as follows:
 * 
 *   BITS                    VALUE  
 *   -----------------------------------------
 *   0-31         --- ZEROES S
 *   32 -47							 serviceId
 *   48 -63 serverid
 * 
 * 
 */
public class InternalServerAddress extends RoutingAddress {
	
	/** 
	 * This is the service component of the ServiceAddress
	 */
	public final int serviceId;

	/**
	 * This is the server component
	 */
	public final int serverId;
	

	protected static RoutingAddress parseInternalServerAddress(byte[] values) throws RoutingException  {
		return new InternalServerAddress(values);
	}

	/**
	 * Parsing does not validate, so a zero service id is accepted here.
	 */
	private InternalServerAddress(byte[] values) throws RoutingException {
		super(values, AddressClass.INTERNAL_SERVER);
		
		// parse out the serviceId
		this.serviceId = AddressParseUtil.parse32To47(bytes);
		
		// parse out the serverId
		this.serverId = AddressParseUtil.parse48To63(bytes);
	}

	
	/**
	 * Builds the address from its fields and validates them.
	 * 
	 * @param serviceId An integer value between 1 and 2^16-1, inclusive.
	 * @param serverId An integer value between 0 and 2^16-1, inclusive.
	 * @throws RoutingException
	 */
	public InternalServerAddress(int serviceId, int serverId) throws RoutingException {
		super(AddressClass.INTERNAL_SERVER);
		
		// set the serviceId
		AddressParseUtil.set32To47(bytes, serviceId);
		this.serviceId = serviceId;
		
		// set the serverId
		AddressParseUtil.set48To63(bytes, serverId);
		this.serverId = serverId;

		validate();
	}


	/**
	 * Unlike EnterpriseServerAddress, the service id here must be non-zero.
	 */
	public void validate() throws RoutingException {
		// validate the serviceId
		if(this.serviceId == 0) {
			throw new RoutingException(1, "No service id present");
		}
		
		if(this.serviceId > AddressParseUtil.MAX_16_BIT) {
			throw new RoutingException(2, "Service id cannot be larger than "+AddressParseUtil.MAX_16_BIT);
		}
		
		// validate the serverId
		if(this.serverId > AddressParseUtil.MAX_16_BIT) {
			throw new RoutingException(2, "Server id cannot be larger than "+AddressParseUtil.MAX_16_BIT);
		}
	}
	
	@Override
	public String debugString() {
		return String.format("internal_service=%d,server=%d", this.serviceId, this.serverId);
	}
}
