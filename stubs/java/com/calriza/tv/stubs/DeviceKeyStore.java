/*
 * Keys here are plain SunJCE keys whose bytes can be read, unlike Android keystore keys, whose
 * encoded form is not available; only the alias is taken from the KeyGenParameterSpec, so the size
 * is always 256 bits, and purposes, modes and padding are not enforced as Android enforces them.
 */
package com.calriza.tv.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device keystore: an "AndroidKeyStore" JCA provider whose AES KeyGenerator takes
 * a KeyGenParameterSpec and keeps the key under its alias in memory, where the KeyStore finds it.
 * Keys live as long as the process, as on a device they live as long as the app's data.
 */
public final class DeviceKeyStore extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private DeviceKeyStore() {
    super("AndroidKeyStore", "1.0", "Device keystore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Registers the provider once; the start and the tests call it. */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }
    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec expected"); }
    @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec expected"); }
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE"); aes.init(256);
        SecretKey key = aes.generateKey(); KEYS.put(alias, key); return key;
      } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    /**
     * Imports throw here, whereas Android's keystore accepts a secret key through setEntry with
     * KeyProtection.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
