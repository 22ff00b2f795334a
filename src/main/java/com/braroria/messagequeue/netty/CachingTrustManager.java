/*
 * Trusts a certificate chain when any of several X509 trust managers accepts it; each manager is
 * built by a TrustManagerFactory from one keystore, registered by path or name. Whenever a
 * keystore is added or reloaded, init rebuilds the full trust-manager and accepted-issuer arrays
 * from all factories and records the enterprise ids found in the issuers, which isCached and
 * addIfMissing consult. An optional dynamic trust store can grow at runtime: addIfMissing adds a
 * certificate to the cached in-memory keystore, saves it to its file and reloads it. Keystore
 * changes are serialized on this object, while checks read the volatile arrays without locking.
 */
package com.braroria.messagequeue.netty;

import com.braroria.messagequeue.RoutingAddressMissingException;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trust manager that combines the trust managers of several trust stores, with optional support for a dynamic trust
 * store to which enterprise server certificates can be added at runtime. A certificate chain is trusted if any of the
 * underlying trust managers accepts it.
 * <p>
 * The enterprise ids found in the accepted issuers are cached so that {@link #isCached(RoutingAddress)} can tell
 * whether an enterprise server is already known.
 */

public class CachingTrustManager implements X509TrustManager {
    /**
     * The default class logger
     */
    private static final Logger logger = LoggerFactory.getLogger(CachingTrustManager.class);

    // stored values set by the constructors
    private String mTrustStoreType;
    /**
     * Algorithm name passed to TrustManagerFactory.getInstance for every keystore.
     */
    private String mTrustManagerType;
    /**
     * Used both to load keystores from disk and to store the dynamic trust store when addIfMissing
     * saves it.
     */
    private String mTrustStorePassword;

    // values updated whenever a key store is added
    private Map<String, TrustManagerFactory> mFactories;
    /**
     * Keystores loaded by updateWithKeyStore, keyed by path. A reload reuses the in-memory object,
     * including entries added by addIfMissing, instead of reading the file again.
     */
    private Map<String, KeyStore> mKeyStores;

    /**
     * Replaced as a whole by init rather than modified, so a concurrent reader sees either the old
     * or the new complete array.
     */
    private volatile X509Certificate[] mIssuers;
    /**
     * Tried in order by isTrustedCertificate.
     */
    private volatile X509TrustManager[] mTrustManagers;

    /**
     * Path of the dynamic trust store; null makes addIfMissing return at once.
     */
    private String mDynamicTrustStore;
    /**
     * Used as a set of enterprise ids seen in accepted issuers; only keys matter and nothing
     * removes them. It is a concurrent map because isCached reads it without the lock that updates
     * hold.
     */
    private Map<Integer, Boolean> mDynamicEnterprises;

    /**
     * Shared zero-length array reported by getAcceptedIssuers until a keystore is initialized.
     */
    private static final X509Certificate[] empty_issuers = new X509Certificate[0];

    /**
     * Constructs a caching trust manager from an already loaded trust store, without a dynamic trust store. Errors
     * while initializing the trust store are printed and otherwise ignored.
     * 
     * @param trustStore
     *            The static trust store
     * @param trustStorePassword
     *            The password to unlock the stores
     * @param trustManagerType
     *            The type of trust manager to create
     */
    public CachingTrustManager(KeyStore trustStore, String trustStorePassword,
            String trustManagerType) {
        mTrustManagerType = trustManagerType;
        mTrustStorePassword = trustStorePassword;

        mFactories = new HashMap<String, TrustManagerFactory>();
        mKeyStores = new HashMap<String, KeyStore>();
        // No dynamic store with this constructor, so addIfMissing does nothing.
        mDynamicTrustStore = null;

        mDynamicEnterprises = new ConcurrentHashMap<Integer, Boolean>();

        // Failures are only printed. In that case mTrustManagers and mIssuers stay empty.
        mTrustManagers = new X509TrustManager[0];
        mIssuers = empty_issuers;
        try {
            // Registered under the fixed name "trustStore" and not put in mKeyStores; this builds
            // the managers through addKeyStore and init.
            addKeyStore("trustStore", trustStore);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (RoutingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructs a caching trust manager using the provided options, including any dynamic trust store components. If
     * the dynamic trust store does not exist an empty one is created in memory.
     * 
     * @param trustStore
     *            The static trust store
     * @param trustStorePassword
     *            The password to unlock the stores
     * @param dynamicTrustStore
     *            The dynamic trust store (may be <code>null</code> for no dynamic trust store)
     * @param trustManagerType
     *            The type of trust manager to create
     * @param trustStoreType
     *            The type of trust store to create (if required)
     * @throws RoutingException
     *             An error occurred in loading the keystores
     */
    public CachingTrustManager(String trustStore,
                               String trustStorePassword,
                               String dynamicTrustStore,
                               String trustManagerType,
                               String trustStoreType) throws RoutingException {
        mTrustStoreType = trustStoreType;
        mTrustManagerType = trustManagerType;
        mTrustStorePassword = trustStorePassword;

        mFactories = new HashMap<String, TrustManagerFactory>();
        mKeyStores = new HashMap<String, KeyStore>();
        mDynamicTrustStore = dynamicTrustStore;
        mDynamicEnterprises = new ConcurrentHashMap<Integer, Boolean>();

        // The static store must exist because canSkip is false, while a missing dynamic store
        // becomes an empty in-memory keystore. A failure in either propagates out of the
        // constructor as RoutingException.
        updateWithKeyStore(trustStore, false);
        if (dynamicTrustStore != null) {
            updateWithKeyStore(dynamicTrustStore, true);
        }
    }

    /**
     * True only for enterprise-server addresses whose enterprise id was found in an accepted
     * issuer; every other address class yields false.
     */
    public boolean isCached(RoutingAddress address) {
        return address.addressClass.isEnterpriseServer() ? mDynamicEnterprises
                .containsKey(((EnterpriseServerAddress) address).enterpriseId) : false;
    }

    /**
     * Rebuilds from every registered factory, so adding or reloading one keystore recomputes the
     * managers and issuers of all of them. Trust managers that are not X509TrustManager are
     * skipped. The fields are assigned only after the empty check, so a failure leaves the
     * previous arrays in place.
     */
    private void init() throws RoutingException {
        Collection<TrustManagerFactory> factories = mFactories.values();
        List<X509TrustManager> tmList = new ArrayList<X509TrustManager>();
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();

        for (TrustManagerFactory tmf : factories) {
            TrustManager[] tm = tmf.getTrustManagers();
            if (tm == null)
                throw new RoutingException(3, "No trust managers configured");

            for (TrustManager m : tm) {
                if (m instanceof X509TrustManager) {
                    X509TrustManager xm = (X509TrustManager) m;
                    tmList.add(xm);

                    X509Certificate[] accepted = xm.getAcceptedIssuers();
                    for (X509Certificate i : accepted)
                        issuers.add(i);
                }
            }
        }

        // Issuers are tracked before the empty-list check, so their ids stay cached even if init
        // then throws.
        for (X509Certificate issuer : issuers)
            trackIssuer(issuer);

        if (tmList.isEmpty())
            throw new RoutingException(3, "No X509 Trust Managers found");

        mTrustManagers = tmList.toArray(new X509TrustManager[tmList.size()]);
        mIssuers = issuers.toArray(new X509Certificate[issuers.size()]);
    }

    /**
     * Caches the enterprise id when the issuer's routing address is an enterprise-server address;
     * other addresses and certificates without a routing address are only logged at debug level.
     */
    private void trackIssuer(X509Certificate issuer) {
        try {
            RoutingAddress address = RoutingCertificateUtils.getRoutingAddressFromCertificate(issuer);
            if (address.addressClass.isEnterpriseServer()) {
                int id = ((EnterpriseServerAddress) address).enterpriseId;
                mDynamicEnterprises.put(id, true);
                logger.debug("Added enterprise routing id {} to address existence cache", id);
            } else
                logger.debug("Did not add {} to address existence cache", address);
        } catch (RoutingAddressMissingException e) {
            logger.debug("Did not extract routing address from {}", issuer.getSubjectDN());
        }
    }

    /**
     * Re-adding a path replaces its stored factory rather than adding a second one, which is how a
     * reload of the dynamic store takes effect before init rebuilds.
     */
    private void addKeyStore(String path, KeyStore keystore) throws NoSuchAlgorithmException,
            KeyStoreException, RoutingException {
        TrustManagerFactory tf = TrustManagerFactory.getInstance(mTrustManagerType);
        tf.init(keystore);
        mFactories.put(path, tf);

        init();
    }

    /**
     * Loads a path's keystore once and caches it; later calls for the same path reuse that object.
     * If the file is missing and canSkip is true, an empty keystore of mTrustStoreType is used,
     * and it is not written to disk here. The checked security and I/O exceptions are wrapped in
     * RoutingException.
     */
    private synchronized void updateWithKeyStore(String keystorePath, boolean canSkip)
            throws RoutingException {
        try {
            KeyStore keystore = mKeyStores.get(keystorePath);

            if (keystore == null) {
                File file = new File(keystorePath);

                if (!file.exists()) {
                    if (!canSkip)
                        throw new RoutingException(3,
                                                   "Could not find trust store " + keystorePath);

                    keystore = KeyStore.getInstance(mTrustStoreType);
                    // A null stream initializes an empty keystore; KeyStore requires load before
                    // any entry can be read or set.
                    keystore.load(null);
                } else
                    keystore = RoutingContext.loadKeyStore(keystorePath,
                                                            mTrustStoreType,
                                                            mTrustStorePassword);
                mKeyStores.put(keystorePath, keystore);
            }

            addKeyStore(keystorePath, keystore);
        } catch (NoSuchAlgorithmException e) {
            throw new RoutingException(3,
                                       "The system does not have required security algorithms",
                                       e);
        } catch (KeyStoreException e) {
            throw new RoutingException(3,
                                       "Failed to initialize trust store " + keystorePath, e);
        } catch (CertificateException e) {
            throw new RoutingException(3,
                                       "Failed to initialize empty trust store " + keystorePath, e);
        } catch (IOException e) {
            throw new RoutingException(3,
                                       "Failed to initialize empty trust store " + keystorePath, e);
        }
    }

    public void addIfMissing(EnterpriseServerAddress address, Certificate cert)
            throws RoutingException {
        // Returns early when no dynamic store is configured, or when mDynamicEnterprises already
        // holds the key address.toAddress().
        if (mDynamicTrustStore == null || mDynamicEnterprises.containsKey(address.toAddress()))
            return;

        // Same lock as the synchronized updateWithKeyStore, so the cached keystore and its file do
        // not change during a load or another save.
        synchronized (CachingTrustManager.this) {
            KeyStore keystore = mKeyStores.get(mDynamicTrustStore);
            if (keystore == null)
                throw new RoutingException(3,
                                           "Unable to find dynamic keystore. The caching trust "
                                                   + "manager was not initialized correctly");

            // One alias per enterprise; enterprise id 42 gives "enterprise_42". An existing alias
            // returns at once, so the file is neither rewritten nor reloaded.
            String alias = String.format("enterprise_%d", address.enterpriseId);
            FileOutputStream fos = null;
            try {
                if (keystore.containsAlias(alias))
                    return;

                // Opening the stream truncates the file. The entry is then added and the whole
                // keystore written with the trust store password.
                fos = new FileOutputStream(mDynamicTrustStore);
                keystore.setCertificateEntry(alias, cert);
                keystore.store(fos, mTrustStorePassword.toCharArray());
                logger.info("Added certificate with alias {}: {}", alias, cert);

            } catch (Exception e) {
                logger.error("Failed to save cached keystore", e);
                try {
                    // Removing the alias keeps the in-memory keystore in line with the saved file,
                    // so a later retry is not skipped by the containsAlias check.
                    keystore.deleteEntry(alias);
                } catch (KeyStoreException ke) {
                    logger.error("Failed to remove unsaved alias {}", alias, ke);
                }
                throw new RoutingException(3, "Failed to save "
                        + "cached keystore");
            } finally {
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                        throw new RoutingException(3, "Failed to close cached "
                                + "keystore file after saving");
                    }
            }
        }

        // Reuses the cached keystore, replaces its factory and rebuilds all managers, so later
        // checks include the new certificate.
        updateWithKeyStore(mDynamicTrustStore, true);
    }

    private enum CheckType {
        SERVER, CLIENT
    };

    /**
     * Throws CertificateException when no trust manager accepts the chain, including when there
     * are none. The per-certificate dump is built only when debug logging is on.
     */
    public void checkTrusted(X509Certificate[] chain, String authType, CheckType check)
            throws CertificateException {
        logger.debug("Checking SSL Connection");
        if (logger.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            for (int j = 0; j < chain.length; j++) {
                builder.append("Certificate " + j + " information:\n");
                builder.append("  Subject DN: " + chain[j].getSubjectDN() + "\n");
                builder.append("  Issuer DN: " + chain[j].getIssuerDN() + "\n");
                builder.append("  Serial number: " + chain[j].getSerialNumber() + "\n");
                builder.append("\n");
            }
            logger.debug(builder.toString());
        }

        if (!isTrustedCertificate(chain, authType, check))
            throw new CertificateException("Certificate Unknown");
        logger.debug("Validated SSL Connection");
    }

    private boolean isTrustedCertificate(X509Certificate[] chain, String authType, CheckType check) {
        // The first manager that accepts decides. A CertificateException from one only moves the
        // check to the next, so a chain is rejected only after every manager refused it.
        for (int i = 0; i < mTrustManagers.length; i++) {
            try {
                switch (check) {
                case CLIENT:
                    mTrustManagers[i].checkClientTrusted(chain, authType);
                    break;
                case SERVER:
                    mTrustManagers[i].checkServerTrusted(chain, authType);
                    break;
                default:
                    throw new CertificateException("Unknown check type " + check);
                }
                return true;
            } catch (CertificateException e) {
                logger.trace("Possibly untrusted certificate. Need to check "
                        + "with other trustmanagers");
            }
        }
        return false;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkTrusted(chain, authType, CheckType.CLIENT);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkTrusted(chain, authType, CheckType.SERVER);
    }

    /**
     * Returns the current array itself; init replaces it instead of changing it.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mIssuers;
    }
}
