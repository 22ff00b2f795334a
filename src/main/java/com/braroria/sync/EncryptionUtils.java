/*
 * Groups password-based encryption, authenticated key-based message encryption, Base64 and hex
 * helpers, and RSA key, secret key and certificate handling. The password methods build a fresh
 * cipher through init on every call, and they report any failure by returning null rather than
 * throwing. The message pair works as a matched set: decryption needs the same 20-byte id and key
 * that encryption used. The string wrappers always pass DEFAULT_MSG_ID and DEFAULT_IV, and on
 * decryption they use that IV prefix to tell whether the input was produced by them.
 */
package com.braroria.sync;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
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

import org.apache.commons.codec.binary.Base64;

/**
 * Cryptographic helper functions, using the "BC" provider.
 *
 */
public class EncryptionUtils {

    /**
     * Lookup table for appendHex, where a nibble value from 0 to 15 indexes its lowercase digit.
     */
    private static final String HEX = "0123456789abcdef";
    /**
     * Iteration count for the PBE key derivation in init, shared by encryption and decryption.
     * Changing it changes the derived key, so ciphertexts made with the old value no longer
     * decrypt.
     */
    private static int NUM_CYCLES = 20011;
    /**
     * Version byte that is encrypted in front of every message and checked after decryption.
     */
    public static final byte[] MESSAGE_TRANSFORM_ID_V1 = {0x01};
    /**
     * Length that both message methods require of msgId; it matches the 4 + 8 + 8 bytes built by
     * messageComposeId.
     */
    public static final int MESSAGE_ID_SIZE_V1 = 20;
    /**
     * AES block size, and the length of the IV prefix that decryption reads from the front of a
     * message.
     */
    public static final int MESSAGE_IV_SIZE = 16;
    /**
     * Fixed IV used by encryptAndBase64EncodeString; base64DecodeAndDecryptString compares an
     * input's first 16 bytes with it.
     */
    public static final byte[] DEFAULT_IV = {(byte)0x81,(byte)0x8b,(byte)0x95,(byte)0x9f,(byte)0xa9,(byte)0xb3,(byte)0xbd,(byte)0xc7,(byte)0x39,(byte)0x43,(byte)0x4d,(byte)0x57,(byte)0x61,(byte)0x6b,(byte)0x75,(byte)0x7f};
    /**
     * Fixed 20-byte id that the string wrappers mix into the HMAC, so both sides must use it.
     */
    public static final byte[] DEFAULT_MSG_ID = {0x01, 0x02, 0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, (byte)0x09, (byte)0x0a, (byte)0x0b, 0x0c, (byte)0x0d, (byte)0x0e, (byte)0x0f, 0x10, 0x11, 0x12, 0x13, 0x14};
    
    public static byte[] decrypt(String textEncrypted, String password, String salt) {
    	byte[] textDecrypted;
    	try {
    		// The input is treated as Base64 text; a null textEncrypted throws here and ends up as
    		// a null return.
    		byte[] cipherText = Base64.decodeBase64(textEncrypted.getBytes());
    		Cipher cipher = init(password, salt, Cipher.DECRYPT_MODE);
    		textDecrypted = cipher.doFinal(cipherText);
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Any failure, such as a wrong password, a bad salt or bad padding, becomes null, so
    		// callers must check for it.
    		textDecrypted = null;
    	}
    	return textDecrypted;
    }

    public static String encrypt(byte[] cleartext, String password, String salt) {
    	String ciphertextEncoded;
    	try {
    		Cipher cipher = init(password, salt, Cipher.ENCRYPT_MODE);
    		byte[] ciphertext = cipher.doFinal(cleartext);
        	// The ciphertext is Base64-encoded with the platform default charset, and decrypt
        	// reads it back the same way.
        	ciphertextEncoded = new String(Base64.encodeBase64(ciphertext));
    	} catch (Exception e) {
    		e.printStackTrace();
    		ciphertextEncoded = null;
    	}
    	return ciphertextEncoded;
    }

    public static String encrypt(String password, String salt) {
    	String ciphertextEncoded;
    	try {
    		Cipher cipher = init(password, salt, Cipher.ENCRYPT_MODE);
    		// No input is passed, so this encrypts an empty message and the result depends only on
    		// password and salt.
    		byte[] ciphertext = cipher.doFinal();
        	ciphertextEncoded = new String(Base64.encodeBase64(ciphertext));
    	} catch (Exception e) {
    		e.printStackTrace();
    		ciphertextEncoded = null;
    	}
    	return ciphertextEncoded;
    }

