package l;

import android.content.Context;

import com.google.crypto.tink.KeysetManager;

/** What KeysetStore reads: the context, the keyset name, the preference file and the manager. */
public final class X0_2 {
  public final Context g;
  public final String h;
  public final String i;
  public final KeysetManager m;

  public X0_2(Context context, String keysetName, String preferenceFile, KeysetManager keysetManager) {
    this.g = context;
    this.h = keysetName;
    this.i = preferenceFile;
    this.m = keysetManager;
  }
}
