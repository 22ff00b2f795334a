/*
 * Holds the TLS setup shared by routing connections. Options carries the connection, keystore,
 * cipher, keepalive and clustering settings. A RoutingContext built from it loads the key store
 * and builds one SSLContext, then hands out client sockets and SSL engines configured from that
 * context. Key and trust material are fixed when the context is constructed, whereas ciphers,
 * protocol and client or server type are read from options on each connect or createSSLEngine
 * call. The static helpers load keystores and build key and trust manager factories, translating
 * the checked security exceptions they catch into RoutingException code 3.
 */
package com.braroria.messagequeue.netty;

import com.google.common.base.MoreObjects;
import com.braroria.base.cmdline.annotations.CommandLineArgumentSet;
import com.braroria.messagequeue.MessageChannel;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.messagequeue.client.ISSLExceptionHandler;
import com.braroria.rpc.entperisemgmt.RouterInfo;
import com.braroria.transport.IMessageTransformer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutingContext {

    private static final Logger logger = LoggerFactory.getLogger("RoutingContext");

    /**
     * Sets the engine mode in createSSLEngine; SERVER engines also demand a client certificate.
     */
    public static enum Type {
        CLIENT, SERVER
    };

    public static enum ConnectionType {
        NON_BLOCKING, BLOCKING, BLOCKING_TIME_SLICED
    };

    public static enum ClusterType {
        NON_CLUSTERED, CLUSTERED
    };

    /**
     * The no-argument constructor gives a client configuration. All defaults are set in the Type
     * constructor, which the other constructors chain to before filling in the connection string
     * and credentials.
     */
    @CommandLineArgumentSet
    public static class Options {

        public Options() {
            this(Type.CLIENT);
        }

        /**
         * Defaults are TLSv1, three requested suites, JCEKS stores with SunX509 managers, blocking
         * and non-clustered connections, and empty collections, so callers can add to them without
         * null checks.
         */
        public Options(Type type) {
            protocol = "TLSv1";
            ciphers = new String[] {"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA",
                    "DHE-RSA-AES128-SHA"};
            maxThreads = 10;
            keystoreType = RoutingContext.KEYSTORE_JCEKS;
            keyManagerType = "SunX509";
            trustStoreType = RoutingContext.KEYSTORE_JCEKS;
            trustManagerType = "SunX509";
            this.type = type;
            keepaliveSeconds = 30;
            keepaliveDisconnectCutoff = 3;
            backoffSeconds = 30;
            backoffCutoffSeconds = 300;
            secondaryAddresses = new ArrayList<RoutingAddress>();
            connectionType = ConnectionType.BLOCKING;
            clusterType = ClusterType.NON_CLUSTERED;
            clusterNames = new HashSet<String>();
            sslExceptionHandler = null;
            onConnectHandlers = new ArrayList<Runnable>();
            meshClusters = new HashSet<String>();
            listing = new RouterListing.Options();
            blocking_channel = new MessageChannel.ChannelOptions();
            localAddress = null;
            probeHandler = null;
            arpBackoffMilliseconds = 900000;
            arpBackoffLimit = 7;
        }

        /**
         * Path-based credentials: the RoutingContext constructor loads the key store from
         * keystorePath, and createContext builds the trust manager from trustStorePath.
         */
        public Options(String connectionStr, String keyStorePath, String keystorePass, String trustStorePath,
                String trustStorePass) {
            this(Type.CLIENT);
            connectionString = connectionStr;
            keystorePath = keyStorePath;
            keystorePassword = keystorePass;
            this.trustStorePath = trustStorePath;
            this.trustStorePassword = trustStorePass;
        }

        /**
         * In-memory credentials: keystorePath and trustStorePath stay null, so RoutingContext uses
         * keystore directly and createContext takes its truststore branch. keystorePassword is
         * still required, because keyFactory trims and uses it.
         */
        public Options(String connectionStr, KeyStore keystore, String keystorePass, KeyStore trustStore,
                String trustStorePass) {
            this(Type.CLIENT);
            this.keystore = keystore;
            keystorePassword = keystorePass;
            this.truststore = trustStore;
            this.trustStorePassword = trustStorePass;
            connectionString = connectionStr;
        }

        /**
         * RouterListing falls back to this string, through DefaultRouterListing, when it is
         * non-empty.
         */
        public String connectionString;
        public volatile String keystorePath;
        public volatile String keystorePassword;
        public volatile String trustStorePath;
        public volatile String trustStorePassword;
        /**
         * Always TLSv1, because every constructor chains to the one that sets it. It serves both
         * as the SSLContext algorithm and as the only protocol enabled on sockets and engines.
         */
        public final String protocol;
        /**
         * Requested suites in order of preference; each connect or engine drops the ones the
         * provider does not support. copy shares this array rather than duplicating it.
         */
        public volatile String[] ciphers;
        public volatile int maxThreads;
        public volatile String keystoreType;
        public volatile String keyManagerType;
        public volatile String trustStoreType;
        public volatile String trustManagerType;
        public final Type type;
        public volatile int keepaliveSeconds;
        public volatile int keepaliveDisconnectCutoff;
        public volatile int backoffSeconds;
        public volatile int backoffCutoffSeconds;
        public volatile KeyStore keystore;
        public volatile KeyStore truststore;
        public NettyConnectivityHandler externalConnectivityHandler;
        public RouterInfo localRouterInfo;
        public List<RoutingAddress> secondaryAddresses;
        public ConnectionType connectionType;
        public ClusterType clusterType;
        public Set<String> clusterNames;
        public RouterListing routerListing;
        public ISSLExceptionHandler sslExceptionHandler;
        public IMessageTransformer<PacketAddress> transformer;
        public List<Runnable> onConnectHandlers;
        public Set<String> meshClusters;
        public RouterListing.Options listing;
        public MessageChannel.ChannelOptions blocking_channel;
        public RoutingAddress localAddress;
        /**
         * Host used by RouterListing's lookup mode; when it is null, that mode fails with code 3.
         */
        public String provisioningServer;
        public int provisioningPort;
        public IMessageTransformer<PacketAddress> probeHandler;
        public volatile int arpBackoffMilliseconds;
        public volatile int arpBackoffLimit;

        /**
         * The copy gets its own secondaryAddresses, clusterNames, onConnectHandlers and
         * meshClusters collections holding the same elements, so adding to one Options leaves the
         * other alone. Every other reference is shared, including listing, blocking_channel, the
         * key stores, the handlers and the ciphers array. protocol and type come from the
         * constructor.
         */
        public Options copy() {
            Options newOptions = new Options(type);
            newOptions.connectionString = connectionString;
            newOptions.keystorePath = keystorePath;
            newOptions.keystorePassword = keystorePassword;
            newOptions.ciphers = ciphers;
            newOptions.maxThreads = maxThreads;
            newOptions.keystoreType = keystoreType;
            newOptions.trustStoreType = trustStoreType;
            newOptions.keyManagerType = keyManagerType;
            newOptions.trustManagerType = trustManagerType;
            newOptions.trustStorePath = trustStorePath;
            newOptions.trustStorePassword = trustStorePassword;
            newOptions.keepaliveSeconds = keepaliveSeconds;
            newOptions.keepaliveDisconnectCutoff = keepaliveDisconnectCutoff;
            newOptions.backoffSeconds = backoffSeconds;
            newOptions.backoffCutoffSeconds = backoffCutoffSeconds;
            newOptions.keystore = keystore;
            newOptions.truststore = truststore;
            newOptions.externalConnectivityHandler = externalConnectivityHandler;
            newOptions.localRouterInfo = localRouterInfo;
            newOptions.secondaryAddresses = new ArrayList<RoutingAddress>();
            newOptions.secondaryAddresses.addAll(this.secondaryAddresses);
            newOptions.connectionType = this.connectionType;
            newOptions.clusterType = this.clusterType;
            newOptions.clusterNames = new HashSet<String>();
            newOptions.clusterNames.addAll(this.clusterNames);
            newOptions.routerListing = this.routerListing;
            newOptions.sslExceptionHandler = this.sslExceptionHandler;
            newOptions.transformer = this.transformer;
            // The constructor has already made an empty list, so it is cleared and refilled rather
            // than replaced.
            newOptions.onConnectHandlers.clear();
            newOptions.onConnectHandlers.addAll(this.onConnectHandlers);
            newOptions.meshClusters = new HashSet<String>();
            newOptions.meshClusters.addAll(this.meshClusters);
            newOptions.listing = this.listing;
            newOptions.blocking_channel = this.blocking_channel;
            newOptions.localAddress = this.localAddress;
            newOptions.probeHandler = this.probeHandler;
            newOptions.provisioningServer = this.provisioningServer;
            newOptions.provisioningPort = this.provisioningPort;
            newOptions.arpBackoffMilliseconds = this.arpBackoffMilliseconds;
            newOptions.arpBackoffLimit = this.arpBackoffLimit;
            return newOptions;
        }

        /**
         * The localAddress parameter shadows the field and is dereferenced only when clusterName
         * is null or meshClusters is empty, so only then must it be non-null. Otherwise,
         * membership in meshClusters decides: with meshClusters {east}, east gives NON_CLUSTERED
         * and west gives CLUSTERED.
         */
        public ClusterType getClusterType(RoutingAddress localAddress, String clusterName) {
            if (clusterName == null || meshClusters.isEmpty()) {
                return (localAddress.addressClass.isMultiTenantMode() ? ClusterType.NON_CLUSTERED : ClusterType.CLUSTERED);
            }

            return (meshClusters.contains(clusterName) ? RoutingContext.ClusterType.NON_CLUSTERED
                    : RoutingContext.ClusterType.CLUSTERED);
        }
    }

    public static final String KEYSTORE_JCEKS = "JCEKS";

    /**
     * The identity store, used both for the key managers and for deriving the local routing
     * address.
     */
    private final KeyStore mKeyStore;

    private RoutingAddress mLocalAddress;

    private final SSLContext mSSLContext;

    /**
     * Held by reference, so changes to ciphers or type made after construction affect later
     * sockets and engines.
     */
    public final Options options;

    public RoutingContext(Options options) throws RoutingException {
        // An in-memory keystore takes precedence over keystorePath. The SSLContext is built once
        // here, so later changes to the key or trust fields of options never reach this context.
        if (options.keystore == null) {
            mKeyStore = loadKeyStore(options.keystorePath, options.keystoreType, options.keystorePassword);
        } else {
            mKeyStore = options.keystore;
        }
        mSSLContext = createContext(options, mKeyStore);
        this.options = options;
    }

    /**
     * Computed on the first call under the instance lock. If the lookup throws, the field stays
     * null and the next call tries again.
     */
    public synchronized RoutingAddress localAddress() throws RoutingException {
        if (null == mLocalAddress) {
            mLocalAddress = RoutingCertificateUtils.getRoutingAddressFromKeystore(mKeyStore);
        }
        return mLocalAddress;
    }

    /**
     * Keeps the requested suites in their requested order and drops unsupported ones; the result
     * is empty when none match. For example, requested {A, B, C} with supported {C, A} yields {A,
     * C}.
     */
    private static String[] filterCipherSuites(String[] requested, String[] supported) {
        List<String> filteredSuites = new ArrayList<String>();
        for (String requestedCipher : requested) {
            if (ArrayUtils.contains(supported, requestedCipher)) {
                filteredSuites.add(requestedCipher);
            } else {
                logger.debug("Ignoring unsupported cipher suite {}", requestedCipher);
            }
        }
        return filteredSuites.toArray(new String[filteredSuites.size()]);
    }

    /**
     * Opens the TCP connection with timeoutMillis as the connect limit, then layers TLS over it
     * with autoClose true, so closing the SSLSocket also closes the plain socket. The same value
     * becomes the read timeout; as with java.net.Socket, 0 means no limit. The handshake is not
     * started here; it begins on first I/O or on startHandshake.
     */
    public synchronized SSLSocket connect(String host, int port, int timeoutMillis) throws UnknownHostException,
            IOException {
        SSLSocketFactory socketFactory = mSSLContext.getSocketFactory();
        Socket plainSocket = new Socket();
        plainSocket.connect(new InetSocketAddress(host, port), timeoutMillis);
        SSLSocket socket = (SSLSocket) socketFactory.createSocket(plainSocket, host, port, true);
        socket.setSoTimeout(timeoutMillis);
        // Suites are filtered against this socket's supported list, so unknown names in
        // options.ciphers are skipped instead of making setEnabledCipherSuites throw
        // IllegalArgumentException.
        socket.setEnabledCipherSuites(filterCipherSuites(options.ciphers, socket.getSupportedCipherSuites()));
        socket.setEnabledProtocols(new String[] {MoreObjects.firstNonNull(options.protocol, "TLSv1")});
        return socket;
    }

    /**
     * Each call returns a new engine with the filtered suites and the single configured protocol.
     * A SERVER engine also requires the peer to present a certificate.
     */
    public synchronized SSLEngine createSSLEngine() {
        SSLEngine engine = mSSLContext.createSSLEngine();
        engine.setSSLParameters(parameters(options, engine.getSupportedCipherSuites()));
        switch (options.type) {
        case CLIENT:
            engine.setUseClientMode(true);
            break;
        case SERVER:
            engine.setUseClientMode(false);
            engine.setNeedClientAuth(true);
            break;
        default:
            break;
        }
        return engine;
    }

    /**
     * pass must be non-null because it is trimmed. Surrounding whitespace is removed before use
     * and a warning is logged, so " pw " and "pw" open the same store. Each failure maps to code 3
     * with a message naming the cause and the path.
     */
    public static KeyStore loadKeyStore(String path, String type, String pass) throws RoutingException {
        String strippedPass = pass.trim();
        if (!strippedPass.equals(pass)) {
            logger.warn("Stripped whitespace from keystore password for {}", path);
        }
        try {
            KeyStore ks = KeyStore.getInstance(type);
            try (FileInputStream in = new FileInputStream(path)) {
                ks.load(in, strippedPass.toCharArray());
            }
            return ks;
        } catch (KeyStoreException e) {
            throw new RoutingException(3, "The system does not support keystore type " + type, e);
        } catch (NoSuchAlgorithmException e) {
            throw new RoutingException(3, "The system does not have required security algorithms", e);
        } catch (CertificateException e) {
            throw new RoutingException(3, "Unable to load certificate from keystore " + path, e);
        } catch (FileNotFoundException e) {
            throw new RoutingException(3, "Unable to find keystore file " + path, e);
        } catch (IOException e) {
            // If the password was bad, IOException is thrown with an
            // UnrecoverableKeyException as the cause.
            if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException) {
                throw new RoutingException(3, "Bad keystore password specified for " + path, e
                        .getCause());
            }

            throw new RoutingException(3, "Unable to decrypt keystore. Possible keystore corruption or bad password for "
                    + path, e);
        }
    }

    /**
     * Uses the in-memory truststore when one is present; otherwise it loads the store from
     * trustStorePath, with the same password trimming as the key store.
     */
    public static TrustManagerFactory trustFactory(Options options) throws RoutingException {
        try {
            TrustManagerFactory tf = TrustManagerFactory.getInstance(options.trustManagerType);
            KeyStore trustStore = options.truststore;
            if (trustStore == null) {
                trustStore = loadKeyStore(options.trustStorePath, options.trustStoreType, options.trustStorePassword);
            }
            tf.init(trustStore);
            return tf;
        } catch (NoSuchAlgorithmException e) {
            throw new RoutingException(3, "The system does not have required security algorithms", e);
        } catch (KeyStoreException e) {
            throw new RoutingException(3, "Failed to initialize trust store " + options.trustStorePath,
                    e);
        }
    }

    /**
     * Private keys are recovered with the same trimmed keystorePassword that opens the store. The
     * UnrecoverableKeyException that a wrong key password raises becomes code 3.
     */
    private static KeyManagerFactory keyFactory(Options options, KeyStore keystore) throws RoutingException {
        try {
            KeyManagerFactory kf = KeyManagerFactory.getInstance(options.keyManagerType);
            if (!options.keystorePassword.trim().equals(options.keystorePassword)) {
                logger.warn("Stripped whitespace from keystore password");
            }
            kf.init(keystore, options.keystorePassword.trim().toCharArray());
            return kf;
        } catch (NoSuchAlgorithmException e) {
            throw new RoutingException(3, "The system does not have required security algorithms", e);
        } catch (UnrecoverableKeyException e) {
            throw new RoutingException(3, "Unable to load identifying key. Possible bad password", e);
        } catch (KeyStoreException e) {
            throw new RoutingException(3, "Unable to initialize keystore " + options.keystorePath, e);
        }
    }

    /**
     * Builds engine parameters from the filtered suites and the single configured protocol.
     */
    public static SSLParameters parameters(Options options, String[] supportedCipherSuites) {
        String[] ciphers = filterCipherSuites(options.ciphers, supportedCipherSuites);
        return new SSLParameters(ciphers, new String[] {options.protocol});
    }

    /**
     * A null trustStorePath selects the in-memory truststore; otherwise the path-based
     * CachingTrustManager is used. Key managers come from keyFactory, and the null SecureRandom
     * lets the context use its default source.
     */
    private static SSLContext createContext(Options options, KeyStore keystore) throws RoutingException {
        try {
            SSLContext context = SSLContext.getInstance(options.protocol);
            CachingTrustManager trustManager;
            if (null == options.trustStorePath) {
                trustManager = new CachingTrustManager(options.truststore, options.trustStorePassword,
                        options.trustManagerType);
            } else {
                trustManager = new CachingTrustManager(options.trustStorePath, options.trustStorePassword, null,
                        options.trustManagerType, options.trustStoreType);
            }
            KeyManagerFactory kf = keyFactory(options, keystore);
            context.init(kf.getKeyManagers(), new TrustManager[] {trustManager}, null);
            return context;
        } catch (NoSuchAlgorithmException e) {
            throw new RoutingException(3, "The system does not have required security algorithms", e);
        } catch (KeyManagementException e) {
            throw new RoutingException(3, "Failed to initialize SSL context.", e);
        }
    }
}