    public static byte[] decode(String encodedtext) {
    	byte[] encoded;
    	try {
        	encoded = Base64.decodeBase64(encodedtext.getBytes());
    	} catch (Exception e) {
    		e.printStackTrace();
    		encoded = null;
    	}
    	return encoded;
    }

    public static String encode(byte[] cleartext) {
    	String encoded;
    	try {
    		encoded = new String(Base64.encodeBase64(cleartext));
    	} catch (Exception e) {
    		e.printStackTrace();
    		encoded = null;
    	}
    	return encoded;
    }

    // Password-based AES cipher; the salt is Base64 encoded
    private static Cipher init(String password, String salt, int mode) throws Exception {
        // The salt argument is Base64 text and is decoded to raw bytes before use.
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(Base64.decodeBase64(salt.getBytes()), NUM_CYCLES);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWITHSHA256AND128BITAES-CBC-BC", "BC");
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
        Cipher pbeCipher = Cipher.getInstance("PBEWITHSHA256AND128BITAES-CBC-BC", "BC");
        pbeCipher.init(mode, pbeKey, pbeParamSpec);
        return pbeCipher;
    }
    
    public static String generateInitVector() {
        // 8 random bytes encode to a 12-character Base64 string that ends in one '=' pad.
        SecureRandom random = new SecureRandom(); //This class provides a cryptographically strong random number generator (RNG).
        byte bytes[] = new byte[8];
        random.nextBytes(bytes);
        return new String(Base64.encodeBase64(bytes));
    }
    
    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
    	KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        SecureRandom random = new SecureRandom();
        // Uses 2048-bit RSA keys seeded from a fresh SecureRandom.
        keyGen.initialize(2048, random);
        return keyGen.generateKeyPair();
    }

    public static X509Certificate extractCertificate(String encodedCert) throws CertificateException {
    	if (encodedCert == null) {
    		throw (new CertificateException("extractCertificate: Certificate is null"));
    	}
        // Expects Base64 of the certificate bytes; the cast assumes the X.509 factory returns an
        // X509Certificate.
        ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decodeBase64(encodedCert.getBytes()));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate)cf.generateCertificate(bis);
    }

    public static SecretKey getHardcodedKey() {
    	byte[] hardcodedKey = new byte[24]; // placeholder key bytes
    	return new SecretKeySpec(hardcodedKey, 0, 24, "AES");
    }

    public static SecretKey extractSecretKey(String encodedKey, PrivateKey unwrappingKey) throws InvalidKeyException {
    	if (encodedKey == null) {
    		throw (new InvalidKeyException("extractSecretKey: null enc key"));
    	}
    	if (unwrappingKey == null) {
    		throw (new InvalidKeyException("extractSecretKey: null unwrapper"));
    	}
        byte[] encryptedBytes = Base64.decodeBase64(encodedKey.getBytes());
        try {
            // The wrapped key is RSA-OAEP encrypted and is unwrapped with the given private key.
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding", "BC");
    		if (cipher == null) {
    			throw (new InvalidKeyException("extractSecretKey: null cipher"));
    		}
            cipher.init(Cipher.DECRYPT_MODE, unwrappingKey, new SecureRandom());
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
        	// Only the first 24 bytes of the unwrapped data form the AES key. A shorter result
        	// makes SecretKeySpec throw, and the catch below turns that into InvalidKeyException.
        	return new SecretKeySpec(decryptedBytes, 0, 24, "AES");
        } catch (Exception e) {
            e.printStackTrace();
    		throw (new InvalidKeyException("could not extract secret key"));
        }
     }

    public static String generatePassword() {
        SecureRandom random = new SecureRandom(); //This class provides a cryptographically strong random number generator (RNG).
        byte bytes[] = new byte[128];
        // 128 random bytes encode to a 172-character Base64 string.
        random.nextBytes(bytes);
        return new String(Base64.encodeBase64(bytes));
    }

    // store value little-endian in the size bytes starting at offset
    private static void storeLongAsBytes(byte[] buf, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            // The cast keeps the low byte. For example, the value 0x01020304 with size 4 is stored
            // as 04 03 02 01.
            buf[offset + i] = (byte) value;
            value >>>= 8;    // unsigned (logical) shift
        }
    }
    
    public static byte[] messageComposeId(int ctr, long nonce1, long nonce2) {
        byte result[] = new byte[MESSAGE_ID_SIZE_V1];
        // The int counter is widened to long, but only its 4 low bytes are stored, so a negative
        // counter keeps its two's-complement bytes.
        storeLongAsBytes(result, 0, ctr, 4);
        storeLongAsBytes(result, 4, nonce1, 8);
        storeLongAsBytes(result, 12, nonce2, 8);
        return result;
    }

    public static byte[] getRandomIV(int ivSize) {
        SecureRandom rnd = new SecureRandom();
        byte ivBytes[] = new byte[ivSize];
        rnd.nextBytes(ivBytes);
        return ivBytes;
    }
    
    public static String encryptAndBase64EncodeString(String plainText, SecretKey key) throws InvalidKeyException {
    	// The plain text is encoded as UTF-8, and the fixed id and IV let
    	// base64DecodeAndDecryptString recognise and decrypt the result.
    	byte encryptedArray[] = messageEncryptThenAuthenticate(plainText.getBytes(Charset.forName("UTF-8")), DEFAULT_MSG_ID, key, DEFAULT_IV);
    	return new String(Base64.encodeBase64(encryptedArray));
    }
    
    // Encrypt a message: IV, then the ciphertext of version byte plus message, then an HMAC over id and ciphertext
    public static byte[] messageEncryptThenAuthenticate(byte[] msg, byte[] msgId, SecretKey key, byte[] iv) throws InvalidKeyException {
        
    	if (msgId.length != MESSAGE_ID_SIZE_V1) {
  			throw (new InvalidKeyException("messageEtA: id size mismatch"));
    	}
    	try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Mac hMac = Mac.getInstance("HmacSHA256", "BC");
            // The same key bytes serve as both the AES key and the HMAC key.
            Key hMacKey = new SecretKeySpec(key.getEncoded(), "HmacSHA256");
            if (hMac == null || hMacKey == null) {
    			throw (new InvalidKeyException("messageEtA: null Hmac"));
            }
    		Cipher encCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
    		if (encCipher == null) {
     			throw (new InvalidKeyException("messageEtA: null cipher"));
    		}
    		encCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

    		// The buffer is sized as IV plus padded ciphertext plus MAC. For a 10-byte message, 1
    		// + 10 = 11 pads to 16, giving 16 + 16 + 32 = 64 bytes; for 15 bytes, 16 pads to 32.
    		byte encMsg[] = new byte[iv.length + encCipher.getOutputSize(1 + msg.length) + hMac.getMacLength()];
    		System.arraycopy(iv, 0, encMsg, 0, iv.length);
    		// The version byte goes through the cipher first, so it is encrypted as the first
    		// plaintext byte.
    		int cLen = encCipher.update(MESSAGE_TRANSFORM_ID_V1, 0, 1, encMsg, iv.length);
    		cLen +=	encCipher.doFinal(msg, 0, msg.length, encMsg, iv.length + cLen);
            hMac.init(hMacKey);
            hMac.update(msgId);
            // The MAC covers the id and the ciphertext only, not the IV.
            hMac.update(encMsg, iv.length, cLen);

    		// The bytes written must exactly fill the space reserved between the IV and the MAC;
    		// otherwise the MAC would not land at the end.
    		if (cLen != (encMsg.length - iv.length - hMac.getMacLength())) {
     			throw (new InvalidKeyException("messageEtA: length error"));
    		}
            // Writes the 32-byte MAC into the last bytes of the buffer.
            hMac.doFinal(encMsg, iv.length + cLen);
    		return encMsg;
    	} catch (Exception e) {
            e.printStackTrace();
    		throw (new InvalidKeyException("could not encrypt message"));
    	}
    }

    public static String base64DecodeAndDecryptString(String encryptedString, SecretKey key) throws InvalidKeyException, NotEncryptedException {
    	byte encryptedByteArray[] = Base64.decodeBase64(encryptedString.getBytes());
    	
    	// A valid message is longer than the 16-byte IV. Shorter input, or input whose prefix is
    	// not DEFAULT_IV, falls through to NotEncryptedException.
    	if (encryptedByteArray.length > MESSAGE_IV_SIZE) {
        	byte[] suppliedIv = new byte[MESSAGE_IV_SIZE];
        	System.arraycopy(encryptedByteArray, 0, suppliedIv, 0, MESSAGE_IV_SIZE);
        	
        	// MessageDigest.isEqual compares every byte regardless of where the first difference
        	// is.
        	if (MessageDigest.isEqual(suppliedIv, DEFAULT_IV)) {

        		byte decryptedByteArray[] = messageAuthenticateThenDecrypt(encryptedByteArray, DEFAULT_MSG_ID, key);
            	return new String(decryptedByteArray, Charset.forName("UTF-8"));
            		
        	}
    	}
    	
    	throw new NotEncryptedException("Encrypted string (" + encryptedString + ") is either not encrypted or has been encrypted with a non-default IV");

    }
    
    // Decrypt a message produced by messageEncryptThenAuthenticate and check its HMAC
    public static byte[] messageAuthenticateThenDecrypt(byte[] msg, byte[] msgId, SecretKey key) throws InvalidKeyException {
        byte decMsg[];

        if (msgId.length != MESSAGE_ID_SIZE_V1) {
    		throw (new InvalidKeyException("messageDaA: id size mismatch"));
        }
        try {
            // A message shorter than 16 bytes makes this throw, and the catch turns that into
            // InvalidKeyException.
            IvParameterSpec ivSpec = new IvParameterSpec(msg, 0, MESSAGE_IV_SIZE);
            Mac hMac = Mac.getInstance("HmacSHA256", "BC");
            Key hMacKey = new SecretKeySpec(key.getEncoded(), "HmacSHA256");
            if (hMac == null || hMacKey == null) {
    			throw (new InvalidKeyException("messageDaA: null Hmac"));
            }
    		// The minimum is the 16-byte IV plus the 32-byte MAC, that is 48 bytes.
    		if (msg.length < (MESSAGE_IV_SIZE + hMac.getMacLength())) {
    			throw (new InvalidKeyException("messageDaA: message too short"));
    		}
    		Cipher decCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
    		if (decCipher == null) {
     			throw (new InvalidKeyException("messageDaA: null cipher"));
    		}
		
            hMac.init(hMacKey);
            hMac.update(msgId);
            // Recomputes the MAC over the id and the bytes between the IV and the trailing MAC,
            // matching the encryption side.
            hMac.update(msg, MESSAGE_IV_SIZE, msg.length - MESSAGE_IV_SIZE - hMac.getMacLength());
            byte[] hMacResult = hMac.doFinal();
            byte hMacFromMsg[] = new byte[hMac.getMacLength()];
            System.arraycopy(msg, msg.length - hMac.getMacLength(), hMacFromMsg, 0, hMac.getMacLength());
            // The MAC is checked before any decryption, so tampered or wrong-key data is rejected
            // before padding is examined.
            if (!MessageDigest.isEqual(hMacResult, hMacFromMsg)) {
     			throw (new InvalidKeyException("messageDaA: HMAC mismatch"));
            }
    		decCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
    		decMsg = decCipher.doFinal(msg, MESSAGE_IV_SIZE, msg.length - MESSAGE_IV_SIZE - hMac.getMacLength());
    		// A valid plaintext always holds at least the version byte.
    		if (decMsg.length < 1) {
     			throw (new InvalidKeyException("messageDaA: short message"));
    		}
    		if (decMsg[0] != MESSAGE_TRANSFORM_ID_V1[0]) {
    			throw (new InvalidKeyException("messageDaA: bad version"));
    		}
            
    	} catch (Exception e) {
            e.printStackTrace();
    		throw (new InvalidKeyException("could not decrypt message"));
    	}
    	

    	// Strips the version byte; for the 64-byte example above, this returns the original 10
    	// bytes.
    	byte result[] = new byte[decMsg.length - 1];
    	System.arraycopy(decMsg, 1, result, 0, decMsg.length - 1);
		return result;
		
    }
   

    public static String toHex(byte[] buf) {
    	String result;
		// A null buffer yields an empty string instead of throwing.
		if (buf == null) {
			result = "";
		} else {
			StringBuffer tempResult = new StringBuffer(buf.length * 2);
			for (int i = 0; i < buf.length; i++) {
				appendHex(tempResult, buf[i]);
			}
			result = tempResult.toString();
		}
		return result;
    }

    private static void appendHex(StringBuffer sb, byte b) {
    	// Each byte becomes two lowercase digits. For (byte)0xa0, the shift gives -6, and masking
    	// with 0x0f gives 0x0a, so the digit is 'a' despite the sign extension.
    	sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}
