/*
 * Runs a device's whole path against RouterStandIn, ProvisioningStandIn and EnterpriseStandIn. The
 * three are started once for the class over a shared temporary folder that holds an accounts file
 * and a policy file. The main test provisions a device with ProvisioningClient into the in-memory
 * Keys. It builds a MessageQueueThread whose key and trust store are both the provisioned keystore
 * and whose transformer uses the provisioned "keytrans" secret key. SyncClient checks in and
 * receives the policy value false. The test then rewrites the policy file and polls the client
 * store until true arrives. A second test shows a wrong one-time password refused with
 * INVALID_REQUEST. Device and Keys are minimal IDevice and IKeyManager implementations that keep
 * everything in memory.
 */
package com.braroria.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.messagequeue.client.MessageQueueThread;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.monitoring.Mon;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.ProvisionRequest;
import com.braroria.rpc.dm.ProvisionResponse;
import com.braroria.rpc.dm.ProvisionResponseCode;
import com.braroria.rpc.dm.Setting;
import com.braroria.standin.EnterpriseStandIn;
import com.braroria.standin.ProvisioningStandIn;
import com.braroria.standin.RouterStandIn;
import com.braroria.sync.store.IDevice;
import com.braroria.sync.store.IKeyManager;
import com.braroria.sync.store.SimpleMemoryClientStore;
import com.braroria.transport.thrift.ServiceManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ProvisioningClient, MessageQueueThread and SyncClient against the stand-in servers in stubs/. */
public class ProvisioningAndCheckinTest {
    private static final String USER = "alice@example.com";
    /**
     * The policy file line is this prefix followed by false or true; the test reads that value
     * back as the first setting's value.
     */
    private static final String CAMERA = "com.braroria.dm.BtAndCameraAdministration camera_enable ";

    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();
    private static RouterStandIn router;
    private static ProvisioningStandIn provisioning;

