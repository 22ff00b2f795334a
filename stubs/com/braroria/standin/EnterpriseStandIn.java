// Stand-in for the enterprise server behind the message router: enterprise 1's check-in service
// (stubs/credentials/enterprise.p12), connected to the router stand-in with the project's
// ServerMessageQueueThread. Port 4: check-in (CheckinProcessor). Port 0: BackendCheckinServer
// (fetchTickle; checkin, which keeps the device's report as port 4 does and pushes the policy to
// the device's DeviceSettingsServer on device port 0; authenticateUser against the data folder's "accounts"). Port 2: APK downloads from the
// data folder's "apks". The policy, the same for every device, is the data folder's "policy"
// file; when it changes the devices seen so far are tickled. Device packets are encrypted with the
// transport keys the provisioning stand-in issued. The mail proxy (enterprise 1's service 4) is a
// plain echo on its port 0, on a link of its own under a certificate the test CA issues at start;
// so is the VPN server (service 2, VpnStandIn).
package com.braroria.standin;

import com.braroria.base.cmdline.CommandLineParser;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DefaultAddressIds;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.messagequeue.client.ServerMessageQueueThread;
import com.braroria.messagequeue.config.MessageRoutingConfig;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.messagequeue.server.AuthUtils;
import com.braroria.monitoring.Mon;
import com.braroria.rpc.dm.ActivationType;
import com.braroria.rpc.dm.BackendCheckinServer;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.CheckinStatusType;
import com.braroria.rpc.dm.DeviceSettingsServer;
import com.braroria.rpc.dm.LookupProvisioningRequest;
import com.braroria.rpc.dm.LookupProvisioningResponse;
import com.braroria.rpc.dm.ProvisionResponse;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;
import com.braroria.rpc.dm.StreamingDataRequest;
import com.braroria.rpc.dm.StreamingDataResponse;
import com.braroria.rpc.dm.StreamingDataState;
import com.braroria.sync.SimpleDeviceMessageTransformer;
import com.braroria.sync.server.CheckinProcessor;
import com.braroria.sync.server.TickleUtil;
import com.braroria.sync.store.SimpleMemoryServerStore;
import com.braroria.transport.IMessage;
import com.braroria.transport.IMessageSender;
import com.braroria.transport.IMessageTransformer;
import com.braroria.transport.MessageServerSocket;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;
import com.braroria.transport.NoOpTransformer;
import com.braroria.transport.thrift.StreamingRequestProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class EnterpriseStandIn {
    private final File mData;
    private final ServerMessageQueueThread mQueue;
    private final EnterpriseServerAddress mAddress;
    private final TickleUtil mTickles;
    private final Set<Integer> mDevices = ConcurrentHashMap.newKeySet();
    private final SimpleMemoryServerStore mStore;
    private volatile CheckinMessage mPolicy;

    public EnterpriseStandIn(File data, int routerPort, IntFunction<SecretKey> transportKeys, int monitoringPort)
            throws Exception {
        mData = data;
        File password = new File(StandIns.CREDENTIALS, "password");
        MessageRoutingConfig config = CommandLineParser.parseConfig(MessageRoutingConfig.class,
                "--routers=" + StandIns.LOOPBACK + ":" + routerPort,
                "--keystore_path=" + new File(StandIns.CREDENTIALS, "enterprise.p12"),
                "--keystore_password_file=" + password,
                "--truststore_path=" + new File(StandIns.CREDENTIALS, "rootca.p12"),
                "--truststore_password_file=" + password,
                // Required by the option set; this server never calls the provisioning server.
                "--provisioning_server=" + StandIns.LOOPBACK);
        config.init();
        config.keystoreType = "PKCS12";
        config.trustStoreType = "PKCS12";
        config.transformer = new DeviceKeys(transportKeys);
        mQueue = new ServerMessageQueueThread(config, ServerMessageQueueThread.ListenMode.LISTEN_AS_SERVICE);
        mAddress = (EnterpriseServerAddress) mQueue.getGroupingController().getAddress();
        mTickles = new TickleUtil(mQueue);
        File policy = new File(data, "policy");
        long policyTime = policy.lastModified();
        mPolicy = loadPolicy();

        // One policy for all; the devices that check in are remembered for the tickles.
        mStore = new SimpleMemoryServerStore(mAddress) {
            @Override
            public CheckinMessage getPolicy(int enterpriseRoutingId, int deviceRoutingId) {
                mDevices.add(deviceRoutingId);
                return mPolicy;
            }
        };
        mQueue.startService((short) 4, new CheckinProcessor(mStore));
        mQueue.startService((short) 0, (in, out) -> {
            try {
                return new BackendCheckinServer.Processor(new Backend((DeviceAddress) AuthUtils.getAddress(in)))
                        .process(in, out);
            } catch (RoutingException e) {
                throw new TException(e);
            }
        });
        mQueue.startService((short) 2, new ApkProcessor());
        Mon.startMonitoringThread(monitoringPort);
        mQueue.start();

        RoutingContext.Options mail = config.copy();
        mail.keystore = issued(new EnterpriseServerAddress(mAddress.enterpriseId,
                DefaultAddressIds.ENTERPRISE_MAIL_PROXY_SERVICE, 1));
        ServerMessageQueueThread mailProxy = new ServerMessageQueueThread(mail,
                ServerMessageQueueThread.ListenMode.LISTEN_AS_SERVICE);
        new MessageServerSocket<PacketAddress>(mailProxy.socketManager(), socket -> socket.setHandler(packet -> {
            try {
                if (packet.getStatus() == MessageStatus.OK) {
                    ByteBuffer bytes = packet.getData();
                    socket.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
                }
            } catch (IOException e) {
                // The device closed the connection.
            }
        }), (short) 0).listen();
        mailProxy.start();

        RoutingContext.Options vpn = config.copy();
        vpn.keystore = issued(new EnterpriseServerAddress(mAddress.enterpriseId,
                DefaultAddressIds.ENTERPRISE_VPN_SERVER_SERVICE, 1));
        new VpnStandIn(new ServerMessageQueueThread(vpn, ServerMessageQueueThread.ListenMode.LISTEN_AS_SERVICE));

        StandIns.daemon("policy", () -> {
            long seen = policyTime;
            while (true) {
                Thread.sleep(1000);
                if (policy.lastModified() != seen) {
                    seen = policy.lastModified();
                    mPolicy = loadPolicy();
                    for (int device : mDevices) {
                        mTickles.tickleDevice(mAddress.enterpriseId, device, mPolicy);
                    }
                }
            }
        });
    }

    /** The settings a device reported at its last check-in (port 4, or checkin on port 0), or null before its first. */
    public List<Setting> reported(int device) throws RoutingException {
        CheckinMessage status = mStore.getStatus(mAddress.enterpriseId, device);
        return status == null ? null : status.getDeviceSettings();
    }

    /** enterprise.p12's key under a certificate of the test CA for another address. */
    private static KeyStore issued(RoutingAddress address) throws Exception {
        char[] password = StandIns.PASSWORD.toCharArray();
        KeyStore store = StandIns.keyStore("enterprise.p12");
        KeyStore ca = StandIns.keyStore("rootca.p12");
        X509Certificate caCertificate = (X509Certificate) ca.getCertificate("key");
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(caCertificate.getSubjectX500Principal());
        generator.setSubjectDN(new X500Principal("CN=" + RoutingCertificateUtils.toUniqueIdentifier(address, "enterprise")));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        generator.setPublicKey(store.getCertificate("key").getPublicKey());
        generator.setSignatureAlgorithm("SHA256withRSA");
        store.setKeyEntry("key", store.getKey("key", password), password, new Certificate[] {
                generator.generate((PrivateKey) ca.getKey("key", password), "BC"), caCertificate});
        return store;
    }

    /** The policy file's settings, with the time it was read as their watermark. */
    private CheckinMessage loadPolicy() throws IOException {
        List<Setting> settings = new ArrayList<Setting>();
        for (String[] row : StandIns.rows(mData, "policy", 3)) {
            settings.add(new Setting(row[0], row[1], row[2], SettingType.POLICY));
        }
        return new CheckinMessage().setStatus(CheckinStatusType.CHECKIN_SUCCESS)
                .setWatermark(System.currentTimeMillis()).setDeviceSettings(settings);
    }

    /** Port 0 for one calling device. */
    private class Backend implements BackendCheckinServer.Iface {
        private final DeviceAddress mDevice;

        Backend(DeviceAddress device) {
            mDevice = device;
            mDevices.add(device.deviceRoutingId);
        }

        @Override
        public CheckinMessage fetchTickle(CheckinMessage request) {
            return new CheckinMessage().setStatus(CheckinStatusType.CHECKIN_SUCCESS).setWatermark(mPolicy.getWatermark());
        }

        @Override
        public long checkin(String deviceId, long watermark, List<Setting> settings) throws TException {
            try {
                mStore.setStatus(mAddress.enterpriseId, mDevice.deviceRoutingId,
                        new CheckinMessage().setDeviceId(deviceId).setWatermark(watermark).setDeviceSettings(settings));
            } catch (RoutingException e) {
                throw new TException(e);
            }
            CheckinMessage policy = mPolicy;
            if (watermark != policy.getWatermark()) {
                TProtocol device = mQueue.connect(mDevice.toAddress(), (short) 0, 60000L);
                try {
                    new DeviceSettingsServer.Client(device).pushSettings(policy.getWatermark(), policy.getDeviceSettings());
                } finally {
                    device.getTransport().close();
                }
            }
            return policy.getWatermark();
        }

        @Override
        public boolean authenticateUser(String user, String password) throws TException {
            try {
                return password.equals(StandIns.account(mData, user, 2));
            } catch (IOException e) {
                throw new TException(e);
            }
        }

        @Override
        public ProvisionResponse provisionDevice(String userEmail, String initVector, String encRequest) throws TException {
            throw new TException("Served by the provisioning server");
        }

        @Override
        public ProvisionResponse reprovisionDevice(String userEmail, String initVector, String encRequest) throws TException {
            throw new TException("Served by the provisioning server");
        }

        @Override
        public LookupProvisioningResponse lookupProvisioningServer(LookupProvisioningRequest request) throws TException {
            throw new TException("Served by the provisioning server");
        }

        @Override
        public boolean activationPing(ActivationType activationType, List<Setting> settings) throws TException {
            throw new TException("Served by the provisioning server");
        }
    }

    /** GET_APK: the named file of the data folder's "apks", or ERR_INVALID_APK. */
    private class ApkProcessor extends StreamingRequestProcessor<StreamingDataRequest, StreamingDataResponse> {
        @Override
        public StreamingDataRequest newRequestInstance() {
            return new StreamingDataRequest();
        }

        @Override
        public Stream<StreamingDataResponse> processStreamingRequest(Stream<StreamingDataRequest> request) {
            Stream<StreamingDataResponse> response = new Stream<StreamingDataResponse>(new StreamingDataResponse());
            File apk = new File(new File(mData, "apks"), new File(request.getMessage().getName()).getName());
            try {
                byte[] bytes = Files.readAllBytes(apk.toPath());
                response.setStream(new ByteArrayInputStream(bytes));
                response.setBytesToStream(bytes.length);
                response.getMessage().setEx(StreamingDataState.OK);
            } catch (IOException e) {
                response.getMessage().setEx(StreamingDataState.ERR_INVALID_APK);
            }
            return response;
        }
    }

    /** Each device's packets go through the project's transformer with that device's key. */
    private static class DeviceKeys implements IMessageTransformer<PacketAddress> {
        private final IntFunction<SecretKey> mKeys;

        DeviceKeys(IntFunction<SecretKey> keys) {
            mKeys = keys;
        }

        private IMessageTransformer<PacketAddress> transformer(PacketAddress device) {
            RoutingAddress address = RoutingAddress.parseNullable(device);
            return address.addressClass.isDevice()
                    ? new SimpleDeviceMessageTransformer(mKeys.apply(((DeviceAddress) address).deviceRoutingId))
                    : new NoOpTransformer<PacketAddress>();
        }

        @Override
        public IMessage<PacketAddress> transformBeforeSend(IMessage<PacketAddress> message,
                IMessageSender<PacketAddress> sender) throws MessageTransportException {
            return transformer(message.getTo()).transformBeforeSend(message, sender);
        }

        @Override
        public IMessage<PacketAddress> transformAfterReceive(IMessage<PacketAddress> message,
                IMessageSender<PacketAddress> sender) throws MessageTransportException {
            return transformer(message.getFrom()).transformAfterReceive(message, sender);
        }

        @Override
        public void setLocalAddress(PacketAddress local) {
        }
    }
}
