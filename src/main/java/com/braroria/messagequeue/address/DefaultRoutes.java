package com.braroria.messagequeue.address;

import com.braroria.messagequeue.QueueConfig;
import com.braroria.messagequeue.RoutingException;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * The default rules that apply for any message queue based on its address. This class provides
 * the instance of the {@link QueueConfig} that reflects the configuration to be applied for the
 * queue that corresponds to the provided address.  
 */
public class DefaultRoutes {
	
	/**
	 * Shared instance. The class keeps no state, so one instance serves every caller.
	 */
	public static DefaultRoutes instance = new DefaultRoutes();
	
	/**
	 * Dispatches on the address class. Each cast relies on the address object being the concrete
	 * type of its class. The characteristics list is read only for multi-tenant classes.
	 */
	public QueueConfig configuration(RoutingAddress addr, List<RoutingAddress> characteristics) {
		QueueConfig configuration = null;
		switch(addr.addressClass) {
			case DEVICE:
				configuration  = configureDevice((DeviceAddress) addr);
			break;
			case ENTERPRISE_SERVER:
				configuration = configureEnterpriseServer((EnterpriseServerAddress) addr);		
			break;
			case ENTERPRISE_ROUTER:
				configuration = configureEnterpriseRouter((EnterpriseRouterAddress) addr);		
			break;
			case INTERNAL_ROUTER:
				configuration = configureInternalRouter((InternalRouterAddress) addr);
			break;
			case INTERNAL_SERVER:
				configuration = configureInternalServer((InternalServerAddress) addr);		
			break;
		default:
			// Multi-tenant classes have no case label of their own and are picked out here. Any
			// other class throws NotImplementedException.
			if(addr.addressClass.isMultiTenantMode()) {
				configuration  = configureMultiTenantEnterpriseServer((MultiTenantEnterpriseServerAddress) addr, characteristics);
			} else {
				throw new NotImplementedException("Configuration not implemented for " + addr);
			}
		}
		return configuration;
	}
	
	/**
	 * Default rules for device: accept messages for the device itself when no application id
	 * is set, otherwise accept messages for the application endpoint.
	 * 
	 * @param address The address for which this queue has to be configured
	 */
	public QueueConfig configureDevice(DeviceAddress address) {
		if(null == address) {
			throw new NullPointerException();
		}
		QueueConfig config = new QueueConfig();
		config.setOrigin(address.toAddress());
		
		// Application id 0 addresses the device itself rather than one of its applications.
		if(address.applicationId == 0) {
			// request to the device itself
			config.addToAcceptedRoutes(RoutingRegionUtil.device(address));
		} else {
			// endpoint
			config.addToAcceptedRoutes(RoutingRegionUtil.endpoint(address));
		}
		
		return config;
	}
	
	/**
	 * Configure route for a Enterprise server address. 
	 * 
	 * @param address
	 */
	public QueueConfig configureEnterpriseServer(EnterpriseServerAddress address) {
		if(null == address) {
			throw new NullPointerException();
		}
		QueueConfig config = new QueueConfig();
		config.setOrigin(address.toAddress());
        
        // track messages addressed to it
        config.addToAcceptedRoutes(RoutingRegionUtil.service(address));
        // The server accepts both service-wide traffic and traffic for its own endpoint.
        config.addToAcceptedRoutes(RoutingRegionUtil.endpoint(address));
        
        // Create event interest for enterprise devices / endpoints
        config.addToEventInterests(RoutingRegionUtil.enterpriseDevices(address.enterpriseId));
        
        // Create event interest for enterprise servers
        config.addToEventInterests(RoutingRegionUtil.enterpriseServers(address.addressClass, address.enterpriseId));

        // Enquire about all Routers 
        config.addToEventInterests(RoutingRegionUtil.internalRouters());
        
        return config;
	}
	