    @BeforeClass
    public static void startStandIns() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // The one-time password given to authenticateUser must match the second field here: otp123
        // is accepted, and "wrong" is refused in the second test.
        write("accounts", USER + " otp123 secret");
        write("policy", CAMERA + "false");
        router = new RouterStandIn(0);
        provisioning = new ProvisioningStandIn(data.getRoot(), 0, router.port());
        new EnterpriseStandIn(data.getRoot(), router.port(), provisioning::transportKey, Mon.NO_MONITORING_THREAD);
    }

    private static void write(String file, String line) throws Exception {
        // Files.write truncates by default, so each call replaces the file with the single new
        // line instead of adding to it.
        Files.write(data.getRoot().toPath().resolve(file), (line + "\n").getBytes());
    }

    @Test(timeout = 30000)
    public void provisionedDeviceChecksInThroughTheRouterAndGetsTickled() throws Exception {
        Keys keys = new Keys();
        // After this call, keys holds the provisioned key entry, its chain and the secret keys
        // that provisioning stored.
        new ProvisioningClient(new Device(), keys).authenticateUser(USER, "otp123", "localhost",
                provisioning.port(), ProvisioningClient.PROVISION_ENTERPRISE);
        // The routing address is read from the certificate in the main keystore. The cast fails if
        // provisioning issued anything but a device address.
        DeviceAddress device = (DeviceAddress) RoutingCertificateUtils.getRoutingAddressFromKeystore(keys.main);
        assertEquals(ProvisioningStandIn.ENTERPRISE, device.enterpriseRoutingId);
        // The entry under alias "key" holds a chain of two certificates.
        assertEquals(2, keys.main.getCertificateChain("key").length);

        // The same keystore serves as key and trust store, so the CA certificates the Keys
        // constructor added are what the link is checked against.
        RoutingContext.Options options = new RoutingContext.Options("127.0.0.1:" + router.port(), keys.main,
                Keys.PASSWORD, keys.main, Keys.PASSWORD);
        // The provisioning step stored this secret key under "keytrans" through addSecretKey.
        options.transformer = new SimpleDeviceMessageTransformer(keys.getSecretKey("keytrans"));
        MessageQueueThread queue = new MessageQueueThread(options, MessageQueueThread.NO_CLUSTER);
        queue.start();
        // The app address keeps the provisioned enterprise and device ids and sets the third part
        // to 1, as the accepted device does in CheckinTest.
        DeviceAddress app = new DeviceAddress(device.enterpriseRoutingId, device.deviceRoutingId, 1);
        SimpleMemoryClientStore store = new SimpleMemoryClientStore("device");
        SyncClient sync = new SyncClient(new EnterpriseServerAddress(ProvisioningStandIn.ENTERPRISE, 1, 0), store,
                new ServiceManager<PacketAddress>(app.toAddress(), queue.channel(), Mon.mon.counters()));
        sync.start();
        // The first check-in must end within 20 seconds and deliver the policy file's value false.
        sync.enqueueCheckinRequest(new CheckinMessage()).get(20, TimeUnit.SECONDS);
        assertEquals("false", store.getPolicy().get(0).getValue());

        // A changed policy file makes the enterprise server tickle the device, which checks in
        // again; the test's timeout fails it otherwise.
        write("policy", CAMERA + "true");
        // The loop reads the first setting again every 100 ms until the second check-in has
        // replaced the stored policy.
        while (!store.getPolicy().get(0).getValue().equals("true")) {
            Thread.sleep(100);
        }
        queue.shutdown();
    }

    @Test(timeout = 30000)
    public void wrongPasswordIsRefused() throws Exception {
        try {
            new ProvisioningClient(new Device(), new Keys()).authenticateUser(USER, "wrong", "localhost",
                    provisioning.port(), ProvisioningClient.PROVISION_ENTERPRISE);
            fail();
        } catch (ProvisionException e) {
            // ProvisionException carries the server's response code in status.
            assertEquals(ProvisionResponseCode.INVALID_REQUEST, e.status);
        }
    }

    /**
     * The device answers every provision request with a fixed IMEI and no properties, whatever
     * arguments it gets, and ignores the response.
     */
    private static class Device implements IDevice {
        @Override
        public ProvisionRequest fillProvisionRequest(String sharedKey, String bootCertAlias) {
            return new ProvisionRequest().setImei("1234").setDeviceProperties(new ArrayList<Setting>());
        }

        @Override
        public void handleProvisionResponse(ProvisionResponse response, List<Setting> settings) {
        }
    }

    /** Key stores in memory, trusting the CA certificates the app carries. */
    private static class Keys implements IKeyManager {
        /**
         * One password protects every keystore and every key entry that Keys makes.
         */
        static final String PASSWORD = "password";
        /**
         * The PKCS12 stores live only in memory; load(null, null) creates them empty, which
         * KeyStore requires before any entry is set.
         */
        final KeyStore main = KeyStore.getInstance("PKCS12");
        final KeyStore boot = KeyStore.getInstance("PKCS12");
        /**
         * Boot secrets share this map with alias prefixed by "boot", so alias keytrans and boot
         * alias keytrans are kept apart as "keytrans" and "bootkeytrans".
         */
        final Map<String, SecretKey> secrets = new HashMap<String, SecretKey>();

        Keys() throws Exception {
            main.load(null, null);
            boot.load(null, null);
            // Two CA certificates are added under fixed aliases. Because getTruststore returns
            // main, they are what the provisioned links trust.
            main.setCertificateEntry("rootca", certificate("rootcert"));
            main.setCertificateEntry("cloudservicesca", certificate("cloudservices"));
        }

        private static X509Certificate certificate(String raw) throws Exception {
            // The path is relative, for example src/main/res/raw/rootcert.der, so the test must
            // run from the module root.
            try (InputStream in = new FileInputStream("src/main/res/raw/" + raw + ".der")) {
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }

        public SecretKey getSecretKeyForBoot(String alias) { return secrets.get("boot" + alias); }
        public void addSecretKeyForBoot(String alias, SecretKey key) { secrets.put("boot" + alias, key); }
        public void addKeyForBoot(String alias, PrivateKey key, X509Certificate[] chain) throws java.security.KeyStoreException {
            boot.setKeyEntry(alias, key, PASSWORD.toCharArray(), chain);
        }
        public void addCertificateForBoot(String alias, X509Certificate cert) throws java.security.KeyStoreException {
            boot.setCertificateEntry(alias, cert);
        }
        public String getBootKeystorePassword() { return PASSWORD; }
        public KeyStore getBootKeystore() { return boot; }
        public void loadKeyStores() { }
        public SecretKey getSecretKey(String alias) { return secrets.get(alias); }
        public void addSecretKey(String alias, SecretKey key) { secrets.put(alias, key); }
        public void addKey(String alias, PrivateKey key, X509Certificate[] chain) throws java.security.KeyStoreException {
            main.setKeyEntry(alias, key, PASSWORD.toCharArray(), chain);
        }
        public void addCertificate(String alias, X509Certificate cert) throws java.security.KeyStoreException {
            main.setCertificateEntry(alias, cert);
        }
        public KeyStore getKeystore() { return main; }
        public String getKeystorePassword() { return PASSWORD; }
        /**
         * The trust store is main, so certificates given to addCertificate also become trusted.
         */
        public KeyStore getTruststore() { return main; }
        public String getTruststorePassword() { return PASSWORD; }
        /**
         * Nothing is written anywhere, and success is reported for every application id.
         */
        public boolean saveKeyStores(int applicationId) { return true; }
        public boolean isUnprovisioned() { return false; }
    }
}
