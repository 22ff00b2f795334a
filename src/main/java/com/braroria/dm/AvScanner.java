package com.braroria.dm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.braroria.dm.api.PublicKeyWhitelist;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.rpc.dm.ActivationType;
import com.braroria.rpc.dm.SettingState;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An anti-virus scanner connected to a server via HTTPS.
 *
 */
class AvScanner {
    public static final String TAG = "AvScanner";
    
    /** An enumerated value to indicate the AV scan result */
    public enum AvResult {UNKNOWN, GOOD, BAD};

    /** Magic we put in the scan queue to tell the scanner to exit or to update the blacklist */
    private static final String SCAN_ACTION_PREFIX = "! ";
    private static final String SCAN_ACTION_TEARDOWN = SCAN_ACTION_PREFIX + "TEARDOWN";
    private static final String SCAN_ACTION_UPDATE_BLACKLIST = SCAN_ACTION_PREFIX + "UPDATE_BLACKLIST";

    /** Used to access the current scan server information, as set in configure() */
    private static Object sSourceMutex = new Object();

    /** The current scan server information, as set in configure() */
    private static String sSourceUrl = "";
    private static PackageManager sPackageManager = null;
    private static DeviceManagerComponentState sState = null;
    private static Context sContext = null;

    /** The ApkAdministration handle */
    private static ApkAdministration sApkAdmin = null;

    /** The class that keeps persistent settings */
    private static DmSettingsUtil sDmSettingsUtil = null;

    /** The maximum number of outstanding scan requests on the queue */
    private static final int MAX_REQUESTS = 1000;

    /** The inter-field separator in blacklist responses */
    private static final String NQSEP = "-_-";

    /** The queue of pending scan requests. */
    private static ArrayBlockingQueue<String> sQueue = new ArrayBlockingQueue<String>(MAX_REQUESTS);

    /** The scan thread. */
    private static Thread sThread = null;
    
    private static final String NQ_ALIAS = "nqcred";
    private static final String CLIENT_ALIAS = "nqclientcred";
    
    private static byte OBFUSCATION_VALUE = (byte)'n';

    /**
     * Initialize the AvScanner system.
     */
    public static synchronized void start() {
        if ( sThread == null ) {
            // Grab the queue locally since a teardown replaces it with a new one
            final ArrayBlockingQueue<String> myQueue = sQueue;
            sThread = new Thread() {
                @Override
                public void run() {
                    Debug3LM.spew(TAG, "AV scan thread starting");
                    while ( true ) {
                        try {
                            String scanRequest = myQueue.take();
                            if ( SCAN_ACTION_TEARDOWN.equals(scanRequest) ) {
                                break;
                            }
                            else if ( SCAN_ACTION_UPDATE_BLACKLIST.equals(scanRequest) ) {
                                getBlacklistFromNQ();
                            }
                            else if ( !scanRequest.startsWith(SCAN_ACTION_PREFIX) ) {
                                scanOnePackage(scanRequest);
                            }
                        }
                        catch ( InterruptedException e ) {
                            // Just keep going
                            Debug3LM.spew(TAG, "AV scan thread interrupted");
                        }
                        catch ( RuntimeException e ) {
                            Debug3LM.error(TAG, "AV scan request failed", e);
                        }
                    }
                    Debug3LM.spew(TAG, "AV scan thread exiting");
                }
            };
            sThread.start();
        }
        else {
            Debug3LM.spew(TAG, "AV scan thread already started");
        }
    }

    /**
     * Teardown the AV scanner system.
     */
    public static synchronized void teardown() {
        if ( sThread != null ) {
            sQueue.offer(SCAN_ACTION_TEARDOWN);
            // Make all existing scan requests invalid by creating
            // a new queue
            //
            sQueue = new ArrayBlockingQueue<String>(MAX_REQUESTS);
            sThread = null;
        }
    }

