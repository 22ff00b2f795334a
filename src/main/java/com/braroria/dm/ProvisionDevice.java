/*
 * Provisions and reprovisions the device with a remote provisioning server over TLS using Apache
 * Thrift, and stores the certificates and keys that come back. The user string, either user@domain
 * or user@domain@host[:port], is parsed at construction to choose the server address and port,
 * which are kept in mSettings and also persisted. authenticateUser and reprovisionDevice each open
 * a client through openConnToPushServer, which may be redirected by a zone lookup, then send a
 * Thrift request and, on response code 0, load the returned config into the key manager's normal
 * and boot-time stores. Key pairs built while creating a request are kept in mPair and mPairAtBoot
 * for unwrapping the transport keys, so each response must be processed by the same instance right
 * after its request.
 */
package com.braroria.dm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.rpc.dm.BackendCheckinServer;
import com.braroria.rpc.dm.LookupProvisioningRequest;
import com.braroria.rpc.dm.LookupProvisioningResponse;
import com.braroria.rpc.dm.ProvisionRequest;
import com.braroria.rpc.dm.ProvisionResponse;
import com.braroria.rpc.dm.ProvisionResponseConfig;
import com.braroria.rpc.dm.ReprovisionRequest;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;
import com.braroria.rpc.dm.ZoneNotConfiguredException;

import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * This class manages the provisioning of the device.
 *
 *
 * It gathers the IMEI and other device properties, generates the key pairs and
 * stores the certificates and keys returned by the provisioning server.
 */
public class ProvisionDevice {
    public static final String TAG = ProvisionDevice.class.getSimpleName();

    /**
     * Provision types; in the response processing only PROVISION_ENTERPRISE makes the normal
     * (non-boot) certificate chain and transport key required, while the boot chain and boot
     * transport key are required for every type.
     */
    public static final int PROVISION_UNKNOWN = 0;
    public static final int PROVISION_CONSUMER = 1;
    public static final int PROVISION_ENTERPRISE = 2;
    /**
     * Settings namespace for every stored setting read or written here, including the device
     * properties.
     */
    protected static String URI = SettingsDirectory.URI_SETTINGS_SYNC;
    /**
     * Shared instance, queried for the DM type in lookupProvServer and for the platform version in
     * getDeviceProperties.
     */
    private static DeviceManager3LM sDeviceManager = DeviceManager3LM.getInstance();

    // Handle to the keyManager
    private final KeyManager3LM mKeyManager;
    /**
     * Source of the stored provision state that reprovisionDevice passes to its helpers.
     */
    private final SettingsDirectory mSettingsDirectory;
    private final Context mContext;
    /**
     * In-memory copy of the provisioning server address and port as strings, written by
     * loadSettings and lookupProvServer and read by openConnToPushServer and
     * getUnreachableResponse.
     */
    private HashMap<String, String> mSettings;
    private DmSettingsUtil mDmSettingsUtil;

    /**
     * Domain part of the user string, set by checkForTestUsername and sent in the zone lookup;
     * null when the user string has no '@'.
     */
    private String mDomain;
    /**
     * Starts as the caller's user string and is shortened to user@domain by loadSettings when the
     * form with a server part is given.
     */
    private String mUsername;
    /**
     * Used both as the one-time password in the provision request and as the key that encrypts
     * that request and decrypts its response.
     */
    private String mPassword;
    /**
     * Generated in createProvisionRequest or rebuilt from the key stores in
     * createReprovisionRequest; its private key unwraps the normal transport key.
     */
    private KeyPair mPair = null;
    /**
     * Same as mPair but for the boot-time store; its private key unwraps the boot transport key
     * and is always needed.
     */
    private KeyPair mPairAtBoot = null;

    /**
     * Creates an instance from the stored user id and provisioning server, or
     * null if any of them is missing.
     *
     * @param context
     */
    public static ProvisionDevice createForReprovisioning(Context context, KeyManager3LM keyManager) {
        final DmSettingsUtil dmSettingsUtil = new DmSettingsUtil();
        DmSetting setting = dmSettingsUtil.retrieve(context, URI, SettingsDirectory.USER_ID, null);
        DmSetting provisioningServerAddr = dmSettingsUtil.retrieve(context,
                URI, SettingsDirectory.PROVISIONING_SERVER_ADDR, null);
        DmSetting provisioningServerPort = dmSettingsUtil.retrieve(context,
                URI, SettingsDirectory.PROVISIONING_SERVER_PORT, null);

        ProvisionDevice provdevice = null;
        if (setting != null && setting.value != null &&
            provisioningServerAddr != null && provisioningServerAddr.value != null &&
            provisioningServerPort != null && provisioningServerPort.value != null) {
            final String username = setting.value + "@" + provisioningServerAddr.value + ":"
                    + provisioningServerPort.value;
            // The empty password is not used on this path, because reprovision requests and
            // responses are encoded rather than encrypted with the password.
            provdevice = new ProvisionDevice(context, username, "", keyManager);
        }

        return provdevice;
    }

    public ProvisionDevice(Context context, String username, String password, KeyManager3LM keyManager) {
        mContext = context;
        mUsername = username;
        mPassword = password;
        mDmSettingsUtil = new DmSettingsUtil();
        mSettings = new HashMap<String, String>();

        // loadSettings reads mContext, mUsername, mDmSettingsUtil and mSettings, so it must run
        // after they are assigned; it also persists the server address and port as a side effect
        // of construction.
        loadSettings();
        mKeyManager = keyManager;
        mSettingsDirectory = SettingsDirectory.getInstance();
    }

