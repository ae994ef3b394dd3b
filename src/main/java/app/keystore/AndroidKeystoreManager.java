package app.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.integration.android.AndroidKeystoreAesGcm;
import com.google.crypto.tink.subtle.Random;
import com.google.crypto.tink.subtle.Validators;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

public final class AndroidKeystoreManager {


    /**
     * hasKey reassigns this field when it reloads the keystore.
     */
    public KeyStore keyStore;
    /**
     * Static because each createKeyIfAbsent call builds its own manager, so locking one instance
     * could not serialize those calls.
     */
    public static final Object lock = new Object();
    public static final String PREFIX = "android-keystore://";


    /**
     * Load failures leave this constructor as an unchecked IllegalStateException wrapping the
     * cause.
     */
    public AndroidKeystoreManager() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore is loaded with no input stream or password.
            keyStore.load(null);
        } catch (GeneralSecurityException | IOException e) {
            // It is fatal if the device does not support the required primitives or is unable
            // to load the backing keystore.
            throw new IllegalStateException(e);
        }
    }

    public static void generateKey(String keyUri)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        String keyId = Validators.validateKmsKeyUriAndRemovePrefix(PREFIX, keyUri);
        KeyGenerator keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec keyGenParameterSpec =
                new KeyGenParameterSpec.Builder(
                        keyId, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
        keyGenerator.init(keyGenParameterSpec);
        keyGenerator.generateKey();
    }


    /**
     * Does not check that the alias exists first. An IOException from building the wrapper is
     * rethrown as a GeneralSecurityException.
     */
    public synchronized Aead getAead(String keyUri) throws GeneralSecurityException {
        String masterKeyId = Validators.validateKmsKeyUriAndRemovePrefix(PREFIX, keyUri);
        Aead aead;
        try {
            aead = new AndroidKeystoreAesGcm(masterKeyId);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        // Check if the device has encryption bugs. If it is the case throw a GeneralSecurityException.
        byte[] plaintext = Random.randBytes(10);
        byte[] associatedData = new byte[]{};

        // Encrypts 10 random bytes with empty associated data and decrypts them again. If the
        // result differs, a KeyStoreException is thrown, which callers receive as a
        // GeneralSecurityException.
        if (!Arrays.equals(plaintext, aead.decrypt(aead.encrypt(plaintext, associatedData), associatedData))) {
            throw new KeyStoreException(
                    "cannot use Android Keystore: encryption/decryption of non-empty message "
                            + "and empty aad returns an incorrect result");
        }

        return aead;
    }

    /**
     * If containsAlias throws a NullPointerException, the method retries once on a freshly loaded
     * keystore. It first sleeps (int)(40 * Math.random()) ms, which is 0 to 39; a random value of
     * 0.5 gives 20 ms. A second failure is not retried again.
     */
    public synchronized boolean hasKey(String keyUri) throws GeneralSecurityException {
        String keyId = Validators.validateKmsKeyUriAndRemovePrefix(PREFIX, keyUri);
        try {
            return keyStore.containsAlias(keyId);
        } catch (NullPointerException e) {
            // The keystore may be temporarily unavailable: wait briefly, reload it and retry once.
            // If reloading fails, the error is wrapped in a GeneralSecurityException.
            Log.w("AndroidKeystoreManager",
                    "Keystore is temporarily unavailable, wait, reinitialize Keystore and try again.");
            // Wait at most 40 ms.
            int ms = (int) (40 * Math.random());
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e2) {
                // We ignore the exception and proceed.
            }
            try {
                // The reloaded keystore replaces the field, so later calls on this manager use it.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                return keyStore.containsAlias(keyId);
            } catch (IOException ioE) {
                throw new GeneralSecurityException(ioE);
            }
        }
    }

    /**
     * Generates the key for the given URI in the Android KeyStore if it is absent.
     * Returns true if a key was generated.
     */
    public static boolean createKeyIfAbsent(String masterKeyUri) throws GeneralSecurityException {
        // Each call opens its own keystore handle through a new manager.
        AndroidKeystoreManager manager;
        try {
            manager = new AndroidKeystoreManager();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        synchronized (lock) {
            // Returns true only when this call generated the key, and false when the key was
            // already there.
            if (!manager.hasKey(masterKeyUri)) {
                generateKey(masterKeyUri);
                return true;
            }
        }
        return false;
    }
}