	/**
	 * Configure route for a multi tenant Enterprise server address. 
	 * @param address
	 * @param characteristics 
	 */
	public QueueConfig configureMultiTenantEnterpriseServer(MultiTenantEnterpriseServerAddress address, List<RoutingAddress> characteristics) {
		if(null == address) {
			throw new NullPointerException();
		}
		QueueConfig config = new QueueConfig();
		config.setOrigin(address.toAddress());
        
		// Only the multi-tenant server for service id 1 also serves the other enterprises listed
		// in characteristics. Other services are configured like a plain enterprise server.
		if(address.serviceId == DefaultAddressIds.ENTERPRISE_SERVER_SERVICE) {
			// track messages addressed to it
	        config.addToAcceptedRoutes(RoutingRegionUtil.endpoint(address));
	        config.addToAcceptedRoutes(RoutingRegionUtil.service(address));
			
	        // Create event interest for enterprise servers
	        config.addToEventInterests(RoutingRegionUtil.enterpriseServers(address.addressClass, address.enterpriseId));
	        
	        // The characteristics list must be non-null on this path. Entries of any other address
	        // class are skipped.
	        for(RoutingAddress addr : characteristics) {
				if(addr.addressClass.equals(address.addressClass)) {
					// Relies on every address of a multi-tenant class being a
					// MultiTenantEnterpriseServerAddress.
					MultiTenantEnterpriseServerAddress characteristicAddr = (MultiTenantEnterpriseServerAddress) addr;
					// Only entries with server id 0 mark a served enterprise service. Other
					// entries are ignored.
					if(characteristicAddr.serverId == 0) {
						MultiTenantEnterpriseServerAddress destinationEndpoint;
						try {
							// Combines the served enterprise and service with this server's id.
							// Example: characteristic (42, 2, 0) and this server id 5 give
							// endpoint (42, 2, 5).
							destinationEndpoint = new MultiTenantEnterpriseServerAddress(characteristicAddr.enterpriseId, characteristicAddr.serviceId, address.serverId, address.addressClass);
						} catch(RoutingException e) {
							// Wrapped unchecked because configuration methods declare no
							// RoutingException.
							throw new IllegalArgumentException(e);
						}
						
						// track messages addressed to the served enterprise service
				        config.addToAcceptedRoutes(RoutingRegionUtil.service(characteristicAddr));
				        config.addToAcceptedRoutes(RoutingRegionUtil.endpoint(destinationEndpoint));
				        		
				        // Create event interest for the served enterprise's devices
				        config.addToEventInterests(RoutingRegionUtil.enterpriseDevices(characteristicAddr.enterpriseId));						
					}
				}
			}
		} else {
			// track messages addressed to it
	        config.addToAcceptedRoutes(RoutingRegionUtil.service(address));
	        config.addToAcceptedRoutes(RoutingRegionUtil.endpoint(address));
			
	        // Create event interest for enterprise devices / endpoints
	        config.addToEventInterests(RoutingRegionUtil.enterpriseDevices(address.enterpriseId));
	        
	        // Create event interest for enterprise servers
	        config.addToEventInterests(RoutingRegionUtil.enterpriseServers(address.addressClass, address.enterpriseId));
		}
        
        return config;
	}
	

	/**
	 * A router watches the devices, servers and routers of its own enterprise, plus all internal
	 * routers.
	 */
	public QueueConfig configureEnterpriseRouter(EnterpriseRouterAddress address) {
		if(null == address) {
			throw new NullPointerException();
		}
		QueueConfig config = new QueueConfig();
		config.setOrigin(address.toAddress());		
		
        // accept requests for this router
        config.addToAcceptedRoutes(RoutingRegionUtil.router(address));
        
        // all devices within the enterprise
        config.addToEventInterests(RoutingRegionUtil.enterpriseDevices(address.enterpriseId));
        
		// all enterprise services within the enterprise
		config.addToEventInterests(RoutingRegionUtil.enterpriseServers(RoutingAddress.AddressClass.ENTERPRISE_SERVER, address.enterpriseId));

        // all enterprise router within that enterprise
        config.addToEventInterests(RoutingRegionUtil.enterpriseServers(RoutingAddress.AddressClass.ENTERPRISE_ROUTER, address.enterpriseId));

        // Enquire about all Routers 
        config.addToEventInterests(RoutingRegionUtil.internalRouters());
        
		return config;
	}
	
	/**
	 * Configure route for an internal server address.
	 * @param address
	 */
public QueueConfig configureInternalServer(InternalServerAddress address) {
	// Internal servers take no interest in any enterprise region.
	if(null == address) {
		throw new NullPointerException();
	}
	QueueConfig config = new QueueConfig();
	config.setOrigin(address.toAddress());
		
    // track messages addressed to it
    config.addToAcceptedRoutes(RoutingRegionUtil.service(address));
    config.addToAcceptedRoutes(RoutingRegionUtil.endpoint(address));
    
    // Create event interest for internal servers
    config.addToEventInterests(RoutingRegionUtil.internalServers());
    
    // Enquire about all Routers 
    config.addToEventInterests(RoutingRegionUtil.internalRouters());
    
    return config;
	}
	
	/**
	 * Configure route for an internal router address.
	 */
	public QueueConfig configureInternalRouter(InternalRouterAddress address) {
		// The internal router takes interest in every address class region.
		if(null == address) {
			throw new NullPointerException();
		}
		QueueConfig config = new QueueConfig();
		config.setOrigin(address.toAddress());		
		
        // accept requests for this router
        config.addToAcceptedRoutes(RoutingRegionUtil.router(address));
        
        
        // Accept interest for all devices
        config.addToEventInterests(RoutingRegionUtil.region(RoutingAddress.AddressClass.DEVICE));
        
        // Accept interest for all enterprise servers
        config.addToEventInterests(RoutingRegionUtil.region(RoutingAddress.AddressClass.ENTERPRISE_SERVER));
        
        // Accept interest for all multi tenant enterprise servers
        for (int i=0; i<RoutingAddress.AddressClass.multitenant_addresses.length; ++i) {
            // Iterating the array means any multi-tenant class added there is covered without
            // changing this method.
            config.addToEventInterests(RoutingRegionUtil.region(RoutingAddress.AddressClass.multitenant_addresses[i]));
        }
        
        // Accept interest for all internal servers
        config.addToEventInterests(RoutingRegionUtil.region(RoutingAddress.AddressClass.INTERNAL_SERVER));
        
		// all enterprise routers
        config.addToEventInterests(RoutingRegionUtil.region(RoutingAddress.AddressClass.ENTERPRISE_ROUTER));

        // Enquire about all Routers 
        config.addToEventInterests(RoutingRegionUtil.internalRouters());
        
		return config;
	}



}
