/*
 * Holds one router's host and port plus a backoff counter for reconnects. parseRouterList turns
 * "host:port,host:port" into instances, connect starts an asynchronous bootstrap connect,
 * updateDelaySeconds grows an exponential delay capped at a cutoff, and resetDelay restarts it
 * after a successful connection.
 */
package com.braroria.messagequeue.netty.client;

import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.netty.RoutingContext;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ClientBootstrap;

public class RouterState {
	public final String host;
	public final int port;

	private int mDelayCounter;
	
	public static RouterState[] parseRouterList(String connectionString) throws RoutingException {
		final String[] s = connectionString.split(",");
		
		final RouterState[] ret = new RouterState[s.length];
		
		for(int i=0; i<s.length; i++) {
			try {
				// An entry with no colon fails on s[1] with IndexOutOfBoundsException, and one
				// like "h:x" fails in parseInt; both become the same RoutingException code 3.
				ret[i] = new RouterState(s[i]);
			} catch(IndexOutOfBoundsException e) {
				throw new RoutingException(3, "Invalid router entry: "+s[i]);
			} catch(NumberFormatException e) {
				throw new RoutingException(3, "Invalid router entry: "+s[i]);
			}
		}
		
		return ret;
	}
	
	public RouterState(String host, int port) {
		this.host=host;
		this.port=port;
		mDelayCounter=0;
	}

	/**
	 * Parts after a second colon are ignored, so "h:1:2" yields port 1.
	 */
	public RouterState(String hostport) {
		String[] s = hostport.split(":");
		this.host=s[0];
		this.port=Integer.parseInt(s[1]);
		mDelayCounter=0;
	}
	
	public void connect(ClientBootstrap bootstrap) {
		bootstrap.connect(new InetSocketAddress(host, port));
	}

	public void resetDelay() {
		mDelayCounter=0;
	}
	
	public long updateDelaySeconds(RoutingContext context) {
		mDelayCounter++;
		
		// The counter is raised first, so with backoffSeconds 5 and cutoff 60 the delays run 10,
		// 20, 40, then 80 clamps to 60 and the counter drops back to 3, keeping later calls at 60.
		long delaySeconds=(1<<mDelayCounter)*context.options.backoffSeconds;
		if(delaySeconds > context.options.backoffCutoffSeconds) {
			// clamp the delay at the cutoff value
			delaySeconds=context.options.backoffCutoffSeconds;
			
			// keep the delay counter from overflowing
			mDelayCounter--;
			if(mDelayCounter < 0)
				mDelayCounter=0;
		}
		
		return delaySeconds;
	}
	
	@Override
	public String toString() {
		return String.format("%s:%d", host, port);
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
