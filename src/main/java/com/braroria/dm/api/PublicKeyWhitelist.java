package com.braroria.dm.api;

import android.util.Base64;

import com.braroria.dm.components.Debug3LM;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

/**
 * PublicKeyWhitelist stores a list of trusted public keys, each mapped to a local package.
 */
public class PublicKeyWhitelist {
    private static final String TAG = ApiDeviceManager3LM.class.getSimpleName();

    // Each whitelist entry identifies:
    // 1. The local package returned when the key matches.
    // 2. A valid scope for the key, i.e. the package name the caller must have, OR null if any
    //    package is fine.
    // 3. The base64-encoded X509 certificate holding the trusted public key.
    private static final String[] sPackages = { "com.mobileiron" };
    /**
     * The three arrays are parallel. Index i of sPackages, sScopes and sKeys describes one entry,
     * so they must keep the same length and order.
     */
    private static final String[] sScopes = { null };  // null allows any package name
    /**
     * Each key is decoded with Base64 flag 0 (Base64.DEFAULT) and parsed as a whole certificate on
     * every lookup.
     */
    private static final String[] sKeys = {
	    "MIIDVTCCAj0CBEzLC9swDQYJKoZIhvcNAQEEBQAwbzELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAkNBMRYwFAYDVQQHEw1Nb3VudGFpbiBWaWV3MRMwEQYDVQQKEwpNb2JpbGVJcm9uMRQwEgYDVQQLEwtFbmdpbmVlcmluZzEQMA4GA1UEAxMHUm95IEx1bzAeFw0xMDEwMjkxODAwNTlaFw0zODAzMTcxODAwNTlaMG8xCzAJBgNVBAYTAlVTMQswCQYDVQQIEwJDQTEWMBQGA1UEBxMNTW91bnRhaW4gVmlldzETMBEGA1UEChMKTW9iaWxlSXJvbjEUMBIGA1UECxMLRW5naW5lZXJpbmcxEDAOBgNVBAMTB1JveSBMdW8wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCMgQBMM8cMWdX9qhmV5vSjGJp3sNrlXKPs1dUzmpU/YqgI4F3iVNMHVZQ22sKM/BUhMig+duvXVnb+hXygUokcKuXWTs4z+x6nE936Lf7XdUg0Lg3TingQGGGnVs1teERSDL25sys0qc18cwIrhZrobhgtaNR4mOcJeIwIe8bGSQdAiYY7N4+ANvMSP0nuHlwSRrZjIgVh4oKmdyFPbdBrUatb3QsDzOxQpzuOadkHZmzP6Y0MlbH7A/3Hqv0SMlr70UrC65ZmAs/RHYg0b3FXmbneEVXZlM+fl/ZOyyuNh9hZMC57mSYLQwz6OAbTh31Ke1aqt3HShvaSh7RTbiqZAgMBAAEwDQYJKoZIhvcNAQEEBQADggEBABQi/lwLFi5X9n2sgeejYTaATNvjw2n5CktzkqMwF7gMg89coYHa7LjJmOYWKdsO/kkRhZf0vu6+qXyLAF0/hDq8lyhk9UgMc3jmardyK3T9dJKyFloDkYmGpu4pHEpFYFiqvQOn5Jc3bDGrc+cnxvhv/oX+q2rGoWm8o2PH6m/dOZN0iZngepVupsKo5tu341vdEs2ovcfkQt873oj10l9vyDrVuVmjq9UCQF31hL1Jp14mQk1jsw/DMsgDfvIY+cU1FBgixNfrTsniwurr7oXYe9iISbnOoFXF5vayBorbtk+zy8fzUc/RQHkATTzMWuGNL6LfolYA/7ozjlrVug4="
    };

    /**
     * Given the full developer certificate, check the certificate's public key against the locally
     * known whitelist of public keys, and return the associated local package. If no match is
     * found, return null.
     */
    public static String getPackageForWhitelistedKey(byte[] certBytes, String contextPackage) {
	// Entries are tried in array order and the first match wins, so an earlier entry shadows a
	// later one with the same key and a compatible scope.
	for (int i = 0; i < sKeys.length; i++) {
	    // skip entries whose scope does not match the given package
	    if (sScopes[i] != null && !contextPackage.equals(sScopes[i]))
		continue;
	    // check key match
	    if (comparePublicKeys(sKeys[i], certBytes))
		return sPackages[i];
	}
	// Also reached when sKeys is empty or when either certificate fails to parse.
	return null;
    }

