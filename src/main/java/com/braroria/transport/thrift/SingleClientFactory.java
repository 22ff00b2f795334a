package com.braroria.transport.thrift;

/**
 * This default implementation of the client factory should be used
 * in most cases for service processor implementations
 */
public class SingleClientFactory<ClientType> implements IClientFactory<ClientType>
{
	/** The client being used for the service */
	private ClientType mClient;

	/**
	 * Ctor to set the client type being used
	 * @param client client to use
	 */
	public SingleClientFactory(ClientType client)
	{
		mClient = client;
	}

	/* (non-Javadoc)
	 * @see com.braroria.transport.thrift.IClientFactory#getClient()
	 */
	@Override
	public ClientType getClient()
	{
		// Returns the same instance on every call, so every caller shares one client.
		return mClient;
	}
}