    public ProvisionDevice(Context context, String username, String password) {
        // Uses the key manager instance obtained for this context.
        this(context, username, password, KeyManager3LM.getInstance(context));
    }

    /**
     * Splits on '@' and sets mDomain as a side effect even when it returns null. Results: "u@d"
     * gives null with mDomain "d"; "u@d@h" gives {"u@d","h"}; "u@d@h:9" gives {"u@d","h","9"}; "u"
     * gives null with mDomain null.
     */
    private String[] checkForTestUsername(String username) {
        String[] provServer = username.split("@");
        // The domain for the zone lookup, with or without a server part.
        mDomain = provServer.length > 1 ? provServer[1] : null;

        // Only exactly three '@' parts select a server; two parts, or four or more, keep the
        // default server.
        if (provServer.length != 3) {
            return null;
        }

        String[] provServerStr = null;
        // When the host part holds a colon, the text before the first colon is the host and the
        // text after it is the port; with more colons the parts beyond the second are dropped.
        if (provServer[2].contains(":")) {
            provServerStr = new String[3];
            provServerStr[0] = provServer[0] + "@" + provServer[1];
            String[] temp = provServer[2].split(":");
            provServerStr[1] = temp[0];
            provServerStr[2] = temp[1];
        } else {
            provServerStr = new String[2];
            provServerStr[0] = provServer[0] + "@" + provServer[1];
            provServerStr[1] = provServer[2];
        }

        return provServerStr;
    }

    public void loadSettings() {
        // Starts from the defaults and overrides them only when the user string names a server;
        // both values are written to mSettings and persisted on each call.
        String addr = DefaultProperties.PROVISIONING_SERVER_ADDR;
        String port = DefaultProperties.PROVISIONING_SERVER_PORT;

        // For test servers
        String[] provServerStr = checkForTestUsername(mUsername);
        // A two-element result names only a host, so the default port is kept; a three-element
        // result also replaces the port.
        if (provServerStr != null) {
            mUsername = provServerStr[0];
            addr = provServerStr[1];
            if (provServerStr.length == 3) {
                port = provServerStr[2];
            }
        }

        // Store the provisioning server in the settings
        mSettings.put(SettingsDirectory.PROVISIONING_SERVER_ADDR, addr);
        // Stored as default-policy settings under URI, where createForReprovisioning later reads
        // them back.
        mDmSettingsUtil.update(mContext, DmSetting.defaultPolicy(URI,
                SettingsDirectory.PROVISIONING_SERVER_ADDR, addr));

        mSettings.put(SettingsDirectory.PROVISIONING_SERVER_PORT, port);
        mDmSettingsUtil.update(mContext, DmSetting.defaultPolicy(URI,
                SettingsDirectory.PROVISIONING_SERVER_PORT, port));
    }

    /**
     * Provisions the device with the server.
     *
     * Connects to the provisioning server, sends the user name and the PublicKeys,
     * receives the certificates and stores them in the KeyStores.
     * The PublicKeys are taken from the two KeyPairs, one for the device and
     * one for the boot time.
     *
     * @return If not connected, returns a response with response code -4
     */
    public ProvisionResponse authenticateUser(int provisionType) {
        // Passing true makes the key manager initialize and add the bundled CA certificates for
        // this provision type before the TLS parameters are taken from it.
        BackendCheckinServer.Client serverClient = openConnToPushServer(true, provisionType);
        ProvisionResponse resp = null;

        if (serverClient == null) {
            return getUnreachableResponse();
        }
        try {
            Debug3LM.spew(TAG, "Opened conn to prov server. Sending user/device info now");
            // A fresh IV is made for each request; the same IV is sent to the server and later
            // used to decrypt the response, so it must be the one handed to
            // processProvisionResponse.
            String iv = EncryptionUtils.generateInitVector();
            String cipherText = createProvisionRequest(mContext, iv, provisionType);
            Debug3LM.spew(TAG, "Sending provisioning data to provisioning server");
            resp = serverClient.provisionDevice(mUsername, iv, cipherText);
            if (resp == null) {
                return getUnreachableResponse();
            }
            // Only code 0 leads to processing; any other code is returned to the caller as the
            // server sent it, with its own errorString.
            if (resp.responseCode == 0) {
                List<Setting> settings = null;
                try {
                    // Keys are stored inside processProvisionResponse before the settings are
                    // applied, so a failure there leaves the settings untouched and the boot lock
                    // off.
                    settings = processProvisionResponse(mContext, resp, iv, provisionType);
                } catch (Exception e) {
                    // This early return still runs the finally block, which closes the transport.
                    return getProcessingErrorResponse();
                }
                // Settings and the boot lock are applied only after all key stores were saved and
                // reloaded.
                onSuccessfulProvision(mContext, settings, provisionType);
            }
        } catch (TException e) {
            Debug3LM.error(TAG, "Unable to authorize user to provisioning server", e);
            resp = getUnreachableResponse();
        } catch (Exception e) { // Any exception
            Debug3LM.error(TAG, "Unable to extract/store certificate", e);
            resp = getUnreachableResponse();
        } finally {
            // Closes the transport of the client actually used, which may be the redirected one
            // returned by the lookup; it also runs for the early returns inside the try.
            serverClient.getInputProtocol().getTransport().close();
        }
        return resp;
    }

