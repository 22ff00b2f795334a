/*
 * Fixed numeric ids for applications, services and VPN ports, plus the service names that
 * getEnterpriseServiceId maps to enterprise service ids. The id spaces overlap: zero stands for
 * any application, service, device or server, internal and enterprise service ids both start at 1,
 * and some constants share a value as aliases.
 */
package com.braroria.messagequeue.address;

import com.braroria.messagequeue.RoutingException;

/**
 * Class that provides the service identifiers and address identifiers for each of the Servers and 
 * Services that are available on the system. These values are hard-coded.
 */
public class DefaultAddressIds {
	
	public static final int ANY_APPLICATION = 0;
	public static final int APPLICATION_DEVICE_MANAGER = 1;
	public static final int APPLICATION_UNSECURE_DEVICE_MANAGER = 2;
	public static final int APPLICATION_VPN_CLIENT = 3;
	
	/** ALIAS */
	public static final int APPLICATION_VPN_L2_CLIENT = 3;
	/**
	 * Kept distinct from 3, which the L2 client shares with APPLICATION_VPN_CLIENT.
	 */
	public static final int APPLICATION_VPN_L3_CLIENT = 7;
	
	public static final int APPLICATION_TOUCHDOWN = 4;
	public static final int APPLICATION_TEST_APP1 = 5;
	public static final int APPLICATION_TEST_APP2 = 6;
	
	public static final int APPLICATION_VPN_TCP_CLIENT = 8;
	public static final int APPLICATION_MOTOROLA_EMAIL_CLIENT = 9;
	public static final int APPLICATION_IOS_LOCATION_APP = 10;
	
	
	public static final int ANY_SERVICE = 0;
	public static final int ANY_DEVICE = 0;
	public static final int ANY_SERVER = 0;
	
	/**
	 * These numbers repeat among the enterprise ids below, so a service id alone does not say
	 * which kind of service it is.
	 */
	public static final int INTERNAL_PROVISIONING_SERVER_SERVICE = 1;
	public static final int INTERNAL_MESSAGE_ROUTER_MANAGEMENT_SERVICE = 2;
	
	public static final int ENTERPRISE_SERVER_SERVICE = 1;
	public static final int ENTERPRISE_VPN_SERVER_SERVICE = 2;
	public static final int ENTERPRISE_MESSAGE_ROUTER_MANAGEMENT_SERVICE = 3;
	public static final int ENTERPRISE_MAIL_PROXY_SERVICE = 4;
	@Deprecated
	public static final int ENTERPRISE_TEST_DEVICE_SERVICE1 = 5;
	@Deprecated
	public static final int ENTERPRISE_TEST_DEVICE_SERVICE2 = 6;
	public static final int ENTERPRISE_ROUTER_SERVICE = 7;
	
	/**
	 * Lies above ENTERPRISE_UNUSED_SERVICE_START yet still fits the 16-bit serviceId field, whose
	 * maximum is 65535.
	 */
	public static final int ENTERPRISE_LOAD_TEST_SERVICE = 60001;
	public static final int ENTERPRISE_UNUSED_SERVICE_START = 60000;	// Do not use for services
	
	/**
	 * Same value as ENTERPRISE_VPN_L2_SERVER_PORT, so both name port 0.
	 */
	public static final short ENTERPRISE_VPN_SERVER_PORT = 0;
	
	/** L2 tunnel server */
	public static final short ENTERPRISE_VPN_L2_SERVER_PORT = 0;
	
	/** L3/TCP tunnel server */
	public static final short ENTERPRISE_VPN_L3_SERVER_PORT = 1;
	public static final short ENTERPRISE_VPN_TCP_SERVER_PORT = 2;
	
	/**
	 * 32767, the largest short value.
	 */
	public static final short TRANSFORMER_PRIME_PORT = Short.MAX_VALUE;
	
	
	public static final String INTERNAL_PROVISIONING_SERVICE_NAME = "provisioning.internal.3lm";
	public static final String ENTERPRISE_SERVICE_NAME = "enterprise.3lm";
	public static final String VPN_SERVICE_NAME = "vpn.3lm";
	public static final String MAIL_PROXY_SERVICE_NAME = "mail.3lm";
	public static final String LOADTEST_SERVICE_NAME = "loadtest.3lm";
	public static final String ENTERPRISE_ROUTER_SERVICE_NAME = "router.3lm";
	
	/**
	 * Holds exactly the five names that getEnterpriseServiceId accepts, each mapping to one id.
	 */
	public static final String[] ENTERPRISE_SERVICES = new String[]{
			ENTERPRISE_SERVICE_NAME,
			VPN_SERVICE_NAME,
			MAIL_PROXY_SERVICE_NAME,
			LOADTEST_SERVICE_NAME,
			ENTERPRISE_ROUTER_SERVICE_NAME
	};
	
	/**
	 * Matches by exact, case-sensitive equality; e.g. "vpn.3lm" returns 2 and "loadtest.3lm"
	 * returns 60001. A null name throws NullPointerException from equals before any comparison
	 * succeeds.
	 */
	public static int getEnterpriseServiceId(String serviceName) throws RoutingException {
		if(serviceName.equals(ENTERPRISE_SERVICE_NAME)) {
			return ENTERPRISE_SERVER_SERVICE;
		} else if(serviceName.equals(VPN_SERVICE_NAME)) {
			return ENTERPRISE_VPN_SERVER_SERVICE;
		} else if(serviceName.equals(MAIL_PROXY_SERVICE_NAME)) {			
			return ENTERPRISE_MAIL_PROXY_SERVICE;
		} else if(serviceName.equals(LOADTEST_SERVICE_NAME)) {
			return ENTERPRISE_LOAD_TEST_SERVICE;
		} else if(serviceName.equals(ENTERPRISE_ROUTER_SERVICE_NAME)) {
			return ENTERPRISE_ROUTER_SERVICE;
		}
		// Any other name, including one that differs only in case, ends here with error code 1.
		throw new RoutingException(1, "Unknown enterprise service " + serviceName);
	}
}
