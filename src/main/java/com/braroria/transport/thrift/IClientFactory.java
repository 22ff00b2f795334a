package com.braroria.transport.thrift;

/**
 * In some cases a server will not want to generate the ideal client for a particular
 * service, this factory interface allows for injection code that provides
 * clients based on any number of criteria. A more complex case would
 * perhaps be a client session pool based on the authorization token.   The
 * factory could provide separate pools/connections for each client session
 * entirely, these types of use cases are sometimes best suited for levering a
 * client factory
 */
public
interface IClientFactory<ClientType>
{

	/**
	 * Get the client that should be used by the server implementation
	 * for the transaction. The client returned here should be logically
	 * equivalent to what the client request is specifying.  Most
	 * use cases for this factory would be implementing a pool of clients
	 * only.
	 * @return client to use.
	 */
	ClientType getClient();
}