    public ProvisionResponse reprovisionDevice() {
        // Passing false keeps the key store as already loaded, so the device keys from an earlier
        // provisioning must be present in it. The provision state is read again for each helper
        // call and is taken to be unchanged within this method.
        BackendCheckinServer.Client serverClient = openConnToPushServer(false,
                mSettingsDirectory.getProvisionState(mContext));
        ProvisionResponse resp = null;

        if (serverClient == null) {
            return getUnreachableResponse();
        }
        try {
            Debug3LM.spew(TAG, "Opened conn to prov server. Sending reprovision request");
            String iv = EncryptionUtils.generateInitVector();
            // Unlike the first provisioning, this request is signed with a stored device key and
            // only encoded, not encrypted with the password.
            String cipherText = createReprovisionRequest(mContext,
                    iv, mSettingsDirectory.getProvisionState(mContext));
            Debug3LM.spew(TAG, "Sending email:" + mUsername + " iv:" + iv + " cipherText:" + cipherText);
            resp = serverClient.reprovisionDevice(mUsername, iv, cipherText);
            if (resp == null) {
                return getUnreachableResponse();
            }
            if (resp.responseCode == 0) {
                // Settings are applied inside processReprovisionResponse; the boot lock is not
                // touched on this path.
                processReprovisionResponse(resp, iv, mSettingsDirectory.getProvisionState(mContext));
            }
        } catch (TException e) {
            Debug3LM.error(TAG, "Unable to authorize user to provisioning server", e);
            resp = getUnreachableResponse();
        } catch (Exception e) {
            Debug3LM.error(TAG, "Unable to extract/store certificate", e);
            resp = getUnreachableResponse();
        } finally {
            serverClient.getInputProtocol().getTransport().close();
        }
        return resp;
    }

    /**
     * Code -4 with a message that names the server, e.g. the localized text followed by " h:9" for
     * address "h" and port "9" in mSettings.
     */
    private ProvisionResponse getUnreachableResponse() {
        final ProvisionResponse r = new ProvisionResponse();
        r.responseCode = -4;
        r.errorString = mContext.getString(R.string.no_internet_connectivity) + " "
                + mSettings.get(SettingsDirectory.PROVISIONING_SERVER_ADDR) + ":"
                + mSettings.get(SettingsDirectory.PROVISIONING_SERVER_PORT);
        return r;
    }

    /**
     * Uses the same code -4 as the unreachable case, so callers tell the two apart only by
     * errorString.
     */
    private ProvisionResponse getProcessingErrorResponse() {
        final ProvisionResponse r = new ProvisionResponse();
        r.responseCode = -4;
        r.errorString = mContext.getString(R.string.unable_to_process_response);
        return r;
    }


    private void enableBootlock() {
        // A NoSuchMethodException from either call is swallowed, so provisioning still counts as
        // successful on a platform without these calls; if setBootLock throws, unlock is skipped.
        final DeviceManager3LM devicemanager = DeviceManager3LM.getInstance();
        if (devicemanager != null) {
            try {
                devicemanager.setBootLock(true);
                devicemanager.unlock();
            } catch (NoSuchMethodException e) {
                // Catch exception and ignore it.
            }
        }
    }

