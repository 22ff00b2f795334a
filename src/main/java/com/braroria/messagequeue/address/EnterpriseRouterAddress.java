package com.braroria.messagequeue.address;

import com.braroria.messagequeue.RoutingException;

/**
 * The EnterpriseRouterAddress can be represented in either human readable format of equivalent long value.
 * 
 * In the long address, bits 8 to 31 are the enterpriseId.
 * 
 * The last 32 bits are the routerId.
 * 
 */
public class EnterpriseRouterAddress extends RoutingAddress {
	
	/** 
	 * This is the enterprise component of the address which is 24 bits of the address.
	 */
	public final int enterpriseId;
	
	/**
	 * This is the router component of the address which is 32 bits of the address.
	 * 
	 * This value CANNOT be zero when the address is built from its fields.
	 */
	public final int routerId;


	protected static RoutingAddress parseEnterpriseRouterAddress(byte[] values) throws RoutingException  {
		return new EnterpriseRouterAddress(values);
	}

	/**
	 * No validate() call here, so a parsed address with zero ids is accepted.
	 */
	private EnterpriseRouterAddress(byte[] values) throws RoutingException {
		super(values, AddressClass.ENTERPRISE_ROUTER);
		
		// parse out the enterpriseId from the address
		this.enterpriseId = AddressParseUtil.parse8To31(bytes);	
		
		// parse out the routerId
		this.routerId = AddressParseUtil.parse32To63(bytes);	
	}
	
	
	
	/**
	 * Generate the address of an enterprise router.
	 * @param enterpriseId A value between 1 and 2^24-1, inclusive.
	 * @param routerId A non-zero value.
	 * @throws RoutingException If an input is out-of-range or zero.
	 */
	public EnterpriseRouterAddress(int enterpriseId, int routerId) throws RoutingException {
		// Router id goes in bytes 4 to 7 and enterprise id in bytes 1 to 3. The two ranges do not
		// overlap, so order does not matter.
		super(AddressClass.ENTERPRISE_ROUTER);
		
		// set the router id
		this.routerId = routerId;
		AddressParseUtil.set32To63(bytes, routerId);
		
		// set the enterprise id
		AddressParseUtil.set8To31(bytes, enterpriseId);
		this.enterpriseId = enterpriseId;
		
		// validate the inputs
		validate();
	}
	
	/**
	 * Only zero and enterprise ids above 24 bits are rejected. Any non-zero router id passes.
	 */
	public void validate() throws RoutingException {
		// validate the enterprise id and router id
		if(this.routerId == 0) {
			throw new RoutingException(1, "No router id present");
		}
		if(this.enterpriseId == 0) {
			throw new RoutingException(1, "No enterprise id present");
		}
		if(this.enterpriseId > AddressParseUtil.MAX_24_BIT) {
			throw new RoutingException(2, "Enterprise id cannot be larger than " + AddressParseUtil.MAX_24_BIT);
		}
	}
	
	@Override
	public String debugString() {
		return String.format("enterprise=%d,router=%d", this.enterpriseId, this.routerId);
	}
}
