package com.braroria.messagequeue.address;

import com.braroria.messagequeue.RoutingException;

/**
 * The InternalRouterAddress can be represented in either human readable format of equivalent long value.
 * The LAST 32 bits are the routerId.
 * 
 */
public class InternalRouterAddress extends RoutingAddress {
	
	/**
	 * This is the router component of the address which is 32 bits of the address.
	 * 
	 * This value CANNOT be zero when the address is built from its fields.
	 */
	public final int routerId;


	protected static RoutingAddress parseInternalRouterAddress(byte[] values) throws RoutingException  {
		return new InternalRouterAddress(values);
	}

	/**
	 * No validate() call here, so a parsed router id of 0 is accepted.
	 */
	private InternalRouterAddress(byte[] values) throws RoutingException {
		super(values, AddressClass.INTERNAL_ROUTER);
		
		// parse out the routerId
		this.routerId = AddressParseUtil.parse32To63(bytes);	
	}
	
	
	
	/**
	 * Generate the address of an internal router.
	 * @param routerId A non-zero value.
	 * @throws RoutingException If the router id is zero.
	 */
	public InternalRouterAddress(int routerId) throws RoutingException {
		// Only bytes 4 to 7 are written.
		super(AddressClass.INTERNAL_ROUTER);
		
		// set the router id
		this.routerId = routerId;
		AddressParseUtil.set32To63(bytes, routerId);
		
		
		// validate the inputs
		validate();
	}
	
	/**
	 * Any non-zero int, negative included, passes.
	 */
	public void validate() throws RoutingException {
		// validate the router id
		if(this.routerId == 0) {
			throw new RoutingException(1, "No router id present");
		}
	}
	
	@Override
	public String debugString() {
		return String.format("router=%d", this.routerId);
	}
}
