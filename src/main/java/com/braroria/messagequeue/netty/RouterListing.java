/*
 * Produces the list of message routers a node should connect to, either from the configured
 * connection string or, in lookup mode, by asking a provisioning server through a TLS Thrift call.
 * Callers get the result from listRouters as a semicolon-joined connection string, or from
 * listRouterInformation as RouterInfo records. Both go through the retry loop, which calls
 * listRoutersImpl and, on a RoutingException, sleeps and tries again or gives up with an empty
 * list. All settings come from the RoutingContext.Options handed to the constructor, including the
 * nested listing options defined here.
 */
package com.braroria.messagequeue.netty;

import com.braroria.base.cmdline.annotations.CommandLineArgument;
import com.braroria.base.cmdline.annotations.CommandLineArgumentSet;
import com.braroria.messagequeue.RoutingException;
import com.braroria.rpc.entperisemgmt.EnterpriseProvisioningServer;
import com.braroria.rpc.entperisemgmt.RouterInfo;
import com.braroria.rpc.entperisemgmt.RouterListException;
import com.braroria.rpc.entperisemgmt.RouterListRequest;
import com.braroria.rpc.entperisemgmt.RouterListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterListing {
    private static final Logger logger = LoggerFactory.getLogger(RouterListing.class);

    /**
     * Chosen by Options.getListingType; UNKNOWN stands for any mode string that matches neither
     * other constant, and listRoutersImpl rejects it with code 3.
     */
    public static enum ListingType {
        UNKNOWN, CONFIGURED, LOOKUP
    };

    @CommandLineArgumentSet
    public static class Options {
        @CommandLineArgument(default_value = "true", help = "When listing routers from the provisioning server retry fetching the list of routers " +
                "if the provisioning server is down", required = false)
        public Boolean retry_on_failure = true;

        @CommandLineArgument(default_value = "300", help = "The failure retry interval in seconds when fetching a list of routers " +
                "if the provisioning server is down", required = false)
        public Integer retry_interval_sec = 300;

        @CommandLineArgument(default_value = "configured", help = "The router listing mode to use. This can be set to 'lookup' or 'configured'. " +
                " If the mode is 'lookup' the server will look up the list of routers from  the provisioning server, else it " +
                "will use the value configured on the command line. This option is ignored in the provisioning server and router.", required = false)
        public String router_listing_mode = "configured";

        public ListingType getListingType()
        {
            ListingType type;
            try {
                // Case is handled only by upper-casing, so "lookup" and "Lookup" both give LOOKUP.
                // A value with a leading space, such as " lookup", is not a constant name, so
                // valueOf throws and the result is UNKNOWN; a null mode also gives UNKNOWN.
                type = ListingType.valueOf(router_listing_mode.toUpperCase());
            }
            catch (IllegalArgumentException | NullPointerException ex)
            {
                type = ListingType.UNKNOWN;
            }
            return type;
        }

    }

    /**
     * An empty cluster set means no filtering, and the given list itself comes back rather than a
     * copy. Otherwise a new list keeps, in order, only the routers whose cluster name is in the
     * set.
     */
    public static List<RouterInfo> filterByCluster(Set<String> clusters, List<RouterInfo> master)
    {
        if (!clusters.isEmpty()) {
            List<RouterInfo> result = new ArrayList<RouterInfo>();
            for (RouterInfo info : master) {
                if (clusters.contains(info.getCluster())) {
                    result.add(info);
                }
            }
            master = result;
        }
        return master;
    }

    private RoutingContext.Options mOptions;

    public RouterListing(RoutingContext.Options options)
    {
        mOptions = options;
    }

    /**
     * Lookup failures are never thrown from here, because the retry helper swallows them. With
     * retry_on_failure true, this call blocks until a listing succeeds or the thread is
     * interrupted.
     */
    public String listRouters(String defaultConnectionString)
    {
        List<RouterInfo> routers  = retryingListRoutersImpl();

        if (routers.isEmpty()) {
            logger.info("No dynamically configured routers found");
        }
        else {
            List<String> routerStrings = new ArrayList<String>(routers.size());
            for (RouterInfo i : routers) {
                // Each router becomes host:port, plus :cluster when a cluster is set. For example,
                // host a, port 5000, cluster east gives a:5000:east, and a second router b on 5001
                // with no cluster makes the joined string a:5000:east;b:5001.
                routerStrings.add(String.format("%s:%d%s", i.getHostname(), i.getPrimaryPort(),
                        i.getCluster() != null ? ":" + i.getCluster() : ""));
            }
            defaultConnectionString = StringUtils.join(routerStrings, ";");
        }
        // When the listing is empty, the caller's default string comes back unchanged.
        return defaultConnectionString;
    }

    public List<RouterInfo> listRouterInformation() throws RoutingException {
        List<RouterInfo> results;
        try {
            results = retryingListRoutersImpl();
            // A successful but empty listing falls back to the routers taken from the configured
            // connection string.
            if (results.isEmpty()) {
                return getDefaultRouterListing();
            }
        }
        catch (RoutingException ex)
        {
            // The retry helper catches its own RoutingExceptions, so one that arrives here comes
            // from the default listing. It is replaced by the connection-string listing only when
            // that string is non-empty; otherwise it is rethrown.
            if (mOptions.connectionString != null && !mOptions.connectionString.isEmpty()) {
                logger.warn("Error listing router information. Using defaults", ex);
                results = new DefaultRouterListing(mOptions, mOptions.connectionString).listRouterInformation();
            }
            else
            {
                throw ex;
            }
        }
        return results;
    }

    private List<RouterInfo> getDefaultRouterListing() throws RoutingException
    {
        if (mOptions.connectionString == null || mOptions.connectionString.isEmpty()) {
            // Without a connection string there is nothing to fall back on, so this is reported as
            // error code 3.
            throw new RoutingException(3, "No routers found");
        }
        logger.info("Using default router information. The provisioning server did not return any routers");
        return new DefaultRouterListing(mOptions, mOptions.connectionString).listRouterInformation();
    }

    private List<RouterInfo> retryingListRoutersImpl()
    {
        List<RouterInfo> list;
        // Loops until a listing succeeds. After each logged failure it either waits
        // retry_interval_sec seconds (300 gives a 300000 ms sleep, computed in long arithmetic)
        // or, when retries are off, ends with an empty list. A failure that always repeats, such
        // as an unknown mode, keeps the loop running for as long as retries stay on.
        while (true) {
            try {
                list = listRoutersImpl();
                break;
            } catch (RoutingException e) {
                logger.error("Failed to list routers!", e);
                try {
                    if (mOptions.listing.retry_on_failure) {
                        Thread.sleep(1000L * mOptions.listing.retry_interval_sec);
                    }
                } catch (InterruptedException e1) {
                    logger.warn("Interrupted while listing");
                    // Restores the interrupt flag that the interrupted sleep cleared, so callers
                    // can still see it, and returns an empty list instead of retrying.
                    Thread.currentThread().interrupt();
                    list = new ArrayList<RouterInfo>();
                    break;
                }
                if (!mOptions.listing.retry_on_failure) {
                    list = new ArrayList<RouterInfo>();
                    break;
                }
            }
        }
        return list;
    }

    protected List<RouterInfo> listRoutersImpl() throws RoutingException {
        List<RouterInfo> routers;
        switch (mOptions.listing.getListingType())
        {
        case CONFIGURED:
            routers = getDefaultRouterListing();
            break;
        case LOOKUP:
            if (mOptions.provisioningServer != null) {
                // Lookup mode opens a TLS client socket to provisioningServer:provisioningPort
                // with one cipher suite and JCEKS key and trust stores read from the configured
                // paths. It then makes a single binary-protocol listRouters call.
                TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters(
                        "TLS", new String[] {"TLS_DHE_RSA_WITH_AES_128_CBC_SHA"}, false);
                params.setKeyStore(mOptions.keystorePath, mOptions.keystorePassword, null, "JCEKS");
                params.setTrustStore(mOptions.trustStorePath, mOptions.trustStorePassword, null, "JCEKS");

                TTransport transport = null;
                try {
                    transport = TSSLTransportFactory.getClientSocket(mOptions.provisioningServer,
                            mOptions.provisioningPort, 0, params);
                    TProtocol protocol = new TBinaryProtocol(transport);
                    EnterpriseProvisioningServer.Client client = new EnterpriseProvisioningServer.Client(protocol);
                    RouterListRequest request = new RouterListRequest();
                    RouterListResponse response = client.listRouters(request);
                    routers = response.getRouters();
                }
                catch (RouterListException e)
                {
                    // Server-side listing errors and transport errors alike become
                    // RoutingException code 7, which the retry loop treats like any other failure.
                    throw new RoutingException(7, e.getMessage(), e);
                }
                catch (TException e)
                {
                    throw new RoutingException(7, e.getMessage(), e);
                }
                finally {
                    // Once the socket is open it is closed on every path, and errors while closing
                    // are dropped so they cannot replace the result or the exception already in
                    // flight.
                    if (transport != null)
                    {
                        try {
                            transport.close();
                        }
                        catch (Exception e)
                        {
                            //ignore
                        }
                    }
                }
            }
            else
            {
                throw new RoutingException(3, "No provisioning server specified");
            }
            break;
        default:
            throw new RoutingException(3, "Unknown router lookup mechanism.");
        }
        return routers;
    }

}
