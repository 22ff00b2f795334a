// Starts the stand-ins for the servers the app talks to, which are not in this repository: the
// message router, the enterprise server behind it and the provisioning server, all on loopback;
// also the helpers they share (test credentials from stubs/credentials, the data folder's files).
package com.braroria.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.LoggerFactory;

public class StandIns {
    /** Test keys and certificates, relative to the project folder; every store's password. */
    static final File CREDENTIALS = new File("stubs/credentials");
    static final String PASSWORD = "password";
    static final String LOOPBACK = "127.0.0.1";

    static {
        // The project's crypto (sync/EncryptionUtils) names the "BC" provider, built into Android.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Usage: DATA_DIR [ROUTER_PORT [PROVISIONING_PORT [MONITORING_PORT]]], 0 or none for any free
     * port. DATA_DIR holds "accounts" (user, one-time password, password), "zones" (domain,
     * host:port), "policy" (component URI, key, value), "routers" (host, port, cluster),
     * "bad_packages" (the anti-virus server's) and the folders "apks" and "updates".
     */
    public static void main(String[] args) throws Exception {
        File data = new File(args[0]);
        RouterStandIn router = new RouterStandIn(port(args, 1));
        ProvisioningStandIn provisioning = new ProvisioningStandIn(data, port(args, 2), router.port());
        int monitoring = port(args, 3);
        if (monitoring == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                monitoring = free.getLocalPort();
            }
        }
        new EnterpriseStandIn(data, router.port(), provisioning::transportKey, monitoring);
        System.out.println("router " + LOOPBACK + ":" + router.port());
        System.out.println("provisioning " + LOOPBACK + ":" + provisioning.port());
        System.out.println("enterprise server monitoring http://localhost:" + monitoring + "/");
        System.out.println("update server " + new UpdateStandIn(new File(data, "updates"), 0).url("update.txt"));
        System.out.println("anti-virus server " + new AvStandIn(data, 0).url());
        Thread.currentThread().join();
    }

    private static int port(String[] args, int index) {
        return args.length > index ? Integer.parseInt(args[index]) : 0;
    }

    static KeyStore keyStore(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(CREDENTIALS, name))) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** TLS with the key of one credentials store, trusting the CA of another. */
    static SSLContext tls(String key, String trust) throws Exception {
        return tls(key, trust, UnaryOperator.identity());
    }

    /** The same, with the CA's trust manager wrapped, for a server that refuses more. */
    static SSLContext tls(String key, String trust, UnaryOperator<X509TrustManager> wrap) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(key), PASSWORD.toCharArray());
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(keyStore(trust));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), new TrustManager[] {wrap.apply((X509TrustManager) trusted.getTrustManagers()[0])}, null);
        return context;
    }

    /** The lines of a data file, blank and '#' lines left out, split on blanks into at most n fields. */
    static List<String[]> rows(File data, String name, int n) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        File file = new File(data, name);
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\\s+", n));
                }
            }
        }
        return rows;
    }

    /** A field of the user's line in "accounts" (1: one-time password, 2: password), or null. */
    static String account(File data, String user, int field) throws IOException {
        for (String[] row : rows(data, "accounts", 3)) {
            if (row[0].equals(user)) {
                return row[field];
            }
        }
        return null;
    }

    interface Loop {
        void run() throws Exception;
    }

    /** Runs a server loop on a daemon thread; what ends it is logged. */
    static void daemon(String name, Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                LoggerFactory.getLogger(name).warn("Stopped", e);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
