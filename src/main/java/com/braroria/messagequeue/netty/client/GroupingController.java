/*
 * Spreads one message-stream controller over several MessageQueueThread clients, grouped by router
 * cluster, and picks which client carries each outgoing connection. The constructor reads the
 * router list and either folds each router into an existing client or creates a new client,
 * replaying the sinks and SYN handlers registered so far. Incoming traffic reaches sink(), where
 * SYNs update a table of which client last saw each peer, add newly announced routers and add
 * multi-tenant enterprise addresses, before delivery to the registered sink. Outgoing connect()
 * and primeTransformer() choose a client through lookupClient(), which may broadcast a
 * rate-limited ROUTER_METADATA_REQUEST. Callers construct, register sinks and handlers, call
 * start(), and later call teardown(), which releases waitTillDone().
 */
package com.braroria.messagequeue.netty.client;

import com.braroria.messagequeue.Message;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.PacketType;
import com.braroria.messagequeue.QueueConfig;
import com.braroria.messagequeue.RouterMetadata;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.RoutingRegion;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.InternalServerAddress;
import com.braroria.messagequeue.address.MultiTenantEnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.client.MessageQueueThread;
import com.braroria.messagequeue.netty.DefaultRouterListing;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.monitoring.Mon;
import com.braroria.monitoring.rendering.StatusRenderer;
import com.braroria.monitoring.state.MonitoredPathNotFoundException;
import com.braroria.monitoring.state.MonitoredState;
import com.braroria.rpc.entperisemgmt.RouterInfo;
import com.braroria.transport.DebugState;
import com.braroria.transport.IMessage;
import com.braroria.transport.IMessageSender;
import com.braroria.transport.IMessageSink;
import com.braroria.transport.IMessageStreamController;
import com.braroria.transport.IMessageTransformer;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.SocketKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupingController implements IMessageStreamController<PacketAddress>, IMessageSink<PacketAddress> {
    private static final Logger logger = LoggerFactory.getLogger(GroupingController.class);

    /**
     * Copy-on-write list: addRouter builds a new list and swaps it in, so loops over the old list
     * are never disturbed by an added client.
     */
    private volatile ArrayList<MessageQueueThread> mGroups;
    private RoutingAddress mAddress;
    private RoutingContext.Options mOptions;

    private IMessageSink<PacketAddress> mFirstSink;
    /**
     * Sinks keyed by the local address they serve; replayed onto each client created later.
     */
    private ConcurrentMap<PacketAddress, IMessageSink<PacketAddress>> mSinks;
    /**
     * Which client last delivered a SYN from a peer, keyed by the peer address normalised to
     * instance 0 for devices and internal servers.
     */
    private ConcurrentMap<PacketAddress, ClientRoute> mLastSeen;
    /**
     * Per-address ARP backoff state, cleared once a SYN from that address is seen.
     */
    private ConcurrentMap<PacketAddress, BackoffEntry> mArpBackoffList;
    private List<IMessageSink<PacketAddress>> mSynHandlers;
    /**
     * Addresses pinned to a named cluster by setTargetCluster; checked before any other routing
     * choice.
     */
    private ConcurrentMap<PacketAddress, MessageQueueThread> mTargetClusters;
    private boolean mConnectivity;
    private Object mDoneLock;
    private boolean mDone;


    /**
     * The options object is stored, not copied, so the defaults filled in here also change the
     * caller's instance.
     */
    public GroupingController(RoutingContext.Options options) throws RoutingException {
        mOptions = options;
        RoutingContext routingContext = new RoutingContext(mOptions);
        // A default listing is built only when a connection string is given and no listing was
        // supplied.
        if (options.connectionString != null && options.routerListing == null) {
            logger.info("Using default router listing");
            options.routerListing = new DefaultRouterListing(options, options.connectionString);
        }

        mGroups = new ArrayList<>();
        mAddress = routingContext.localAddress();
        // A null cluster name gives the cluster type for this controller as a whole; each new
        // client recomputes it for its router's cluster.
        mOptions.clusterType = options.getClusterType(mAddress, null);
        mSinks = new ConcurrentHashMap<>();
        mLastSeen = new ConcurrentHashMap<>();
        mConnectivity = false;
        mDoneLock = new Object();
        mTargetClusters = new ConcurrentHashMap<>();
        mSynHandlers = new ArrayList<>();
        mArpBackoffList = new ConcurrentHashMap<>();

        // Registered first so every client forwards SYNs to this controller's sink().
        mSynHandlers.add(this);

        // Clients are not started here; start() starts them all together later.
        refreshRouterList(false);
        addReloadHandler();
    }

    /**
     * Publishes a monitoring path whose fetch reloads the router list and starts any new clients
     * at once, replying OK or FAILED.
     */
    private void addReloadHandler() {
        final GroupingController controller = this;
        Mon.mon.getRootState().addChild("/reloadRouterList", new MonitoredState() {
            @Override
            public String root() {
                return "/reloadRouterList";
            }

            @Override
            public StatusRenderer fetch(String s, StatusRenderer renderer) throws MonitoredPathNotFoundException {
                try {
                    // Passes true because the controller is presumably already running when
                    // reloaded, so new clients must start themselves.
                    controller.refreshRouterList(true);
                    renderer.addString("OK\n");
                } catch (RoutingException e) {
                    logger.error("Failed to reload router list", e);
                    renderer.addString("FAILED\n");
                }
                return renderer;
            }

            @Override
            public void addChild(String s, MonitoredState monitoredState) {
                // The path is a leaf, so children are refused.
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Each listed router goes through addRouter, which either merges it into an existing client or
     * creates one; a failure part way leaves earlier routers added.
     */
    public void refreshRouterList(boolean startNewClient) throws RoutingException {
        List<RouterInfo> routers = mOptions.routerListing.listRouterInformation();
        for (RouterInfo router : routers) {
            addRouter(router, startNewClient);
        }
    }

    /**
     * Synchronized so concurrent reloads and SYN-driven additions cannot both create a client for
     * the same router.
     */
    private synchronized void addRouter(RouterInfo router, boolean startNewClient) throws RoutingException {
        logger.info("Attempting to add router {}", router);
        // An empty clusterNames set accepts routers from every cluster.
        if (mOptions.clusterNames.isEmpty() || mOptions.clusterNames.contains(router.getCluster())) {
            // See if we have a client where we can add this router
            for (MessageQueueThread client : mGroups) {
                // The first client that accepts the router wins; no new client is created then.
                if (client.maybeAddRouter(router)) {
                    logger.info("Added router {} to existing client cluster", router);
                    return; // We're done with this router
                }
            }
            // We couldn't add it to an existing client, create one
            RoutingContext.Options newOptions = mOptions.copy();
            newOptions.clusterType = newOptions.getClusterType(mAddress, router.getCluster());
            // For example host "r1" with primary port 5672 gives the connection string "r1:5672".
            newOptions.connectionString = String.format("%s:%d", router.getHostname(), router.getPrimaryPort());
            MessageQueueThread newClient = new MessageQueueThread(newOptions, router.getCluster());

            // Configure so that we haven't missed anything
            Set<Map.Entry<PacketAddress, IMessageSink<PacketAddress>>> sinkSet = mSinks.entrySet();
            try {
                for (Map.Entry<PacketAddress, IMessageSink<PacketAddress>> mapEntry : sinkSet) {
                    newClient.channel().setSink(mapEntry.getKey(), mapEntry.getValue());
                }

                for (IMessageSink<PacketAddress> synHandler : mSynHandlers) {
                    newClient.channel().routingProtocol().addSynHandler(synHandler);
                }
            } catch (MessageTransportException e) {
                // Any transport failure here aborts the addition, and the client is never added to
                // mGroups.
                throw new RoutingException(7, e.getMessage(), e);
            }

            // Only started immediately when the controller is already running; otherwise start()
            // will start it.
            if (startNewClient) {
                newClient.start();
            }
            // Copy, append, then replace the volatile field, keeping the copy-on-write rule for
            // readers of mGroups.
            ArrayList<MessageQueueThread> groups = new ArrayList<>(mGroups);
            groups.add(newClient);
            mGroups = groups;

            logger.info("Created new client cluster for router {}", router);
        } else {
            logger.info("Ignoring router {} which is not part of our allowed clusters", router);
        }
    }

    public void start() {
        for (int i = 0; i < mGroups.size(); i++) {
            mGroups.get(i).start();
        }
    }

    /**
     * With no clients this returns false.
     */
    public boolean anyConnected() {
        for (MessageQueueThread client : mGroups) {
            if (client.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no clients this returns true.
     */
    public boolean allConnected() {
        for (MessageQueueThread client : mGroups) {
            if (!client.isConnected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses a client in order: pinned cluster, last client that saw the peer, then any connected
     * client after possibly sending an ARP request.
     */
    private IMessageStreamController<PacketAddress> lookupClient(PacketAddress destination) throws MessageTransportException, RoutingException {
        MessageQueueThread clusterTarget = mTargetClusters.get(destination);
        if (clusterTarget != null) {
            return clusterTarget.channel();
        }
        RoutingAddress parsed = RoutingAddress.parse(destination);
        PacketAddress toLookup;
        // Devices and internal servers are normalised to instance 0, matching the keys
        // trackLastSeen writes, so any instance of the peer finds the same route.
        switch (parsed.addressClass) {
            case DEVICE:
                DeviceAddress da = (DeviceAddress) parsed;
                DeviceAddress converted = new DeviceAddress(da.enterpriseRoutingId, da.deviceRoutingId, 0);
                toLookup = converted.toAddress();
                break;
            case INTERNAL_SERVER:
                InternalServerAddress is = (InternalServerAddress) parsed;
                InternalServerAddress newIs = new InternalServerAddress(is.serviceId, 0);
                toLookup = newIs.toAddress();
                break;
            default:
                toLookup = destination;
                break;
        }

        // A recorded route is returned even if that client has since disconnected.
        ClientRoute last = mLastSeen.get(toLookup);
        if (last != null) {
            return last.controller;
        }

        // Send an arp request, to find the last host
        BackoffEntry be = mArpBackoffList.get(toLookup);
        // A new entry has zero attempts, so the first miss always sends a request.
        if (be == null) {
            be = new BackoffEntry();
            be.attempts = 0;
            be.lastAttemptTimestamp = System.currentTimeMillis();
            mArpBackoffList.put(toLookup, be);
        }
        // The wait doubles per attempt: with arpBackoffMilliseconds 500, after one attempt the
        // next is allowed 1000 ms later, after two 2000 ms, after three 4000 ms.
        if (be.attempts == 0 || System.currentTimeMillis() > (be.lastAttemptTimestamp + (1 << (be.attempts))*mOptions.arpBackoffMilliseconds)) {
            // We can send an ARP request. The backoff code will ratelimit if the
            // request turns out to be unresolvable
            Message arp = new Message(mAddress.toAddress(), toLookup, 0, 0L, 0L, PacketType.ROUTER_METADATA_REQUEST);
            RouterMetadata metadata = new RouterMetadata();
            List<PacketAddress> lookupList = new ArrayList<>();
            lookupList.add(toLookup);

            // If the address is a device, also look up its address with service id 2
            if (parsed.addressClass.isDevice()) {
                DeviceAddress device = (DeviceAddress)parsed;
                DeviceAddress deviceApprovalAddr = new DeviceAddress(device.enterpriseRoutingId, device.deviceRoutingId, 2);
                lookupList.add(deviceApprovalAddr.toAddress());
            }

            metadata.setArpTargets(lookupList);
            arp.setRouterMetadata(metadata);
            // The request is broadcast to every connected client, since which router knows the
            // target is unknown.
            for (MessageQueueThread client : mGroups) {
                if (client.isConnected()) {
                    client.channel().getSender().send(arp);
                }
            }
            // Attempts stop rising at arpBackoffLimit, capping the wait at 2^limit times the base
            // delay; a limit of 0 leaves attempts at 0, so a request is sent on every miss.
            if (be.attempts < mOptions.arpBackoffLimit)
                be.attempts += 1;
            be.lastAttemptTimestamp = System.currentTimeMillis();
        }

        // Fall back to the first connected client
        for (MessageQueueThread client : mGroups) {
            if (client.isConnected())
                return client.channel();
        }

        // Reached only when no client is connected, pinned or remembered.
        throw new MessageTransportException("Not connected to any routers");
    }

    /**
     * Shuts down every client even if one is interrupted, then releases waiters, and only
     * afterwards restores the interrupt flag.
     */
    public void teardown() {
        boolean interrupted = false;
        for (MessageQueueThread client : mGroups) {
            try {
                client.shutdown();
            } catch (InterruptedException e) {
                logger.warn("Interrupted during teardown. Continuing");
                interrupted = true;
            }
        }
        // Setting mDone under the lock that waitTillDone waits on makes the change visible to
        // waiters before they wake.
        synchronized (mDoneLock) {
            mDone = true;
            mDoneLock.notifyAll();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void setSink(PacketAddress localAddress, IMessageSink<PacketAddress> sink) throws MessageTransportException {
        // In multi-tenant mode, once a sink is registered, only that same first sink may be
        // registered again, for any address.
        if (mAddress != null && mAddress.addressClass.isMultiTenantMode() && mSinks.size() > 0 && mFirstSink != null && !mFirstSink.equals(sink)) {
            throw new MessageTransportException("Only one sink allowed for a multi tenant server");
        }
        if (mFirstSink == null) {
            logger.info("Setting first sink to be {}", sink);
            // Kept as the fallback target for unmatched destinations in multi-tenant mode.
            mFirstSink = sink;
        }
        mSinks.put(localAddress, sink);
        // The new sink learns the current state at once instead of waiting for the next
        // connectivity change.
        sink.setConnectivity(anyConnected());
        for (MessageQueueThread client : mGroups) {
            // Clients deliver to this controller rather than to the sink, so sink() can inspect
            // SYNs before passing messages on.
            client.channel().setSink(localAddress, this);
        }
    }

    @Override
    public void bind(PacketAddress localAddress, short i) throws MessageTransportException {
        // no-op
    }

    @Override
    public SocketKey<PacketAddress> connect(PacketAddress localAddress, PacketAddress remoteAddress, short i, long connectMillis) throws MessageTransportException {
        RoutingAddress remote = RoutingAddress.parse(remoteAddress);
        RoutingAddress local = RoutingAddress.parse(localAddress);

        // Convert the local address to a multi tenant address using the remote's enterprise id
        if (local.addressClass.isMultiTenantMode()) {
            int newEnterpriseId = -1;
            if (remote.addressClass.isEnterpriseServer()) {
                newEnterpriseId = ((EnterpriseServerAddress)remote).enterpriseId;
            } else if (remote.addressClass.isDevice()) {
                newEnterpriseId = ((DeviceAddress)remote).enterpriseRoutingId;
            }
            // Remotes that are neither enterprise servers nor devices leave the id at -1, and the
            // local address is then left unchanged.
            if (newEnterpriseId > 0) {
                MultiTenantEnterpriseServerAddress multiTenantEnterpriseServerAddress = (MultiTenantEnterpriseServerAddress)local;
                MultiTenantEnterpriseServerAddress mutatedLocalAddress = new MultiTenantEnterpriseServerAddress(
                        newEnterpriseId,
                        multiTenantEnterpriseServerAddress.serviceId,
                        multiTenantEnterpriseServerAddress.serverId,
                        local.addressClass
                );
                local = mutatedLocalAddress;
            }
        }

        IMessageStreamController<PacketAddress> client;
        try {
            client = lookupClient(remoteAddress);
        } catch (RoutingException e) {
            throw new MessageTransportException(e);
        }

        // The returned key is bound to the chosen client's controller, which send() later relies
        // on.
        return client.connect(local.toAddress(), remoteAddress, i, connectMillis);
    }

    @Override
    public void disconnect(SocketKey<PacketAddress> socketKey) throws MessageTransportException {
        // no-op
    }

    @Override
    public void primeTransformer(PacketAddress localAddress, PacketAddress remoteAddress) throws MessageTransportException {
        IMessageStreamController<PacketAddress> client;
        try {
            client = lookupClient(remoteAddress);
        } catch (RoutingException e) {
            logger.warn("Failed to lookup client for remote address {}", RoutingAddress.parseNullable(remoteAddress), e);
            return;
        }
        SocketKey<PacketAddress> sk = client.connect(localAddress, remoteAddress, (short)32767, 100);
        client.send(sk, null, 0, MessageStatus.CONNECTION_CLOSED);
        return;
    }

    @Override
    public boolean send(SocketKey<PacketAddress> socketKey, ByteBuffer byteBuffer, int i, MessageStatus messageStatus) throws MessageTransportException {
        // Keys must come from a client's connect, so that the send reaches the client that owns
        // the connection.
        if (socketKey.controller == null) {
            throw new MessageTransportException("No controller bound to socket when used with the grouping controller");
        }
        return socketKey.controller.send(socketKey, byteBuffer, i, messageStatus);
    }

    @Override
    public boolean sink(SocketKey<PacketAddress> socketKey, IMessage<PacketAddress> message) {
        Message m = (Message)message;
        if (m.getPacketType().equals(PacketType.SYN)) {
            try {
                trackLastSeen(socketKey, m);
            } catch (RoutingException e) {
                return false;
            }
            updateRouters(message);
            updateNewEnterprises(m);
        }
        IMessageSink<PacketAddress> sink = mSinks.get(message.getTo());
        // The address is read from the first client's routing protocol, which requires at least
        // one client.
        if (mAddress == null) {
            mAddress = mGroups.get(0).channel().routingProtocol().getAddress();
        }
        // In multi-tenant mode, traffic for addresses with no own sink goes to the first sink.
        if (mAddress.addressClass.isMultiTenantMode() && sink == null && mFirstSink != null) {
            sink = mFirstSink;
        }
        if (sink == null) {
            DebugState.debug(this, "Failed to find a sink for %s", socketKey);
            return false;
        }
        return sink.sink(socketKey, message);
    }

    /**
     * Only SYNs carrying an origin in their config update the route table; others are ignored.
     */
    private void trackLastSeen(SocketKey<PacketAddress> socketKey, Message m) throws RoutingException {
        // SYN's have their origin set to an address representing which client sent them
        if (m.isSetConfig() && m.getConfig().isSetOrigin()) {
            RoutingAddress origin = RoutingAddress.parse(m.getConfig().getOrigin());
            // If we are seeing a message from a specific device or server instance, update this
            switch (origin.addressClass) {
                case DEVICE:
                    DeviceAddress device = (DeviceAddress)origin;
                    DeviceAddress genericDeviceAddress = new DeviceAddress(device.enterpriseRoutingId, device.deviceRoutingId, 0);
                    logger.debug("Tracking last seen for device {} <- {}", genericDeviceAddress, socketKey.controller);
                    updateClientRoute(genericDeviceAddress.toAddress(), m, socketKey.controller);
                    // A learned route makes later lookups succeed without ARP, so the backoff
                    // entry is dropped and a future miss starts afresh.
                    mArpBackoffList.remove(genericDeviceAddress.toAddress());
                    break;

                case INTERNAL_SERVER:
                    InternalServerAddress internal = (InternalServerAddress) origin;
                    InternalServerAddress genericAddress = new InternalServerAddress(internal.serviceId, 0);
                    logger.debug("Tracking last seen for server {} <- {}", genericAddress, socketKey.controller);
                    updateClientRoute(genericAddress.toAddress(), m, socketKey.controller);
                    mArpBackoffList.remove(genericAddress.toAddress());
                    break;

                // Other address classes are keyed by the socket's remote address, not by the
                // origin.
                default:
                    logger.debug("Tracking last seen {} <- {}", origin, socketKey.controller);
                    updateClientRoute(socketKey.remote, m, socketKey.controller);
                    mArpBackoffList.remove(socketKey.remote);
                    break;
            }
        }

    }

    /**
     * Records that the given controller last saw a destination, keeping the newest by config
     * timestamp in seconds, or by the current time when none is set.
     */
    private void updateClientRoute(PacketAddress destination, Message m, IMessageStreamController<PacketAddress> controller) {
        ClientRoute cr = mLastSeen.get(destination);
        QueueConfig config = m.getConfig();
        if (cr != null) {
            // A strictly older timestamp is ignored: with 1000 stored, 999 is skipped while 1000
            // replaces the entry.
            if (config.isSetTimestamp() && cr.timestamp_sec > config.getTimestamp())
                return; // The entry we have is newer
            if (config.isSetTimestamp()) {
                cr.timestamp_sec = config.getTimestamp();
            } else {
                cr.timestamp_sec = (int) (System.currentTimeMillis() / 1000);
            }
            // A peer that moved to another client gets a FIN, a copy of its SYN, through the old
            // client, so connections left there are closed.
            if (!cr.controller.equals(controller)) {
                // The client seems to have rebounded to another controller, make sure
                // we close this otherwise we might leave a few sockets lying around
                cr.controller.getSender().send(m.deepCopy().setPacketType(PacketType.FIN));
            }
            cr.controller = controller;
        } else {
            cr = new ClientRoute();
            cr.controller = controller;
            if (config.isSetTimestamp()) {
                cr.timestamp_sec = config.getTimestamp();
            } else {
                cr.timestamp_sec = (int) (System.currentTimeMillis() / 1000);
            }
            mLastSeen.put(destination, cr);
        }
    }

    /**
     * In multi-tenant mode, a SYN from an address of our own class adds each accepted route with
     * mask 64, the same class and our service id as a local multi-tenant address with server id 0.
     */
    private void updateNewEnterprises(Message message) {
        if (mAddress.addressClass.isMultiTenantMode()) {
            if (!message.isSetConfig() || !message.getConfig().isSetOrigin())
                return;
            EnterpriseServerAddress local = (EnterpriseServerAddress) mAddress;
            int service = local.serviceId;

            RoutingAddress fradd = RoutingAddress.parseNullable(message.getConfig().getOrigin());
            if (fradd == null || !fradd.addressClass.equals(mAddress.addressClass)) {
                return;
            }

            EnterpriseServerAddress froma = (EnterpriseServerAddress)fradd;
            List<RoutingRegion> routes = message.getConfig().getAcceptedRoutes();
            for (RoutingRegion region : routes) {
                // Only regions whose mask is exactly 64 are considered.
                if (region.getMask() == 64) {
                    RoutingAddress toadd = RoutingAddress.parseNullable(region.getAddress());
                    if (toadd == null || !toadd.addressClass.equals(mAddress.addressClass)) {
                        continue;
                    }

                    EnterpriseServerAddress toa = (EnterpriseServerAddress)toadd;

                    if (toa.serviceId == service) {
                        // Same service id as ours: treat it as a multi tenant endpoint for this router
                        try {
                            EnterpriseServerAddress entAddress = new MultiTenantEnterpriseServerAddress(
                                    toa.enterpriseId,
                                    service,
                                    0,
                                    mAddress.addressClass
                            );
                            List<RoutingAddress> addrlist = new ArrayList<>();
                            addrlist.add(entAddress);
                            // addLocalAddresses skips addresses already known, so repeated SYNs do
                            // not add duplicates.
                            addLocalAddresses(addrlist);
                        } catch (RoutingException e) {
                            logger.warn("Failed to parse server address: ", e);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Learns new routers from SYNs sent by routers that report host, port and cluster, and adds
     * each through addRouter.
     */
    private void updateRouters(IMessage<PacketAddress> message) {
        // If we know our servers, then we should have all the information needed
        // to do configure all of the clusters
        if (!mAddress.addressClass.isRouter()) {
            Message m = (Message)message;
            logger.debug("Updating router list for message {}", m);

            try {
                if (!m.isSetConfig()) {
                    return;
                }
                QueueConfig config = m.getConfig();
                RoutingAddress addr = RoutingAddress.parse(config.getOrigin());
                if (addr.addressClass.isRouter() && config.getRouterHost() != null && config.isSetRouterPort() && config.getRouterCluster() != null) {
                    // We have a router, lets see if we already know about it or not
                    RouterInfo info = new RouterInfo();
                    info.setHostname(config.getRouterHost());
                    info.setPrimaryPort(config.getRouterPort());
                    info.setCluster(config.getRouterCluster());
                    // Passes true because by now the controller is running, so a new client must
                    // start itself; an existing client may absorb the router instead.
                    addRouter(info, true);
                }
            } catch (RoutingException e) {
                logger.error("Error while attempting to update routers", e);
            }

        }

    }

    @Override
    public void setConnectivity(boolean connected) {
        if (!connected) {
            connected = anyConnected();
        }
        for (IMessageSink<PacketAddress> sink : mSinks.values()) {
            sink.setConnectivity(connected);
        }
    }

    public RoutingAddress getAddress() {
        return mAddress;
    }

    @Override
    public IMessageSender<PacketAddress> getSender() {
        return null;
    }

    @Override
    public IMessageTransformer<PacketAddress> getTransformer() {
        return null;
    }

    /**
     * Blocks until teardown sets mDone; the loop guards against spurious wakeups.
     */
    public void waitTillDone() throws InterruptedException {
        synchronized (mDoneLock) {
            while (!mDone) {
                mDoneLock.wait();
            }
        }
    }

    /**
     * New addresses are recorded in the shared options so clients created later include them;
     * existing clients are updated only when something was new, and then receive the whole given
     * list.
     */
    public void addLocalAddresses(List<RoutingAddress> addresses) {
        boolean updated = false;
        // Locks this object, the same lock addRouter holds, so a client created meanwhile sees a
        // consistent secondaryAddresses set.
        synchronized (this) {
            for (RoutingAddress address : addresses) {
                if (mOptions.secondaryAddresses.contains(address))
                    continue;
                mOptions.secondaryAddresses.add(address);
                updated = true;
            }
        }

        if (updated) {
            // There is no point to updating the last connected one since the new clients we spawn will incorporate
            // the updated set of addresses automatically
            for (MessageQueueThread client : mGroups) {
                client.channel().routingProtocol().addLocalAddresses(addresses);
            }
        }
    }

    /**
     * Pins an exact address, not a normalised one, to the first client whose cluster name matches;
     * throws if no client has that name.
     */
    public void setTargetCluster(PacketAddress address, String routerClusterName) throws RoutingException {
        for (MessageQueueThread thread : mGroups) {
            if(thread.getClusterName() != null && thread.getClusterName().equals(routerClusterName)) {
                mTargetClusters.put(address, thread);
                return;
            }
        }
        throw new RoutingException(3, "No cluster found with the name " + routerClusterName);
    }

    /**
     * Stored for clients created later and also added to every existing client.
     */
    public void addSynHandler(IMessageSink<PacketAddress> connectHandler) {
        mSynHandlers.add(connectHandler);
        for (MessageQueueThread thread : mGroups) {
            thread.channel().routingProtocol().addSynHandler(connectHandler);
        }
    }

    /**
     * A route-table entry: the client that last delivered a SYN from a peer and the time of that
     * SYN in seconds.
     */
    private static class ClientRoute {
        public IMessageStreamController<PacketAddress> controller;
        public int timestamp_sec;
    }

    /**
     * ARP backoff state: attempts so far, capped at arpBackoffLimit, and the time of the last
     * request in milliseconds.
     */
    private static class BackoffEntry {
        public int attempts;
        public long lastAttemptTimestamp;
    }

}
