/*
 * Stand-in for the device's Android keystore, which Robolectric (PlayCheck's host here) does not
 * have. A JCA provider named "AndroidKeyStore" offering just what PortalClient calls: a KeyStore
 * whose getKey finds a key by alias, and an AES KeyGenerator that takes a KeyGenParameterSpec,
 * makes a real random AES key and keeps it under the spec's alias. Keys live only in memory, for
 * as long as the installed provider. install() puts a fresh one in place; the start and the tests
 * call it, inside Robolectric's sandbox, before MainActivity runs.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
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

public final class AndroidKeyStoreStub extends Provider {
  private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  private AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null,
        null) {
      @Override public Object newInstance(Object parameter) { return new Store(); }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Generator(); }
    });
  }

  /** Replaces any earlier provider of that name, so each run starts with no keys. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStub());
  }

  private final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int size = 256;

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      KeyGenParameterSpec keySpec = (KeyGenParameterSpec) spec;
      alias = keySpec.getKeystoreAlias();
      if (keySpec.getKeySize() > 0) size = keySpec.getKeySize();
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("a KeyGenParameterSpec is required");
    }

    @Override protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("a KeyGenParameterSpec is required");
    }

    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        generator.init(size, new SecureRandom());
        SecretKey key = generator.generateKey();
        keys.put(alias, key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }

    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }

    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }

    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    @Override public int engineSize() { return keys.size(); }

    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }

    // Certificates and imported keys are never used by the app.
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

    @Override public Certificate engineGetCertificate(String alias) { return null; }

    @Override public Date engineGetCreationDate(String alias) { return null; }

    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
        Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
