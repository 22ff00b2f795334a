/*
 * Provisions a device with a backend over a TLS Thrift connection and installs the keys and
 * certificates the backend returns. authenticateUser drives one run. It opens the connection and
 * has createProvisionRequest build the request from the device store, attach Base64 public keys of
 * a main and an at-boot key pair, serialize it with the Thrift binary protocol and encrypt it with
 * the one-time password and a fresh init vector. It then calls provisionDevice, and
 * processProvisionResponse decrypts the reply with the same password and vector and stores the
 * returned chains and transport keys with the matching private keys. The two key pairs are shared
 * state, so a response must be processed by the instance that built its request.
 */
package com.braroria.sync;

import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.rpc.dm.BackendCheckinServer;
import com.braroria.rpc.dm.ProvisionRequest;
import com.braroria.rpc.dm.ProvisionResponse;
import com.braroria.rpc.dm.ProvisionResponseCode;
import com.braroria.rpc.dm.ProvisionResponseConfig;
import com.braroria.rpc.dm.Setting;
import com.braroria.sync.store.IDevice;
import com.braroria.sync.store.IKeyManager;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.perf4j.LoggingStopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvisioningClient {
	private static final Logger logger = LoggerFactory
			.getLogger(ProvisioningClient.class.getSimpleName());

	private IDevice mStore;
	private IKeyManager mKeyManager;
	/**
	 * Main device key pair, null until createProvisionRequest generates it unless the
	 * four-argument constructor supplied one; its private key is later stored with the server's
	 * certificate chain.
	 */
	private KeyPair mPair;
	/**
	 * At-boot key pair, handled like mPair but stored through the key manager's boot methods and
	 * required for every provision type.
	 */
	private KeyPair mPairAtBoot;

	/**
	 * Provision types passed to authenticateUser; processProvisionResponse tests only for
	 * PROVISION_ENTERPRISE, so PROVISION_UNKNOWN and PROVISION_CONSUMER behave alike there.
	 */
	public final static int PROVISION_UNKNOWN = 0;
	public final static int PROVISION_CONSUMER = 1;
	public final static int PROVISION_ENTERPRISE = 2;

	/**
	 * Creates a client used to authenticate and set up the mobile device.
	 * 
	 * @param store
	 *            Device store which is used by the provisioning client to save
	 *            mobile device specific settings and properties
	 * @param keyManager
	 *            key manager which holds the key stores and saves them
	 */
	public ProvisioningClient(IDevice store, IKeyManager keyManager) {
		this(store, keyManager, null, null);
	}

	/**
	 * Passing existing key pairs makes createProvisionRequest reuse them instead of generating new
	 * ones; null for either means that pair is generated on the first request.
	 */
	public ProvisioningClient(IDevice store, IKeyManager keyManager,
			KeyPair pair, KeyPair pairBoot) {
		mStore = store;
		mKeyManager = keyManager;

		mPair = pair;
		mPairAtBoot = pairBoot;
	}

	/**
	 * Runs after the store and the caller have filled the request; fields are checked in this
	 * order and the first one missing decides the INVALID_REQUEST message. The public keys are
	 * attached later, so they are not checked here.
	 */
	private void validateProvisionRequest(ProvisionRequest request)
			throws ProvisionException {
		assertRequest(request.isSetMagicNumber(),
				"Please set the provisioning magic number");
		assertRequest(request.isSetUserEmail(),
				"Please set the provisioning user email");
		assertRequest(request.isSetUserOtp(),
				"Please set the provisioning user otp");
		assertRequest(request.isSetDeviceProperties(),
				"Please provide device properties for provisioning");
		assertRequest(request.isSetImei(),
				"Please set the device IMEI/IMSI/MAC");
	}

	private static void assertRequest(boolean value, String message)
			throws ProvisionException {
		if (value == false) {
			throw new ProvisionException(
					ProvisionResponseCode.INVALID_REQUEST, message);
		}
	}

	/**
	 * The store fills the request first, then username and otp overwrite whatever it set, and
	 * validation runs before the public keys are attached. The returned cipher text is encrypted
	 * with otp and initVector, and the same pair must later decrypt the response.
	 */
	private String createProvisionRequest(String initVector, String username,
			String otp) throws ProvisionException {
		ProvisionRequest request = mStore.fillProvisionRequest(username, otp);
		request.setMagicNumber(9853);
		request.setUserEmail(username);
		request.setUserOtp(otp);

		request.setDeviceRoutingClass(RoutingAddress.AddressClass.DEVICE.value);
		request.setServiceRoutingIdAtBoot(2);

		validateProvisionRequest(request);

		String cipherText = null;
		TSerializer serializer = null;
		byte[] encryptedBlob = null;

		try {
			// generate a keypair
			mPair = (mPair == null) ? EncryptionUtils.generateKeyPair() : mPair;
			PublicKey pubKey = mPair.getPublic();
			request.setDevicePubKey(new String(Base64.encodeBase64(pubKey
					.getEncoded())));

			// boot certificates

			mPairAtBoot = (mPairAtBoot == null) ? EncryptionUtils.generateKeyPair() : mPairAtBoot;
			PublicKey pubKeyAtBoot = mPairAtBoot.getPublic();
			request.setDevicePubKeyAtBoot(new String(Base64.encodeBase64(pubKeyAtBoot
					.getEncoded())));

			logger.debug("Created and encoded new public/private key pairs");
		} catch (NoSuchAlgorithmException e) {
			return cipherText;
		}

		// The request is serialized with the Thrift binary protocol, the same protocol
		// processProvisionResponse uses to read the response config.
		serializer = new TSerializer(new TBinaryProtocol.Factory());

		try {
			encryptedBlob = serializer.serialize(request);
		} catch (TException e) {
			throw new ProvisionException(ProvisionResponseCode.INVALID_REQUEST,
					"Failed to serialize encrypted blob", e);
		}

		// Encryption is keyed by the one-time password and the init vector; the vector itself is
		// passed to provisionDevice alongside the cipher text.
		cipherText = EncryptionUtils.encrypt(encryptedBlob, otp, initVector);

		// verify that the cipher text decrypts back to the request
		byte[] returned = EncryptionUtils.decrypt(cipherText, otp, initVector);
		for (int i = 0; i < returned.length; i++) {
			if (encryptedBlob[i] != returned[i]) {
				throw new ProvisionException(
						ProvisionResponseCode.INVALID_REQUEST,
						"Decryption of the request failed");
			}
		}

		return cipherText;
	}

	/**
	 * registers authorized user on the enterprise backend
	 */
	public ProvisionResponse authenticateUser(String username, String otp,
			String server, int port, int provision_type)
			throws ProvisionException {
		// The stop watch is stopped just before the successful return, so failed runs never reach
		// stop().
		LoggingStopWatch stopWatch = new LoggingStopWatch("authenticateUser");
		stopWatch.start();
		BackendCheckinServer.Client client = null;

		try {
			// A key store failure here maps to DEVICE_ERROR, and because it happens before the try
			// with the finally, there is no transport to close.
			client = openConnToPushServer(server, port);
		} catch (KeyStoreException ex) {
			throw new ProvisionException(ProvisionResponseCode.DEVICE_ERROR,
					"Failed to load local keystores");
		}

		try {
			logger.debug("Opened conn to prov server. Sending user/device info now");

			// A fresh vector per call: it encrypts the request, is sent to the server with it, and
			// decrypts the response config.
			String initVector = EncryptionUtils.generateInitVector();

			String provRequestCipherText = createProvisionRequest(initVector,
					username, otp);

			logger.debug("Sending provisioning data to provisioning server");
			ProvisionResponse response = client.provisionDevice(username,
					initVector, provRequestCipherText);

			// Any code other than SUCCESS becomes a ProvisionException carrying the server's code,
			// mapped back to the enum by findByValue, and its error string.
			if (response.getResponseCode() != ProvisionResponseCode.SUCCESS
					.getValue()) {
				throw new ProvisionException(
						ProvisionResponseCode.findByValue(response
								.getResponseCode()), response.getErrorString());
			}

			// Keys and certificates are installed and the key stores saved before the store sees
			// the response, so a failure there leaves handleProvisionResponse uncalled.
			List<Setting> settings = processProvisionResponse(response,
					initVector, otp, provision_type);
			mStore.handleProvisionResponse(response, settings);

			stopWatch.stop();
			return response;
		} catch (TException ex) {
			throw new ProvisionException(ProvisionResponseCode.SERVER_ERROR,
					"Unable to authenticate user.", ex);
		} catch (KeyStoreException ex) {
			throw new ProvisionException(ProvisionResponseCode.DEVICE_ERROR,
					"Failed to save credentials sent by the server", ex);
		} finally {
			// Closes the socket transport on every exit from this try, including thrown
			// exceptions.
			client.getInputProtocol().getTransport().close();
		}
	}

	/**
	 * Decrypts and installs the provisioning config. The main chain and transport key are required
	 * and stored only for PROVISION_ENTERPRISE, while the at-boot chain and transport key are
	 * required for every type. KeyStoreException from the key manager propagates for
	 * authenticateUser to map to DEVICE_ERROR.
	 */
	private List<Setting> processProvisionResponse(ProvisionResponse response,
			String initVector, String otp, int provision_type)
			throws ProvisionException, KeyStoreException {
		logger.debug("Provision response len:" + response.toString().length());

		byte[] decryptedBlob = EncryptionUtils.decrypt(response.provisionResponseConfig, otp,
				initVector);

		TDeserializer deserializer = new TDeserializer(
				new TBinaryProtocol.Factory());
		ProvisionResponseConfig config = new ProvisionResponseConfig();

		try {
			deserializer.deserialize(config, decryptedBlob);
		} catch (TException e) {
			throw new ProvisionException(ProvisionResponseCode.SERVER_ERROR,
					"Failed to deserialize server response");
		}

		// Settings are read before any key checks and returned unchanged once all key material is
		// stored and saved.
		List<Setting> settings = config.getEnterpriseSettings();

		// For other provision types an empty chain is accepted and a non-empty one is ignored.
		if (config.certChain == null || config.certChain.size() == 0) {
			if (provision_type == PROVISION_ENTERPRISE) {
				logger.error("Device cert chain is null or empty");
				throw new ProvisionException(ProvisionResponseCode.SERVER_ERROR,
						"Device cert chain is null or empty");
			}
		} else {

			if (provision_type == PROVISION_ENTERPRISE) {
				X509Certificate[] certChain = new X509Certificate[config.certChain
						.size()];
	
				for (int i = 0; i < config.certChain.size(); i++) {
					X509Certificate cert;
					try {
						cert = EncryptionUtils.extractCertificate(config.certChain.get(i));
					} catch (CertificateException e) {
						throw new ProvisionException(
								ProvisionResponseCode.SERVER_ERROR,
								"Unable to extract certificate sent by the server",
								e);
					}
					certChain[i] = cert;
					// Entries 1 and 2 are also stored singly under aliases "1" and "2"; entry 0
					// and any entry past 2 go in only with the key. For a chain of four, aliases
					// "1" and "2" get entries 1 and 2, and entry 3 is kept only in the chain.
					if (i > 0 && i < 3) {
						mKeyManager.addCertificate("" + i, certChain[i]);
					}
				}
				// The whole chain is stored with mPair's private key under "key"; this pairs
				// correctly only when mPair is the pair whose public key was sent, which holds
				// when the same instance built the request.
				mKeyManager.addKey("key", mPair.getPrivate(), certChain);
			}
		}
		
		if (config.transKey == null || config.transKey.equals("")) {
			if (provision_type == PROVISION_ENTERPRISE) {
				throw new ProvisionException(ProvisionResponseCode.SERVER_ERROR,
						"Device transport key is null or empty");
			}
		} else {
			if (provision_type == PROVISION_ENTERPRISE) {
				try {
					// The transport key is unwrapped with the main private key and stored as
					// "keytrans".
					mKeyManager.addSecretKey("keytrans", EncryptionUtils.extractSecretKey(
							config.transKey, mPair.getPrivate()));
				} catch (InvalidKeyException ex) {
					throw new ProvisionException(
							ProvisionResponseCode.SERVER_ERROR,
							"Failed to extract secret key sent by the server",
							ex);
				}
			}
		}

		// at boot certificates
		if (config.certChainAtBoot == null || config.certChainAtBoot.size() == 0) {
			throw new ProvisionException(ProvisionResponseCode.SERVER_ERROR,
					"Device cert chain is null or empty");
		}
		// The at-boot chain is required regardless of provision type and is stored with the same
		// alias scheme as the main chain, through the boot methods.
		X509Certificate[] certChainAtBoot = new X509Certificate[config.certChainAtBoot
				.size()];

		for (int i = 0; i < config.certChainAtBoot.size(); i++) {
			X509Certificate cert;
			try {
				cert = EncryptionUtils.extractCertificate(config.certChainAtBoot.get(i));
			} catch (CertificateException e) {
				throw new ProvisionException(
						ProvisionResponseCode.SERVER_ERROR,
						"Unable to extract at-boot certificate sent by the server",
						e);
			}
			certChainAtBoot[i] = cert;
			if (i > 0 && i < 3) {
				mKeyManager.addCertificateForBoot("" + i, certChainAtBoot[i]);
			}
		}
		mKeyManager.addKeyForBoot("key", mPairAtBoot.getPrivate(),
				certChainAtBoot);

		if (config.transKeyAtBoot == null || config.transKeyAtBoot.equals("")) {
			throw new ProvisionException(ProvisionResponseCode.SERVER_ERROR,
					"Device transport key is null or empty");
		} else {
			try {
				// Unwrapped with the at-boot private key, not the main one.
				mKeyManager.addSecretKeyForBoot("keytrans", EncryptionUtils.extractSecretKey(
						config.transKeyAtBoot, mPairAtBoot.getPrivate()));
			} catch (InvalidKeyException ex) {
				throw new ProvisionException(
						ProvisionResponseCode.SERVER_ERROR,
						"Invalid boot secret key sent by the server.", ex);
			}
		}

		// Stores are saved with the provision type and reloaded only after a successful save; a
		// false return becomes DEVICE_ERROR.
		boolean saveSuccess = mKeyManager.saveKeyStores(provision_type);
		if (!saveSuccess) {
			throw new ProvisionException(ProvisionResponseCode.DEVICE_ERROR,
					"Failed to save key stores; critical error");
		}
		mKeyManager.loadKeyStores();
		return settings;
	}

	/**
	 * Builds a checkin service client over TLS, limited to the two listed cipher suite names and
	 * given the key manager's key store and trust store with their passwords. A connection failure
	 * becomes PROVISIONING_SERVER_UNREACHABLE naming host and port.
	 */
	private BackendCheckinServer.Client openConnToPushServer(String server,
			int port) throws ProvisionException, KeyStoreException {
		try {
			TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters(
					"TLS",
					new String[] { "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
							"DHE-RSA-AES128-SHA" }, false);
			params.setKeyStore(mKeyManager.getKeystore(),
					mKeyManager.getKeystorePassword());
			params.setTrustStore(mKeyManager.getTruststore(),
					mKeyManager.getTruststorePassword());

			// A timeout of 0 means the socket waits without limit on reads.
			TTransport transport = TSSLTransportFactory.getClientSocket(server,
					port, 0, params);

			TProtocol protocol = new TBinaryProtocol(transport);
			BackendCheckinServer.Client client = new BackendCheckinServer.Client(
					protocol);
			logger.debug("Successfully opened conn to provisioning server "
					+ server + ":" + port);
			return client;
		} catch (TTransportException ex) {
			throw new ProvisionException(
					ProvisionResponseCode.PROVISIONING_SERVER_UNREACHABLE, String
							.format("Unable to connect to provisioning server %s:%d",
									server, port), ex);
		}
	}
}
