// Stand-in for the provisioning server: BackendCheckinServer over TLS (stubs/credentials/
// provisioning.p12, CN=localhost, under the cloud-services CA), served by the project's
// ThreadPoolServer. provisionDevice checks the user's one-time password from the data folder's
// "accounts", gives the device a routing address in enterprise 1 (the enterprise server stand-in's)
// and returns, encrypted with that password, root-CA-signed certificates for the device's two
// public keys, a transport key wrapped for each, and the settings that point the device at the
// router stand-in. reprovisionDevice checks the device's signature and issues again; zone lookups
// answer from "zones"; activation pings are recorded. On the same port, servers' router listings
// (EnterpriseProvisioningServer.listRouters) answer from "routers".
package com.braroria.standin;

import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.rpc.dm.ActivationType;
import com.braroria.rpc.dm.BackendCheckinServer;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.LookupProvisioningRequest;
import com.braroria.rpc.dm.LookupProvisioningResponse;
import com.braroria.rpc.dm.ProvisionRequest;
import com.braroria.rpc.dm.ProvisionResponse;
import com.braroria.rpc.dm.ProvisionResponseCode;
import com.braroria.rpc.dm.ProvisionResponseConfig;
import com.braroria.rpc.dm.ReprovisionRequest;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;
import com.braroria.rpc.dm.ZoneNotConfiguredException;
import com.braroria.rpc.entperisemgmt.EnterpriseProvisioningServer;
import com.braroria.rpc.entperisemgmt.RouterInfo;
import com.braroria.rpc.entperisemgmt.RouterListRequest;
import com.braroria.rpc.entperisemgmt.RouterListResponse;
import com.braroria.sync.EncryptionUtils;
import com.braroria.sync.SettingsDirectory;
import com.braroria.transport.thrift.ThreadPoolServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TServerSocket;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvisioningStandIn implements BackendCheckinServer.Iface, EnterpriseProvisioningServer.Iface {
    private static final Logger logger = LoggerFactory.getLogger(ProvisioningStandIn.class);
    /** The enterprise of every device issued here: the enterprise server stand-in's (enterprise.p12). */
    public static final int ENTERPRISE = 1;
    private static final int MAGIC_NUMBER = 9853;
    private static final long THIRTY_YEARS_MS = 30L * 365 * 24 * 3600 * 1000;

    private final File mData;
    private final int mRouterPort;
    private final ServerSocket mServer;
    private final KeyStore mCa;
    private final AtomicInteger mLastDevice = new AtomicInteger();
    private final Map<Integer, SecretKey> mTransportKeys = new ConcurrentHashMap<Integer, SecretKey>();
    /** Device routing ids by the public key of their boot certificate. */
    private final Map<String, Integer> mDevices = new ConcurrentHashMap<String, Integer>();
    public final List<ActivationType> pings = new CopyOnWriteArrayList<ActivationType>();
    /** The settings (device properties) of each ping, in the order of pings. */
    public final List<List<Setting>> pingSettings = new CopyOnWriteArrayList<List<Setting>>();

    public ProvisioningStandIn(File data, int port, int routerPort) throws Exception {
        mData = data;
        mRouterPort = routerPort;
        mCa = StandIns.keyStore("rootca.p12");
        mServer = StandIns.tls("provisioning.p12", "rootca.p12").getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        StandIns.daemon("provisioning", new ThreadPoolServer(new Processor(),
                new TServerSocket(mServer))::serve);
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** The transport key issued to a device, or null. */
    public SecretKey transportKey(int deviceRoutingId) {
        return mTransportKeys.get(deviceRoutingId);
    }

    @Override
    public ProvisionResponse provisionDevice(String userEmail, String initVector, String encRequest) throws TException {
        String otp;
        try {
            otp = StandIns.account(mData, userEmail, 1);
        } catch (IOException e) {
            throw new TException(e);
        }
        byte[] blob = otp == null ? null : EncryptionUtils.decrypt(encRequest, otp, initVector);
        ProvisionRequest request = new ProvisionRequest();
        if (blob == null || !read(request, blob) || request.magicNumber != MAGIC_NUMBER
                || !userEmail.equals(request.userEmail) || !otp.equals(request.userOtp)) {
            return response(ProvisionResponseCode.INVALID_REQUEST, "Unknown user or wrong one-time password", null);
        }
        ProvisionResponseConfig config = issue(mLastDevice.incrementAndGet(), userEmail, request.devicePubKey,
                request.devicePubKeyAtBoot);
        return config == null ? response(ProvisionResponseCode.INVALID_REQUEST, "Bad public key", null)
                : response(ProvisionResponseCode.SUCCESS, null, EncryptionUtils.encrypt(serialize(config), otp, initVector));
    }

    /** The request is only encoded; it is signed with the key the device was issued. */
    @Override
    public ProvisionResponse reprovisionDevice(String userEmail, String initVector, String encRequest) throws TException {
        ReprovisionRequest request = new ReprovisionRequest();
        byte[] blob = EncryptionUtils.decode(encRequest);
        Integer device = blob == null || !read(request, blob) ? null : mDevices.get(normal(request.devicePubKeyAtBoot));
        ProvisionResponseConfig config = device == null || !signed(request) ? null
                : issue(device, userEmail, request.devicePubKey, request.devicePubKeyAtBoot);
        return config == null ? response(ProvisionResponseCode.INVALID_REQUEST, "Unknown device or bad signature", null)
                : response(ProvisionResponseCode.SUCCESS, null, EncryptionUtils.encode(serialize(config)));
    }

    @Override
    public LookupProvisioningResponse lookupProvisioningServer(LookupProvisioningRequest request)
            throws ZoneNotConfiguredException, TException {
        try {
            for (String[] zone : StandIns.rows(mData, "zones", 2)) {
                if (zone[0].equals(request.getDomain())) {
                    return new LookupProvisioningResponse().setServerName(zone[1]);
                }
            }
        } catch (IOException e) {
            throw new TException(e);
        }
        throw new ZoneNotConfiguredException();
    }

    @Override
    public boolean activationPing(ActivationType activationType, List<Setting> settings) {
        logger.info("Activation ping {} {}", activationType, settings);
        pingSettings.add(settings);
        pings.add(activationType);
        return true;
    }

    /** The data folder's "routers" (host, port, cluster); none without it. */
    @Override
    public RouterListResponse listRouters(RouterListRequest request) throws TException {
        RouterListResponse response = new RouterListResponse();
        response.routers = new ArrayList<RouterInfo>();
        try {
            for (String[] router : StandIns.rows(mData, "routers", 3)) {
                response.routers.add(new RouterInfo().setHostname(router[0])
                        .setPrimaryPort(Integer.parseInt(router[1])).setCluster(router[2]));
            }
        } catch (IOException e) {
            throw new TException(e);
        }
        return response;
    }

    @Override
    public long checkin(String deviceId, long watermark, List<Setting> settings) throws TException {
        throw new TException("Served by the enterprise server");
    }

    @Override
    public boolean authenticateUser(String user, String password) throws TException {
        throw new TException("Served by the enterprise server");
    }

    @Override
    public CheckinMessage fetchTickle(CheckinMessage request) throws TException {
        throw new TException("Served by the enterprise server");
    }

    /** BackendCheckinServer's processor with EnterpriseProvisioningServer's calls added to its map. */
    private class Processor extends BackendCheckinServer.Processor {
        Processor() {
            super(ProvisioningStandIn.this);
            new EnterpriseProvisioningServer.Processor(ProvisioningStandIn.this) {
                {
                    processMap_.forEach((name, call) -> Processor.this.processMap_.put(name, call::process));
                }
            };
        }
    }

    /**
     * Certificates for the device (application 0: all its applications; left out for a consumer
     * device, which sends no device key) and for its boot key (application 2), the device's
     * transport key wrapped for each key, and the settings; null for a key that does not decode.
     */
    private ProvisionResponseConfig issue(int device, String user, String key, String bootKey) {
        ProvisionResponseConfig config = new ProvisionResponseConfig();
        try {
            SecretKey transportKey = mTransportKeys.computeIfAbsent(device, d -> {
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                return new SecretKeySpec(bytes, "AES");
            });
            if (!key.isEmpty()) {
                config.setCertChain(chain(publicKey(key), device, 0));
                config.setTransKey(wrap(transportKey, publicKey(key)));
            }
            config.setCertChainAtBoot(chain(publicKey(bootKey), device, 2));
            config.setTransKeyAtBoot(wrap(transportKey, publicKey(bootKey)));
        } catch (GeneralSecurityException | RoutingException e) {
            logger.warn("Not issued", e);
            return null;
        }
        mDevices.put(normal(bootKey), device);
        List<Setting> settings = new ArrayList<Setting>();
        String[][] values = {
                {SettingsDirectory.QUEUE_HOST, StandIns.LOOPBACK},
                {SettingsDirectory.QUEUE_PORT, Integer.toString(mRouterPort)},
                {SettingsDirectory.USER_ID, user},
                {SettingsDirectory.DOMAIN, user.substring(user.indexOf('@') + 1)},
                {SettingsDirectory.DEVICE_JID, "device" + device},
                {SettingsDirectory.DEVICE_SYNC_MODE, "Tickle"}};
        for (String[] value : values) {
            settings.add(new Setting(SettingsDirectory.URI_SETTINGS_SYNC, value[0], value[1], SettingType.POLICY));
        }
        return config.setEnterpriseSettings(settings);
    }

    /** The device certificate, whose CN carries its routing address, then the root CA's. */
    private List<String> chain(PublicKey key, int device, int application)
            throws GeneralSecurityException, RoutingException {
        RoutingAddress address = RoutingCertificateUtils.derive(ENTERPRISE, null,
                RoutingAddress.AddressClass.DEVICE.value, device, application);
        X509Certificate ca = (X509Certificate) mCa.getCertificate("key");
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(ca.getSubjectX500Principal());
        generator.setSubjectDN(new X500Principal("CN=" + RoutingCertificateUtils.toUniqueIdentifier(address, "device")));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + THIRTY_YEARS_MS));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate cert = generator.generate((PrivateKey) mCa.getKey("key", StandIns.PASSWORD.toCharArray()), "BC");
        return Arrays.asList(EncryptionUtils.encode(cert.getEncoded()), EncryptionUtils.encode(ca.getEncoded()));
    }

    /** The inverse of EncryptionUtils.extractSecretKey. */
    private static String wrap(SecretKey key, PublicKey to) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, to);
        return EncryptionUtils.encode(cipher.doFinal(key.getEncoded()));
    }

    private static PublicKey publicKey(String encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(EncryptionUtils.decode(encoded)));
    }

    /** Base64 as this side writes it, whatever line breaks the device's encoder put in. */
    private static String normal(String base64) {
        return EncryptionUtils.encode(EncryptionUtils.decode(base64));
    }

    /** Checks the signature dm/ProvisionDevice.createReprovisionRequest makes. */
    private static boolean signed(ReprovisionRequest request) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey(request.devicePubKey.isEmpty() ? request.devicePubKeyAtBoot : request.devicePubKey));
            for (String part : new String[] {"REPROVISION", request.imei, request.userEmail, request.devicePubKey,
                    request.devicePubKeyAtBoot}) {
                signature.update(part.getBytes());
            }
            return signature.verify(EncryptionUtils.decode(request.userSig));
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads a request; the length bound keeps garbage from a wrong password from allocating much. */
    private static boolean read(TBase<?, ?> struct, byte[] blob) {
        try {
            new TDeserializer(new TBinaryProtocol.Factory(false, true, blob.length)).deserialize(struct, blob);
            return true;
        } catch (TException e) {
            return false;
        }
    }

    private static byte[] serialize(TBase<?, ?> struct) throws TException {
        return new TSerializer(new TBinaryProtocol.Factory()).serialize(struct);
    }

    private static ProvisionResponse response(ProvisionResponseCode code, String error, String config) {
        return new ProvisionResponse().setResponseCode(code.getValue()).setErrorString(error)
                .setProvisionResponseConfig(config);
    }
}
