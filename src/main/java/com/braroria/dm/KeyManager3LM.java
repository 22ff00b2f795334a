package com.braroria.dm;

import android.content.Context;
import android.util.Base64;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.platform.KeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.SecretKey;

/**
 * Class dealing with keymanager handling between 3LM
 * modules and appropriate key stores.
 */
public class KeyManager3LM {
    /**
     * Private constants
     */
    /** Module tag used for logging */
    private static final String TAG = ProvisionDevice.TAG;

    /**
     * Also protects private key entries created by getClientKeyStore.
     */
    private static final String ROOT_KEYSTORE_PWD = "3lm_root_keystore_pwd";

    /**
     * File name inside the app's private files directory.
     */
    private final String BOOT_KEYSTORE_PATH = "3lm_boot_keystore.jks";
    private final String BOOT_KEYSTORE_PWD = "3lm_boot_keystore_pwd";
    /**
     * Name of the entry in the Android key store that holds the Base64 regular store.
     */
    private final String SYSTEM_KEYSTORE_KEY = "3lm_keystore";
    private final String SYSTEM_KEYSTORE_PWD = "3lm_keystore_pwd";


    /**
     * Class fields
     */
    private static KeyManager3LM mInstance = null;
    private KeyStore mAndroidKeyStore; /**< android KeyStore reference */
    private java.security.KeyStore ks = null; /**< Current keystore */
    private java.security.KeyStore ksBoot = null; /**< Boot keystore */
    private boolean mIsInitialized = false; /**< Flag if keystore already initialized */
    private Context mContext = null; /**< Current context */

    /**
     * Private constructor for default initiation
     * @param context Current context
     */
    private KeyManager3LM(Context context) {
        mContext = context;
    }

    /**
     * Protected constructor with a preset regular keystore
     * @param keystore 'Forced' regular keystore
     */
    protected KeyManager3LM(java.security.KeyStore keystore) {
        mContext = null;
        ks = keystore;
        mIsInitialized = true;
    }

    /**
     * Get singleton like instance
     * @param context Current context
     * @return Instance of key manager 3lm
     */
    public synchronized static KeyManager3LM getInstance(Context context) {
        if (mInstance == null) {
            KeyManager3LM tmp = new KeyManager3LM(context);
            // A failed init leaves mInstance null, so the next call tries again instead of caching
            // a broken instance.
            if (!tmp.init()) {
                return null;
            }
            mInstance = tmp;
        }
        return mInstance;
    }

    /**
     * init generic key manager
     * @return true on successful init
     */
    private boolean init() {
        boolean res = false;
        do {
            mAndroidKeyStore = KeyStore.getInstance();
            if (mAndroidKeyStore == null) {
                Debug3LM.warn(TAG, "android.security.KeyStore not found");
                break;
            }
            res = loadKeyStores();
        } while (false);
        return res;
    }

    public synchronized static void reloadKeyStores() {
        // Requires an earlier successful getInstance, otherwise mInstance is null here.
        mInstance.loadKeyStores();
    }

