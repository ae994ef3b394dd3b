// Stand-in for the device's hardware keystore, which Robolectric lacks: a java.security.Provider
// named AndroidKeyStore with an in-memory KeyStore and an AES KeyGenerator that takes
// KeyGenParameterSpec. Whoever runs the keystore library here installs it, as Android does at boot.
package devicekeystore;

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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  /**
   * Keys live in this static map in the JVM's memory, and their bytes are readable through
   * getEncoded. In the Android keystore, key material stays in the keystore and getEncoded on its
   * keys gives null.
   */
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
  }

  /** Secret keys by alias; the Android keystore takes no stream or password. */
  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Always null here, while the Android keystore keeps a creation date for each entry.
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the AndroidKeyStore KeyGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the AndroidKeyStore KeyGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("no certificates");
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the Android keystore is not stored to a stream");
    }
  }

  /** Makes an AES key of the spec's size and keeps it under the spec's alias. */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
      this.random = random == null ? new SecureRandom() : random;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      // Only the spec's alias and key size are used here; the Android keystore also binds
      // purposes, block modes and paddings to the key and enforces them on use.
      byte[] bytes = new byte[spec.getKeySize() / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
