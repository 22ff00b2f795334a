/*
 * Provides the cryptographic helpers for this package: password-based encryption of byte arrays
 * with a Base64 string form, generation of random passwords, IVs and RSA key pairs, parsing of
 * Base64 X.509 certificates, RSA-OAEP unwrapping of 24-byte AES keys, and an encrypt-then-MAC
 * message format. Every Base64 step goes through the shared base64 instance. A message is sealed
 * with messageEncryptThenAuthenticate, using a 20-byte id from messageComposeId and an AES key
 * such as one from extractSecretKey. The receiver must pass the same id and key to
 * messageAuthenticateThenDecrypt. encrypt, decrypt, encode and decode print failures and return
 * null, while the key and message helpers throw InvalidKeyException.
 */
package com.braroria.dm;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
    /**
     * Version tag encrypted as the first plaintext byte of every message; decryption rejects any
     * other first byte.
     */
    public static final byte[] MESSAGE_TRANSFORM_ID_V1 = {0x01};
    /**
     * Length of the id built by messageComposeId: 4 counter bytes plus two 8-byte nonces; both
     * message methods reject ids of any other length.
     */
    public static final int MESSAGE_ID_SIZE_V1 = 20;
    /**
     * AES block size in bytes; a random IV of this length starts every encrypted message.
     */
    public static final int MESSAGE_IV_SIZE = 16;

    /**
     * Thin instance wrapper around the static Android Base64 calls, passing input and flags
     * through unchanged.
     */
    public static class Base64Util {
        public Base64Util() {}

        public byte[] decode(byte[] input, int flags) {
            return Base64.decode(input, flags);
        }

        public byte[] encode(byte[] input, int flags) {
            return Base64.encode(input, flags);
        }
    }
    /**
     * All Base64 work in this class goes through this mutable static instance, so replacing it
     * changes every encode and decode here.
     */
    public static Base64Util base64 = new Base64Util();

	/**
	 * Iteration count handed to PBEParameterSpec in init; encrypt and decrypt must use the same
	 * count for a round trip to work.
	 */
	private static int NUM_CYCLES = 20011;

    /**
     * Reverses encrypt: the input must be NO_WRAP Base64 of the ciphertext, and the password and
     * salt must match those used to encrypt; a wrong password, bad padding or malformed Base64 is
     * caught and yields null.
     */
    public static byte [] decrypt(String toDecrypt, String password, String salt) {
        byte [] decrypted = null;

        try {
            byte[] cipherText = base64.decode(toDecrypt.getBytes(), Base64.NO_WRAP);

            Cipher pbeCipher = init(password, salt, Cipher.DECRYPT_MODE);
            decrypted = pbeCipher.doFinal(cipherText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decrypted;
    }

    /**
     * Encrypts with a cipher from init and returns the ciphertext as unwrapped Base64; any
     * failure, including an undecodable salt, is printed and null is returned.
     */
    public static String encrypt(byte[] toEncrypt, String password, String salt) {
        String encrypted=null;

        try {
            Cipher pbeCipher = init(password, salt, Cipher.ENCRYPT_MODE);

            byte[] cipherText = pbeCipher.doFinal(toEncrypt);
            encrypted = new String(base64.encode( cipherText, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Returns null instead of throwing when the string is not valid Base64.
     */
    public static byte[] decode(String toDecode) {
        byte[] decoded = null;
        try {            
            decoded = base64.decode(toDecode.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decoded;
    }

    public static String encode(byte[] toEncode) {
        String encoded=null;

        try {
            encoded = new String(base64.encode( toEncode, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encoded;
    }


    /**
     * Builds a BouncyCastle PBE cipher: the salt string is Base64-decoded with DEFAULT flags, and
     * the key is derived from the password with NUM_CYCLES iterations. The algorithm string names
     * SHA-256 and 128-bit AES in CBC mode. Exceptions, such as a missing BC provider, propagate to
     * encrypt and decrypt, which catch them.
     */
    private static Cipher init(String password, String salt, int mode) throws Exception {

        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(base64.decode(salt.getBytes(), Base64.DEFAULT), NUM_CYCLES);

        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());

        SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWITHSHA256AND128BITAES-CBC-BC", "BC");
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

        Cipher pbeCipher = Cipher.getInstance("PBEWITHSHA256AND128BITAES-CBC-BC", "BC");
        pbeCipher.init(mode, pbeKey, pbeParamSpec);

        return pbeCipher;

    }
	
	/**
	 * Returns 8 random bytes as Base64 with flag 0, which is Base64.DEFAULT, so the output can
	 * carry line breaks, unlike the NO_WRAP strings used elsewhere here.
	 */
	public static String generateInitVector()
	{
		SecureRandom  random = new SecureRandom();
        byte [] bytes = new byte[8];
        random.nextBytes(bytes); 

        return new String(base64.encode(bytes, 0));
    }
	
	/**
	 * Creates a fresh 2048-bit RSA key pair on each call, seeded from a new SecureRandom.
	 */
	public static KeyPair generateKeyPair() throws NoSuchAlgorithmException 
	{
    	
	    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

        SecureRandom random = new SecureRandom();

        keyGen.initialize(2048, random);

        KeyPair kp = keyGen.generateKeyPair();

        return kp;
    }

	/**
	 * Parses a NO_WRAP Base64 certificate; a null string is rejected up front, while undecodable
	 * or unparseable data surfaces as exceptions from the decoder or from CertificateFactory.
	 */
	public static X509Certificate extractCertificate(String encodedCert) throws CertificateException
	{
        if(encodedCert == null) throw new CertificateException("extractCertificate: Certificate is null");

        ByteArrayInputStream bis = new ByteArrayInputStream(base64.decode(encodedCert.getBytes(), Base64.NO_WRAP));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate( bis);
        
		return cert;
    }


    public static SecretKey getHardcodedKey()
    {
        byte [] hardcodedEncodedKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                       0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                       0, 0, 0, 0};
        return   new SecretKeySpec(hardcodedEncodedKey, 0, 24, "AES");
    }

    /**
     * Unwraps an RSA-OAEP-encrypted AES key with the private key and keeps its first 24 bytes, so
     * a plaintext shorter than 24 bytes fails. Every failure inside the try, including a wrong
     * private key, is printed and turned into the InvalidKeyException at the end. A Base64 error
     * before the try propagates unchanged.
     */
    public static SecretKey extractSecretKey(String encodedKey, PrivateKey unwrappingKey) throws InvalidKeyException
    {
        if(encodedKey == null) throw new InvalidKeyException("extractSecretKey: null enc key");
        if(unwrappingKey == null) throw new InvalidKeyException("extractSecretKey: null unwrapper");

        byte [] encryptedBytes = base64.decode(encodedKey.getBytes(), Base64.NO_WRAP);

        try {
            Cipher unwrapCipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding", "BC");
            if(unwrapCipher == null) throw new InvalidKeyException("extractSecretKey: null cipher");
            unwrapCipher.init(Cipher.DECRYPT_MODE, unwrappingKey, new SecureRandom());

            byte []key = unwrapCipher.doFinal(encryptedBytes);
            return new SecretKeySpec(key, 0, 24, "AES");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        throw new InvalidKeyException("could not extract secret key");
    }

    /**
     * Produces 128 random bytes as DEFAULT-flag Base64, which is 172 characters plus line breaks.
     */
    public static String generatePassword()
    {
        SecureRandom  random = new SecureRandom();
        byte [] pwd = new byte[128];
        random.nextBytes(pwd);

        return new String(base64.encode(pwd, 0));
    }

    /**
     * Writes the low size bytes of value little-endian: the unsigned shift moves each next byte
     * down, so value 0x0102 with size 4 gives 02 01 00 00.
     */
    private static void storeLongAsBytes(byte[] buf, int offs, long value, int size) {
        for(int ix = 0; ix < size; ++ix)
        {
            buf[offs + ix] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * Packs ctr into bytes 0-3 and the nonces into bytes 4-11 and 12-19, each little-endian; a
     * negative ctr keeps only its low 4 bytes, so -1 gives ff ff ff ff.
     */
    public static byte [] messageComposeId(int ctr, long nonce1, long nonce2) {

        byte [] result = new byte[MESSAGE_ID_SIZE_V1];

        long value = ctr;
        storeLongAsBytes(result, 0, value, 4);
        value = nonce1;
        storeLongAsBytes(result, 4, value, 8);
        value = nonce2;
        storeLongAsBytes(result, 12, value, 8);

        return result;
    }

    /**
     * Lowercase digit lookup used by appendHex.
     */
    private static final String HEX = "0123456789abcdef";

    /**
     * Output layout is the 16-byte IV, then the AES-CBC ciphertext of the version byte followed by
     * msg, then a 32-byte HMAC-SHA256 over msgId and the ciphertext. The raw AES key bytes also
     * serve as the HMAC key.
     */
    public static byte []messageEncryptThenAuthenticate(byte [] msg, byte []msgId, SecretKey key) throws InvalidKeyException
    {
        if(msgId.length != MESSAGE_ID_SIZE_V1) throw new InvalidKeyException("messageEtA: id size mismatch");
        try {
            SecureRandom rnd = new SecureRandom();
            byte[] ivBytes = new byte[MESSAGE_IV_SIZE];
            rnd.nextBytes(ivBytes);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

            Mac hMac = Mac.getInstance("HmacSHA256", "BC");
            Key hMacKey = new SecretKeySpec(key.getEncoded(), "HmacSHA256");

            if (hMac == null || hMacKey == null) throw new InvalidKeyException("messageEtA: null Hmac");

            Cipher encCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            if(encCipher == null) throw new InvalidKeyException("messageEtA: null cipher");
            encCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            // getOutputSize covers the version byte plus padding: a 20-byte msg becomes 21
            // plaintext bytes, padded to 32, so the buffer is 16 + 32 + 32 = 80 bytes.
            byte[] encMsg = new byte[ivBytes.length + encCipher.getOutputSize(msg.length + 1) + hMac.getMacLength()];

            // IV is prepended
            System.arraycopy(ivBytes, 0, encMsg, 0, ivBytes.length);
            // The version byte goes through update first so it is encrypted as the first plaintext
            // byte; update may write nothing yet, and cLen tracks the bytes actually written.
            int cLen = encCipher.update(MESSAGE_TRANSFORM_ID_V1, 0, 1, encMsg, ivBytes.length);
            cLen += encCipher.doFinal(msg, 0, msg.length, encMsg, ivBytes.length + cLen);

            hMac.init(hMacKey);
            hMac.update(msgId);
            hMac.update(encMsg, ivBytes.length, cLen);
            // If the real ciphertext length differs from the getOutputSize estimate, the MAC would
            // not end exactly at the buffer's end, so the method refuses.
            if (cLen != encMsg.length - ivBytes.length - hMac.getMacLength())
                throw new InvalidKeyException("messageEtA: length error");
            // The MAC is written straight after the ciphertext, filling the last 32 bytes.
            hMac.doFinal(encMsg, ivBytes.length + cLen);

            return encMsg;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after a caught failure; callers see this single exception instead of the
        // underlying cause.
        throw new InvalidKeyException("could not encrypt message");
    }

    /**
     * Reverses messageEncryptThenAuthenticate: it verifies the HMAC over msgId and the ciphertext
     * before decrypting, then checks and strips the version byte, so the id and key used to
     * encrypt are both required.
     */
    public static byte []messageAuthenticateThenDecrypt(byte [] msg, byte []msgId, SecretKey key) throws InvalidKeyException
    {
        if(msgId.length != MESSAGE_ID_SIZE_V1) throw new InvalidKeyException("messageDaA: id size mismatch");
        byte [] decMsg;

        try {
            // IV is prepended
            IvParameterSpec ivSpec = new IvParameterSpec(msg, 0, MESSAGE_IV_SIZE);

            Mac hMac = Mac.getInstance("HmacSHA256", "BC");
            Key hMacKey = new SecretKeySpec(key.getEncoded(), "HmacSHA256");

            if (hMac == null || hMacKey == null) throw new InvalidKeyException("messageDaA: null Hmac");
            // The minimum is IV plus MAC, 48 bytes, so the ciphertext length computed below is
            // never negative.
            if(msg.length < hMac.getMacLength() + MESSAGE_IV_SIZE)  throw new InvalidKeyException("messageDaA: message too short");

            Cipher decCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            if(decCipher == null) throw new InvalidKeyException("messageDaA: null cipher");

            hMac.init(hMacKey);
            hMac.update(msgId);
            hMac.update(msg, MESSAGE_IV_SIZE, msg.length - MESSAGE_IV_SIZE - hMac.getMacLength());

            byte [] hMacResult = hMac.doFinal();

            byte []hMacFromMsg = new byte[hMac.getMacLength()];
            System.arraycopy(msg, msg.length - hMac.getMacLength(), hMacFromMsg, 0, hMac.getMacLength());

            // MessageDigest.isEqual compares the full arrays without stopping at the first
            // difference; decryption happens only once this check passes.
            if(!MessageDigest.isEqual(hMacResult, hMacFromMsg)) throw new InvalidKeyException("messageDaA: HMAC mismatch");

            decCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            decMsg = decCipher.doFinal(msg, MESSAGE_IV_SIZE, msg.length - MESSAGE_IV_SIZE - hMac.getMacLength());

            // The plaintext must at least hold the version byte.
            if (decMsg.length < 1) throw new InvalidKeyException("messageDaA: short message");

            // first decrypted byte is the message transform version
            if (decMsg[0] != MESSAGE_TRANSFORM_ID_V1[0]) throw new InvalidKeyException("messageDaA: bad version");
        }
        catch (Exception e) {
            e.printStackTrace();
            // Every failure, including MAC mismatch and a bad version, is reported as this one
            // exception; the cause is only printed.
            throw new InvalidKeyException("could not decrypt message");
        }

        // Drops the version byte: 21 decrypted bytes give a 20-byte result.
        byte [] result = new byte[decMsg.length - 1];
        System.arraycopy(decMsg, 1, result, 0, decMsg.length - 1);

        return result;
    }

    /**
     * Lowercase hex with two characters per byte; null gives an empty string, the same as an empty
     * array.
     */
    public static String toHex(byte[] raw) {
        if (raw == null) {
            return "";
        }
        final StringBuffer hex = new StringBuffer(2 * raw.length);
        for (int i = 0; i < raw.length; i++) {
            appendHex(hex, raw[i]);
        }
        return hex.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking with 0x0f undoes sign extension: byte 0xab (-85) shifts to -6, which masks to 10
        // ('a'), and -85 & 0x0f is 11 ('b').
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}