    /**
     * Access function to the 'is initialized' flag
     * @return flag value
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Create root store (ie trust store)
     * @param context Calling context
     * @param resources Array of trusted .cer file resource id
     * @param aliases Aliases of the same size as the resources
     * @return New (in memory) trust store with requested certificates
     */
    public static java.security.KeyStore getRootStore( Context context, int[] resources, String[] aliases )
    {
        java.security.KeyStore res = null;
        try {
            res = java.security.KeyStore.getInstance("BKS");
            res.load(null);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Resources and aliases must be the same length. Any exception ends the loop and
            // returns the certificates added so far, or null if the store could not be created.
            for ( int ix = 0; ix < resources.length; ix++ ) {
                InputStream is = context.getResources().openRawResource(resources[ix]);
                java.security.cert.Certificate cert;
                try {
                    cert = certFactory.generateCertificate(is);
                } finally {
                    is.close();
                }
                if (cert == null) {
                    Debug3LM.error(TAG, "Could not read cert for root store.", null);
                } else {
                    res.setCertificateEntry(aliases[ix], cert);
                }
            }
        }
        catch (Exception e) {
            Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Create client store (ie key store)
     * @param context Calling context
     * @param resources Array of trusted .key file resource id
     *                  (followed by .cert file resource id)
     * @param aliases Aliases, indexed like the .key resource ids
     * @return New (in memory) key store with requested elements
     */
    public static java.security.KeyStore getClientKeyStore( Context context, int[] resources, String[] aliases )
    {
        java.security.KeyStore res = null;
        try {
            res = java.security.KeyStore.getInstance("BKS");
            res.load(null);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Resources come in pairs: even index is a raw PKCS#8 DER RSA key, the next index its
            // certificate. An odd-length array throws on the last pair, which is caught and yields
            // the partly filled store.
            for ( int ix = 0; ix < resources.length; ix+=2 ) {
                InputStream is = context.getResources().openRawResource(resources[ix]);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[1000];
                int cnt;
                while( (cnt = is.read(data, 0, data.length)) != -1 ) {
                    buffer.write(data, 0, cnt);
                }
                buffer.flush();
                is.close();
                java.security.KeyFactory kf;
                java.security.spec.PKCS8EncodedKeySpec kspec = new java.security.spec.PKCS8EncodedKeySpec(buffer.toByteArray());
                kf = java.security.KeyFactory.getInstance("RSA");
                PrivateKey pk = kf.generatePrivate(kspec);

                is = context.getResources().openRawResource(resources[ix+1]);
                java.security.cert.Certificate[] cert = new java.security.cert.Certificate[1];
                try {
                    cert[0] = certFactory.generateCertificate(is);
                } finally {
                    is.close();
                }
                // A missing client certificate discards the whole store and returns null, unlike
                // getRootStore, which skips it.
                if (cert[0] == null) {
                    Debug3LM.error(TAG, "Could not read client cert", null);
                    return null;
                } else {
                    // The alias is taken at the key's even index, so aliases must be at least as
                    // long as resources. Key entries are protected with the root store password.
                    res.setKeyEntry(aliases[ix], pk, getRootStorePwdAsChars(), cert );
                }
            }
        }
        catch (Exception e) {
            Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Get root store password API (char array format)
     * @return root store password
     */
    public static char[] getRootStorePwdAsChars() {
        return ROOT_KEYSTORE_PWD.toCharArray();
    }

    /**
     * Get root store password API (string format)
     * @return root store password
     */
    public static String getRootStorePwdAsStr() {
        return ROOT_KEYSTORE_PWD;
    }

    /**
     * Key manager API - initialize module
     * When called - both keystores are reset in memory!
     * @return  true on success
     */
    public boolean initialize() {
        // Both stores become empty and in memory only; nothing on disk or in the system store
        // changes until saveKeyStores.
        boolean res = false;
        do {
            try {
                ks = java.security.KeyStore.getInstance("BKS");
                ks.load(null);
                ksBoot = java.security.KeyStore.getInstance("BKS");
                ksBoot.load(null);
                res = true;
            } catch( Exception e ) {
                Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
                e.printStackTrace();
                break;
            }
        } while (false);
        return res;
    }

    //=====================================================
    //
    //  Interface used to get and store keys before the
    //  system key store becomes available
    //
    //=====================================================

    /**
     * Key manager API - get keystore password - one of the two
     * @return One of the two possible passwords
     */
    public synchronized char[] getPassword() {
        // The regular store is chosen only when it exists and already holds a certificate under
        // alias "rootca"; otherwise the boot store and its password are used. The null check must
        // come first because testCertificate dereferences ks without guarding it.
        return ((ks != null) && testCertificate("rootca")) ? SYSTEM_KEYSTORE_PWD.toCharArray() : BOOT_KEYSTORE_PWD.toCharArray();
    }

    /**
     * Key manager API - get keystore password - one of the two
     * @return One of the two possible passwords
     */
    public synchronized String getPasswordAsStr() {
        // Must use the same rootca rule as getPassword and getKeyStore, or a caller would pair a
        // store with the other store's password.
        return ((ks != null) && testCertificate("rootca")) ? SYSTEM_KEYSTORE_PWD : BOOT_KEYSTORE_PWD;
    }

    /**
     * Key manager API - get keystore object - one of the two
     * @return One of the two possible KeyStore references
     */
    public synchronized java.security.KeyStore getKeyStore() {
        // Can return null when the regular store lacks rootca and ksBoot was never loaded, as with
        // an instance built by the protected constructor.
        return ((ks != null) && testCertificate("rootca")) ? ks : ksBoot;
    }

    /**
     * Key manager API - get secret key from current keystore
     * @param keyName Key name
     * @return secret key from current keystore
     */
    public synchronized SecretKey getSecretKeyFromCurrent(String keyName) {
        SecretKey secretKey = null;
        // Same rootca rule as getKeyStore. A missing alias gives null, and an entry that is not a
        // SecretKey fails the cast, is logged and also gives null.
        if ((ks != null) && testCertificate("rootca")) {
            try {
                secretKey = (SecretKey) ks.getKey(keyName, SYSTEM_KEYSTORE_PWD.toCharArray());
            }
            catch( Exception e ) {
                Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
                e.printStackTrace();
            }
        } else {
            try {
                secretKey = (SecretKey)ksBoot.getKey(keyName, BOOT_KEYSTORE_PWD.toCharArray());
            }
            catch( Exception e ) {
                Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
                e.printStackTrace();
            }
        }
        return secretKey;
    }

    /**
     * Key manager API - add certificate from resource
     * @param context Current context
     * @param resId Resource id
     * @param alias certificate alias (id name)
     * @param provisionType Provisioning type
     * @return Certificate or null
     */
    public java.security.cert.Certificate addCertificateFromResourceForAll(Context context, int resId, String alias, int provisionType) {
        java.security.cert.Certificate cert = null;
        do {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                InputStream is = context.getResources().openRawResource(resId);
                try {
                    cert = certFactory.generateCertificate(is);
                } finally {
                    is.close();
                }
                if ( cert == null ) {
                    throw new KeyStoreException("Unable to read cert" + alias + " cert = null");
                }
                // Same order as for keys: a failed regular-store write skips the boot store, and
                // the parsed certificate is still returned.
                if ( provisionType == 2 ) {
                    addCertificate(alias, cert);
                }
                addCertificateForBoot(alias, cert);
            }
            catch (Exception e) {
                Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
                e.printStackTrace();
            }
        } while (false);
        return cert;
    }

    /**
     * Key manager API - add key from resource
     * @param context Current context
     * @param resId Resource id
     * @param name key name
     * @param chain Associated certificate chain
     * @param provisionType Provisioning type
     * @return Private key or null
     */
    public synchronized PrivateKey addKeyFromResourceForAll(Context context, int resId, String name, java.security.cert.Certificate[] chain, int provisionType) {
        PrivateKey priv = null;
        do {
            try {
                InputStream is = context.getResources().openRawResource(resId);
                int size = 0;
                // The first pass only counts bytes so the second pass can allocate an exact-size
                // buffer; the resource is opened twice.
                while (is.read() != -1) {
                    size++;
                }

                is.close();

                is = context.getResources().openRawResource(resId);
                byte[] privKey = new byte[size];
                int off = 0;
                int n;
                while (off < size && (n = is.read(privKey, off, size - off)) != -1) {
                    off += n;
                }

                // Unlike getClientKeyStore, this resource holds Base64 text of a PKCS#8 RSA key,
                // not raw DER.
                PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(Base64.decode(privKey, Base64.NO_WRAP));

                is.close();

                KeyFactory keyFactory = null;
                keyFactory = KeyFactory.getInstance("RSA");
                priv = keyFactory.generatePrivate(privateKeySpec);
                if ( priv == null ) {
                    throw new KeyStoreException("Unable to read cert: priv==null");
                }
                // The regular store is written before the boot store. If that write throws (for
                // example when ks is null), the boot store is skipped, yet the parsed key is still
                // returned.
                if ( provisionType == 2 ) {
                    addKey(name, priv, chain);
                }
                addKeyForBoot(name, priv, chain);
            }
            catch (Exception e) {
                Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
                e.printStackTrace();
            }
        } while (false);
        return priv;
    }

    //===============================================
    //
    //  Interface used post-System-Key-Store stage
    //
    //===============================================

    /**
     * Key manager API - add new PrivateKey to key store
     * @param name Key name
     * @param privateKey Key to be stored
     * @param chain Associated certificate chain
     * @throws KeyStoreException When unable to store key
     */
    public synchronized void addKey( String name, PrivateKey privateKey, java.security.cert.Certificate[] chain) throws KeyStoreException {
        // Requires ks to be loaded; while the system store is locked ks is null and this throws
        // NullPointerException rather than KeyStoreException.
        ks.setKeyEntry(name, privateKey, SYSTEM_KEYSTORE_PWD.toCharArray(), chain);
    }

    /**
     * Key manager API - add new SecretKey to key store
     * @param name Key name
     * @param secretKey Key to be stored
     * @throws KeyStoreException When unable to store key
     */
    public synchronized void addSecretKey( String name, SecretKey secretKey) throws KeyStoreException {
        // The chain is null because certificate chains apply only to private key entries.
        ks.setKeyEntry(name, secretKey, SYSTEM_KEYSTORE_PWD.toCharArray(), null);
    }

    /**
     * Key manager API - get secret key from key store
     * @param keyName Key name
     * @return secret key (or null)
     */
    public synchronized SecretKey getSecretKey( String keyName ) {
        SecretKey secretKey = null;
        try {
            secretKey = (SecretKey)ks.getKey(keyName, SYSTEM_KEYSTORE_PWD.toCharArray());
        }
        catch( Exception e ) {
            Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
            e.printStackTrace();
        }
        return secretKey;
    }

    /**
     * Key manager API - add a new certificate to an existing key
     * @param alias Key name
     * @param chain Associated new certificate chain to be used
     * @throws KeyStoreException When unable to add new cert to key
     */
    public synchronized void addNewCertToKey(String alias, java.security.cert.Certificate[] chain) throws KeyStoreException {
        try {
            // Keeps the stored private key and replaces only its chain. Any failure, including an
            // alias that is not a private key, is logged and rethrown as a bare KeyStoreException.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, SYSTEM_KEYSTORE_PWD.toCharArray());
            ks.setKeyEntry(alias, privateKey, SYSTEM_KEYSTORE_PWD.toCharArray(), chain);
        }
        catch (Exception e) {
            Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
            e.printStackTrace();
            throw new KeyStoreException();
        }
    }

    /**
     * Key manager API - get key from keystore
     * @param alias key name
     * @return Key or null
     * @throws KeyStoreException Exception thrown when unable to access key store
     */
    public synchronized PrivateKey getKey(String alias) throws KeyStoreException {
        try {
            // A missing alias returns null. An entry of another type fails the cast and surfaces
            // as KeyStoreException.
            return (PrivateKey) ks.getKey(alias, SYSTEM_KEYSTORE_PWD.toCharArray());
        }
        catch (Exception e) {
            Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
            e.printStackTrace();
            throw new KeyStoreException();
        }
    }

    /**
     * Key manager API - add certificate to key store
     * @param alias certificate alias (chain)
     * @param privKey Certificate to be stored
     * @throws KeyStoreException 'Unable to store certificate' exception
     */
    public synchronized void addCertificate(String alias, java.security.cert.Certificate privKey) throws KeyStoreException {
        ks.setCertificateEntry(alias, privKey);
    }

    /**
     * Get certificate from store
     * @param alias certificate alias (chain)
     * @return Certificate with given alias or null
     * @throws KeyStoreException 'Unable to read certificate' exception
     */
    public synchronized java.security.cert.Certificate getCertificate(String alias) throws KeyStoreException {
        return ks.getCertificate(alias);
    }

    /**
     * Test if certificate with given alias exists
     * @param alias Alias (or chain ID)
     * @return true when cert exists
     */
    public synchronized boolean testCertificate( String alias ) {
        boolean res = false;
        try {
            // Only KeyStoreException is caught, so a null ks throws NullPointerException here;
            // callers check ks first.
            if ( ks.getCertificate(alias) != null ) {
                res = true;
            }
        }
        catch( KeyStoreException e ) {
            // Nothing to do.
        }
        return res;
    }

    /**
     * Get certificate chain by alias (chain id).
     * @param alias
     * @return Certificate chain
     * @throws KeyStoreException When keystore access error
     */
    synchronized java.security.cert.Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        return ks.getCertificateChain(alias);
    }

    //===============================================
    //
    //  Interface used pre-System-Key-Store stage
    //
    //===============================================

    /**
     * Key manager API - add new PrivateKey to key store
     * @param name Key name
     * @param privateKey Key to be stored
     * @param chain Associated certificate chain
     * @throws KeyStoreException When unable to store key
     */
    public synchronized void addKeyForBoot( String name, PrivateKey privateKey, java.security.cert.Certificate[] chain) throws KeyStoreException {
        ksBoot.setKeyEntry(name, privateKey, BOOT_KEYSTORE_PWD.toCharArray(), chain);
    }

    /**
     * Key manager API - add new SecretKey to key store
     * @param name Key name
     * @param secretKey Key to be stored
     * @throws KeyStoreException When unable to store key
     */
    public synchronized void addSecretKeyForBoot( String name, SecretKey secretKey) throws KeyStoreException {
        ksBoot.setKeyEntry(name, secretKey, BOOT_KEYSTORE_PWD.toCharArray(), null);
    }

    /**
     * Key manager API - get secret key from key store
     * @param keyName Key name
     * @return secret key (or null)
     */
    public synchronized SecretKey getSecretKeyForBoot( String keyName ) {
        SecretKey secretKey = null;
        try {
            secretKey = (SecretKey)ksBoot.getKey(keyName, BOOT_KEYSTORE_PWD.toCharArray());
        }
        catch( Exception e ) {
            Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
            e.printStackTrace();
        }
        return secretKey;
    }

    /**
     * Key manager API - add a new certificate to an existing key
     * @param alias Key name
     * @param chain Associated new certificate chain to be used
     * @throws KeyStoreException When unable to add new cert to key
     */
    public synchronized void addNewCertToKeyForBoot(String alias, java.security.cert.Certificate[] chain) throws KeyStoreException {
        try {
            PrivateKey privateKey = (PrivateKey) ksBoot.getKey(alias, BOOT_KEYSTORE_PWD.toCharArray());
            ksBoot.setKeyEntry(alias, privateKey, BOOT_KEYSTORE_PWD.toCharArray(), chain);
        }
        catch (Exception e) {
            Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
            e.printStackTrace();
            throw new KeyStoreException();
        }
    }

    /**
     * Key manager API - get key from keystore
     * @param alias key name
     * @return Key or null
     * @throws KeyStoreException Exception thrown when unable to access key store
     */
    public synchronized PrivateKey getKeyForBoot(String alias) throws KeyStoreException {
        try {
            return (PrivateKey) ksBoot.getKey(alias, BOOT_KEYSTORE_PWD.toCharArray());
        }
        catch (Exception e) {
            Debug3LM.error(ProvisionDevice.TAG, e.toString(), e);
            e.printStackTrace();
            throw new KeyStoreException();
        }
    }

    /**
     * Key manager API - add certificate to boot key store
     * @param alias certificate alias (chain)
     * @param privKey Certificate to be stored
     * @throws KeyStoreException 'Unable to store certificate' exception
     */
    public synchronized void addCertificateForBoot(String alias, java.security.cert.Certificate privKey) throws KeyStoreException {
        ksBoot.setCertificateEntry(alias, privKey);
    }

    /**
     * Get certificate from store
     * @param alias certificate alias (chain)
     * @return Certificate with given alias or null
     * @throws KeyStoreException 'Unable to read certificate' exception
     */
    public synchronized java.security.cert.Certificate getCertificateForBoot(String alias) throws KeyStoreException {
        return ksBoot.getCertificate(alias);
    }

    /**
     * Get certificate chain by alias (chain id).
     * @param alias
     * @return Certificate chain
     * @throws KeyStoreException When keystore access error
     */
    synchronized java.security.cert.Certificate[] getCertificateChainForBoot(String alias) throws KeyStoreException {
        return ksBoot.getCertificateChain(alias);
    }

    /**
     * Test android key store state
     * @return State of the key store. One of the following:
     *  1 - key store is unlocked, 2 - key store is locked;
     *  3 - key store is not initialized; 4 - error state
     */
    public int testKeyStore() {
        // With no Android key store this always returns 4. When neither test() nor state() exists,
        // state stays UNINITIALIZED and 3 is returned, not 4.
        if ( mAndroidKeyStore != null ) {
            try {
                // Passed through unchecked; values outside 1 to 4 are not filtered.
                return mAndroidKeyStore.test();
            }
            catch( NoSuchMethodException e ) {
                // Fall back to state() when test() is unavailable
                KeyStore.State state = KeyStore.State.UNINITIALIZED;
                try {
                    state = mAndroidKeyStore.state();
                }
                catch( NoSuchMethodException e1 ) {
                    Debug3LM.error(TAG, e1);
                }
                if ( state == KeyStore.State.UNLOCKED ) {
                    return 1;
                } else if ( state == KeyStore.State.LOCKED ) {
                    return 2;
                } else if ( state == KeyStore.State.UNINITIALIZED ) {
                    return 3;
                }
            }
        }
        return 4;
    }

    /**
     * Same rootca rule that selects the regular store in getKeyStore.
     */
    public boolean isSecureAlready() {
        return ((ks != null) && testCertificate("rootca"));
    }

    /**
     * Save all keystores
     * @param provisionType New type of provisioning
     * @return true when keyStores are saved successfully
     */
    public synchronized boolean saveKeyStores(int provisionType) {
        // The boot store is always saved, even when the regular save later fails. The result is
        // true only if every attempted save succeeded.
        boolean resBoot = saveBootKeyStore();
        boolean resRegular = true;
        // Provisioning type 2 is the only type that writes the regular store.
        if ( provisionType == 2 ) {
            //when we are secure, then we save regular keystore
            resRegular = saveRegularKeyStore();
        }
        return resBoot && resRegular;
    }

    /**
     * load keystores
     * @return true when keyStores are loaded successfully
     */
    public synchronized boolean loadKeyStores() {
        boolean res = loadBootKeyStore();
        // The regular store's result is ignored: initialization depends only on the boot store,
        // and ks may stay null while the system store is locked.
        loadRegularKeyStore(false);
        if ( res ) {
            mIsInitialized = true;
        } else {
            mIsInitialized = false;
        }
        return res;
    }

    /**
     * Test regular keystore. When not exists, then do nothing.
     * Do not break the whole initialisation
     */
    public synchronized boolean testRegularKeyStore() {
        // True only when the system store is unlocked and the blob exists; ks is never changed.
        return loadRegularKeyStore(true);
    }

    /**
     * Save boot keyStore
     * @return true when keyStore is saved successfully
     */
    private boolean saveBootKeyStore() {
        boolean res = false;
        do {
            try {
                // MODE_PRIVATE replaces any previous file in the app's private files directory.
                FileOutputStream fos = mContext.openFileOutput(BOOT_KEYSTORE_PATH, Context.MODE_PRIVATE);
                try {
                    ksBoot.store(fos, BOOT_KEYSTORE_PWD.toCharArray());
                } finally {
                    fos.close();
                }
                res = true;
            }
            catch (Exception e) {
                Debug3LM.error(ProvisionDevice.TAG, "Could not save boot keystore " + e.toString(), e);
                e.printStackTrace();
            }
        } while (false);
        return res;
    }

    /**
     * Load boot keystore
     * @return true when keyStore is loaded successfully
     */
    private boolean loadBootKeyStore() {
        boolean res = false;
        do {
            try {
                // A missing file or one that cannot be parsed or decrypted falls back to an empty
                // in-memory boot store and still counts as success. Only failing to create that
                // empty store, or any other exception, returns false.
                FileInputStream fis = mContext.openFileInput(BOOT_KEYSTORE_PATH);
                try {
                    ksBoot = java.security.KeyStore.getInstance("BKS");
                    ksBoot.load(fis, BOOT_KEYSTORE_PWD.toCharArray());
                } finally {
                    fis.close();
                }
            }
            catch( IOException e ) {
                try {
                    ksBoot = java.security.KeyStore.getInstance("BKS");
                    ksBoot.load(null);
                }
                catch (Exception e1) {
                    Debug3LM.error(ProvisionDevice.TAG, "Could not init boot keystore " + e1.toString(), e1);
                    e1.printStackTrace();
                    break;
                }
            }
            catch( GeneralSecurityException e ) {
                try {
                    ksBoot = java.security.KeyStore.getInstance("BKS");
                    ksBoot.load(null);
                }
                catch (Exception e1) {
                    Debug3LM.error(ProvisionDevice.TAG, "Could not init boot keystore " + e1.toString(), e1);
                    e1.printStackTrace();
                    break;
                }
            }
            catch( Exception e ) {
                Debug3LM.error(ProvisionDevice.TAG, "Could not load boot keystore " + e.toString(), e);
                e.printStackTrace();
                break;
            }
            res = true;
        } while (false);
        return res;
    }

    /**
     * Save regular keyStore
     * @return true when keyStore is saved successfully
     */
    private boolean saveRegularKeyStore() {
        boolean res = false;
        // Without the Android key store the regular store cannot be persisted, so this returns
        // false.
        if ( mAndroidKeyStore == null ) {
            Debug3LM.warn(TAG, "android.security.KeyStore not found");
        }
        else {
            try {
                // store secure keystore to a byte array first
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The regular store is serialized in memory, Base64 encoded and kept as one value
                // in the Android key store under SYSTEM_KEYSTORE_KEY, not as a file.
                ks.store(baos, SYSTEM_KEYSTORE_PWD.toCharArray());

                byte[] arr = baos.toByteArray();
                String encodedStr = new String(Base64.encode(arr, Base64.NO_WRAP));

                if (!mAndroidKeyStore.put(SYSTEM_KEYSTORE_KEY, encodedStr.getBytes("UTF-8"))) {
                    Debug3LM.error(TAG, "Unable to save 3LM key store to system store", null);
                }
                else {
                    res = true;
                }
            }
            catch (Exception e) {
                Debug3LM.error(ProvisionDevice.TAG, e);
            }
        }
        return res;
    }

    /**
     * Load regular keystore
     * @param justTestIt when true, only check whether it can be loaded
     * @return true when keyStore is loaded successfully
     */
    private boolean loadRegularKeyStore(boolean justTestIt) {
        boolean res = false;
        do {
            try {
                int state = testKeyStore();
                // Only state 1 (unlocked) reads the system store; locked, uninitialized and error
                // all count as not available. Any other value from test() also takes the read
                // path.
                if ((state == 3) || (state == 2) || (state == 4)) {

                    Debug3LM.spew(TAG, "System keystore is still locked");

                    if ( !justTestIt ) {
                        // Dropping ks makes every rootca check fail, so callers fall back to the
                        // boot store until the system store is unlocked and this is reloaded.
                        ks = null;
                    }

                } else {
                    // read 3LM key store, if exists
                    byte[] stored = mAndroidKeyStore.get(SYSTEM_KEYSTORE_KEY);
                    // The blob was written as UTF-8 Base64 text, which is plain ASCII, so decoding
                    // with the default charset gives the same string.
                    String blob = (stored == null) ? null : new String(stored);
                    if (blob == null) {
                        Debug3LM.spew(TAG, "3LM key store not found in the system store");
                        // In test mode a missing blob returns false and leaves ks untouched.
                        if ( justTestIt ) {
                            break;
                        }

                        // if not exists, then create a new one
                        try {
                            ks = java.security.KeyStore.getInstance("BKS");
                            ks.load(null);
                        } catch( Exception e ) {
                            Debug3LM.error(ProvisionDevice.TAG, "Could not init regular keystore " + e.toString(), e);
                            e.printStackTrace();
                            ks = null;
                            break;
                        }
                    }
                    else {
                        Debug3LM.spew(TAG, "Found 3LM key store in the system store");
                        // In test mode success means only that the blob exists. It is not parsed,
                        // so a corrupt blob still reports true.
                        if ( justTestIt ) {
                            res = true;
                            break;
                        }

                        // if exists, then read it
                        ks = java.security.KeyStore.getInstance("BKS");
                        // Must match the NO_WRAP Base64 encoding and the password used in
                        // saveRegularKeyStore.
                        byte[] decodedData = Base64.decode(blob.getBytes(), Base64.NO_WRAP);
                        ByteArrayInputStream bais = new ByteArrayInputStream(decodedData);
                        ks.load(bais, SYSTEM_KEYSTORE_PWD.toCharArray());
                    }
                    res = true;
                }
            }
            catch (Exception e) {
                Debug3LM.error( ProvisionDevice.TAG, e.toString(), e );
                // A load failure clears ks only outside test mode, so testing never disturbs the
                // store already in use.
                if ( !justTestIt ) {
                    e.printStackTrace();
                    ks = null;
                }
            }
        } while (false);
        return res;
    }

    /**
     * Reset both keystores and save them
     */
    public void nuke() {
        // Saving as type 2 overwrites both persisted stores with the empty ones. The regular store
        // is overwritten only if the Android key store is present, and the result is ignored.
        initialize();
        saveKeyStores(2);
    }
}
