/*
 * Tests the key-storage helpers with AndroidKeyStoreProvider installed before each test: one key
 * per keystore URI, an AEAD round trip bound to associated data, KeysetStore's handling of its
 * config, and MainThreadResult moving channel replies from a worker thread onto the main looper.
 */
package com.vallador.mobile;

import static org.junit.Assert.*;

import android.os.Looper;

import app.keystore.AndroidKeystoreManager;
import app.keystore.KeysetConfig;
import app.keystore.KeysetStore;
import app.result.MainThreadResult;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeysetManager;

import devicekeystore.AndroidKeyStoreProvider;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.junit.Before;
import org.junit.Test;

public class KeystoreTest extends AppTest {
  @Before
  public void installKeystore() {
    // Runs before each test, so every test finds the provider installed.
    AndroidKeyStoreProvider.install();
  }

  @Test
  public void createKeyIfAbsentMakesOneKeyPerName() throws Exception {
    String uri = "android-keystore://created";
    assertFalse(new AndroidKeystoreManager().hasKey(uri));
    // Returns true only when it made the key; the second call finds the key and returns false.
    assertTrue(AndroidKeystoreManager.createKeyIfAbsent(uri));
    assertFalse(AndroidKeystoreManager.createKeyIfAbsent(uri));
    assertTrue(new AndroidKeystoreManager().hasKey(uri));
    assertThrows(IllegalArgumentException.class, () -> AndroidKeystoreManager.createKeyIfAbsent("created"));
  }

  @Test
  public void aeadRoundTripsAndChecksAssociatedData() throws Exception {
    String uri = "android-keystore://aead";
    AndroidKeystoreManager.createKeyIfAbsent(uri);
    Aead aead = new AndroidKeystoreManager().getAead(uri);
    byte[] plain = "card 4242".getBytes(StandardCharsets.UTF_8);
    byte[] ad = "user 7".getBytes(StandardCharsets.UTF_8);
    // Empty associated data round-trips as well.
    assertArrayEquals(plain, aead.decrypt(aead.encrypt(plain, new byte[0]), new byte[0]));
    byte[] sealed = aead.encrypt(plain, ad);
    assertArrayEquals(plain, aead.decrypt(sealed, ad));
    // Decrypting with different associated data fails authentication and throws.
    assertThrows(GeneralSecurityException.class, () -> aead.decrypt(sealed, "user 8".getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void keysetStoreKeepsTheManagerAndNeedsAName() throws Exception {
    KeysetManager manager = KeysetManager.withEmptyKeyset();
    // A null preference file is accepted, and the store keeps the very manager it was given.
    assertSame(manager, new KeysetStore(new KeysetConfig(app, "keyset", null, manager)).keysetManager);
    assertSame(manager, new KeysetStore(new KeysetConfig(app, "keyset", "secure_prefs", manager)).keysetManager);
    // A null keyset name is rejected.
    assertThrows(IllegalArgumentException.class, () -> new KeysetStore(new KeysetConfig(app, null, "secure_prefs", manager)));
  }

  @Test
  public void mainThreadResultAnswersOnTheMainThread() throws Exception {
    List<String> seen = new CopyOnWriteArrayList<>();
    MethodChannel.Result delegate = new MethodChannel.Result() {
      private void record(String what) {
        // Records, with each answer, whether it ran on the main thread.
        seen.add(what + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
      }

      @Override
      public void success(Object result) {
        record("success " + result);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        record("error " + errorCode);
      }

      @Override
      public void notImplemented() {
        record("notImplemented");
      }
    };
    // The second argument is a tag.
    MainThreadResult result = new MainThreadResult(delegate, 0);
    Thread worker = new Thread(() -> {
      result.success(1);
      result.error("E", "m", null);
      result.notImplemented();
    });
    worker.start();
    worker.join();
    // Nothing is recorded before the main looper runs, so the worker's answers were posted, not
    // run on the worker.
    assertTrue(seen.isEmpty());
    idle();
    // All three answers arrive in order and on the main thread.
    assertEquals(List.of("success 1 on main", "error E on main", "notImplemented on main"), seen);
  }
}
