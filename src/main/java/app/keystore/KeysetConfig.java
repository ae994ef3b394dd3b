package app.keystore;

import android.content.Context;

import com.google.crypto.tink.KeysetManager;

/** What KeysetStore reads: the context, the keyset name, the preference file and the manager. */
public final class KeysetConfig {
  public final Context context;
  public final String keysetName;
  public final String preferenceFile;
  public final KeysetManager keysetManager;

  public KeysetConfig(Context context, String keysetName, String preferenceFile, KeysetManager keysetManager) {
    this.context = context;
    this.keysetName = keysetName;
    this.preferenceFile = preferenceFile;
    this.keysetManager = keysetManager;
  }
}
