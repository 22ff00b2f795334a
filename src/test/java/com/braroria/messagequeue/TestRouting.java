package com.braroria.messagequeue;

import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.messagequeue.client.MessageQueueThread;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.monitoring.Mon;
import com.braroria.rpc.dm.DeviceSettingsServer;
import com.braroria.rpc.dm.Setting;
import com.braroria.transport.thrift.ServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Test helper for clients of the router stand-in: a key store for any routing address, signed by
 * the test root CA (stubs/credentials) and trusting it and the cloud-services CA, written as JCEKS
 * (RoutingContext's default type); and a service for port 0 with a caller that retries until its
 * call goes through (the test's timeout bounds it).
 */
public class TestRouting {
    public static final String PASSWORD = "password";

    /** Answers pushSettings with the version plus one. */
    public static final TProcessor ECHO = new DeviceSettingsServer.Processor(new DeviceSettingsServer.Iface() {
        public List<Setting> getDeviceHealthInfo() {
            return null;
        }

        public long pushSettings(long version, List<Setting> settings) {
            return version + 1;
        }
    });

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /** Writes the address's key store into the folder; returns its path. */
    public static String keyStore(File folder, RoutingAddress address) throws Exception {
        KeyStore ca = load("rootca");
        X509Certificate caCertificate = (X509Certificate) ca.getCertificate("key");
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        KeyPair key = keys.generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(caCertificate.getSubjectX500Principal());
        generator.setSubjectDN(new X500Principal("CN=" + RoutingCertificateUtils.toUniqueIdentifier(address, "test")));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(key.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate certificate = generator.generate((PrivateKey) ca.getKey("key", PASSWORD.toCharArray()), "BC");

        KeyStore store = KeyStore.getInstance("JCEKS");
        store.load(null, null);
        store.setKeyEntry("key", key.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {certificate, caCertificate});
        store.setCertificateEntry("rootca", caCertificate);
        store.setCertificateEntry("cloudservicesca", load("cloudservicesca").getCertificate("key"));
        File file = File.createTempFile("keys", ".jceks", folder);
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
        return file.getPath();
    }

    /** Options of a client with the address's key store, for the routers given as host:port,... */
    public static RoutingContext.Options options(File folder, RoutingAddress address, String routers) throws Exception {
        String store = keyStore(folder, address);
        return new RoutingContext.Options(routers, store, PASSWORD, store, PASSWORD);
    }

    /**
     * Calls ECHO at the server's port 0 from a blocking client of the router at the port, as the
     * address, until the call goes through; returns its answer.
     */
    public static long call(File folder, RoutingAddress from, int routerPort, RoutingAddress server, long version)
            throws Exception {
        MessageQueueThread client = new MessageQueueThread(options(folder, from, "127.0.0.1:" + routerPort),
                MessageQueueThread.NO_CLUSTER);
        client.start();
        try {
            return call(new ServiceManager<PacketAddress>(from.toAddress(), client.channel(), Mon.mon.counters()),
                    server, version);
        } finally {
            client.shutdown();
        }
    }

    /** Calls ECHO at the server's port 0 through the caller until the call goes through; returns its answer. */
    public static long call(ServiceManager<PacketAddress> caller, RoutingAddress server, long version) throws Exception {
        while (true) {
            try {
                TProtocol protocol = caller.connect(server.toAddress(), (short) 0, 5000L);
                try {
                    return new DeviceSettingsServer.Client(protocol).pushSettings(version, new ArrayList<Setting>());
                } finally {
                    protocol.getTransport().close();
                }
            } catch (TException e) {
                Thread.sleep(200);
            }
        }
    }

    private static KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/credentials/" + name + ".p12")) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
