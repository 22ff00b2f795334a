package com.braroria.messagequeue.address;

import com.braroria.messagequeue.RoutingException;

/**
 * The EnterpriseServerAddress can be represented in either human readable format of equivalent long value.
 * 
 * In the long address, bits 8 to 31 are the enterpriseId.
 * 
 * The next 16 bits are the serviceId.
 * 
 *  The last 16 bits are the serverId.
 * 
 */
public class EnterpriseServerAddress extends RoutingAddress {
	
	
	/** 
	 * This is the enterprise component of the EnterpriseServerAddress which is 24 bits of the address.  
	 */
	public final int enterpriseId;
	

	/** 
	 * This is the service component of the EnterpriseServerAddress which is 16 bits of the address.  
	 */
	public final int serviceId;


	/**
	 * This is the server component of the EnterpriseServerAddress which is 16 bits of the address.
	 */
	public final int serverId;
	

	/**
	 * Parses with the plain enterprise server class. The multi-tenant subclass passes its own
	 * class through the protected constructor.
	 */
	protected static RoutingAddress parseEnterpriseServerAddress(byte[] values) throws RoutingException  {
		return new EnterpriseServerAddress(values, AddressClass.ENTERPRISE_SERVER);
	}

	/**
	 * Unlike the router addresses, the parsed form is validated. A zero enterprise id in the bytes
	 * throws.
	 */
	protected EnterpriseServerAddress(byte[] values, AddressClass addressClass) throws RoutingException {
		super(values, addressClass);
		
		// parse out the enterpriseId
		this.enterpriseId = AddressParseUtil.parse8To31(bytes);
		
		// parse out the serviceId
		this.serviceId = AddressParseUtil.parse32To47(bytes);
		
		// parse out the serverId
		this.serverId = AddressParseUtil.parse48To63(bytes);
		
		validate();
	}

	
	/**
	 * The public constructor fixes the class to ENTERPRISE_SERVER. Other classes go through the
	 * subclass.
	 */
	public EnterpriseServerAddress(int enterpriseId, int serviceId, int serverId) throws RoutingException {
		this(enterpriseId, serviceId, serverId, AddressClass.ENTERPRISE_SERVER);
	}
	
	/**
	 * 
	 * @param enterpriseId An integer value between 1 and 2^24-1, inclusive.
	 * @param serviceId An integer value between 0 and 2^16-1, inclusive.
	 * @param serverId An integer value between 0 and 2^16-1, inclusive.
	 * @throws RoutingException If an input is out-of-range or the enterprise id is zero.
	 */
	protected EnterpriseServerAddress(int enterpriseId, int serviceId, int serverId, AddressClass addressClass) throws RoutingException {
		// Enterprise id fills bytes 1 to 3, service id bytes 4 to 5, and server id bytes 6 to 7.
		super(addressClass);
		
		// set the enterprise id
		AddressParseUtil.set8To31(bytes, enterpriseId);
		this.enterpriseId = enterpriseId;
		
		// set the serviceId
		AddressParseUtil.set32To47(bytes, serviceId);
		this.serviceId = serviceId;
		
		// set the serverId
		AddressParseUtil.set48To63(bytes, serverId);
		this.serverId = serverId;
		
		// validate the settings
		validate();
	}


	/**
	 * Only the enterprise id must be non-zero. Service and server id 0 are both valid, and server
	 * id 0 is how multi-tenant characteristics mark a served service.
	 */
	public void validate() throws RoutingException {
		// validate the enterpriseId
		if(this.enterpriseId == 0) {
			throw new RoutingException(1, "No enterprise id present");
		}
		if(this.enterpriseId > AddressParseUtil.MAX_24_BIT) {
			throw new RoutingException(2, "Enterprise id cannot be larger than "+AddressParseUtil.MAX_24_BIT);
		}
		
		// validate the serviceId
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
		return String.format("class=%s,enterprise=%d,service=%d,server=%d", this.addressClass, this.enterpriseId, this.serviceId, this.serverId);
	}

	
	@Override
	public boolean isEnterpriseService() {
	    // True for service id 1 regardless of enterprise or address class.
	    return serviceId == DefaultAddressIds.ENTERPRISE_SERVER_SERVICE;
	}
	
}
