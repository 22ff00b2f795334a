/*
 * Key material store split into a boot keystore, used through the ForBoot methods, and a main
 * keystore plus a truststore. Each store can be extended with secret keys, private keys with
 * certificate chains, or single certificates, and reports its password. Every method except
 * isUnprovisioned declares KeyStoreException.
 */
package com.braroria.sync.store;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

public interface IKeyManager {

  // Bootstrap based APIs
  public SecretKey getSecretKeyForBoot(String alias) throws KeyStoreException;

  public void addSecretKeyForBoot(String alias, SecretKey key) throws KeyStoreException;
  
  /**
   * Pairs a private key with its certificate chain under one alias, as addKey does for the main
   * keystore.
   */
  public void addKeyForBoot(String alias, PrivateKey privKey, X509Certificate[] userCertChain) throws KeyStoreException;
  
  public void addCertificateForBoot(String alias, X509Certificate userCert) throws KeyStoreException;
   
  public String getBootKeystorePassword() throws KeyStoreException;
  
  public KeyStore getBootKeystore() throws KeyStoreException;
  
  // Main Keystore API
  public void loadKeyStores() throws KeyStoreException;
  
  public SecretKey getSecretKey(String alias) throws KeyStoreException;
  
  public void addSecretKey(String alias, SecretKey key) throws KeyStoreException;
  
  public void addKey(String alias, PrivateKey privKey, X509Certificate[] userCertChain) throws KeyStoreException;
  
  public void addCertificate(String alias, X509Certificate userCert) throws KeyStoreException;
  
  public KeyStore getKeystore() throws KeyStoreException;
  
  public String getKeystorePassword() throws KeyStoreException;
  
  public KeyStore getTruststore() throws KeyStoreException;
  
  public String getTruststorePassword() throws KeyStoreException;
  
  /**
   * Takes an application id and reports the outcome as a boolean.
   */
  public boolean saveKeyStores(int applicationId) throws KeyStoreException;
  
  public boolean isUnprovisioned();
}