    protected BackendCheckinServer.Client openConnToPushServer(boolean initKeyStore, int provisionType) {
        String addr = mSettings.get(SettingsDirectory.PROVISIONING_SERVER_ADDR);
        // The stored port must be a decimal integer; a NumberFormatException here is not caught by
        // this method.
        int port = Integer.parseInt(mSettings.get(SettingsDirectory.PROVISIONING_SERVER_PORT));
        try {
            // One DHE-RSA AES-128 CBC SHA suite, given under both its Java name and its OpenSSL
            // name; the boolean is the library's client-auth flag.
            final TSSLTransportFactory.TSSLTransportParameters params =
                    new TSSLTransportFactory.TSSLTransportParameters("TLS", new String[] {
                            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "DHE-RSA-AES128-SHA"
                    }, false);

            // True only for first provisioning, which needs the CA certificates added before the
            // TLS handshake can trust the server.
            if (initKeyStore) {
                mKeyManager.initialize();
                mKeyManager.addCertificateFromResourceForAll(mContext, R.raw.rootcert, "rootca",
                        provisionType);
                mKeyManager.addCertificateFromResourceForAll(mContext, R.raw.cloudservices, "cloudservicesca",
                        provisionType);
            }
            // One key store serves as both key store and trust store: it holds the CA certificates
            // used to check the server and any device key already stored, all under the same
            // password.
            params.setKeyStore(mKeyManager.getKeyStore(), mKeyManager.getPasswordAsStr());
            params.setTrustStore(mKeyManager.getKeyStore(), mKeyManager.getPasswordAsStr());

            // 600 * 1000 ms is a ten-minute socket timeout, used for both the first connection and
            // any redirected one.
            final int TIME_OUT_MS = 600 * 1000;
            TTransport transport = TSSLTransportFactory.getClientSocket(addr, port, TIME_OUT_MS,
                    params);
            final TProtocol protocol = new TBinaryProtocol(transport);
            final BackendCheckinServer.Client serverClient = new BackendCheckinServer.Client(protocol);
            // The lookup may close this transport and return a client on another connection, so
            // only the returned client may be used from here on.
            final BackendCheckinServer.Client updatedServerClient = lookupProvServer(initKeyStore, serverClient, addr, port, TIME_OUT_MS, params);
            Debug3LM.spew(TAG, "Successfully opened conn to provisioning server " + addr + ":" + port);
            return updatedServerClient;
        } catch (TTransportException e) {
            // Only a failure to open the first connection ends up here; callers turn the null into
            // the unreachable response.
            Debug3LM.spew(TAG, "Unable to open connection to provisioning server " + addr + ":" + port, e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the book keeping server which provisioning server serves the user's
     * domain and opens a connection to that server.
     *
     * @return the client connected to the provisioning server to use
     */
    private BackendCheckinServer.Client lookupProvServer(boolean initKeyStore, BackendCheckinServer.Client serverClient, String provServerAddrOld, int provServerPortOld, int TIME_OUT_MS, TSSLTransportFactory.TSSLTransportParameters params) {
        // Defaults to the first connection's server so that any lookup failure falls back to it.
        BackendCheckinServer.Client newServerClient = serverClient;
        String provServerAddr = provServerAddrOld;
        int provServerPort = provServerPortOld;

        // For this DM type no lookup is made and the first client is returned with its transport
        // still open.
        if (sDeviceManager.getDmType() == DeviceManager3LM.DmType.KDDI_3LM) {
            Debug3LM.spew(TAG, "Not looking up book keeping server");
        } else {
            Debug3LM.spew(TAG, "Trying to lookup zone with book keeper @  " + provServerAddr + ":" + provServerPort);
            try {
                // Issue the zone lookup request and get a response from the backend
                LookupProvisioningRequest req = new LookupProvisioningRequest();
                req.setDomain(mDomain);
                // ZoneNotConfiguredException and other Thrift errors from this call are caught
                // below and keep the old server.
                LookupProvisioningResponse resp = newServerClient.lookupProvisioningServer(req);
                if (resp != null) {
                    // Parse the response
                    provServerAddr = resp.getServerName();
                    // A null or blank name keeps the old address; the port is changed only when
                    // the name has exactly one colon.
                    if (provServerAddr != null && provServerAddr.trim().length() > 0) {
                        // "pa:7" gives host "pa" and port 7; a bare "pa" keeps the old port; a
                        // name with more than one colon is used whole as the host with the old
                        // port.
                        String[] provServerStr = provServerAddr.split(":");
                        if (provServerStr.length == 2) {
                            provServerAddr = provServerStr[0];
                            try {
                                provServerPort = Integer.parseInt(provServerStr[1]);
                            } catch (NumberFormatException e) {
                                Debug3LM.error(TAG, "Error parsing new provisioning port", e);
                                // Reset address
                                provServerAddr = provServerAddrOld;
                                // A port that does not parse undoes the whole redirect, address
                                // included.
                                provServerPort = provServerPortOld;
                            }
                        }
                        Debug3LM.spew(TAG, "Zone lookup successful " + mDomain + " -> " + provServerAddr + ":" + provServerPortOld);
                    } else {
                        // No server name returned; keep the current server
                        provServerAddr = provServerAddrOld;
                    }
                }
            } catch (ZoneNotConfiguredException e) {
                // The server has no provisioning zone configured for this domain
                Debug3LM.spew(TAG, "Prov zone not found for " + mDomain + " @ " + provServerAddrOld + ":" + provServerPortOld + " Ignoring...", e);
            } catch (TException e) {
                Debug3LM.error(TAG, "lookupProvisioningServer method not found on server " + provServerAddrOld + ":" + provServerPortOld + " Ignoring...", e);
            }

            // The first connection is always closed and a new one opened, even when the lookup
            // kept the same server.
            Debug3LM.spew(TAG, "Opening conn to new provisioning server " + provServerAddr + ":" + provServerPortOld);

            // Now connect to the new prov server and do the provision request
            newServerClient.getInputProtocol().getTransport().close();
            // Persisted only when the address or the port differs from the starting values.
            if (!provServerAddr.trim().equals(provServerAddrOld.trim()) || provServerPort != provServerPortOld) {
                // Example: starting at "h":9 and receiving "pa:7" changes both values, so they are
                // persisted; receiving "h" changes nothing and skips this block. The address also
                // goes to DefaultProperties, while the port is stored only in the settings.
                DefaultProperties.updateProvServer(provServerAddr);
                // Store the new provisioning server in the settings
                mSettings.put(SettingsDirectory.PROVISIONING_SERVER_ADDR, provServerAddr);
                mDmSettingsUtil.update(mContext, DmSetting.defaultPolicy(URI,
                        SettingsDirectory.PROVISIONING_SERVER_ADDR, provServerAddr));
                mSettings.put(SettingsDirectory.PROVISIONING_SERVER_PORT, Integer.toString(provServerPort));
                mDmSettingsUtil.update(mContext, DmSetting.defaultPolicy(URI,
                        SettingsDirectory.PROVISIONING_SERVER_PORT, Integer.toString(provServerPort)));
            }
            try {
                // Reuses the timeout and TLS parameters of the first connection.
                TTransport newTransport = TSSLTransportFactory.getClientSocket(provServerAddr, provServerPort, TIME_OUT_MS, params);
                final TProtocol newProtocol = new TBinaryProtocol(newTransport);
                newServerClient = new BackendCheckinServer.Client(newProtocol);
            } catch (TTransportException e) {
                Debug3LM.spew(TAG, "Unable to open connection to provisioning server " + provServerAddrOld + ":" + provServerPortOld, e);
                e.printStackTrace();
            }
        }
        return newServerClient;
    }

    protected ArrayList<Setting> getDevicePropertiesForInstance(Context context) {
        // Instance hook around the static gatherer, used by both request builders; subclasses may
        // override it.
        return getDeviceProperties(context);
    }

    /**
     * Gathers OS, build, telephony, Wi-Fi, package and platform details as DEVICE_STATUS settings,
     * persists them, and returns the list; values such as the subscriber id or phone number may be
     * null in the returned list.
     */
    public static ArrayList<Setting> getDeviceProperties(Context context) {
        final TelephonyManager telephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifi.getConnectionInfo();
        final ArrayList<Setting> info = new ArrayList<Setting>();

        info.add(new Setting(URI, SettingsDirectory.DEVICE_OS, "Android",
                SettingType.DEVICE_STATUS));
        String imei;
        // With no telephony device id the Wi-Fi MAC address stands in, so the DEVICE_IMEI property
        // is filled even on devices without telephony.
        if (telephonyMgr.getDeviceId() == null || telephonyMgr.getDeviceId().length() == 0) {
            imei = wifiInfo.getMacAddress();
        } else {
            imei = telephonyMgr.getDeviceId();
        }
        // Stays 0 when the DM package cannot be found.
        int currentVersion = 0;
        PackageManager pm = context.getPackageManager();
        final PackageInfo dmPackageInfo;
        try {
            dmPackageInfo = pm.getPackageInfo(
                    DeviceManager.getDmPackageName(context), 0);
            currentVersion = dmPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Debug3LM.error(TAG, "Unable to get info for com.braroria.dm", e);
        }

        info.add(new Setting(URI, SettingsDirectory.DEVICE_IMEI, imei,
                SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_IMSI, telephonyMgr
                .getSubscriberId(), SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_MANUFACTURER,
                Build.MANUFACTURER, SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_BRAND, Build.BRAND,
                SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_MODEL, Build.MODEL,
                SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_PRODUCT,
                Build.PRODUCT, SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_DEVICENAME,
                Build.DEVICE, SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_DISPLAY_BUILDID,
                Build.DISPLAY, SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_BOARD, Build.BOARD,
                SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_FINGERPRINT,
                Build.FINGERPRINT, SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_BOOTLOADER,
                Build.BOOTLOADER, SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_BUILD_TYPE,
                Build.TYPE, SettingType.DEVICE_STATUS));

        // API level 14 added Build.getRadioVersion; older releases use the string SDK field and
        // the RADIO constant instead.
        if (Build.VERSION.SDK_INT >= 14) {
            info.add(new Setting(URI, SettingsDirectory.DEVICE_SDK_VERSION, Integer
                    .toString(Build.VERSION.SDK_INT), SettingType.DEVICE_STATUS));
            info.add(new Setting(URI, SettingsDirectory.DEVICE_RADIO, Build.getRadioVersion(),
                    SettingType.DEVICE_STATUS));
        } else {
            info.add(new Setting(URI, SettingsDirectory.DEVICE_SDK_VERSION, Build.VERSION.SDK,
                    SettingType.DEVICE_STATUS));
            info.add(new Setting(URI, SettingsDirectory.DEVICE_RADIO, Build.RADIO,
                    SettingType.DEVICE_STATUS));
        }
        info.add(new Setting(URI, SettingsDirectory.DEVICE_PHONE_NUMBER,
                telephonyMgr.getLine1Number(), SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_SIM_OPERATOR,
                telephonyMgr.getSimOperatorName(), SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_NETWORK,
                telephonyMgr.getNetworkOperatorName(), SettingType.DEVICE_STATUS));
        info.add(new Setting(URI, SettingsDirectory.DEVICE_MAC,
                wifiInfo.getMacAddress(), SettingType.DEVICE_STATUS));

        info.add(new Setting(URI, SettingsDirectory.DEVICE_DM_VERSION, Integer
                .toString(currentVersion), SettingType.DEVICE_STATUS));
        try {
            // A NoSuchMethodException means the platform lacks this call, and a localized
            // placeholder text is stored instead of a number.
            final int version = sDeviceManager.getVersion();
            info.add(new Setting(URI, SettingsDirectory.DEVICE_PLATFORM_VERSION,
                    Integer.toString(version), SettingType.DEVICE_STATUS));
        } catch (NoSuchMethodException e) {
            info.add(new Setting(URI, SettingsDirectory.DEVICE_PLATFORM_VERSION,
                    context.getString(R.string.platform_not_available),
                    SettingType.DEVICE_STATUS));
        }

        // Persisting happens every time properties are gathered, so each request build also
        // refreshes the stored status settings.
        saveDeviceProperties(info, context);

        return info;
    }

    public static void saveDeviceProperties(final ArrayList<Setting> settings, Context context) {
        final DmSettingsUtil util = new DmSettingsUtil();
        for (Setting s : settings) {
            // Null values are stored as "", while the list handed back to the caller keeps the
            // nulls.
            util.update(context, DmSetting.status(s.uri, s.key, s.value != null ? s.value : "", 0L));
        }
    }

    /**
     * @return The device's IMEI
     */
    protected String getImei(Context context) {
        // Returns the raw telephony device id with no MAC fallback, unlike the DEVICE_IMEI
        // property, so it can be null.
        final TelephonyManager telephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyMgr.getDeviceId();
    }

    /**
     * Create the provisioning request. This is composed of the username,
     * one-time password, imei, the device properties and the public keys,
     * serialized and encrypted with the password.
     * @param provisionType
     * @return the encrypted request, or null if the key pairs could not be generated
     * @throws TException
     */
    private String createProvisionRequest(Context context, String iv, int provisionType)
            throws TException {

        // The request carries the user's one-time password and the raw device id as well as the
        // full device property list.
        final ProvisionRequest provReq = new ProvisionRequest();
        provReq.magicNumber = 9853;
        provReq.userEmail = mUsername;
        provReq.userOtp = mPassword;
        provReq.imei = getImei(context);
        provReq.deviceProperties = getDevicePropertiesForInstance(context);

        provReq.setDeviceRoutingClass(RoutingAddress.AddressClass.DEVICE.value);
        provReq.setServiceRoutingIdAtBoot(2);

        String cipherText = null;
        // Fresh pairs are made for every call and replace any earlier mPair and mPairAtBoot, so
        // only the latest request's response can be processed.
        try {
            // Generate public/private key pair for active and boot time
            mPair = EncryptionUtils.generateKeyPair();
            PublicKey pubKey = mPair.getPublic();
            // Base64.Encoding.NO_WRAP = 2
            provReq.devicePubKey = new String(EncryptionUtils.base64.encode(
                    pubKey.getEncoded(), 2));
            mPairAtBoot = EncryptionUtils.generateKeyPair();
            PublicKey pubKeyAtBoot = mPairAtBoot.getPublic();
            // Base64.Encoding.NO_WRAP = 2
            provReq.devicePubKeyAtBoot = new String(EncryptionUtils.base64.encode(
                    pubKeyAtBoot.getEncoded(), 2));
            Debug3LM.spew(TAG, "Created and encoded new public/private key pairs");
        } catch (NoSuchAlgorithmException e) {
            return cipherText;
        }
        // Generate the cipher using the password
        TSerializer serializer = new TSerializer(new TBinaryProtocol.Factory());
        // Serialized with the Thrift binary protocol, then encrypted with the password and IV.
        byte[] encryptedBlob = serializer.serialize(provReq);
        cipherText = EncryptionUtils.encrypt(encryptedBlob, mPassword, iv);
        // Round-trip check: the ciphertext is decrypted again and compared byte by byte with the
        // plain blob; a mismatch throws TException, which authenticateUser maps to the unreachable
        // response.
        byte[] returned = EncryptionUtils.decrypt(cipherText, mPassword, iv);
        for (int i = 0; i < returned.length; i++) {
            if (encryptedBlob[i] != returned[i]) {
                throw new TException("Decryption failed");
            }
        }
        return cipherText;
    }

    /**
     *
     * @param resp Provision Response
     * @return List of settings received from the backend
     */
    private List<Setting> processProvisionResponse(Context context,
            ProvisionResponse resp, String iv, int provisionType) throws Exception {

        Debug3LM.spew(TAG, "Provision response len:" + resp.toString().length());
        // Decrypted with the same password and IV that encrypted the request, then deserialized
        // with the Thrift binary protocol.
        byte[] decryptedBlob = EncryptionUtils.decrypt(resp.provisionResponseConfig, mPassword, iv);
        TDeserializer deserializer = new TDeserializer(new TBinaryProtocol.Factory());
        ProvisionResponseConfig config = new ProvisionResponseConfig();
        deserializer.deserialize(config, decryptedBlob);

        // Keep the returned enterprise key/value pairs that we need to update
        List<Setting> settings = config.getEnterpriseSettings();

        // Extract the device certificate and store it within the KeyManager
        if (config.certChain == null || config.certChain.size() == 0) {
            // For non-enterprise types a missing normal chain is accepted, and a present one is
            // ignored.
            if (provisionType == PROVISION_ENTERPRISE) {
                Debug3LM.error(TAG, "Device cert chain is null or empty", null);
                throw new Exception("Device cert chain is null or empty");
            }
        } else {
            if (provisionType == PROVISION_ENTERPRISE) {
                // Entries 1 and 2 are also stored on their own under aliases "1" and "2"; entry 0
                // is kept only inside the key entry. Example: a chain of four stores entries 1 and
                // 2 separately, while entries 0 and 3 sit only in the chain saved with "key".
                X509Certificate[] chain = new X509Certificate[config.certChain.size()];
                for (int i = 0; i < config.certChain.size(); ++i) {
                    X509Certificate cert = EncryptionUtils.extractCertificate(config.certChain.get(i));
                    chain[i] = cert;
                    if ((i > 0) && (i < 3)) {
                        mKeyManager.addCertificate(i + "", chain[i]);
                    }
                }
                // The certificate chain is stored with the private half of the pair generated for
                // this request.
                mKeyManager.addKey("key", mPair.getPrivate(), chain);
            }
        }

        // Decrypt the transportation key with the private key pair
        if (config.transKey == null || config.transKey.equals("")) {
            if (provisionType == PROVISION_ENTERPRISE) {
                Debug3LM.error(TAG, "Device transport key is null or empty", null);
                throw new Exception("Device transport key is null or empty", null);
            }
        } else {
            if (provisionType == PROVISION_ENTERPRISE) {
                // The transport key arrives wrapped and is unwrapped with the request's private
                // key before being stored.
                mKeyManager.addSecretKey("keytrans",
                        EncryptionUtils.extractSecretKey(config.transKey, mPair.getPrivate()));
            }
        }

        // Extract the device certificate for boot time and store it within the KeyManager
        if (config.certChainAtBoot == null || config.certChainAtBoot.size() == 0) {
            // The boot-time chain and transport key are required for every provision type.
            Debug3LM.error(TAG, "Device cert chain is null or empty", null);
            throw new Exception("Device cert chain is null or empty");
        } else {
            X509Certificate[] chain = new X509Certificate[config.certChainAtBoot.size()];
            for (int i = 0; i < config.certChainAtBoot.size(); ++i) {
                X509Certificate cert = EncryptionUtils.extractCertificate(config.certChainAtBoot.get(i));
                chain[i] = cert;
                if ((i > 0) && (i < 3)) {
                   mKeyManager.addCertificateForBoot(i + "", chain[i]);
                }
            }
            // Boot entries mirror the normal ones, in the separate boot store and with the boot
            // pair's private key.
            mKeyManager.addKeyForBoot("key", mPairAtBoot.getPrivate(), chain);
        }
        // Decrypt the transportation key for boot time with the private key pair for boot time
        if (config.transKeyAtBoot == null || config.transKeyAtBoot.equals("")) {
            Debug3LM.error(TAG, "Device transport key is null or empty", null);
            throw new Exception("Device transport key is null or empty");
        } else {
            mKeyManager.addSecretKeyForBoot("keytrans",
                    EncryptionUtils.extractSecretKey(config.transKeyAtBoot, mPairAtBoot.getPrivate()));
        }
        // Nothing is written to storage until this point; on failure the exception reaches
        // authenticateUser, which returns the processing-error response.
        if (!mKeyManager.saveKeyStores(provisionType)) {
            Debug3LM.error(TAG, "Could not save key stores.", null);
                    throw new Exception("Failed to save key stores; critical error");
        }
        mKeyManager.loadKeyStores(); // Reloading the keystore to reflect in memory the new changes
        return settings;
    }

    /**
     * Stores the settings received from the backend and enables the boot lock
     * for enterprise provisioning.
     */
    protected void onSuccessfulProvision(Context context, List<Setting> settings, int provisionType) {

        // Runs only after the key stores were saved, so settings are never applied for a
        // provisioning whose keys failed.
        mDmSettingsUtil.deDupAndUpdate(context, settings, 0L);

        if (provisionType == ProvisionDevice.PROVISION_ENTERPRISE) {
            enableBootlock();
        }
    }

    /**
     * Create the reprovisioning request. This should be composed of the basic
     * info such as imei, device properties etc.
     * @param provisionType
     * @return the encoded request, or null if the stored keys could not be read
     * @throws TException
     */
    private String createReprovisionRequest(Context context, String iv, int provisionType) throws TException {

        // The request carries no password; instead it is signed below with a stored device key.
        final ReprovisionRequest reprovisionReq = new ReprovisionRequest();
        reprovisionReq.magicNumber = 9853;
        reprovisionReq.userEmail = mUsername;
        reprovisionReq.imei = getImei(context);
        reprovisionReq.deviceProperties = getDevicePropertiesForInstance(context);

        reprovisionReq.setDeviceRoutingClass(RoutingAddress.AddressClass.DEVICE.value);
        // Placeholder until the enterprise id is read from the boot certificate; every failure to
        // read it returns null.
        reprovisionReq.deviceEnterpriseId = -1;
        // Cleared first so that a failed key lookup leaves both pairs null rather than holding
        // pairs from an earlier request.
        mPair = null;
        mPairAtBoot = null;

        PrivateKey devPrivateKey = null;
        // Only enterprise devices hold a normal device key; for other types an empty public key is
        // sent and the boot key signs instead.
        if (provisionType == PROVISION_ENTERPRISE) {
            try {
                devPrivateKey = mKeyManager.getKey("key");
                Certificate devCert = mKeyManager.getCertificate("key");
                if ((devPrivateKey == null) || (devCert == null)) {
                    Debug3LM.error(TAG, "Could not retrieve private/public key pair", null);
                    return null;
                }
                // The rebuilt pair lets processReprovisionResponse unwrap the new normal transport
                // key.
                mPair = new KeyPair(devCert.getPublicKey(), devPrivateKey);
                reprovisionReq.devicePubKey = EncryptionUtils.encode(devCert.getPublicKey().getEncoded());
                Debug3LM.spew(TAG, "Retrieved public/private key pair");
            } catch (KeyStoreException e) {
                return null;
            }
        } else {
            reprovisionReq.devicePubKey = "";
            Debug3LM.spew(TAG, "Skipped regular key pair");
        }
        PrivateKey devPrivateKeyAtBoot = null;
        try {
            // The boot key pair is required for every provision type; without it, or on a key
            // store error, the method returns null.
            devPrivateKeyAtBoot = mKeyManager.getKeyForBoot("key");
            Certificate devCertAtBoot = mKeyManager.getCertificateForBoot("key");
            if ((devPrivateKeyAtBoot == null) || (devCertAtBoot == null)) {
                Debug3LM.error(TAG, "Could not retrieve private/public boot key pair", null);
                return null;
            }
            mPairAtBoot = new KeyPair(devCertAtBoot.getPublicKey(), devPrivateKeyAtBoot);
            reprovisionReq.devicePubKeyAtBoot = EncryptionUtils.encode(devCertAtBoot.getPublicKey().getEncoded());
            try {
                // The enterprise id comes from the routing address held in the boot certificate.
                RoutingAddress routingAddress = RoutingCertificateUtils
                        .getRoutingAddressFromCertificate(devCertAtBoot);
                reprovisionReq.deviceEnterpriseId = RoutingAddress.getEnterpriseId(routingAddress
                        .toAddress());
            } catch (RoutingException e) {
                Debug3LM.error(TAG, "Could not extract enterprise ID", e);
                return null;
            }

            Debug3LM.spew(TAG, "Retrieved public/private boot key pair");
        } catch (KeyStoreException e) {
            return null;
        }
        try {
            // SHA1withRSA over "REPROVISION", the device id, the user, the normal public key and
            // the boot public key, in that order, using the platform default charset; the server's
            // check must use the same order. A null device id makes getBytes throw, which the
            // catch below turns into a null signature.
            Signature devRequestSig = Signature.getInstance("SHA1withRSA");
            if (provisionType == PROVISION_ENTERPRISE) {
                devRequestSig.initSign(devPrivateKey);
            } else {
                devRequestSig.initSign(devPrivateKeyAtBoot);
            }
            devRequestSig.update("REPROVISION".getBytes());
            devRequestSig.update(reprovisionReq.imei.getBytes());
            devRequestSig.update(reprovisionReq.userEmail.getBytes());
            devRequestSig.update(reprovisionReq.devicePubKey.getBytes());
            devRequestSig.update(reprovisionReq.devicePubKeyAtBoot.getBytes());
            reprovisionReq.userSig = EncryptionUtils.encode(devRequestSig.sign());
            Debug3LM.spew(TAG, "Signed the reprovision request");
        } catch (Exception e) {
            Debug3LM.error(TAG, "Error during signing: " + e.toString(), e);
            e.printStackTrace();
            // A signing failure still lets the request be built and sent, with no signature.
            reprovisionReq.userSig = null;
        }

        TSerializer serializer = new TSerializer(new TBinaryProtocol.Factory());
        byte[] encodedBlob = serializer.serialize(reprovisionReq);
        // The serialized request is encoded with EncryptionUtils.encode, not encrypted.
        return EncryptionUtils.encode(encodedBlob);
    }

    private void processReprovisionResponse(ProvisionResponse resp, String iv, int provisionType)
            throws Exception {

        Debug3LM.spew(TAG, "Reprovision response len:" + resp.toString().length());
        // The response config is only decoded, matching the encoded request; the IV parameter is
        // not used here.
        byte[] decodedBlob = EncryptionUtils.decode(resp.provisionResponseConfig);
        TDeserializer deserializer = new TDeserializer(new TBinaryProtocol.Factory());
        ProvisionResponseConfig config = new ProvisionResponseConfig();
        deserializer.deserialize(config, decodedBlob);

        // Keep the returned enterprise key/value pairs that we need to update
        List<Setting> settings = config.getEnterpriseSettings();

        // Extract the device certificate and store it within the KeyManager
        if (config.certChain == null || config.certChain.size() == 0) {
            // Enterprise needs a new normal chain; consumer must not get one; any other type, such
            // as PROVISION_UNKNOWN, stores a received chain like enterprise.
            if (provisionType == PROVISION_ENTERPRISE) {
                Debug3LM.error(TAG, "Device cert chain is null or empty", null);
                throw new Exception("Device cert chain is null or empty");
            }
        } else {
            if (provisionType == PROVISION_CONSUMER) {
                Debug3LM.error(TAG, "Device cert chain not null for consumer", null);
                throw new Exception("Device cert chain not null for consumer");
            } else {
                X509Certificate[] chain = new X509Certificate[config.certChain.size()];
                for (int i = 0; i < config.certChain.size(); ++i) {
                    X509Certificate cert = EncryptionUtils.extractCertificate(config.certChain.get(i));
                    chain[i] = cert;
                    if ((i > 0) && (i < 3)) {
                        mKeyManager.addCertificate(i + "", chain[i]);
                    }
                }
                // The new chain is attached to the existing "key" entry, keeping the stored
                // private key, unlike first provisioning, which stores a new key.
                mKeyManager.addNewCertToKey("key", chain);
            }
        }

        // Decrypt the transportation key with the private key pair
        if (config.transKey == null || config.transKey.equals("")) {
            if (provisionType == PROVISION_ENTERPRISE) {
                Debug3LM.error(TAG, "Device transport key is null or empty", null);
                throw new Exception("Device transport key is null or empty");
            }
        } else {
            if (provisionType == PROVISION_ENTERPRISE) {
                // Unwrapped with the stored enterprise key loaded into mPair by
                // createReprovisionRequest.
                mKeyManager.addSecretKey("keytrans",
                        EncryptionUtils.extractSecretKey(config.transKey, mPair.getPrivate()));
            }
        }

        // Both boot items are checked before any boot entry is stored, although normal-chain
        // entries may already be in the in-memory key manager when one of these checks throws.
        if (config.certChainAtBoot == null || config.certChainAtBoot.size() == 0) {
            Debug3LM.error(TAG, "Device cert chain is null or empty", null);
            throw new Exception("Device cert chain is null or empty");
        }
        if (config.transKeyAtBoot == null || config.transKeyAtBoot.equals("")) {
            Debug3LM.error(TAG, "Device transport key is null or empty", null);
            throw new Exception("Device transport key is null or empty");
        }
        X509Certificate[] chain = new X509Certificate[config.certChainAtBoot.size()];
        for (int i = 0; i < config.certChainAtBoot.size(); ++i) {
            X509Certificate cert = EncryptionUtils.extractCertificate(config.certChainAtBoot.get(i));
            chain[i] = cert;
            if ((i > 0) && (i < 3)) {
                mKeyManager.addCertificateForBoot(i + "", chain[i]);
            }
        }
        // As with the normal chain, the new boot chain is attached to the existing boot key entry.
        mKeyManager.addNewCertToKeyForBoot("key", chain);
        mKeyManager.addSecretKeyForBoot("keytrans",
                EncryptionUtils.extractSecretKey(config.transKeyAtBoot,
                        mPairAtBoot.getPrivate()));

        // On failure the exception reaches reprovisionDevice, which returns the unreachable
        // response; the settings below are applied only after the stores were saved and reloaded.
        if (!mKeyManager.saveKeyStores(provisionType)) {
            throw new Exception("Could not save key stores on reprovision");
        }
        mKeyManager.loadKeyStores(); // Reloading the keystore to reflect in memory the new changes

        // Update the settings passed by dmbackend
        mDmSettingsUtil.deDupAndUpdate(mContext, settings, 0L);
    }
}