    /**
     * The inner scan workhorse function.  For a given package name,
     * see if it is installed and if so, submit it to the anti-virus
     * scaner for analysis.  If the analysis comes back bad,
     * initiate an uninstall procedure.
     *
     * @param pkgName the package name to analyze
     */
    private static void scanOnePackage(String pkgName) {
        AvResult res = scanInstalledPackageViaNQ(pkgName);
        if ( res == AvResult.BAD ) {
            Intent deleteIntent = new Intent(Intent.ACTION_DELETE);
            deleteIntent.setData(Uri.parse("package:"+pkgName));
            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(deleteIntent);
            String notifyText = sContext.getString(R.string.uninstall_required_text) + " " + pkgName;
            sApkAdmin.notifyUser(null, notifyText);
        }
    }

    /**
     * Configure AvScanner with updated settings from the server.
     *
     * @param setting the setting with the AV scan server configuration
     * @param dmSettingsUtil the persistent settings utility
     * @param deviceConnectionSvc the DeviceConnectionService handle
     * @param apkAdmin the ApkAdministration handle
     * @param appCtx the application context
     * @param state the DeviceManagerComponentState instance
     * @param pkgMgr the PackageManager instance
     */
    public static synchronized void configure(DmSetting setting,
                DmSettingsUtil dmSettingsUtil,
                DeviceConnectionService deviceConnectionSvc,
                ApkAdministration apkAdmin,
                Context appCtx,
                DeviceManagerComponentState state,
                PackageManager pkgMgr) {

        String value = setting.value;

        if ( value == null || value.trim().length() == 0 ) {
            value = "{}";
        }

        String sourceUrl = null;

        try {
            JSONObject jsonAv = new JSONObject(value);
            JSONObject jsonNq = null;
            if ( jsonAv.has("nq") ) {
                jsonNq = jsonAv.getJSONObject("nq");
            }
            if ( jsonNq != null ) {
                if ( jsonNq.has("url") ) {
                    sourceUrl = jsonNq.getString("url");
                }
            }
        }
        catch ( JSONException e ) {
            setting.markFailed(dmSettingsUtil, deviceConnectionSvc, DmSetting.ExecutionErrorCodes.BAD_SERVER_COMMAND);
            // This is a bogus server configuration
            //
            return;
        }

        Debug3LM.spew(TAG, "Configuring NQ AV scan with URL " + sourceUrl);

        synchronized(sSourceMutex) {
            sSourceUrl = sourceUrl;
            sPackageManager = pkgMgr;
            sContext = appCtx;
            sState = state;
            sApkAdmin = apkAdmin;
            sDmSettingsUtil = dmSettingsUtil;
        }

        setting.markSuccessful(dmSettingsUtil, deviceConnectionSvc);

        if ( sourceUrl != null && ! SettingsDirectory.getInstance().isActivationPingSent(appCtx, ActivationType.NQ_ACTIVATION) ) {
            sDmSettingsUtil.update(appCtx, DmSetting.status(SettingsDirectory.URI_SETTINGS_SYNC,
                    SettingsDirectory.API_USER_PACKAGE,
                    sourceUrl, 0L));
            ActivationPing ping = new ActivationPing(appCtx, ActivationType.NQ_ACTIVATION);
            ping.start();
        }
    }

    /**
     * Submit a request to scan a package name for dangerous behavior.
     *
     * @param pkgName the name of the packeg to analyze
     */
    public static synchronized void submitScanRequest(String pkgName) {
        if ( pkgName != null && ! pkgName.startsWith(SCAN_ACTION_PREFIX) ) {
            sQueue.offer(pkgName);
        }
        else {
            Debug3LM.warn(TAG, "Illegal package name to scan '" + pkgName + "'");
        }
    }

    /**
     * Submit a request to update the blacklist in ApkAdmin
     */
    public static synchronized void submitBlacklistUpdateRequest() {
        sQueue.offer(SCAN_ACTION_UPDATE_BLACKLIST);
    }

