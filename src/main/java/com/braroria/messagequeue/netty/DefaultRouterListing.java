/*
 * Builds the router list from a connection string of clusters separated by ';'. Each cluster is a
 * comma-separated list of host:port or host:port:cluster entries.
 */
package com.braroria.messagequeue.netty;

import com.braroria.messagequeue.RoutingException;
import com.braroria.rpc.entperisemgmt.RouterInfo;

import java.util.ArrayList;
import java.util.List;

public class DefaultRouterListing extends RouterListing {
    private String mConnectionString;

    public DefaultRouterListing(RoutingContext.Options options, String connectionString) {
        super(options);
        mConnectionString = connectionString;
    }

    @Override
    protected List<RouterInfo> listRoutersImpl() throws RoutingException {
        // For "a:1,b:2;c:3:x", a and b get ports 1 and 2 in "cluster0", and c gets port 3 in "x".
        // An entry without a numeric port throws an unchecked exception.
        String[] clusters = mConnectionString.split(";");

        ArrayList<RouterInfo> list = new ArrayList<RouterInfo>();
        for (int i = 0; i < clusters.length; ++i) {
            String[] routers = clusters[i].split(",");
            for (int j = 0; j < routers.length; ++j) {
                RouterInfo info = new RouterInfo();
                String[] parts = routers[j].split(":");
                info.setHostname(parts[0]);
                info.setPrimaryPort(Integer.parseInt(parts[1]));
                if (parts.length == 3)
                    info.setCluster(parts[2]);
                else
                    info.setCluster("cluster" + i);
                list.add(info);
            }
        }

        return list;
    }
}
