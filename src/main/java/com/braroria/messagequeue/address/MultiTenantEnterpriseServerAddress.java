package com.braroria.messagequeue.address;

import com.braroria.messagequeue.RoutingException;

/**
 * An {@link EnterpriseServerAddress} whose address class is one of the multi tenant address classes.
 */
public class MultiTenantEnterpriseServerAddress extends EnterpriseServerAddress {
	
	/**
	 * Takes the class first, the reverse of the constructor's argument order.
	 */
	protected static RoutingAddress parseMultiTenantEnterpriseServerAddress(AddressClass multitenantService, byte[] values) throws RoutingException  {
		return new MultiTenantEnterpriseServerAddress(values, multitenantService);
	}

	/**
	 * The class is expected to be a multi-tenant class. It is not checked here; DefaultRoutes
	 * relies on it when casting.
	 */
	protected MultiTenantEnterpriseServerAddress(byte[] values, AddressClass addressClass) throws RoutingException {
		super(values, addressClass);
	}

	
	/**
	 * See {@link EnterpriseServerAddress#EnterpriseServerAddress(int, int, int, AddressClass)}
	 * 
	 * @param enterpriseId
	 * @param serviceId
	 * @param serverId
	 * @param addrClass
	 * @throws RoutingException
	 */
	public MultiTenantEnterpriseServerAddress(int enterpriseId, int serviceId, int serverId, AddressClass addrClass) throws RoutingException {
		// Same layout and validation as the parent, but the caller chooses the address class.
		super(enterpriseId, serviceId, serverId, addrClass);
	}
	
}