    /** 
     * Creates an HttpClient that we use to talk to the NQ security server,
     * using the set of known good and key pairs that identify us.
     *
     * @return the new HttpClient or null if we are unable to create an HttpClient
     */
    public static HttpClient getNQHttpClient() {
        HttpClient httpClient = null;
        try {
            // Make a store of certificates to trust that only trusts the NQ cert
            KeyStore trustStore = KeyManager3LM.getRootStore(sContext, new int[]{R.raw.nqcert}, new String[]{"nqcred"});
            KeyStore keyStore = KeyManager3LM.getClientKeyStore(sContext, new int[]{R.raw.nqclientkey_pk8, R.raw.nqclientcert}, new String[]{"nqclientcred", "nqclientcred"});
            SSLSocketFactory sf = new NQSSLSocketFactory(keyStore, trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            httpClient = new DefaultHttpClient(ccm, params);
        }
        catch ( Exception e ) {
            // This is OK to return null here
        }
        return httpClient;
    }

    /**
     * Obfuscate a byte array.  Currently the blob is returned unchanged.
     *
     * @param blob the blob to obfuscate
     */
    private static byte[] obfuscateBlob(byte[] blob) {
        return blob;
    }

    /**
     * Escapes a value for use inside a double-quoted XML attribute.
     */
    private static String escapeXmlAttr(String value) {
        if ( value == null ) {
            return null;
        }
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("'", "&apos;");
    }

    /**
     * Executes a request, reads the whole response body and releases the client's connections.
     */
    private static String readResponse(HttpClient httpClient, HttpUriRequest request) throws IOException {
        try {
            HttpEntity entity = httpClient.execute(request).getEntity();
            byte[] body = (entity == null) ? null : EntityUtils.toByteArray(entity);
            return (body == null) ? "" : new String(body);
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Given a package name the inner workhorse function that submits a request to
     * the NQ scan server to see if the package name is dangerous or not.
     *
     * @param pkgName the name of the packeg to analyze
     * @return an AvResult with the result of the scan (GOOD if the package or the scan
     *      server URL is unknown, UNKNOWN if the server can't be reached)
     */
    private static AvResult scanInstalledPackageViaNQ(String pkgName) {
        HttpPost httpPost =  null;
        PackageManager pkgMgr = null;

        synchronized(sSourceMutex) {
            if ( sSourceUrl == null || "".equals(sSourceUrl) || sPackageManager == null ) {
                // Can't run without a URL/package manager
                //
                return AvResult.GOOD;
            }
            httpPost = new HttpPost(sSourceUrl);
            pkgMgr = sPackageManager;
        }

        String publicKey = null;
        String certSha1 = null;
        String versionName = null;
        String versionCode = null;

        // Get the locally cached information about the package from the package manager
        // onto the stack.
        //
        try {
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            versionName = pkgInfo.versionName;
            versionCode = Integer.toString(pkgInfo.versionCode);
            for ( Signature pkgCert : pkgInfo.signatures ) {
                byte[] developerCert = pkgCert.toByteArray();
                publicKey = PublicKeyWhitelist.getPublicKeyHex(developerCert);
                certSha1 = PublicKeyWhitelist.getCertSha1Hex(developerCert);
            }
            if ( publicKey == null || certSha1 == null ) {
                Debug3LM.spew(TAG, "Could not get signing info for package '" + pkgName + "'");
                return AvResult.BAD;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Debug3LM.warn(TAG, "Could not look up package '" + pkgName + "'");
            return AvResult.GOOD;
        }

        // Build up an XML structure representing the scan request
        //
        try {
            String xmlRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            xmlRequest += "<Request><action name=\"security\"/>";
            xmlRequest += "<Pkgs>";
            // We always assume only one package for simplicity
            //
            xmlRequest += "<Apk id=\"0\" ";
            xmlRequest += "pkgName=\"" + escapeXmlAttr(pkgName) + "\" ";
            xmlRequest += "versionCode=\"" + versionCode + "\" ";
            xmlRequest += "versionName=\"" + escapeXmlAttr(versionName) + "\" ";
            xmlRequest += "publicKey=\"" + publicKey + "\" ";
            xmlRequest += "certsha1=\"" + certSha1 + "\">";
            xmlRequest += "</Apk>";
            xmlRequest += "</Pkgs></Request>";
            ByteArrayEntity obfuscatedRequest = new ByteArrayEntity(obfuscateBlob(xmlRequest.getBytes()));
            obfuscatedRequest.setContentType("application/octet-stream");
            httpPost.setEntity(obfuscatedRequest);
            httpPost.setHeader("X-NQ-HTTP", "1");
            HttpClient httpClient = getNQHttpClient();
            if ( httpClient == null ) {
                // If the client can't be created, play safe
                Debug3LM.spew(TAG, "Could not init SCAN HTTPS client");
                return AvResult.UNKNOWN;
            }
            String xmlResponse = readResponse(httpClient, httpPost);
            if ( xmlResponse.indexOf("result=\"10\"") >= 0 ) {
                Debug3LM.spew(TAG, "Package '" + pkgName + "' is dangerous");
                return AvResult.BAD;
            }
        }
        catch ( ClientProtocolException e ) {
            return AvResult.UNKNOWN;
        }
        catch ( IOException e ) {
            return AvResult.UNKNOWN;
        }
        Debug3LM.spew(TAG, "Package '" + pkgName + "' is not dangerous");
        return AvResult.GOOD;
    }

    /**
     * Fetches an updated blacklist of packages from NQ and updates our
     * APK manager with it to prevent installs from happening.
     */
    private static void getBlacklistFromNQ() {
        HttpPost httpPost =  null;
        PackageManager pkgMgr = null;

        synchronized(sSourceMutex) {
            if ( sSourceUrl == null || "".equals(sSourceUrl) || sPackageManager == null ) {
                // Can't run without a URL/package manager
                //
                return;
            }
            httpPost = new HttpPost(sSourceUrl);
            pkgMgr = sPackageManager;
        }

        String blacklistUrl = null;

        // Build up an XML structure requesting the blacklist location
        //
        try {
            String xmlRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            xmlRequest += "<Request><action name=\"getblacklist\"/>";
            xmlRequest += "<blacklist version=\"\"/></Request>";
            ByteArrayEntity obfuscatedRequest = new ByteArrayEntity(obfuscateBlob(xmlRequest.getBytes()));
            obfuscatedRequest.setContentType("application/octet-stream");
            httpPost.setEntity(obfuscatedRequest);
            httpPost.setHeader("X-NQ-HTTP", "1");
            HttpClient httpClient = getNQHttpClient();
            if ( httpClient == null ) {
                // If the client can't be created, play safe
                Debug3LM.warn(TAG, "Could not init URL HTTPS client");
                return;
            }
            String xmlResponse = readResponse(httpClient, httpPost);
            int urlOffset = xmlResponse.indexOf("URL=\"");
            if ( urlOffset < 0 ) {
                Debug3LM.warn(TAG, "Can't process blacklist URL");
                return;
            }
            String xmlFromUrl = xmlResponse.substring(urlOffset + 5);
            int urlEnd = xmlFromUrl.indexOf("\"");
            if ( urlEnd < 0 ) {
                Debug3LM.warn(TAG, "Can't process blacklist URL");
                return;
            }
            blacklistUrl = xmlFromUrl.substring(0, urlEnd);
            Debug3LM.spew(TAG, "Got blacklist URL: " + blacklistUrl);
        }
        catch ( ClientProtocolException e ) {
            Debug3LM.error(TAG, "Could not fetch blacklist URL", e);
            return;
        }
        catch ( IOException e ) {
            Debug3LM.error(TAG, "Could not fetch blacklist URL", e);
            return;
        }

        HttpGet httpGet = new HttpGet(blacklistUrl);
        String xmlResponse = null;
        try {
            HttpClient httpClient = getNQHttpClient();
            if ( httpClient == null ) {
                Debug3LM.warn(TAG, "Could not init BL HTTPS client");
                return;
            }
            xmlResponse = readResponse(httpClient, httpGet);
        }
        catch ( ClientProtocolException e ) {
            Debug3LM.error(TAG, "Could not fetch blacklist", e);
            return;
        }
        catch ( IOException e ) {
            Debug3LM.error(TAG, "Could not fetch blacklist", e);
            return;
        }
        // Massage the contents into the black list array
        String[] blackList = xmlResponse.split("\n");
        if ( blackList != null && blackList.length > 0 ) {
            Debug3LM.spew(TAG, "Received " + Integer.toString(blackList.length) + " blacklist entries");
            StringBuffer packageBL = new StringBuffer();
            for ( int blIx = 0; blIx < blackList.length; blIx++ ) {
                int sepIx = blackList[blIx].indexOf(NQSEP);
                if ( sepIx < 0 ) {
                    continue;
                }
                if ( packageBL.length() > 0 ) {
                    packageBL.append(",");
                }
                packageBL.append(blackList[blIx].substring(0, sepIx));
            }
            // Persist the new blacklist
            sDmSettingsUtil.update(sState.deviceConnectionService, 
                        DmSetting.status(SettingsDirectory.URI_APK_ADMIN, "av_blacklist", packageBL.toString(), SettingsDirectory.getCurrentWatermark(), SettingState.SUCCESS, System.currentTimeMillis(), System.currentTimeMillis(), ""));

            // Get ApkAdministration to update the disabled list immedately
            Intent intent = new Intent("com.braroria.dm.BLACKLIST_UPDATED");
            DeviceConnectionService.launchService(sContext, "ApkAdministration",
                    intent);
        }
    }

    /**
     * An inner-class used to hang the HTTPS client keys and certs
     * off of our HTTPS client.
     */
    public static class NQSSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public NQSSLSocketFactory(KeyStore clientkey, KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            final KeyStore clientkeystore = clientkey; 
            final KeyStore servertruststore = truststore; 

            // Only trust the pinned NQ server certificate
            TrustManager tm = new X509TrustManager() { 

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException(); 
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // See if we can trust this server 
                    try {
                        if ( chain[0].equals(servertruststore.getCertificate(NQ_ALIAS)) ) {
                            return; 
                        }
                    }
                    catch ( KeyStoreException e ) {
                        Debug3LM.warn(TAG, "Could not get NQ certificate"); 
                    }
                    throw new CertificateException(); 
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

            };

            /* 
             * The modern age friendly key manager is called "x509keymanager"
             */
            KeyManager km = new X509KeyManager() {

                public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                    return CLIENT_ALIAS; 
                }

                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                    return CLIENT_ALIAS; 
                }

                public X509Certificate[] getCertificateChain(String alias) {
                    X509Certificate[] x509Cert = null; 
                    try {
                        Certificate[] tmp = clientkeystore.getCertificateChain(alias); 
                        x509Cert = new X509Certificate[tmp.length]; 
                        for ( int tmpIx = 0; tmpIx < tmp.length; tmpIx++ ) {
                            x509Cert[tmpIx] = (X509Certificate)tmp[tmpIx]; 
                        }
                    }
                    catch ( KeyStoreException e) {
                        Debug3LM.warn(TAG, "Error getting cert chain"); 
                        x509Cert = null; 
                    }
                    catch ( ClassCastException e) {
                        Debug3LM.warn(TAG, "Error casting to X.509"); 
                        x509Cert = null; 
                    }
                    return x509Cert;
                }

                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return new String[]{CLIENT_ALIAS}; 
                }

                public PrivateKey getPrivateKey(String alias) {
                    PrivateKey privateKey = null; 
                    try {
                        privateKey = (PrivateKey) clientkeystore.getKey(alias, KeyManager3LM.getRootStorePwdAsChars()); 
                    }
                    catch ( KeyStoreException e ) {
                        Debug3LM.warn(TAG, "Error getting private key"); 
                        privateKey = null; 
                    }
                    catch ( NoSuchAlgorithmException e ) {
                        Debug3LM.warn(TAG, "Error getting private key (algo)"); 
                        privateKey = null; 
                    }
                    catch ( UnrecoverableKeyException e ) {
                        Debug3LM.warn(TAG, "Error getting private key (unrecoverable)"); 
                        privateKey = null; 
                    }
                    return privateKey;
                }

                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return new String[]{CLIENT_ALIAS}; 
                }

            };
            

            sslContext.init(new KeyManager[]{km}, new TrustManager[]{tm}, null); 
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
