// Stand-in for libthrift's org.apache.thrift.transport.TSSLTransportFactory, which libthrift 0.5.0
// lacks: the client-side members the callers use, taking stores as loaded KeyStore objects (which
// no published version accepts) or as files.
package org.apache.thrift.transport;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TSSLTransportFactory {

    /**
     * Returns an open TSocket on a TLS socket to host:port, with the given read timeout (0 waits
     * without limit). Of the requested suites, the ones this JVM supports are enabled (callers list
     * a suite under its Java and its OpenSSL name); when it supports none, the socket keeps its
     * default suites, so that a provider lacking DHE suites can still connect.
     */
    public static TSocket getClientSocket(String host, int port, int timeout,
            TSSLTransportParameters params) throws TTransportException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(params.keyStore.managerType);
            kmf.init(params.keyStore.load(), params.keyStore.password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(params.trustStore.managerType);
            tmf.init(params.trustStore.load());
            SSLContext context = SSLContext.getInstance(params.protocol);
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
            socket.setSoTimeout(timeout);
            List<String> suites = new ArrayList<String>(Arrays.asList(params.cipherSuites));
            suites.retainAll(Arrays.asList(socket.getSupportedCipherSuites()));
            if (!suites.isEmpty()) {
                socket.setEnabledCipherSuites(suites.toArray(new String[0]));
            }
            return new TSocket(socket);
        } catch (IOException | GeneralSecurityException e) {
            throw new TTransportException("Could not connect to " + host + " on port " + port, e);
        }
    }

    public static class TSSLTransportParameters {
        private final String protocol;
        private final String[] cipherSuites;
        private final Store keyStore = new Store(KeyManagerFactory.getDefaultAlgorithm());
        private final Store trustStore = new Store(TrustManagerFactory.getDefaultAlgorithm());

        /** clientAuth concerns server sockets only, which no caller opens, so it is not kept. */
        public TSSLTransportParameters(String protocol, String[] cipherSuites, boolean clientAuth) {
            this.protocol = protocol;
            this.cipherSuites = cipherSuites;
        }

        public void setKeyStore(KeyStore store, String password) {
            keyStore.set(store, null, password, null, null);
        }

        /** A null managerType keeps the default key manager algorithm. */
        public void setKeyStore(String path, String password, String managerType, String storeType) {
            keyStore.set(null, path, password, managerType, storeType);
        }

        public void setTrustStore(KeyStore store, String password) {
            trustStore.set(store, null, password, null, null);
        }

        /** A null managerType keeps the default trust manager algorithm. */
        public void setTrustStore(String path, String password, String managerType, String storeType) {
            trustStore.set(null, path, password, managerType, storeType);
        }
    }

    /** A key or trust store, either given loaded or read from a file when a socket is opened. */
    private static class Store {
        private KeyStore store;
        private String path;
        private String password;
        private String managerType;
        private String type;

        Store(String managerType) {
            this.managerType = managerType;
        }

        void set(KeyStore store, String path, String password, String managerType, String type) {
            this.store = store;
            this.path = path;
            this.password = password;
            if (managerType != null) {
                this.managerType = managerType;
            }
            this.type = type;
        }

        KeyStore load() throws IOException, GeneralSecurityException {
            if (path == null) {
                return store;
            }
            KeyStore loaded = KeyStore.getInstance(type);
            try (InputStream in = new FileInputStream(path)) {
                loaded.load(in, password.toCharArray());
            }
            return loaded;
        }
    }
}
