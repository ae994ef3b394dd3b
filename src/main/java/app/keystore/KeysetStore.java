/*
 * Set up from a KeysetConfig. It requires a non-null keysetName and resolves SharedPreferences:
 * the default ones when preferenceFile is null, otherwise the named file opened in private mode.
 * It keeps the KeysetManager supplied by the config.
 */
package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.crypto.tink.KeysetManager;

public final class KeysetStore {

    public final KeysetManager keysetManager;
    public static final Object lock = new Object();


    public KeysetStore(KeysetConfig config) {
        Context appContext = config.context;
        String keysetName = config.keysetName;
        String preferenceFile = config.preferenceFile;

        // A null keysetName throws IllegalArgumentException before any preferences are opened.
        if (keysetName == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }

        // Preferences are opened through the application context rather than the given context.
        Context applicationContext = appContext.getApplicationContext();
        SharedPreferences prefs = (preferenceFile == null) ?
                PreferenceManager.getDefaultSharedPreferences(applicationContext) :
                applicationContext.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();


        // The manager is taken from the config as is; nothing here builds or loads it.
        this.keysetManager = config.keysetManager;

    }
}