    /**
     * Given a binary X509 certificate, extract and return the Java PublicKey embedded in it.
     */
    private static PublicKey extractPublicKey(byte[] certificate) {
	// Parse failures are logged and turned into null instead of propagating, so callers treat a
	// malformed certificate like a non-match.
	PublicKey publicKey = null;
	try {
	    CertificateFactory cf = CertificateFactory.getInstance("X509");
	    Certificate cert = cf.generateCertificate(new ByteArrayInputStream(
		    certificate));
	    publicKey = cert.getPublicKey();
	} catch (CertificateException e) {
	    Debug3LM.error(TAG, "Certificate parsing exception", e);
	    publicKey = null;
	}
	return publicKey;
    }

    /**
     * Return a lowercase hexadecimal string given an array of bytes.
     */
    private static String toHexCaps(byte[] data) {
	// Each byte becomes exactly two lowercase hex digits, high nibble first, so the output is
	// twice the input length. For example, byte 0xA5 (-91) gives "a5". The unsigned shift plus the
	// 0xF mask drops the sign-extended bits of a negative byte. Empty input gives "".
	if (data == null)
	    return null;

	StringBuffer publicKeyHex = new StringBuffer();
	int hibits, lobits;
	for (int i = 0; i < data.length; i++) {
	    hibits = (data[i] >>> 4) & 0xF;
	    lobits = data[i] & 0xF;
	    if (hibits >= 0 && hibits <= 9)
		publicKeyHex.append((char) (hibits + '0'));
	    else
		publicKeyHex.append((char) (hibits - 10 + 'a'));
	    if (lobits >= 0 && lobits <= 9)
		publicKeyHex.append((char) (lobits + '0'));
	    else
		publicKeyHex.append((char) (lobits - 10 + 'a'));
	}

	return publicKeyHex.toString();
    }

    /**
     * Disassemble a certificate given raw binary X509 data to extract and return the Hex
     * representation of the embedded Java PublicKey.
     * 
     * @param certificate
     *            certificate data
     * @return Hex representation of its embedded Java PublicKey, or null if parsing error
     */
    public static String getPublicKeyHex(byte[] certificate) {

	PublicKey publicKey = extractPublicKey(certificate);
	if (publicKey == null)
	    return null;

	// Only the encoded public key is hex-encoded, not the whole certificate, so two certificates
	// carrying the same key give the same string.
	return toHexCaps(publicKey.getEncoded());
    }

    /**
     * Given a binary developer certificate, return the SHA1 fingerprint in Hex.
     * 
     * @param certBytes
     *            X509 certificate
     * @return SHA1 fingerprint, or null if the certificate is empty or SHA-1 is unavailable
     */

    public static String getCertSha1Hex(byte[] certBytes) {

	// Hashes the certificate bytes exactly as given, so the same key in a different certificate
	// gives a different fingerprint. Null or empty input gives null.
	if (certBytes == null || certBytes.length == 0)
	    return null;

	MessageDigest md = null;
	try {
	    md = MessageDigest.getInstance("SHA-1");
	} catch (NoSuchAlgorithmException e) {
	    return null;
	}
	// A SHA-1 digest is 20 bytes, so a non-null result is always 40 hex characters.
	md.update(certBytes, 0, certBytes.length);
	return toHexCaps(md.digest());
    }

    // Compares the public key of a base64-encoded certificate with that of a binary certificate
    private static boolean comparePublicKeys(String key1Str, byte[] cert2Bytes) {
	// Keys are compared on their encoded bytes, not on the certificates, so a listed key matches
	// any certificate that carries it, whatever its other fields.
	PublicKey key1 = extractPublicKey(Base64.decode(key1Str, 0));
	PublicKey key2 = extractPublicKey(cert2Bytes);
	return (key1Str != null && cert2Bytes != null && key1 != null && key2 != null && Arrays.equals(key1.getEncoded(), key2.getEncoded()));
    }
}
